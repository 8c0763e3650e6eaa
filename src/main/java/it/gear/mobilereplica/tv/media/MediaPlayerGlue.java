package it.gear.mobilereplica.tv.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.leanback.media.PlaybackControlGlue;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.MediaSource;

import it.gear.mobilereplica.utils.ExoPlayerMediaSource;

/**
 * Plays a video or stream for the TV playback screen through the device's media player: prepares the source
 * the app's ExoPlayerMediaSource picks (after the caller has set its listener, as a media player prepares),
 * shows the leanback controls (title, progress, play/pause), keeps the position to resume from, and tells its
 * listener when the video ends or fails.
 */
public abstract class MediaPlayerGlue extends PlaybackControlGlue {

    public interface PlayerListener {
        void onCompletionListener();

        void onErrorListener(ExoPlaybackException exoPlaybackException);
    }

    protected MediaPlayer mPlayer;
    private Uri mUri;
    private String mTitle;
    private boolean mPrepared;
    private int mResumePosition;
    private PlayerListener mListener;

    public MediaPlayerGlue(Context context) {
        super(context, new int[] {PLAYBACK_SPEED_FAST_L0});
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setPlayerListener(PlayerListener listener) {
        mListener = listener;
    }

    /** Takes a local file or a stream; its type (DASH, HLS, Smooth Streaming, plain) comes from its extension. */
    public void setMediaSource(Uri uri) {
        if (uri.equals(mUri) && mPlayer != null) return;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        MediaSource source = ExoPlayerMediaSource.buildMediaSource(getContext(), uri, extension);
        mUri = source != null ? source.getUri() : uri;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                prepare();
            }
        });
    }

    private void prepare() {
        releasePlayer();
        mPlayer = new MediaPlayer();
        onPlayerCreated(mPlayer);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mResumePosition > 0) mp.seekTo(mResumePosition);
                onMetadataChanged();
                for (PlayerCallback c : getPlayerCallbacks()) c.onPreparedStateChanged(MediaPlayerGlue.this);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mResumePosition = 0;
                for (PlayerCallback c : getPlayerCallbacks()) c.onPlayCompleted(MediaPlayerGlue.this);
                if (mListener != null) mListener.onCompletionListener();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("playback error " + what + "/" + extra);
                return true;
            }
        });
        try {
            mPlayer.setDataSource(getContext(), mUri);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void fail(String message) {
        mPrepared = false;
        if (mListener != null) mListener.onErrorListener(new ExoPlaybackException(message));
    }

    /** Lets a subclass attach the new player to what shows it. */
    protected void onPlayerCreated(MediaPlayer player) {
    }

    @Override
    public boolean isPrepared() {
        return mPrepared;
    }

    @Override
    public boolean isMediaPlaying() {
        return mPrepared && mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public boolean hasValidMedia() {
        return mPrepared;
    }

    @Override
    public CharSequence getMediaTitle() {
        return mTitle;
    }

    @Override
    public CharSequence getMediaSubtitle() {
        return "";
    }

    @Override
    public int getMediaDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public Drawable getMediaArt() {
        return null;
    }

    @Override
    public long getSupportedActions() {
        return ACTION_PLAY_PAUSE;
    }

    @Override
    public int getCurrentSpeedId() {
        return isMediaPlaying() ? PLAYBACK_SPEED_NORMAL : PLAYBACK_SPEED_PAUSED;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    /** Plays at the normal speed (the only one offered). */
    @Override
    public void play(int speed) {
        if (!mPrepared) return;
        mPlayer.start();
        onStateChanged();
        for (PlayerCallback c : getPlayerCallbacks()) c.onPlayStateChanged(this);
    }

    @Override
    public void pause() {
        if (!mPrepared) return;
        mPlayer.pause();
        onStateChanged();
        for (PlayerCallback c : getPlayerCallbacks()) c.onPlayStateChanged(this);
    }

    public void updateResumePosition() {
        if (mPrepared) mResumePosition = mPlayer.getCurrentPosition();
    }

    /** Stops and frees the player but keeps the source and position, so the next setMediaSource resumes. */
    public void reset() {
        releasePlayer();
        mUri = null;
    }

    public void release() {
        releasePlayer();
    }

    /** Prepares the source again from the position kept, after an error. */
    public void onRetry() {
        if (mUri != null) prepare();
    }

    private void releasePlayer() {
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
