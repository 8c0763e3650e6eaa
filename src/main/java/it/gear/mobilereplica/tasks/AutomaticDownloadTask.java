/*
 * Runs a full sync with the server behind a blocking progress dialog. onPreExecute shows the
 * dialog, takes a short partial wake lock and keeps the screen on. doInBackground validates the
 * server address; refreshes categories, languages and beacons; deletes issues the server lists as
 * removed; saves and downloads each new issue; then gathers page attachments and sends them to the
 * server. Progress arrives as publishProgress pairs (total, current), where negative current
 * values are control codes for the dialog. onExitTask releases the wake lock, clears the screen
 * flag and restarts the activity when the server listed issues.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.WindowManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.AttachmentsController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe che gestisce il download automatico dei documenti e la sincronizzazione degli allegati
 */
public class AutomaticDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Holds err_descr from the server answer; when set, onPostExecute shows it instead of the
     * generic download error.
     */
    private String mServerError;
    /**
     * Title of the issue being downloaded or of the issue owning the current attachment; it is
     * appended to the dialog message.
     */
    private String mIssueTitle;
    /**
     * Stays 0 when the server gives no answer, becomes -1 when the answer has no objects array,
     * and otherwise holds the number of listed issues; onExitTask restarts the activity only when
     * it is above 0.
     */
    private int mTotalIssues;
    /**
     * sync_id from the server answer; while it is empty, the end-of-sync call is never made.
     */
    private String mSyncId;
    /**
     * Status sent back with the end-of-sync call: 0 once the server answered, 1 when the issue
     * loop ran without a failed download, 2 when a download failed, the task was interrupted or an
     * exception occurred.
     */
    private int mSyncStatus;
    private long mSyncTime;
    /**
     * Acquired with a 5 second timeout in onPreExecute, so it expires by itself if it is not
     * released first.
     */
    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mProgressDialog;
    /**
     * Set by the first -1 progress code and never cleared, so later updates keep showing the
     * attachment message.
     */
    private boolean syncMode = false;
    /**
     * Set by a -2 progress code; it makes the closing -3 code show the attachment error message.
     */
    private boolean errorUpload = false;
    /**
     * Every callback reads the context through this reference and stops when it returns null.
     */
    private WeakReference<Context> mWeakContext;

    /**
     * Costruttore di default
     *
     * @param context Attività di riferimento
     */
    public AutomaticDownloadTask(Context context) {
        // The context must be an Activity for the window and menu casts, and a
        // MobileReplicaActivity when onExitTask restarts it.
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        try {
            final Context context = mWeakContext.get();
            if (context != null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(R.string.loading_wait_message));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                // The dialog stays indeterminate until the first progress update gives it a
                // maximum; because it is not cancelable, only the interrupt button stops the task.
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.interrupt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(false) only sets a flag that doInBackground checks between items.
                        // A cancelled AsyncTask never calls onPostExecute, so cleanup has to run
                        // here through onExitTask.
                        mSyncStatus = 2;
                        AutomaticDownloadTask.this.cancel(false);
                        onExitTask(context);
                    }
                });
                try {
                    mProgressDialog.show();
                } catch (Exception e) {
                    // Catturo questo tipo di eccezione per non crashare nel caso in cui abbiamo un timeout mentre si apre / scompare la dialog
                    e.printStackTrace();
                }
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    if (mWakeLock != null) {
                        // The wake lock covers only the first 5 seconds; after that, the screen-on
                        // flag below keeps the device awake while the activity is visible.
                        mWakeLock.acquire(5000);
                    }
                }
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    protected Boolean doInBackground(Void... args) {

        // Lets controllers report progress and learn about cancellation: a true return means the
        // task was cancelled and the caller should stop.
        Callbacks.AutomaticDownloadListener listener = new Callbacks.AutomaticDownloadListener() {

            @Override
            public boolean onProgressUpdate(int total, int current) {
                publishProgress(total, current);
                return isCancelled();
            }
        };

        Context context = mWeakContext.get();
        if (context == null) {
            return false;
        }

        // The sync runs only with a logged-in user and a connected device; otherwise the final
        // false makes onPostExecute show the error dialog.
        if (!StringUtils.isEmpty(DataHolder.mUser) && SettingsController.isIndustrialDeviceConnected(context)) {
            try {

                MobileReplicaController.getNewInstance().validateServerAddress(context);

                AreaCategoryController.downloadAreaCategory(context);

                if (context.getResources().getBoolean(R.bool.support_multi_language_docs))
                    LanguageController.downloadSupportedLanguages(context);

                BeaconController.syncBeaconRelation(context);

                // A null answer skips the issue phase, but attachments are still synchronized
                // below.
                JSONObject result = IssuesController.checkIssuesToDownload(context, DataHolder.mUser, false);
                if (result != null) {
                    mSyncStatus = 0;
                    mSyncId = result.optString("sync_id");
                    JSONArray deletedIssuesArray = result.optJSONArray("deleted");
                    if (deletedIssuesArray != null) {
                        for (int i = 0; i < deletedIssuesArray.length(); i++) {
                            if (isCancelled()) {
                                break;
                            }
                            // Each deleted entry is an issue hash; a hash with no matching local
                            // issue is skipped.
                            String issueHash = (String) deletedIssuesArray.get(i);
                            Issue deletedIssue = PDFController.getInstance().getIssueByHash(context, issueHash);

                            if (deletedIssue != null) {
                                PDFController.getInstance().deletePdf(context, deletedIssue.getPdfFileName(), deletedIssue.getId(), true);
                            }
                        }
                    }

                    JSONArray JSONArrayApp = result.optJSONArray("objects");
                    mTotalIssues = -1;
                    if (JSONArrayApp != null) {
                        // This first update sets the bar maximum to the number of listed issues,
                        // with the current value at 0.
                        listener.onProgressUpdate(JSONArrayApp.length(), 0);
                        int totalFound = JSONArrayApp.length();
                        mTotalIssues = totalFound;
                        int i;
                        DataHolder.mUpdatedIssues = new ArrayList<>();
                        for (i = 0; i < JSONArrayApp.length(); i++) {
                            if (isCancelled()) {
                                break;
                            }
                            JSONObject issueProduct = (JSONObject) JSONArrayApp.get(i);
                            String productCode = issueProduct.optString(MRConstants.IssueApiKeys.PRODUCT_CODE.toString());
                            String productTitle = issueProduct.optString(MRConstants.IssueApiKeys.PRODUCT_TITLE.toString());
                            String productCrc = issueProduct.optString(MRConstants.ProductListApiKeys.PRODUCT_CRC.toString());
                            // Only a non-null saved issue is downloaded; for a null one the loop
                            // still advances the bar.
                            Issue inserted = IssuesController.saveFromJsonIntoIssue(context, issueProduct, productCode, productTitle, productCrc);

                            if (inserted != null) {
                                mIssueTitle = inserted.getIssueTitle();
                                listener.onProgressUpdate(JSONArrayApp.length(), i);
                                // One failed download ends the loop with status 2, and the
                                // remaining listed issues are not processed.
                                if (IssuesController.downloadIssue(context, inserted) == false) {
                                    mSyncStatus = 2;
                                    break;
                                }
                            }
                            // The bar advances to i + 1 after each item, so with 3 issues it shows
                            // 0, 1, 2 and 3 of 3.
                            listener.onProgressUpdate(JSONArrayApp.length(), i + 1);
                        }

                        // Status 2 from a failed download or from the interrupt button is kept;
                        // otherwise the issue phase counts as complete.
                        if (mSyncStatus != 2) {
                            mSyncStatus = 1;
                        }
                    }

                    // A factory reset runs after all downloads, and only when the command field
                    // equals factory_reset, ignoring case.
                    if (StringUtils.isNotEmpty(result.optString("command")) && result.getString("command").equalsIgnoreCase("factory_reset")) {
                        IssuesController.applyFactoryReset(context);
                    }
                }

                // Sincronizzazione attachments
                mIssueTitle = null;
                List<PageAttachments> attachmentsToUpload = AttachmentsController.getAttachmentsToSync(context);

                if (context.getResources().getBoolean(R.bool.support_attachment_sync) && !isCancelled()) {
                    // (0, -1) puts the dialog into attachment mode before the count is known; the
                    // next -1 with the real count sets the maximum.
                    listener.onProgressUpdate(0, -1);
                    JSONObject post_params = new JSONObject();
                    if (attachmentsToUpload != null) {
                        listener.onProgressUpdate(attachmentsToUpload.size(), -1);
                        String issueHash = "";
                        JSONObject issueObject = null;
                        for (int i = 0; i < attachmentsToUpload.size(); i++) {
                            if (isCancelled()) {
                                break;
                            }
                            PageAttachments entry = attachmentsToUpload.get(i);
                            mIssueTitle = entry.getIssue().getIssueTitle();
                            // Collect the attachments...
                            listener.onProgressUpdate(attachmentsToUpload.size(), i);
                            // A new per-issue object starts whenever the hash differs from the
                            // previous entry's, so entries of the same issue must be consecutive.
                            // With hashes A, A, B the payload becomes {"A": {p1, p2}, "B": {p3}};
                            // if a hash reappears later, put replaces the earlier object.
                            if (!entry.getIssue().getLastIssueHash().equals(issueHash)) {
                                issueHash = entry.getIssue().getLastIssueHash();
                                issueObject = new JSONObject();
                                post_params.put(issueHash, issueObject);
                            }
                            // process attachment and build json to send to the server
                            JSONObject attrp = AttachmentsController.processAttachment(context, entry, listener);    // attrp not null means that attachment was processed successfully
                            if (attrp != null && issueObject != null) {
                                // Attachments are keyed by page number inside their issue's
                                // object, so a second attachment on the same page replaces the
                                // first.
                                issueObject.put(String.valueOf(entry.getPageNum()), attrp);
                            }
                            listener.onProgressUpdate(attachmentsToUpload.size(), i + 1);
                        }
                    }
                    // now sync the attachments with server...
                    AttachmentsController.synchronizeAttachments(context, post_params);
                    // -3 closes the attachment phase; onProgressUpdate shows the error message if
                    // any -2 was reported before.
                    listener.onProgressUpdate(0, -3);
                }

                // On cancellation the status is forced to 2, so the end-of-sync call below reports
                // an interrupted sync.
                if (isCancelled()) {
                    mSyncStatus = 2;
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    mProgressDialog.dismiss();
                } else {
                    DataHolder.sIssuesToProcess = false;
                }

                if (StringUtils.isNotEmpty(mSyncId)) {
                    String url = DataHolder.mBaseUrl + context.getString(R.string.end_get_issues, mSyncId, mSyncStatus);
                    WebserviceController.getNewInstance().callWebService(url, true, null);
                }

                if (result != null) {
                    // The end-of-sync call has already been sent when a server error turns the
                    // result into false.
                    if (result.isNull("err_descr") == false) {
                        // Errore server
                        mServerError = result.getString("err_descr");
                        return false;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                if (StringUtils.isNotEmpty(mSyncId)) {
                    try {
                        // After an exception the server is told status 2, no matter what
                        // mSyncStatus held.
                        String url = DataHolder.mBaseUrl + context.getString(R.string.end_get_issues, mSyncId, 2);
                        WebserviceController.getNewInstance().callWebService(url, true, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
            // Exceptions caught above return false.
            return true;
        }
        return false;
    }


    @Override
    protected void onProgressUpdate(Integer... args) {
        try {
            Context context = mWeakContext.get();
            if (context == null)
                return;
            // -4 is checked before the attachment branch. Once -1 arrives, syncMode stays true and
            // every later update except an attachment error report takes that branch.
            if (args[1] == -4) {
                // Passo alla modalità indeterminata
                mProgressDialog.setIndeterminate(true);
                return;
            }
            // Example: after a -1 update, (5, 3) shows the attachment message at 3 of 5 and not
            // the download message; -2 never reaches this branch.
            if (args[1] == -1 || (syncMode && args[1] != -2 && !(args[1] == -3 && errorUpload))) {
                String msg = context.getString(R.string.attachment_sync_msg);
                if (StringUtils.isNotEmpty(mIssueTitle)) {
                    msg = msg + "\n(" + mIssueTitle + ")";
                }
                mProgressDialog.setMessage(msg);
                syncMode = true;
            } else if (args[1] == -2) {
                // in questa chiamata setto l'errore sugli attachments da poter mostrare successivamente
                errorUpload = true;
                return;
            } else if (args[1] == -3 && errorUpload) {
                String msg = context.getString(R.string.attachment_sync_error);
                mProgressDialog.setMessage(msg);
            } else {
                String msg = context.getString(R.string.download_in_progess_warning);
                if (StringUtils.isNotEmpty(mIssueTitle)) {
                    msg = msg + "\n(" + mIssueTitle + ")";
                }
                mProgressDialog.setMessage(msg);
            }
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(args[0]);

            // A -1 code shows an empty bar, since the count it carries becomes the maximum.
            mProgressDialog.setProgress(args[1] != -1 ? args[1] : 0);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        Context context;
        try {
            context = mWeakContext.get();
            if (context == null)
                return;
            // On failure the pending-issues flag is cleared here; on success doInBackground
            // cleared it unless the task was cancelled.
            if (!success) {
                DataHolder.sIssuesToProcess = false;
                // With a single argument isNoneEmpty behaves like isNotEmpty, so an empty server
                // error falls back to the generic text.
                String errorMessage = StringUtils.isNoneEmpty(mServerError) ? mServerError : context.getString(R.string.automatic_download_error);
                new MobileReplicaDialog(context, errorMessage).show();
            }
            mProgressDialog.dismiss();
            onExitTask(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reached from onPostExecute or directly from the interrupt button, because a cancelled task
     * never calls onPostExecute.
     */
    private void onExitTask(Context context) {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Aggiorno il menù e riavvio l'attività se è stato scaricato almeno un documento
        ((Activity) context).invalidateOptionsMenu();
        // The restart follows the number of listed issues, so it happens even when a download
        // failed or the sync was interrupted.
        if (mTotalIssues > 0) {
            ((MobileReplicaActivity) context).doRestart();
        }
    }
}
