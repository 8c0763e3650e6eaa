/*
 * Makes sure a copy of the bundled configuration.json sits in the app's files directory, then
 * reads the purchase public key from that copy into DataHolder. The asset is copied again only
 * when Common.isValid rejects the stored file, so later starts read the file already on the
 * device.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;

import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

/**
 * Copies the app's configuration (assets/configuration.json) into the device's memory on the first start,
 * then reads it: the store's public key for purchases.
 */
public final class CopyConfiguration implements Runnable {
    static final String FILE_NAME = "configuration.json";
    private final Context mContext;

    public CopyConfiguration(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        try {
            if (!Common.isValid(mContext, FILE_NAME)) {
                // The asset stream is closed in the finally block even if the save throws.
                InputStream in = mContext.getAssets().open(FILE_NAME);
                try {
                    Common.saveFile(mContext, in, FILE_NAME);
                } finally {
                    in.close();
                }
            }
            String text = Common.readFileAsString(new File(mContext.getFilesDir(), FILE_NAME).getAbsolutePath());
            // optString gives an empty string when the key is missing instead of throwing.
            DataHolder.mPublicString = new JSONObject(text).optString("inapp_public_key");
        } catch (Exception e) {
            // Any failure, whether asset, file or JSON, is only printed, and
            // DataHolder.mPublicString keeps whatever it held before.
            e.printStackTrace();
        }
    }
}
