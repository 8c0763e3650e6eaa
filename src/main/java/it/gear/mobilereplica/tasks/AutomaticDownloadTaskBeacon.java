/*
 * Downloads the newest issue of a product in the background behind a blocking spinner dialog, then
 * stores the issue and opens it. onPreExecute shows the dialog, whose negative button cancels the
 * task. doInBackground fetches the issue list with the shared base URL and session key, builds an
 * Issue from the "last_issue" JSON, attaches a cover, downloads the PDF and records the issue. It
 * returns an empty string on success or a user-facing error message otherwise, and onPostExecute
 * turns that into a completion broadcast and an open, or an error dialog. The context is cast to
 * Activity and MobileReplicaActivity, so it must be that activity.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AutomaticDownloadTaskBeacon extends AsyncTask<Void, Integer, String> {

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private Product mProduct;
    private Issue mIssue;

    public AutomaticDownloadTaskBeacon(Context context, Product product) {
        mContext = context;

        this.mProduct = product;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.loading_wait_message));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        // cancel(false) only flags the task and does not interrupt the worker thread. AsyncTask
        // then skips onPostExecute, so the menu and shelf are refreshed here instead.
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.interrupt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel(false);
                onExitTask();
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {

        // Forwards (total, current) to the UI thread and returns isCancelled(), so whoever drives
        // the download can see that the user pressed interrupt.
        Callbacks.AutomaticDownloadListener listener = new Callbacks.AutomaticDownloadListener() {
            @Override
            public boolean onProgressUpdate(int totalSize, int currentSize) {
                publishProgress(totalSize, currentSize);
                return isCancelled();
            }
        };
        try {

            // Endpoint is the base URL, then the product's issues path, then "/sessionKey/" and
            // the current session key.
            String url =DataHolder.mBaseUrl + mProduct.getIssuesUrl() + "/sessionKey/" + DataHolder.mSessionKey;

            JSONObject response = WebserviceController.getNewInstance().callWebService(url, true);

            // A null response means the call itself failed, so only the generic error can be
            // shown.
            if (response == null)
                return mContext.getString(R.string.operation_error);
            // Success means the error code is absent or equal to 0. Any other code goes to the
            // mapping in the else branch.
            if (response.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) || response.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0) {
                JSONObject jsonObject = response.getJSONObject("last_issue");
                mIssue = IssuesController.saveFromJsonIntoIssue(mContext, jsonObject, mProduct.getProductCode(), mProduct.getProductTitle(), mProduct.getCrc());
                mIssue.setSamplePages(jsonObject.optInt("sample_pages"));

                // Reuses the product's cover bytes when it already has some. Otherwise the cover
                // is downloaded using the issue's image path and last hash. If that returns null,
                // the issue is left without a cover.
                if (mProduct.getCover() == null) {
                    final Bitmap bmp = MobileReplicaController.getNewInstance().downloadIssueCover(mContext, DataHolder.mBaseUrl + mIssue.getImageUrl(), mIssue.getLastIssueHash());
                    if (bmp != null) {
                        byte[] enc = Common.convertBitmapToByteArray(mContext, bmp);
                        mIssue.setCover(enc);
                    }
                } else
                    mIssue.setCover(mProduct.getCover());

                // Progress is reported with a total of 100 and the current percent, so the dialog
                // runs from 0 to 100. "DONE" means success, an empty result maps to the PDF
                // failure text, and any other string is returned as the error itself.
                String result = PDFController.getInstance().downloadPDF(mContext, mIssue.getPdfUrl(), mIssue.getPdfFileName(), mIssue.getPdfSize(), (percent, done) -> listener.onProgressUpdate(100, percent));
                if (result.equals("DONE")) {
                    // Attachments are handled before the issue row is inserted, so the stored
                    // issue already has its documents.
                    PDFController.getInstance().manageDocumentsAttachments(mContext, mIssue);
                    PDFController.getInstance().insertIssue(mContext, mIssue);
                    return "";

                } else if (result.equals(""))
                    return mContext.getString(R.string.download_pdf_failure);
                else
                    return result;
            } else {
                // getErrorDescr gives -1 when there is no local string for the code. In that case
                // the server's own description is shown.
                int errorId = Common.getErrorDescr(response.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()));
                if (errorId == -1)
                    return response.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString());
                else
                    return mContext.getString(errorId);
            }
        } catch (Exception e) {
            // Any failure, such as a missing "last_issue" object or a JSON type mismatch,
            // collapses into the generic operation error.
            return mContext.getString(R.string.operation_error);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        String message = mContext.getString(R.string.download_in_progess_warning);
        // mIssue is assigned before the PDF download starts, and progress only comes from that
        // download, so the title is available here.
        if (StringUtils.isNotEmpty(mIssue.getIssueTitle())) {
            message += "\n(" + mIssue.getIssueTitle() + ")";
        }
        mProgressDialog.setMessage(message);

        mProgressDialog.setMax(values[0]);
        mProgressDialog.setProgress(values[1]);
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        try {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();

            // Connectivity is checked before the result is looked at. If the device is offline at
            // this point, even a finished download shows the connectivity error.
            if (!SettingsController.isOnline(mContext)) {
                handleError(mContext.getString(R.string.connectivity_error_message));
                return;
            }
            //if there are no errors
            if (errorMessage.equals("")) {
                // Lets receivers of this action know which product finished downloading.
                Intent intent = new Intent("it.gear.mobilereplica.DOWNLOAD_FINISHED");
                intent.putExtra("PROD_CODE", mIssue.getProdCode());
                mContext.sendBroadcast(intent);

                // -1 means the issue matches no shelf entry. Otherwise the value is an index into
                // DataHolder.mEdicolaProducts.
                final int productPosition = BeaconController.getNewInstance().getEdicolaProductId(mIssue.getId());
                if (productPosition != -1)
                    DataHolder.mEdicolaProducts.get(productPosition).setDownloaded(true);

                onExitTask();

                // The menu and shelf are refreshed before the issue is opened.
                BeaconController.getNewInstance().openIssue(mContext,mIssue);
            } else {
                handleError(errorMessage);
            }
        } catch (Throwable e) {
            // Errors are shown only while the activity is still alive, because a dialog on a
            // finishing activity would fail.
            if (!((Activity) mContext).isFinishing())
                handleError(mContext.getString(R.string.unhandled_exception_message));
        }
    }


    private void onExitTask() {
        ((Activity) mContext).invalidateOptionsMenu();
        ((MobileReplicaActivity) mContext).refreshEdicolaScaffale();
    }


    /**
     * Shows the message in a dialog unless the activity is finishing. Any exception from building
     * or showing the dialog is swallowed.
     */
    private void handleError(String error) {
        try {
            if (!((Activity) mContext).isFinishing()) {
                MobileReplicaDialog dialog = new MobileReplicaDialog(mContext, error);
                dialog.show();
            }


        } catch (Exception e) {

            e.getMessage();


        }

    }

}
