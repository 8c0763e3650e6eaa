/*
 * Fetches a collection listing from the web service on a background thread and stores each listed
 * issue. For each issue not yet held locally, it downloads the cover and then the PDF, saves the
 * issue and broadcasts that it is finished. A first pass stops at the first reserved issue and
 * asks whether the user has expired. If so, the download pass is skipped and the listener receives
 * "SESSION_RENEW" instead of the collection hash. Service errors become a message that
 * onPostExecute shows in a dialog, and the dialog's OK button still notifies the listener.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadCollectionTask extends AsyncTask<Object, Void, String> {

    /**
     * Set in doInBackground and read again in onError on the UI thread; being weak, it may be
     * cleared in between.
     */
    private WeakReference<Context> mWeakContext;
    private DownloadCollectionListener mCollectionListener;

    /**
     * True when the session was not found expired; onTaskFinished uses it to choose between the
     * collection hash and "SESSION_RENEW". It keeps its default false when doInBackground returns
     * an error before the first pass, so an error run ends with "SESSION_RENEW".
     */
    public boolean mRenewLogin;

    /**
     * Handed back to the listener, and overwritten with "SESSION_RENEW" when the login must be
     * renewed.
     */
    public String mCollectionHash;

    @Override
    protected String doInBackground(Object... params) {
        
        // Params are expected in order: context, relative service url, collection hash, listener.
        mWeakContext = new WeakReference<Context>((Context) params[0]);
        
        Context context = mWeakContext.get();
        if (context != null) {
            try {
    
                String url = (String) params[1];
                
                mCollectionHash = (String) params[2];
    
                mCollectionListener = (DownloadCollectionListener) params[3];
    
                WebserviceController webController = WebserviceController.getNewInstance();
    
                // The request url is base url + relative url + "/sessionKey/" + the URL-encoded
                // key, or the literal "null" when no key is held.
                JSONObject json = webController.callWebService(DataHolder.mBaseUrl + url + "/sessionKey/"
                        + (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8")), true);
                if (json == null) {
                    return context.getString(R.string.operation_error);
                }
    
                // Only a present, non-zero error code marks failure. Common.getErrorDescr maps it
                // to a string resource, and -1 means there is no mapping, so the server's own
                // description is returned instead.
                if (!json.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) && json.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) != 0) {
                    int errorId = Common.getErrorDescr(json.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()));
                    if (errorId == -1)
                        return json.optString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString());
    
                    return context.getString(errorId);
                }
    
                // Download PDF file
                // --------------------------------------------------------------------------
                if (isCancelled()) return null;
    
                // Initialize download
                int issuesCount = json.optInt("issues_count");
                
                // The loops are bounded by "issues_count", not by this array's length, so the two
                // must agree.
                JSONArray issues = json.optJSONArray("issues");
								boolean sessionExpired = false;
                for (int i = 0; i < issuesCount; i++) {
     
                    JSONObject issueJSON = issues.getJSONObject(i);
                    Issue issue = IssuesController.saveFromJsonIntoIssue(context, issueJSON, json.getString(MRConstants.ProductListApiKeys.PRODUCT_CODE.toString()), json.getString("prod_title"), issueJSON.getString(MRConstants.ProductListApiKeys.PRODUCT_CRC.toString()));
                    // The first reserved issue alone decides expiry and ends the pass; with no
                    // reserved issue, sessionExpired stays false.
                    if (issue.isReserved()) {
                        sessionExpired = MobileReplicaController.isUserExpired(context);
                        break;
                    }
                }
                
                mRenewLogin = !sessionExpired;
    
                // The second pass rebuilds each Issue from the JSON and checks cancellation before
                // every issue.
                if (!sessionExpired)
                for (int i = 0; i < issuesCount; i++) {

                    if (isCancelled()) return null;
    
                    JSONObject issueJSON = issues.getJSONObject(i);
    
                    Issue issue = IssuesController.saveFromJsonIntoIssue(context, issueJSON,
                            json.getString(MRConstants.ProductListApiKeys.PRODUCT_CODE.toString()),
                            json.getString("prod_title"),
                            issueJSON.getString(MRConstants.ProductListApiKeys.PRODUCT_CRC.toString()));
                    
                    if(issue != null) {
                        PDFController controller = PDFController.getInstance();
    
                        // If not is already downloaded
                        if (controller.getIssueInfo(context, issue.getId()) == null) {
    
                            // Download Cover
                            Bitmap downloadedCover = MobileReplicaController.getNewInstance().downloadIssueCover(context, (DataHolder.mBaseUrl + issue.getImageUrl()), issue.getLastIssueHash());
    
                            // A failed cover download or a PDF size of 0 skips the issue entirely,
                            // so nothing is inserted or broadcast for it.
                            if (downloadedCover != null) {
                                issue.setCover(Common.convertBitmapToByteArray(context, downloadedCover));
                                if (issue.getPdfSize() > 0) {
                                    // Only a "DONE" result counts. Attachments are handled before
                                    // the insert, and the broadcast carries the issue's product
                                    // code as "PROD_CODE".
                                    if (controller.downloadPDF(context, issue.getPdfUrl(), issue.getPdfFileName(), issue.getPdfSize(), null, null).equals("DONE")) {
    
                                        // Manage new Product's attachments
                                        controller.manageDocumentsAttachments(context, issue);
    
                                        // Save Product into db
                                        controller.insertIssue(context, issue);
    
                                        // Send BroadCast
                                        Intent intent = new Intent("it.gear.mobilereplica.DOWNLOAD_FINISHED");
                                        intent.putExtra("PROD_CODE", issue.getProdCode());
                                        context.sendBroadcast(intent);
                                    }
                                }
                            }
    
                        }
                    }
                }
                // --------------------------------------------------------------------------
            } catch (Exception e) {
                // Any exception from parsing or downloading is reported with the same generic
                // error message.
                return context.getString(R.string.operation_error);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        // A null result means success; any string is an error message to show.
        if (errorMessage == null) onTaskFinished();
        else {
            onError(errorMessage);
        }
    }

    private void onError(String errorMessage) {
        Context context = mWeakContext.get();
        // The dialog's OK button calls onTaskFinished, so the listener is notified after an error
        // too.
        MobileReplicaDialog mDialog = new MobileReplicaDialog(context, errorMessage, context.getString(R.string.ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	onTaskFinished();
                

            }

        });
        mDialog.show();
    }

    private void onTaskFinished() {
        if (mCollectionListener!=null) {
            // For example, after an expired session the listener receives "SESSION_RENEW", and
            // mCollectionHash is changed to it as well.
            if (mRenewLogin) mCollectionListener.onTaskFinished(mCollectionHash);
            else {
                mCollectionHash = "SESSION_RENEW";
                mCollectionListener.onTaskFinished(mCollectionHash);
            }
        }
    }
    
    public interface DownloadCollectionListener {

        void onTaskFinished(String token);

    }

}
