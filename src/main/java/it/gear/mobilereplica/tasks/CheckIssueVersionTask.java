/*
 * Before an issue is opened, asks the server whether a newer version exists. When the async_key
 * resource flag is on, it may first refresh the issue's time-limited signature, whose expiry is
 * kept per SKU in the default shared preferences. The caller passes eight or nine positional
 * parameters. doInBackground stores the server's version-check array in mResult, and onPostExecute
 * reads it to choose a path. It may apply changed metadata and open the issue, offer to download
 * the new version through a TV dialog or a MobileReplicaDialog, or show an error. The context is
 * held weakly, so a collected context makes both background and post steps stop early.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class CheckIssueVersionTask extends AsyncTask<Object, Void, Void> {
    private ProgressDialog mProgressDialog;
    private boolean mPreviewMode = false;
    private Issue mIssue;
    private int mPageToShow;
    /**
     * Array returned by checkForIssueVersionUpdate. With fewer than 14 elements, indices 0–12
     * carry issue metadata for updateIssue. With 14 or more it announces a new version, and index
     * 3 is read as the file size in bytes.
     */
    private String[] mResult;
    private String mPdfPath;
    /**
     * Becomes true when any server field differs from the stored issue. finishTask reports this to
     * the listener as -1 instead of 0.
     */
    private boolean mNeedToUpdate = false;
    private int mPositionInList;
    private int mPosition;
    private Callbacks.DownloadProgressListener mDownloadProgressListener;
    private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;
    private FTS mFtsResult;
    /**
     * Weak, so a task outliving its activity does not keep the activity in memory.
     */
    private WeakReference<Context> mWeakContext;

    public CheckIssueVersionTask(Context context) {
        mWeakContext = new WeakReference<>(context);
    }

    private boolean asyncKeyError = false;

    @Override
    protected void onPreExecute() {
        //Setta la dialog di caricamento
        Context context = mWeakContext.get();
        if(context != null)
            mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.checking_issue_version), true);
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Expected order is: issue, PDF path, page, position in list, position, preview flag,
        // version listener, download listener, and an optional FTS result at index 8. A wrong type
        // throws ClassCastException on the worker thread.
        mIssue = (Issue) params[0];
        mPdfPath = (String) params[1];
        mPageToShow = (Integer) params[2];
        mPositionInList = (Integer) params[3];
        mPosition = (Integer) params[4];
        mPreviewMode = (Boolean) params[5];
        mIssueVersionUpdateListener = (Callbacks.IssueVersionUpdateListener) params[6];
        mDownloadProgressListener = (Callbacks.DownloadProgressListener) params[7];
        if (params.length > 8)
            mFtsResult = (FTS) params[8];
        else
            mFtsResult = null;

        Context context = mWeakContext.get();
        if(context == null)
            return null;

        //Controllo server address
        MobileReplicaController.getNewInstance().validateServerAddress(context);

        String[] soTheVoice = null;
        if (context.getResources().getBoolean(R.bool.async_key)) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The SKU key holds the key's expiry in epoch milliseconds, and SKU+"half" holds a
            // millisecond threshold. Both are stored as strings, and a missing or empty value
            // counts as 0.
            String keyData = preferences.getString(mIssue.getSku(), null);
            long keyDataTime = StringUtils.isEmpty(keyData) ? 0 : Long.parseLong(keyData);
            String keyHalf = preferences.getString(mIssue.getSku() + "half", null);

            long halfTimeKeyData = StringUtils.isEmpty(keyHalf) ? 0 : Long.parseLong(keyHalf);

            Log.d("..........CIVT+++", "end date diff: " + halfTimeKeyData);
            Log.d("..........CIVT+++", "end - current: " + (keyDataTime - System.currentTimeMillis()));

            // A refresh is needed only for shop-only or reserved issues whose key is missing,
            // expired, or close to expiry. For example, an expiry 10,800,000 ms away with a
            // threshold of 14,400,000 triggers a refresh because 10,800,000 ≤ 14,400,000.
            if ((mIssue.isOnlyShop() || mIssue.isReserved()) && (keyDataTime == 0 || keyDataTime < System.currentTimeMillis() || (keyDataTime - System.currentTimeMillis() <= halfTimeKeyData))) {
                // Richiedi l'aggiornamento
                soTheVoice = PDFController.getInstance().updateIssueSignature(context, mIssue.getSku());
                if (soTheVoice != null) {
                    Log.d("..........+++CIVT+++", "Aggiorno chiave  " + "Data: " + Long.parseLong(soTheVoice[1]));
                    // settare le chiavi
                    asyncKeyError = false;
                    mIssue.setSignature(soTheVoice[0]);
                    mIssue.setAsyncKeyData(Long.parseLong(soTheVoice[1]));
                    // aggiornare l'issue
                    PDFController.getInstance().updateIssue(context, mIssue);

                    // Old entries are removed and then replaced with the new expiry and threshold.
                    // commit writes them synchronously before the version check.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.remove(mIssue.getSku());
                    editor.remove(mIssue.getSku() + "half");

                    editor.putString(mIssue.getSku(), String.valueOf(mIssue.getAsyncKeyData()));

                    editor.putString(mIssue.getSku() + "half", soTheVoice[2]);
                    editor.commit();
                } else {
                    // se sono già entrato else significa che non sono riuscito ad aggiornare la chiave asincrona e che l'issue era bloccata OPPURE sono riuscito ad aggiornarla ma è comunque bloccata
                    // se sono all'interno dell'else significa che l'asyncKey non si può validare --> considero la finestra temporale riassociabile con key 0 o che va bene, anche se scaduta
                    // vado a pulire le preferences
                    if (keyDataTime == 0 || keyDataTime < System.currentTimeMillis()) {
                        Log.d("........+++CIVT+++", "NON Aggiorno chiave  " + "Data: ");
                        asyncKeyError = false;
                        mIssue.setSignature("");
                        mIssue.setAsyncKeyData(0);
                        PDFController.getInstance().updateIssue(context, mIssue);

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.remove(mIssue.getSku());
                        editor.remove(mIssue.getSku() + "half");
                        editor.commit();
                    } else
                        asyncKeyError = false;


                }
            } else
                asyncKeyError = false;
        }

        if ((soTheVoice == null) && asyncKeyError)
            mResult = null;
        else {
            // The version check sends the product code, SKU, last issue hash and current version.
            mResult = PDFController.getInstance().checkForIssueVersionUpdate(context, mIssue.getProdCode(), mIssue.getSku(), mIssue.getLastIssueHash(), mIssue.getIssueVersion());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        Context context = mWeakContext.get();
        if(context == null)
            return;

        try {
            // Reports a finish with code 0 and shows the PDF-open problem. When offline, the
            // generic unhandled-error text is shown instead.
            if ((mResult == null) && asyncKeyError) {
                // se non riesco a fare l'update della chiave asincrona e allo stesso tempo non riesco ad aprire l'issue
                // significa che nell'ultima versione l'utente non è riuscito ad aprire l'issue -> genero errore
                //metodo per fare update della firma prima dell'update della versione della pubblicazione ma se la richiesta e' andata in errore lancio l'eccezione
                mProgressDialog.dismiss();
                if (mDownloadProgressListener != null) mDownloadProgressListener.onProgressFinished(0, mIssue.getProdCode(), false);

                String message_error = context.getString(R.string.pdf_open_problem);
                if (!SettingsController.isOnline(context)) {
                    message_error = context.getString(R.string.unhandled_exception_message);
                }

                MobileReplicaDialog dialog = new MobileReplicaDialog(context, message_error);
                dialog.show();
            } else if (mResult != null && mResult.length > 0) {

                //Valuta se l'oggetto risultate contiene solo il successo, allora si dice finita la procedura
                if (mResult.length < 14) {
                    mProgressDialog.dismiss();
                    updateIssue(context);
                    finishTask(context);
                    return;
                }

                String message = context.getString(R.string.new_issue_version);

                // On TV the answer comes through the global Callbacks dialog listener. Yes starts
                // the new-version download on the thread pool with the same parameters, and No
                // opens the current version.
                if (Common.isTV(context)) {
                    mProgressDialog.dismiss();
                    Utils.showDialog(context, context.getString(R.string.dialog_title), message, context.getString(R.string.yes), context.getString(R.string.no));
                    Callbacks.setDialogListener(new Callbacks.DialogListener() {
                        @Override
                        public void onPositive() {
                            new DownloadNewIssueVersionTask(context, mIssue, mDownloadProgressListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPdfPath, mPageToShow, mResult, mPositionInList, mPosition, mPreviewMode, mIssueVersionUpdateListener);
                        }

                        @Override
                        public void onNegative() {
                            finishTask(context);
                        }
                    });
                    return;
                }

                long fileSize = Long.parseLong(mResult[3]);
                // 52428800 is 50 × 1024 × 1024, so a file of 50 MiB or more gets the big-file
                // warning.
                if (fileSize >= 52428800L)
                    message = context.getString(R.string.new_issue_version_big_file);

                MobileReplicaDialog dialog = new MobileReplicaDialog(
                        context,
                        message,
                        context.getString(R.string.yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mProgressDialog.dismiss();
                                //Vuole installare l'issue
                                new DownloadNewIssueVersionTask(context, mIssue, mDownloadProgressListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPdfPath, mPageToShow, mResult, mPositionInList, mPosition, mPreviewMode, mIssueVersionUpdateListener);
                            }
                        },
                        context.getString(R.string.no),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mProgressDialog.dismiss();
                                finishTask(context);
                            }
                        }
                );
                // Cancelling only dismisses the progress dialog. finishTask is not called, so the
                // issue is not opened.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mProgressDialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // A null or empty result still opens the issue as it is.
                finishTask(context);
            }
        } catch (Exception e) {
            // Parse failures such as a non-numeric mResult[3], or a bad ordinal in updateIssue,
            // fall back to opening the current version.
            finishTask(context);
            e.printStackTrace();
        }
    }

    /**
     * Compares each of the 13 server fields with the issue and then overwrites it, raising
     * mNeedToUpdate on any difference. Index 0 is an ordinal into RenderStyle, and index 1 means
     * shared when it is above 0. The issue is saved once at the end, only if something changed.
     */
    private void updateIssue(Context context) {
        if (mIssue.getRenderStyle() != MRConstants.RenderStyle.values()[Integer.valueOf(mResult[0])]) mNeedToUpdate = true;
        mIssue.setRenderStyle(MRConstants.RenderStyle.values()[Integer.valueOf(mResult[0])]);

        if (mIssue.isShare() != (Integer.valueOf(mResult[1]) > 0)) mNeedToUpdate = true;
        mIssue.setShare(Integer.valueOf(mResult[1]) > 0);

        if (!mIssue.getIssueTitle().equals(mResult[2])) mNeedToUpdate = true;
        mIssue.setIssueTitle(mResult[2]);

        if (!mIssue.getUri().equals(mResult[3])) mNeedToUpdate = true;
        mIssue.setUri(mResult[3]);

        // An empty index 4 means the issue is not 360, but it is only flagged as a change when the
        // value is present.
        if (StringUtils.isNotEmpty(mResult[4]) && (mIssue.is360() != Integer.valueOf(mResult[4]) > 0)) mNeedToUpdate = true;
        mIssue.setIs360(StringUtils.isNotEmpty(mResult[4]) && Integer.valueOf(mResult[4]) > 0);

        if (StringUtils.isNotEmpty(mResult[5])) {
            // Index 5 is an end date in epoch milliseconds. A change is flagged only when the
            // value is present, and an empty or non-positive value clears the end date.
            if (mIssue.getIssueEndDate() == null && Long.valueOf(mResult[5]) > 0 || mIssue.getIssueEndDate() != null && mIssue.getIssueEndDate().compareTo(new Date(Long.valueOf(mResult[5]))) != 0) mNeedToUpdate = true;
        }
        if (StringUtils.isNotEmpty(mResult[5]) && Long.valueOf(mResult[5]) > 0)
            mIssue.setIssueEndDate(new Date(Long.valueOf(mResult[5])));
        else
            mIssue.setIssueEndDate(null);

        // For product title, country and category, any difference is flagged, but an empty server
        // value does not overwrite the stored one.
        if (!mIssue.getProdTitle().equals(mResult[6])) mNeedToUpdate = true;
        if (StringUtils.isNotEmpty(mResult[6])) mIssue.setProdTitle(mResult[6]);

        if (!mIssue.getIssueCountry().equals(mResult[7])) mNeedToUpdate = true;
        if (StringUtils.isNotEmpty(mResult[7])) mIssue.setIssueCountry(mResult[7]);

        // Category color is compared and applied only when the category_color_from_server resource
        // flag is on.
        if (!mIssue.getCategoryColor().equals(mResult[8]) && context.getResources().getBoolean(R.bool.category_color_from_server))
            mNeedToUpdate = true;
        if (StringUtils.isNotEmpty(mResult[8]) && context.getResources().getBoolean(R.bool.category_color_from_server))
            mIssue.setCategoryColor(mResult[8]);

        if (!mIssue.getCategory().equals(mResult[9])) mNeedToUpdate = true;
        if (StringUtils.isNotEmpty(mResult[9])) mIssue.setCategory(mResult[9]);

        // Category id, product code and product hash are compared and applied only when the server
        // sends a non-empty value.
        if (StringUtils.isNotEmpty(mResult[10]) && mIssue.getCategoryId() != Integer.valueOf(mResult[10])) mNeedToUpdate = true;
        if (StringUtils.isNotEmpty(mResult[10])) mIssue.setCategoryId(Integer.valueOf(mResult[10]));

        if (StringUtils.isNotEmpty(mResult[11]) && !mIssue.getProdCode().equals(mResult[11]))
            mNeedToUpdate = true;
        if (StringUtils.isNotEmpty(mResult[11])) mIssue.setProdCode(mResult[11]);

        if (StringUtils.isNotEmpty(mResult[12]) && !mIssue.getProdHash().equals(mResult[12]))
            mNeedToUpdate = true;
        if (StringUtils.isNotEmpty(mResult[12])) mIssue.setProdHash(mResult[12]);

        if (mNeedToUpdate) PDFController.getInstance().updateIssue(context, mIssue);
    }

    /**
     * Reports -1 if the metadata changed and 0 otherwise, then opens the issue at the requested
     * page with the preview flag and the optional FTS result.
     */
    private void finishTask(Context context) {
        mProgressDialog.dismiss();
        if (mDownloadProgressListener != null)
            mDownloadProgressListener.onProgressFinished(mNeedToUpdate ? -1 : 0, mIssue.getProdCode(), false);

        Common.processProduct(context, mIssue, mPdfPath, mPageToShow, mPreviewMode, mFtsResult);
    }
}
