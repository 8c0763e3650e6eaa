/*
 * Rebuilds the full-text search data while a non-cancelable progress dialog is shown. It upgrades
 * the FTS table, then extracts text for every issue that PDFController returns. The context is
 * held weakly; if it has been collected, no dialog appears and the background work does nothing.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;

import java.lang.ref.WeakReference;

public class FTSMigrationTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> mWeakContext;
    private ProgressDialog mProgressDialog;

    public FTSMigrationTask(Context context) {
        mWeakContext = new WeakReference<Context>(context);
    }

    @Override
    protected void onPreExecute() {

        Context context = mWeakContext.get();

        if (context != null) {
            try {

                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(R.string.data_update_message));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.show();

            } catch (Exception e) {
                // A failure while building or showing the dialog is ignored, and the migration
                // still runs.
                e.getMessage();
            }
        }

    }

    @Override
    protected Void doInBackground(Void... params) {

        Context context = mWeakContext.get();

        if (context == null) {
            return null;
        }

        FTSController.upgradeFTSTable(context);

        Issue[] allIssues = PDFController.getInstance().getAllIssues(context);

        // A null issue array leaves nothing to reindex; the loop simply does not run.
        for (int i = 0; allIssues != null && i < allIssues.length; i++) {

            Issue mIssue = allIssues[i];
            FTSController.extractIssueFTS(context, mIssue.getPdfFileName(),
                    mIssue.getIssueCountry(), mIssue.getSku(), mIssue.getSignature(),
                    mIssue.isOnlyShop(), mIssue.isReserved());

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

    }

}
