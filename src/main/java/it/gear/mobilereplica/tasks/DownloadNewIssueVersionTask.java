package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Replaces a stored issue with a newer version. Fields from the download info array are copied
 * into the Issue, the cover is downloaded again and the PDF is fetched. The stored record is then
 * updated and its full-text search entries are removed. onPostExecute starts FTSParseTask,
 * notifies the listeners and opens the issue through Common.processProduct. Progress goes either
 * to a DownloadProgressListener or, when there is none, to a modal ProgressDialog opened in
 * onPreExecute and dismissed in onPostExecute.
 */
public class DownloadNewIssueVersionTask extends AsyncTask<Object, Integer, Void> {

    private Context mContext;
    private Issue mIssue;
    private String mPdfPath;
    private int mPageToShow, mPositionInList, mPosition;
    private String[] mDownloadInfo;
    private boolean mPreviewMode = false;
    private ProgressDialog mProgressDialog;
    private Callbacks.DownloadProgressListener mDownloadProgressListener;
    private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;
    private Bitmap mCoverBitmap;
    private byte[] mNewCover;
    private FTS mFtsResult;

    DownloadNewIssueVersionTask(Context context, Issue issue, Callbacks.DownloadProgressListener downloadProgressListener) {
        mContext = context;
        mIssue = issue;
        mDownloadProgressListener = downloadProgressListener;
    }

    @Override
    protected void onPreExecute() {

        // Pop up progress dialog
        // With a listener, the initial progress is reported from doInBackground once the position is known
        if (mDownloadProgressListener == null)
            mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.download_in_progess_warning), true);
    }

    @Override
    protected Void doInBackground(Object... params) {

        // Params are expected in order: pdf path, page to show, download info array, position in
        // list, position, preview flag, version listener, and an optional FTS result.
        mPdfPath = (String) params[0];
        mPageToShow = (Integer) params[1];
        // Download info indices used: 0 pdf url, 1 cover path, 2 issue hash, 3 pdf size, 4 pdf
        // file name, 5 version, 6 country, 7 render style ordinal, 8 issue title, 9 product title,
        // 10 front cover count, 11 share flag, 12 360 flag, 13 end date in milliseconds, 14
        // category color, 15 category, 16 category id, 17 product code, 18 product hash.
        mDownloadInfo = (String[]) params[2];
        mPositionInList = (Integer) params[3];
        mPosition = (Integer) params[4];
        mPreviewMode = (boolean) params[5];
        mIssueVersionUpdateListener = (Callbacks.IssueVersionUpdateListener) params[6];
        mFtsResult = params.length > 7 ? (FTS) params[7] : null;
        // There is an on going download so set progressbar in normal mode
        if (mDownloadProgressListener != null) updateProgressbar(0);
        mIssue.setLastIssueHash(mDownloadInfo[2]);
        // Index 3 is parsed with no emptiness check, so it must always hold an integer.
        mIssue.setPdfSize(Integer.valueOf(mDownloadInfo[3]));

        if (!TextUtils.isEmpty(mDownloadInfo[7])) {
            // The value is an ordinal into RenderStyle, so it must lie within that enum's range.
            mIssue.setRenderStyle(MRConstants.RenderStyle.values()[Integer.valueOf(mDownloadInfo[7])]);
        }

        // Update cover
        mCoverBitmap = MobileReplicaController.getNewInstance().downloadIssueCover(mContext, (DataHolder.mBaseUrl + mDownloadInfo[1]), mIssue.getLastIssueHash(), true);
        // When the cover download fails, the old cover stays and mNewCover stays null for the
        // version listener.
        if (mCoverBitmap != null) {
            mNewCover = Common.convertBitmapToByteArray(mContext, mCoverBitmap);
            mIssue.setCover(mNewCover);
        }

        // Update pdf file name
        if (!TextUtils.isEmpty(mDownloadInfo[4])) {
            mIssue.setPdfFileName(mDownloadInfo[4]);
        }

            if (!TextUtils.isEmpty(mDownloadInfo[6])) {
                mIssue.setIssueCountry(mDownloadInfo[6]);
            }

            if (!TextUtils.isEmpty(mDownloadInfo[8])) {
                mIssue.setIssueTitle(mDownloadInfo[8]);
            }

            if (!TextUtils.isEmpty(mDownloadInfo[9])) {
                mIssue.setProdTitle(mDownloadInfo[9]);
            }

            if (!TextUtils.isEmpty(mDownloadInfo[10])) {
                mIssue.setFrontCoverCount(Integer.valueOf(mDownloadInfo[10]));
            }
			
			if (!TextUtils.isEmpty(mDownloadInfo[11]))
                mIssue.setShare(Integer.valueOf(mDownloadInfo[11]) > 0);

            if (!TextUtils.isEmpty(mDownloadInfo[12]))
                mIssue.setIs360(Integer.valueOf(mDownloadInfo[12]) > 0);

            // The server's category color is applied only when the category_color_from_server
            // resource flag is set.
            if (!TextUtils.isEmpty(mDownloadInfo[14]) && mContext.getResources().getBoolean(R.bool.category_color_from_server)) {
                mIssue.setCategoryColor(mDownloadInfo[14]);
            }

            if (!TextUtils.isEmpty(mDownloadInfo[15])) {
                mIssue.setCategory(mDownloadInfo[15]);
            }

            if (!TextUtils.isEmpty(mDownloadInfo[16])) {
                mIssue.setCategoryId(Integer.valueOf(mDownloadInfo[16]));
            }
			
			if (!TextUtils.isEmpty(mDownloadInfo[17])) {
                mIssue.setProdCode(mDownloadInfo[17]);
            }
			
			if (!TextUtils.isEmpty(mDownloadInfo[18])) {
                mIssue.setProdHash(mDownloadInfo[18]);
            }

        // Update version
        if (!TextUtils.isEmpty(mDownloadInfo[5])) {
            // The server sends the version in tenths, so "125" becomes 12.5 and is formatted as
            // "12.5". The stored version uses en_US symbols, and the shown version uses the
            // default locale with any comma replaced by a dot.
            Double version = Double.valueOf(mDownloadInfo[5]);
            if (version > 0) {
                mIssue.setIssueVersion(new DecimalFormat("#0.0", new DecimalFormatSymbols(new Locale("en", "US"))).format((version / 10)).replace(",", "."));
                mIssue.setIssueVersionToShow(new DecimalFormat("#0.0").format((version / 10)).replace(",", "."));
            }
        }

        // Update issue end date
        if (!TextUtils.isEmpty(mDownloadInfo[13])) {
            // A positive value is an epoch time in milliseconds; 0 or a negative value clears the
            // end date.
            if (Long.valueOf(mDownloadInfo[13]) > 0) {
                mIssue.setIssueEndDate(new Date(Long.valueOf(mDownloadInfo[13])));
            } else {
                mIssue.setIssueEndDate(null);
            }
        }

        PDFController controller = PDFController.getInstance();
        if (Common.isTV(mContext)) {
            Callbacks.TaskUpdateListener listener = new Callbacks.TaskUpdateListener() {

                @Override
                public boolean onProgressUpdate(int value, int max) {
                    // publishProgress(value, max) reaches onProgressUpdate as values[0] = value
                    // and values[1] = max. The returned cancel flag lets the downloader stop.
                    publishProgress(value, max);
                    return DownloadNewIssueVersionTask.this.isCancelled();
                }

            };

            if (controller.downloadPDF(mContext, mDownloadInfo[0], mIssue.getPdfFileName(), mIssue.getPdfSize(), listener).equals("DONE")) {
                // A final 100 report both publishes completion and checks for cancellation once
                // more; the issue is updated only if the task is still running.
                if (!listener.onProgressUpdate(100, mIssue.getPdfSize())) updateIssue(controller);
            }

        } else {

            // On non-TV devices the task itself is passed to downloadPDF, which then has access to
            // updateProgressbar.
            if (controller.downloadPDF(mContext, mDownloadInfo[0], mIssue.getPdfFileName(), mIssue.getPdfSize(), null, this).equals("DONE")) updateIssue(controller);

        }

        // Update documents attachments list
        HashMap<String, String> modelVersions = controller.getDocumentsVersion(mContext);
        if (modelVersions != null) MobileReplicaController.getNewInstance().checkAvailableVersions(mContext, modelVersions);

        return null;

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mDownloadProgressListener != null) {
            // The listener receives max first, then value, then the PDF size as a string.
            if (!isCancelled()) mDownloadProgressListener.onProgressUpdate(values[1], values[0], mIssue.getPdfSize() + "");
        }
    }

    @Override
    protected void onPostExecute(Void v) {

        try {
            // The search index parse is started whatever the download result was.
            new FTSParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext, mIssue.getPdfFileName(), mIssue.getIssueCountry(), mIssue.getSku(), mIssue.getSignature(), mIssue.isOnlyShop(), mIssue.isReserved());
            if (mIssueVersionUpdateListener != null) mIssueVersionUpdateListener.onIssueVersionUpdated(mPositionInList, mPosition, mDownloadInfo[2], mNewCover, mCoverBitmap, mIssue.getProdCode());
            if (mDownloadProgressListener != null) mDownloadProgressListener.onProgressFinished(mPosition, mIssue.getProdCode(), false);
            else mProgressDialog.dismiss();
            Common.processProduct(mContext, mIssue, mPdfPath, mPageToShow, mPreviewMode, mFtsResult);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateProgressbar(final int value) {
        // Reports progress for mPosition, tagged with the product code; doInBackground calls it
        // with 0 at the start.
        if (mDownloadProgressListener != null) mDownloadProgressListener.onProgressUpdate(mPosition, value, mIssue.getProdCode());
    }

    private void updateIssue(PDFController controller) {
        // Manage new Product's attachments and Update Product
        controller.manageDocumentsAttachments(mContext, mIssue);
        controller.updateIssue(mContext, mIssue);

        // Update Product's title saved in item table
        controller.updateIssuesProductTitle(mContext, mIssue.getProdTitle(), mIssue.getProdCode());

        // Removes the issue's old search entries so that FTSParseTask, started in onPostExecute,
        // indexes the new file.
        FTSController.deleteFromFTS(mContext, mIssue.getId());
    }

}
