package it.gear.mobilereplica.mobile.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;

import org.apache.cordova.CordovaActivity;

public class WebViewActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        if (this.getResources().getBoolean(R.bool.webview_locked_in_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        loadUrl(this.getIntent().getStringExtra("urlToOpen"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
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
            MobileReplicaDialog mRD = new MobileReplicaDialog(this, getString(R.string.connection_problem_message), getString(R.string.button_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity.this.finish();
                }
            });
            mRD.show();
            return;
        }
        super.onReceivedError(errorCode, description, failingUrl);
    }
}
