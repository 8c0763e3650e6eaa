/*
 * Fetches the same second-level issues as LoadEdicolaLevel2Task, with no progress UI, and passes
 * the listener every loaded issue except the one whose id was given. Before loading, the session
 * is renewed if needed. When the fetch does not succeed, DataHolder.hasRelatedIssueFromLv2 is
 * cleared instead.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class LoadRelatedIssueTask extends AsyncTask<String, Void, String> {

    private Callbacks.UpdateRelatedIssue listener;
    /**
     * Held strongly for the whole run, unlike the weak reference in LoadEdicolaLevel2Task.
     */
    private Context context;
    private Product product;
    private String id;

    public LoadRelatedIssueTask(Context context, Product product, Callbacks.UpdateRelatedIssue listener, final String id) {
        this.context = context;
        this.product = product;
        this.listener = listener;
        this.id = id;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;

        //retrieve the logged user
        String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
        // An invalid session is renewed with the stored password before the request.
        if (!MobileReplicaController.getNewInstance().isSessionKeyValid(context, DataHolder.mUser))
            //verify login
            MobileReplicaController.getNewInstance().verifyLogin(context, DataHolder.mUser, userData[1]);

        // A wrong password, cancellation or no network each give "Error" without calling the
        // server.
        if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
            result = "Error";
        } else {
            if (isCancelled()) {
                result = "Error";
            } else {
                if (!SettingsController.isOnline(context)) {
                    result = "Error";
                } else {
                    result = MobileReplicaController.getNewInstance().getEdioclaLevel2Issues(context, product);
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Only an empty result counts as success; the list is then built from
            // DataHolder.issues.
            if(result.equals("")) {
                if (DataHolder.issues != null && DataHolder.issues.length > 0) {
                    // Sized to hold every entry, then trimmed to the entries whose id differs
                    // from id. For example, 5 issues with one match give 4.
                    Issue[] result2 = new Issue[DataHolder.issues.length];
                    int j=0;
                    for(int i=0; i<DataHolder.issues.length; i++) {
                        if(!DataHolder.issues[i].getId().equals(id)) {
                            result2[j++] = DataHolder.issues[i];
                        }
                    }
                    // When DataHolder.issues is null or empty, the listener is not called at all.
                    if(listener!=null)
                        listener.onUpdateRelatedList(Arrays.asList(Arrays.copyOf(result2, j)));
                }
            } else {
                DataHolder.hasRelatedIssueFromLv2 = false;
            }
        }
        catch (Throwable tr) {
            // Failures here are logged, and the listener is not called.
            Log.e("LoadRelatedIssueTask", "Failed to build related issue list", tr);
        }
    }
}
