/*
 * Downloads an image in the background and hands it to a listener on the UI thread. The positional
 * parameters are: the context, a path appended to DataHolder.mBaseUrl, the hash passed to
 * downloadIssueCover, the listener, and an optional fallback color.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

public class DownloadBackgroundImageTask extends AsyncTask<Object, Void, Bitmap> {

    private Callbacks.DownloadBackgroundImageListener mBackgroundImageListener;
    private String mBackgroundColor;

    @Override
    protected Bitmap doInBackground(Object... params) {

        Context context = (Context) params[0];
        mBackgroundImageListener = (Callbacks.DownloadBackgroundImageListener) params[3];
        // The color is read only when exactly five parameters are given. Otherwise it stays null.
        if (params.length == 5) mBackgroundColor = (String) params[4];

        return MobileReplicaController.getNewInstance().downloadIssueCover(context, DataHolder.mBaseUrl + params[1], (String) params[2]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (mBackgroundImageListener != null) {
            // A null bitmap triggers the failure callback with the fallback color, which may be
            // null.
            if (result != null) mBackgroundImageListener.onBackgroundImageDownload(result);
            else mBackgroundImageListener.onBackgroundImageFailure(mBackgroundColor);
        }
    }
}
