/*
 * Runs the PDF optimization for an issue and saves its URL and commands off the main thread, then
 * opens the PDF viewer at the requested page. While it runs, the screen is kept on and an
 * indeterminate progress dialog is shown; both are undone in onPostExecute before the viewer
 * starts. The context must be an Activity.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;

import java.lang.ref.WeakReference;

/**
 * Runs the PDF optimization of an issue, then opens the PDF viewer
 */
public final class PdfOptimizationTask extends AsyncTask<Object, Void, Void> {
    private MaterialDialog mProgressDialog;
    /**
     * Held weakly so a closed activity can be collected; each step does nothing when it has gone.
     */
    private WeakReference<Context> mWeakContext;

    private Issue mIssue;
    private int mPageToShow;
    private String mPdfPath;
    private FTS mFtsResult;

    public PdfOptimizationTask(Context context) {
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        Context context = mWeakContext.get();
        if (context != null) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog = new MaterialDialog.Builder(context)
                    .content(R.string.pdf_optimization_msg)
                    .progress(true, 0)
                    .show();
        }
    }

    @Override
    protected Void doInBackground(Object... params) {
        Context context = mWeakContext.get();
        // If the activity is gone, nothing is read or optimized and onPostExecute will also skip
        // the viewer.
        if (context == null) return null;

        // Parameters are positional: the Issue, the page as an Integer, the PDF path and the FTS
        // result, which are passed on to the viewer after the work.
        mIssue = (Issue) params[0];
        mPageToShow = ((Integer) params[1]).intValue();
        mPdfPath = (String) params[2];
        mFtsResult = (FTS) params[3];
        // Optimization runs before the URL and commands are saved, on this background thread.
        PDFController.getInstance().startPdfOptimization(context, mIssue);
        PDFController.getInstance().saveUrlAndCommands(context, mIssue);

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The dialog's window is already gone with its activity.
            }
        }
        Context context = mWeakContext.get();
        if (context != null) {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Common.goToPdfViewer(context, mPdfPath, mPageToShow, mIssue, mFtsResult);
        }
    }
}
