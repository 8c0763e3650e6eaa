/*
 * Full-screen video player activity that keeps the screen on while visible. Utils.playVideo starts
 * it with the issue under the VIDEO extra. On creation the layout's logo is shown and then hidden
 * after three seconds with a fade. onStart adds the keep-screen-on flag and requests audio focus;
 * onStop clears the flag. A static helper reports whether the device supports picture-in-picture.
 */
package it.gear.mobilereplica.tv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.BuildCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;

/**
 * PlaybackOverlayActivity for video playback
 */
public class PlaybackOverlayActivity extends Activity {
    public static final String VIDEO = "VideoIssue";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The fade waits 1000 ms after it starts, then runs for 1000 ms from full opacity to
        // transparent.
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);

        final AnimationSet animations = new AnimationSet(false);
        animations.addAnimation(fadeOut);

        final ImageView mLogoTv = (ImageView) findViewById(R.id.logo_tv_vimeo);

        // The logo stays visible for 3000 ms before the animation is attached and the view is set
        // to GONE.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mLogoTv.setAnimation(animations);
                mLogoTv.setVisibility(View.GONE);
            }
        }, 3000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls see the extras of the newest
        // launch rather than the first.
        setIntent(intent);
    }


    public static boolean supportsPictureInPicture(Context context) {

        // Returns true only on Android N or later when the device reports the picture-in-picture
        // feature; otherwise false.
        if (BuildCompat.isAtLeastN() && context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Common.requestAudioFocus(getApplicationContext());
    }

    @Override
    protected void onStop() {
        // Clearing the flag here lets the screen time out again once the player is no longer
        // visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }
}
