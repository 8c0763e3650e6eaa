/*
 * Plays the video described by the "VideoIssue" Issue in the launching intent through a
 * VideoMediaPlayerGlue attached to this fragment's glue host. Audio focus is requested in onCreate
 * and abandoned in onDestroy. The video is loaded and started on resume, and paused with its
 * position saved on pause unless the activity is in picture-in-picture mode. The glue is reset on
 * stop and released on destroy. A playback error shows a retry error screen, and dismissing it
 * triggers onRetry on the glue through a local broadcast; when playback completes, the activity
 * finishes.
 */
package it.gear.mobilereplica.tv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.VideoFragment;
import androidx.leanback.app.VideoFragmentGlueHost;
import androidx.leanback.media.PlaybackGlue;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.activities.PlaybackOverlayActivity;
import it.gear.mobilereplica.tv.media.MediaPlayerGlue;
import it.gear.mobilereplica.tv.media.VideoMediaPlayerGlue;
import it.gear.mobilereplica.utils.MRConstants;

public class MRPlaybackFragment extends VideoFragment
    implements MediaPlayerGlue.PlayerListener {

    public static final String TAG = "--MRPlaybackFragment--";

    /**
     * Host that connects the glue to this fragment's video surface and controls; it is passed to
     * the glue in loadVideo.
     */
    final VideoFragmentGlueHost mHost = new VideoFragmentGlueHost(this);

    private VideoMediaPlayerGlue mMediaPlayerGlue;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    public MRPlaybackFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AudioManager am = (AudioManager) getActivity().getSystemService(
            Context.AUDIO_SERVICE);

        // Focus changes are ignored, but the same listener object must be kept so that onDestroy
        // can abandon the focus this request obtained.
        AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };

        // Request audio focus for playback
        int result = am.requestAudioFocus(listener,
            // Use the music stream.
            AudioManager.STREAM_MUSIC,
            // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN);

        // Stored for abandonAudioFocus in onDestroy, which identifies the request by this
        // listener.
        mAudioFocusListener = listener;

        // Playback continues even when focus is refused; the refusal is only logged.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "video player cannot obtain audio focus!");
        }

        this.setBackgroundType(BG_LIGHT);

        // Dismissing the error screen sends this event, which restarts playback through onRetry.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRetryReceiver,
                new IntentFilter("ERROR_DIALOG_DISMISSED_EVENT"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The glue is created only once, but source, title, host and listener are set again on
        // every resume before play is requested.
        loadVideo();
        playWhenReady(mMediaPlayerGlue);
    }

    @Override
    public void onPause() {
        if (mMediaPlayerGlue != null && mMediaPlayerGlue.isMediaPlaying()) {
            // isInPictureInPictureMode exists only from Android N on, so older versions always
            // pause.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                boolean inPip = PlaybackOverlayActivity.supportsPictureInPicture(getActivity())
                        && getActivity().isInPictureInPictureMode();
                if (!inPip) {
                    // Pause media playback when onPause() is called and not in PIP mode
                    mMediaPlayerGlue.updateResumePosition();
                    mMediaPlayerGlue.pause();
                }
            } else {
               // Pause media playback when onPause() is called
               mMediaPlayerGlue.updateResumePosition();
               mMediaPlayerGlue.pause();
            }
            // if inPiP (Android N or later), no changes to playback
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMediaPlayerGlue != null) {
            // Reset on stop and released on destroy, so a fragment that stops and resumes again
            // reloads its source through loadVideo.
            mMediaPlayerGlue.reset();
        }
    }

    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRetryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mAudioFocusListener);
        super.onDestroy();

        if (mMediaPlayerGlue != null) {
            // Released after super.onDestroy and only if loadVideo created a glue.
            mMediaPlayerGlue.release();
        }
    }

    private BroadcastReceiver mRetryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reached after the error screen from onErrorListener is dismissed; this relies on the
            // glue created in loadVideo.
            mMediaPlayerGlue.onRetry();
        }
    };

    private void loadVideo() {
        try {
            if(mMediaPlayerGlue == null)
                mMediaPlayerGlue = new VideoMediaPlayerGlue(getActivity());

            Issue issue = getActivity().getIntent().getParcelableExtra("VideoIssue");
            if(issue != null) {
                // Issues with the VIDEO render style play a local file, built from the app's PDF
                // folder path followed by the file name; every other issue streams from its URI.
                String source = (issue.getRenderStyle() == MRConstants.RenderStyle.VIDEO) ?
                        PDFController.getInstance().getAppPdfFolderPath(getActivity(), issue.getPdfFileName())
                                + issue.getPdfFileName() :
                        issue.getUri();

                mMediaPlayerGlue.setTitle(issue.getIssueTitle());
                mMediaPlayerGlue.setMediaSource(Uri.parse(source));
                mMediaPlayerGlue.setHost(mHost);
                mMediaPlayerGlue.setPlayerListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Plays at once if already prepared, otherwise on the next prepared transition. The callback
     * removes itself once it starts playback, so callbacks do not accumulate.
     */
    static void playWhenReady(PlaybackGlue glue) {
        if (glue.isPrepared()) {
            glue.play();
        } else {
            glue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
                @Override
                public void onPreparedStateChanged(PlaybackGlue glue) {
                    if (glue.isPrepared()) {
                        glue.play();
                        glue.removePlayerCallback(this);
                    }
                }

                @Override
                public void onPlayStateChanged(PlaybackGlue glue) {
                    super.onPlayStateChanged(glue);
                }

                @Override
                public void onPlayCompleted(PlaybackGlue glue) {
                }
            });
        }
    }

    @Override
    public void onCompletionListener() {
        // When the video ends, the whole playback activity closes.
        getActivity().finish();
    }

    @Override
    public void onErrorListener(ExoPlaybackException exoPlaybackException) {
        // The error screen shows a retry button in the controls dock; pressing it sends the
        // dismissal broadcast handled by mRetryReceiver.
        Utils.showErrorFragment(getActivity(),
                getString(R.string.connection_problem_message),
                getString(R.string.retry),
                R.id.playback_controls_dock);
    }
}
