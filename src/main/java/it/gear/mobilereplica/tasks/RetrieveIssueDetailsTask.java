/*
 * Fetches one issue's details from the web service on a background thread and hands them to the
 * newsstand listener on the UI thread. doInBackground builds the request URL from the shared base
 * URL, the given path and the session key. It maps any error code to a message and picks the issue
 * object, either from a list of recent issues or from a single last-issue entry, then stores it
 * through IssuesController. The returned string carries the outcome to onPostExecute: empty means
 * success, and any other text is shown by handleError, which also hides the row's progress bar.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task used by the mobile app to retrieve the last issue details
 */
public final class RetrieveIssueDetailsTask extends AsyncTask<Void, Void, String> {
    
    /**
     * Set by doInBackground and read in onPostExecute; AsyncTask runs the two in sequence, so the
     * listener receives the saved issue.
     */
    private Issue issue;
    private String url;
    private JSONObject issueObject = null;
    private View previewView;
    private int position;
    /**
     * Only computed when the download mode is 2; otherwise it stays false.
     */
    private boolean needToDownload;
    private Context context;
    private Callbacks.EdicolaListener mEdicolaListener;
    private String mProdCRC;
    private String mProdTitle;
    private String mProdCode;
    private int mDownloadMode;
    /**
     * Supplies the hash used to pick the matching entry when the recent-issues API is enabled.
     */
    private Issue mLastIssue;

    public RetrieveIssueDetailsTask(Context context, String url, int position, Callbacks.EdicolaListener edicolaListener,
                                    View previewView, int downloadMode, String prodCode, String prodTitle,
                                    Issue lastIssue, String prodCRC) {
        this.url = url;
        this.context = context;
        this.previewView = previewView;
        this.mProdCRC = prodCRC;
        this.position = position;
        this.mDownloadMode = downloadMode;
        this.mProdCode = prodCode;
        this.mProdTitle = prodTitle;
        this.mLastIssue = lastIssue;
        this.mEdicolaListener = edicolaListener;
    }
    
    @Override
    protected String doInBackground(Void... params) {
        try {
            WebserviceController wc = WebserviceController.getNewInstance();
            // The session key is URL-encoded so it can sit in a path segment, and the literal text
            // null is sent when none is stored. Example: base URL + url + /sessionKey/ + encoded
            // key.
            JSONObject jsonObject = wc.callWebService(DataHolder.mBaseUrl + url + "/sessionKey/"
                    + (StringUtils.isEmpty(DataHolder.mSessionKey)?"null":URLEncoder.encode(DataHolder.mSessionKey, "utf-8")), true);
            if (jsonObject == null)
                return context.getString(R.string.operation_error);
            
            // An error code that is absent or 0 counts as success. For a nonzero code,
            // Common.getErrorDescr gives a string resource id; -1 means there is no local text, so
            // the server's own description is returned.
            if (!jsonObject.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString())
                    && jsonObject.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) != 0) {
                int res = Common.getErrorDescr(jsonObject.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()));
                if (res == -1) {
                    return jsonObject.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString());
                }
                return context.getString(res);
            }
            // A resource flag picks the response shape: a list under issues searched by
            // issue_hash, or a single object under last_issue.
            if(context.getResources().getBoolean(R.bool.get_last_5_recents_issues_api)){
            	JSONArray issues = jsonObject.getJSONArray("issues");
            	for (int i = 0, count = issues.length(); i < count; i++) {
            		JSONObject entry = (JSONObject) issues.get(i);
            		// The first entry whose hash matches is taken; if none matches, issueObject
            		// stays null and is passed on as null.
            		if(mLastIssue.getLastIssueHash().equals(entry.getString("issue_hash"))){
            			issueObject = entry;
            			break;
            		}
            	}
            } else {
            	issueObject = jsonObject.getJSONObject("last_issue");
            }
            issue = IssuesController.saveFromJsonIntoIssue(context, issueObject, mProdCode, mProdTitle, mProdCRC);
            // In mode 2, a download is needed only when checkPreviewFile reports no valid local
            // preview for this file name and size; sample_pages becomes 0 when the key is missing.
            if (mDownloadMode == 2 && issue != null) {
                needToDownload = !PDFController.getInstance().checkPreviewFile(context, issue.getPdfFileName(), issue.getPdfSize());
                if (issueObject != null)
                    issue.setSamplePages(issueObject.optInt("sample_pages"));
            }
            // The empty string signals success to onPostExecute.
            return "";
        } catch (Exception e) {
            // Any failure, including JSON parsing or URL encoding, ends in the generic operation
            // error.
            return context.getString(R.string.operation_error);
        }
    }

    @Override
    protected void onPostExecute(final String result) {
        try {
            // Connectivity is checked again here, and being offline overrides even a successful
            // result.
            if(!SettingsController.isOnline(context)){
                handleError(context.getString(R.string.connectivity_error_message));
                return;
            }
            if (!result.equals("")) {
                handleError(result);
            } else {
                if (mEdicolaListener != null) {
                    mEdicolaListener.onIssueInfoLoaded(issue, position, needToDownload, previewView, mDownloadMode);
                }
            }
        } catch(Throwable e) {
            // This cast needs the context to be an Activity; handleError makes the same cast.
            if (!((Activity) context).isFinishing()) {
                // mostro l'errore solo se l'activity non è in fase di finishing
                handleError(context.getString(R.string.unhandled_exception_message));
            }
        }
    }

    private void handleError(String errorToString){
        try {
            if (!((Activity) context).isFinishing()) {
                (new MobileReplicaDialog(context, errorToString)).show();
            }
            // The row's view holder is stored as the preview view's tag, and only that holder type
            // has its spinner hidden.
            if (previewView.getTag() instanceof EdicolaFragment.EdicolaViewHolder) {
                EdicolaFragment.EdicolaViewHolder vhe = (EdicolaFragment.EdicolaViewHolder) previewView.getTag();
                vhe.progressBar.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.getMessage();
        }
    }
}
