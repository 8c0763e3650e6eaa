/*
 * Stand-in for the maker's push library GearGcmManager (not served). Push registration is a host service, so this
 * only keeps what it is given and calls no server.
 */
package it.gear.gcm;

import android.content.Context;
import android.util.Log;

public class GearGcmManager {
    private static GearGcmManager sInstance;
    private String mSenderId;
    private String mRegisterUrl;

    public static synchronized GearGcmManager getInstance() {
        if (sInstance == null) sInstance = new GearGcmManager();
        return sInstance;
    }

    public void takeOffWithSenderID(Context context, String senderId, String registerUrl) {
        mSenderId = senderId;
        mRegisterUrl = registerUrl;
        Log.d("GearGcmManager", "push registration is left to the host: sender " + senderId + ", " + registerUrl);
    }

    public void resumeFlight() {
        Log.d("GearGcmManager", "resumed, sender " + mSenderId + ", " + mRegisterUrl);
    }
}
