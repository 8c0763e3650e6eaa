/*
 * Opens the URL from the "urlToOpen" extra in a Cordova web view. Before Cordova builds its
 * window, a layout-inflater factory replaces support-library appcompat widget names with their
 * androidx versions. The back key always closes the activity. A load error while the device is
 * offline shows a dialog that closes the activity, while errors when online go to Cordova's
 * default handling. A resource flag can lock the screen to portrait.
 */
package it.gear.mobilereplica.mobile.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;

import org.apache.cordova.CordovaActivity;

public class WebViewActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app's appcompat layouts name the support library's views, which Cordova's androidx appcompat can't
        // use for its window: the same views of androidx are made in their place here.
        getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Returning null makes the inflater fall back to its normal creation for this tag.
                if (!name.startsWith("android.support.v7.widget.")) return null;
                try {
                    // For example "android.support.v7.widget.Toolbar" becomes
                    // "androidx.appcompat.widget.Toolbar"; the androidx class needs a (Context,
                    // AttributeSet) constructor, and any failure returns null so normal inflation
                    // proceeds.
                    return (View) Class.forName("androidx.appcompat.widget." + name.substring("android.support.v7.widget.".length()))
                            .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The older signature delegates to the one above with no parent view.
                return onCreateView(null, name, context, attrs);
            }
        });
        // The factory is set before super.onCreate so it is in place before anything is inflated;
        // a LayoutInflater accepts only one factory, and setting another later throws
        // IllegalStateException.
        super.onCreate(savedInstanceState);
        // init() creates Cordova's web view, which loadUrl below needs.
        super.init();
        if (this.getResources().getBoolean(R.bool.webview_locked_in_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        loadUrl(this.getIntent().getStringExtra("urlToOpen"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both the press and the release of back are consumed, and finishing only on release
            // closes the activity once per press.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Check for network connection
        if (!SettingsController.isOnline(this)) {
            // The dialog's button closes the activity instead of leaving an error page.
            MobileReplicaDialog mRD = new MobileReplicaDialog(this, getString(R.string.connection_problem_message), getString(R.string.button_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity.this.finish();
                }
            });
            mRD.show();
            return;
        }
        // When the device is online, the error goes to Cordova's own handling.
        super.onReceivedError(errorCode, description, failingUrl);
    }
}
