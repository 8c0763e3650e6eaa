/*
 * Stand-in for the maker's push library GearGcmManager (not served). It registers this device for push messages at
 * the address the app hands it: a form POST with the device's id, the sender id and the app's package, sent once
 * (again on resume until it succeeds). The messages themselves come through the app's messaging service.
 */
package it.gear.gcm;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GearGcmManager {
    private static GearGcmManager sInstance;
    private Context mContext;
    private String mSenderId;
    private String mRegisterUrl;
    private volatile boolean mRegistered, mRegistering;

    public static synchronized GearGcmManager getInstance() {
        if (sInstance == null) sInstance = new GearGcmManager();
        return sInstance;
    }

    public void takeOffWithSenderID(Context context, String senderId, String registerUrl) {
        mContext = context.getApplicationContext();
        mSenderId = senderId;
        mRegisterUrl = registerUrl;
        register();
    }

    public void resumeFlight() {
        if (!mRegistered) register();
    }

    private void register() {
        if (mContext == null || mRegisterUrl == null || mRegistering) return;
        mRegistering = true;
        final String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String app = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(mRegisterUrl).openConnection();
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String form = "device_id=" + URLEncoder.encode(String.valueOf(device), "UTF-8") + "&sender_id="
                            + URLEncoder.encode(mSenderId, "UTF-8") + "&app=" + URLEncoder.encode(app, "UTF-8") + "&platform=android";
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(form.getBytes("UTF-8"));
                    }
                    mRegistered = c.getResponseCode() == HttpURLConnection.HTTP_OK;
                    c.disconnect();
                } catch (Exception e) {
                    Log.w("GearGcmManager", "push registration failed: " + e);
                } finally {
                    mRegistering = false;
                }
            }
        }).start();
    }
}
