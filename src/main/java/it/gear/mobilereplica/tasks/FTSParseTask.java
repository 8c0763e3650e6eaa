package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.FTSController;

/**
 * Builds the full-text index of a downloaded document. Params: Context, PDF file name, language, SKU,
 * signature, only-shop, reserved (the order FTSController.extractIssueFTS takes them in).
 */
public final class FTSParseTask extends AsyncTask<Object, Void, Void> {
    @Override
    protected Void doInBackground(Object... params) {
        FTSController.extractIssueFTS((Context) params[0], (String) params[1], (String) params[2], (String) params[3],
                (String) params[4], (Boolean) params[5], (Boolean) params[6]);
        return null;
    }
}
