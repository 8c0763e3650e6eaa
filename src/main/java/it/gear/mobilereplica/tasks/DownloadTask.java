/*
 * Downloads an issue document in the background, taking every input from the execute parameters
 * and reporting the result to an EventListener. When the second-level flag is set and the
 * load_issue_first_level resource is false, it first fetches issue details, keeps the passed
 * issue's cover, and then downloads. Otherwise it downloads the passed issue directly. Progress
 * flows from IssuesController.downloadDocument through mTaskUpdateListener into publishProgress
 * and on to the DownloadProgressListener.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang3.StringUtils;

public class DownloadTask extends AsyncTask<Object, Integer, String> {

    private Issue mIssue;
    private String mResult;
    private int mDownloadMode;
    private Callbacks.EventListener mDownloadListener;
    private Callbacks.DownloadProgressListener mDownloadProgressListener;
    private Callbacks.TaskUpdateListener mTaskUpdateListener;

    @Override
    protected String doInBackground(final Object... params) {

        // Parameter layout: [0] Context, [1] Boolean flag, [2] Issue, [3] String given to
        // getIssueDetails, [4] EventListener, [5] DownloadProgressListener, [6] Integer download
        // mode. A wrong type fails with ClassCastException.
        final Context mContext = (Context) params[0];

        mDownloadListener = (Callbacks.EventListener) params[4];
        mDownloadProgressListener = (Callbacks.DownloadProgressListener) params[5];
        mDownloadMode = (Integer) params[6];

        // Returning isCancelled() after each report lets downloadDocument see a cancellation while
        // it runs.
        mTaskUpdateListener = new Callbacks.TaskUpdateListener() {
            @Override
            public boolean onProgressUpdate(int progress, int length) {
                publishProgress(progress, length);
                return (DownloadTask.this.isCancelled());
            }
        };

        // second level <--- first level
        if ((Boolean) params[1]
                && !mContext.getResources().getBoolean(
                R.bool.load_issue_first_level)) {
            IssuesController.getIssueDetails(mContext, (String) params[3],
                    new Callbacks.EventListener() {

                        @Override
                        public void onSucess(Object result) {

                            if (!isCancelled()) {
                                mIssue = (Issue) result;
                                // Copies the cover of the passed issue onto the freshly fetched
                                // one.
                                mIssue.setCover(((Issue) params[2]).getCover());

                                mResult = IssuesController.downloadDocument(
                                        mContext, mIssue, mDownloadMode,
                                        mTaskUpdateListener);

                            }
                        }

                        @Override
                        public void onError(String error) {
                            // The error string becomes the task result, which onPostExecute passes
                            // to onError.
                            mResult = error;
                        }
                    }, ((Issue) params[2]).getProdCRC());

        } else {

            if (!isCancelled()) {

                mIssue = (Issue) params[2];
                mResult = IssuesController.downloadDocument(mContext, mIssue,
                        mDownloadMode, mTaskUpdateListener);

            }

        }

        return mResult;
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {

        if (mDownloadProgressListener != null && !isCancelled()) {
            // Passes values[1], the length, first and values[0], the progress, second, followed by
            // the PDF size as a string.
            mDownloadProgressListener.onProgressUpdate(values[1], values[0],
                    mIssue.getPdfSize() + "");
        }
    }

    @Override
    protected void onPostExecute(final String result) {

        if (mDownloadProgressListener != null)
            mDownloadProgressListener
                    .onProgressFinished(
                            0,
                            null,
                            (DataHolder.mWrongPasswordDetected && StringUtils
                                    .isNotEmpty(DataHolder.mUser)));

        // TextUtils.isEmpty treats null as empty, so a null result counts as success. Success is
        // reported even after cancellation, while errors are dropped once the task is cancelled.
        if (TextUtils.isEmpty(result)) {
            if (mDownloadListener != null) {
                mDownloadListener.onSucess(mIssue);
            }
        } else {
            if (mDownloadListener != null && !isCancelled()) {
                mDownloadListener.onError(result);
            }
        }

    }

}
