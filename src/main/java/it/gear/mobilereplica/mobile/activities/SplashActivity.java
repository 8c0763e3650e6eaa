/*
 * Shows the splash screen, copies the configuration files to the device and, after a two-second
 * delay, hands control to MobileReplicaController.searchUserData. On devices whose resources flag
 * them as TV, it starts TVLauncherActivity instead and finishes at once. It also stores the
 * current time as "PauseTime" in the app's shared preferences and, when in-app purchases are
 * enabled, sets up PurchaseManager. A "CLOSE_ACTIVITY" broadcast finishes the activity, and its
 * receiver is unregistered either when that broadcast arrives or in onStop.
 */
package it.gear.mobilereplica.mobile.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.tasks.CopyConfiguration;
import it.gear.mobilereplica.tv.activities.TVLauncherActivity;
import it.gear.mobilereplica.utils.DataHolder;

public class SplashActivity extends FragmentActivity {
    protected FirebaseAnalytics mFirebaseAnalytics;

    public SplashActivity() {
        // Marks the instance as active from construction onward.
        active = true;
    }

    @Override
    public void onCreate(Bundle mySavedInstanceState) {
        super.onCreate(mySavedInstanceState);
        // TVLauncherActivity can only pass this instanceof check as a subclass, so the check keeps
        // it from relaunching itself from this same onCreate.
        if (!(this instanceof TVLauncherActivity)) {
            if (this.getResources().getBoolean(R.bool.tv)) {
                startActivity(new Intent(this, TVLauncherActivity.class));
                this.finish();
                // Returning here skips the layout, the delayed search and the receiver
                // registration for an activity that is already finishing.
                return;
            }
        }
        setContentView(R.layout.splash);
        // Carico l'immagine di splash corretta.
        ImageView splashImage = (ImageView) findViewById(R.id.splash_image);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        Log.d("---SPLASH---", " Width = " + width + " Height = " + height + " Density = " + getResources().getDisplayMetrics().density + " DensityDpi = " + getResources().getDisplayMetrics().densityDpi);
        // With 1280x800 neither branch sets an image, so the layout's default stays; with 1440x900
        // the width falls in 1281..1536 and gets the 1536 image; with 1536x2048 the height exceeds
        // 1536 and gets the 2048 image.
        if ((width <= 1536) && (height <= 1536)) {
            if (((width > 1280) && (width < 1537)) || ((height > 1280) && (height < 1537))) {
                splashImage.setImageResource(R.drawable.splash_1536_land);
            }
        } else {
            splashImage.setImageResource(R.drawable.splash_2048_land);
        }
        // Copio i file di configurazione nella memoria del device.
        CopyConfiguration mCopyConfiguration = new CopyConfiguration(this);
        // run() is called directly, so its body executes on this UI thread before the receiver is
        // registered and the search is posted.
        mCopyConfiguration.run();
        try {
            // A failed registration is only printed; the activity still goes on to schedule the
            // search.
            registerReceiver(closeActivity, new IntentFilter("CLOSE_ACTIVITY"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int SplashDisplayLenght = 2000; // splash screen pause time
        // Posting the search instead of calling it keeps the splash visible for 2000 ms first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MobileReplicaController.getNewInstance().searchUserData(SplashActivity.this);
            }
        }, SplashDisplayLenght);
        SharedPreferences prefs = this.getSharedPreferences(getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("PauseTime", System.currentTimeMillis());
        // commit() writes synchronously, so PauseTime is stored before onCreate returns.
        editor.commit();
        getResources().getBoolean(R.bool.use_easy_tracker);
        if (this.getResources().getBoolean(R.bool.enable_inapp_purchase)) {
            PurchaseManager.setupIap(this, null, DataHolder.mPublicString, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getResources().getBoolean(R.bool.use_easy_tracker);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getResources().getBoolean(R.bool.use_easy_tracker);
        try {
            if (closeActivity != null) {
                // Any error from unregistering is caught and discarded.
                unregisterReceiver(closeActivity);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * On the broadcast the receiver unregisters itself and sets the field to null before
     * finishing, so the null check in onStop skips a second unregister on that path.
     */
    private BroadcastReceiver closeActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                unregisterReceiver(closeActivity);
                closeActivity = null;
            } catch (Exception e) {
                e.getMessage();
            }
            finish();
        }
    };

    protected boolean active;
}
