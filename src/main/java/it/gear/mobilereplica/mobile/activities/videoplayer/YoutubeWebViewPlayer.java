/*
 * Plays a YouTube video, named by the last path segment of the intent's URL, full screen in an
 * embedded web player, and maps TV remote keys to player actions. onCreate sets up the player
 * view, its loading poster and spinner, starts loading, and registers a callback that hides the TV
 * logo once playback starts and closes the screen when it ends. dispatchKeyEvent handles play,
 * pause, seek, volume and exit. onStart, onStop, onPause and onDestroy handle the keep-screen-on
 * flag, audio focus and callback cleanup, and leaving while a video plays ends the activity.
 */
package it.gear.mobilereplica.mobile.activities.videoplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebChromeClient;
import android.widget.ImageView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.tv.media.youtube.TvPlayer;
import it.gear.mobilereplica.tv.media.youtube.YouTubePlayerView;
import it.gear.mobilereplica.utils.Common;

import java.io.File;

public class YoutubeWebViewPlayer extends Activity {

    private YouTubePlayerView mPlayer;
    private View mVideoProgressView;
    private TvPlayer.Callback mCallback;
    /**
     * Decoded lazily by getDefaultVideoPoster and then reused for later calls.
     */
    private Bitmap mDefaultVideoPoster;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String videoUrl = getIntent().getStringExtra("YOUTUBEURL");


        mPlayer = (YouTubePlayerView) findViewById(R.id.player_youtube);

        final ImageView logo_TV = (ImageView) findViewById(R.id.logo_tv);

        // Color 0 is fully transparent, so the layout behind the web view shows through until
        // video frames are drawn.
        mPlayer.setBackgroundColor(0);
        mPlayer.setWebChromeClient(new WebChromeClient() {
            public Bitmap getDefaultVideoPoster() {
                // Prefers the loaderImage.webp image in the app's files directory. It falls back
                // to the bundled loadertv drawable when that file is absent or BitmapFactory
                // cannot decode it and returns null.
                if (mDefaultVideoPoster == null) {
                    final String path = (getFilesDir().getAbsolutePath() + File.separator+"loaderImage.webp");
                    if(new File(path).exists()) {
                        mDefaultVideoPoster = BitmapFactory.decodeFile(path);
                        if (mDefaultVideoPoster == null) {
                            mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.loadertv);
                        }
                    }
                    else
                    {
                        mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.loadertv);
                    }
                }
                return mDefaultVideoPoster;
            }

            public View getVideoLoadingProgressView() {
                // Inflated once and cached, with no parent, so the same view is handed back on
                // every call.
                if (mVideoProgressView == null) {
                    LayoutInflater inflater = LayoutInflater.from(YoutubeWebViewPlayer.this);
                    mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
                }
                return mVideoProgressView;
            }
        });

        //Load the video
        mPlayer.loadVideo(videoUrl.substring(videoUrl.lastIndexOf("/") + 1));
        // Starts at full volume; the DPAD up and down handlers step this field and keep it within
        // 0 to 1.
        mPlayer.mVolume = 1.0f;

        // constructing the default callback
        mCallback = new TvPlayer.Callback() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                finish();
            }

            @Override
            public void onStarted() {
                super.onStarted();
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setInterpolator(new AccelerateInterpolator());
                // The logo stays opaque for 1000 ms and then fades to transparent over the next
                // 1000 ms.
                anim.setStartOffset(1000);
                anim.setDuration(1000);
                AnimationSet as = new AnimationSet(false);
                as.addAnimation(anim);
                logo_TV.setAnimation(as);
                logo_TV.setVisibility(View.GONE);
            }
        };
        // registering callback
        mPlayer.registerCallback(mCallback);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerCallback in onCreate so the player stops holding this activity's
        // callback once it is destroyed.
        mPlayer.unregisterCallback(mCallback);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Removes the keep-screen-on flag; onStart sets it again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Fast forward, rewind and DPAD center are checked before the action filter below and
        // always consumed. Fast forward and rewind seek by 10 units of getCurrentPosition on every
        // event for the key, down and up alike. Center toggles playback only on release.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (mPlayer.isVideoPlaying) {
                mPlayer.seekTo(mPlayer.getCurrentPosition() + 10);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (mPlayer.isVideoPlaying) {
                mPlayer.seekTo(mPlayer.getCurrentPosition() - 10);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mPlayer.isVideoPlaying) {
                    mPlayer.pause();
                }
                else {
                    mPlayer.play();
                }
            }
            return true;
        }
        // Any other key release is consumed here, even one the switch ignores. Key presses that
        // are not releases fall through to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                // The raw key code 271 is handled exactly like back: mark the video as not
                // started, pause, and close the screen.
                case 271:
                    mPlayer.isVideoStarted = false;
                    mPlayer.pause();
                    finish();
                    break;
                case 85:
                    if (mPlayer.isVideoPlaying) {
                        mPlayer.pause();
                    }
                    else {
                        mPlayer.play();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mPlayer.isVideoPlaying) {
                        mPlayer.seekTo(mPlayer.getCurrentPosition() + 10);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mPlayer.isVideoPlaying) {
                        mPlayer.seekTo(mPlayer.getCurrentPosition() - 10);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (mPlayer.isVideoPlaying) {
                        // The float volume is stepped by 0.1 and clamped. For example, 0.95 + 0.1
                        // = 1.05 is capped to 1, and on the way down 0.05 - 0.1 is floored to 0.
                        mPlayer.mVolume = (float) (mPlayer.mVolume + 0.1);
                        if(mPlayer.mVolume > 1) {
                            mPlayer.mVolume = 1;
                        }
                        mPlayer.setVolume(mPlayer.mVolume);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mPlayer.isVideoPlaying) {
                        mPlayer.mVolume = (float) (mPlayer.mVolume - 0.1);
                        if(mPlayer.mVolume < 0) {
                            mPlayer.mVolume = 0;
                        }
                        mPlayer.setVolume(mPlayer.mVolume);
                    }
                    break;

                default:
                    break;

            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity is closed only if a video is playing when it loses the foreground. If the
        // video is paused or still loading, it stays open.
        if (mPlayer.isVideoPlaying) {
            mPlayer.isVideoStarted = false;
            mPlayer.pause();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is added again on every start because onStop clears it. Audio focus is also
        // requested each time the screen becomes visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Common.requestAudioFocus(getApplicationContext());
    }
}
