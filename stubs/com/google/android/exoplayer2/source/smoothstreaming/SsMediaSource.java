/*
 * Stand-in for ExoPlayer 2 (a Smooth Streaming media source): the served versions lack the old API the app was written for. It keeps what it
 * is given; there is no playback engine here (a renderer is a host).
 */
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class SsMediaSource implements MediaSource {
    private final Uri uri;
    public final SsChunkSource.Factory chunkSourceFactory;

    public SsMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory, SsChunkSource.Factory chunkSourceFactory, Handler handler, AdaptiveMediaSourceEventListener listener) {
        this.uri = uri;
        this.chunkSourceFactory = chunkSourceFactory;
    }

    public Uri getUri() {
        return uri;
    }
}
