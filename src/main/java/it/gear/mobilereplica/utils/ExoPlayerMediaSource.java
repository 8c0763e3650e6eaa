/*
 * Builds an ExoPlayer media source for a URI, choosing DASH, SmoothStreaming, HLS or a generic
 * extractor source. The choice follows the content type inferred from an explicit file extension
 * or, without one, from the URI. The public method relies on the private builders, which nest an
 * HTTP factory carrying the app's user agent inside a default data source factory, optionally with
 * one shared bandwidth meter.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerMediaSource
{
	/**
	 * Created when the class loads, so it binds to that thread's Looper; Handler() throws if that
	 * thread has none.
	 */
	private static Handler mainHandler = new Handler();

	private static DataSource.Factory mediaDataSourceFactory;

	public static MediaSource buildMediaSource(Context context, Uri uri, String fileExtension)
	{
		// Reassigned on every call with a new bandwidth meter, so after a call it holds the
		// factory of the most recently built source.
		mediaDataSourceFactory = buildDataSourceFactory(context, true);

		final int type;
		// A null or empty extension falls back to the URI. Otherwise a leading dot lets the suffix
		// match: "m3u8" becomes ".m3u8" and infers TYPE_HLS.
		if (TextUtils.isEmpty(fileExtension))
			type = Util.inferContentType(uri);
		else
			type = Util.inferContentType("." + fileExtension);

		switch (type)
		{
			case C.TYPE_DASH:
				// DASH and SmoothStreaming load their manifests through an unmetered factory,
				// while media chunks go through the metered one.
				return new DashMediaSource(uri, buildDataSourceFactory(context, false),
						new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, null);
			case C.TYPE_SS:
				return new SsMediaSource(uri, buildDataSourceFactory(context, false),
						new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler, null);
			case C.TYPE_HLS:
				return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, null);
			case C.TYPE_OTHER:
				return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(), mainHandler, null);
			// Any other inferred type returns null, so callers must check the result before
			// preparing a player.
			default:
			{
				Log.d("--ExoPlayer--", "Unsupported type: " + type);
				return null;
			}
		}
	}

	private static DataSource.Factory buildDataSourceFactory(Context context, boolean useBandwidthMeter)
	{
		return buildDataSourceFactory(context, useBandwidthMeter ? new DefaultBandwidthMeter() : null);
	}

	/**
	 * The same meter, or null, goes to both the default and the HTTP factory, so their traffic is
	 * measured together.
	 */
	private static DataSource.Factory buildDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter)
	{
		return new DefaultDataSourceFactory(context, bandwidthMeter, buildHttpDataSourceFactory(context, bandwidthMeter));
	}

	private static HttpDataSource.Factory buildHttpDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter)
	{
		return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, context.getPackageName()), bandwidthMeter);
	}
}
