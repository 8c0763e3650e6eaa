/*
 * Connects the media player glue to the playback screen's surface. The surface and the player can
 * each appear first: the surface callback attaches the player that already exists, and
 * onPlayerCreated attaches a player made after the surface is ready. mSurface holds the current
 * surface between these two paths.
 */
package it.gear.mobilereplica.tv.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.SurfaceHolderGlueHost;

/**
 * The media player glue for video: shows the picture on the surface of the playback screen.
 */
public class VideoMediaPlayerGlue extends MediaPlayerGlue {
    private SurfaceHolder mSurface;

    public VideoMediaPlayerGlue(Activity activity) {
        super(activity);
    }

    @Override
    protected void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
        // Only a host that offers a SurfaceHolder gets a picture; with any other host the player
        // runs without a display.
        if (host instanceof SurfaceHolderGlueHost) {
            ((SurfaceHolderGlueHost) host).setSurfaceHolderCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mSurface = holder;
                    if (mPlayer != null) mPlayer.setDisplay(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    mSurface = null;
                    // Detaching the display when the surface goes away keeps the player from
                    // drawing to a surface that no longer exists.
                    if (mPlayer != null) mPlayer.setDisplay(null);
                }
            });
        }
    }

    @Override
    protected void onPlayerCreated(MediaPlayer player) {
        // A player made before any surface exists gets its display later, in surfaceCreated.
        if (mSurface != null) player.setDisplay(mSurface);
    }
}
