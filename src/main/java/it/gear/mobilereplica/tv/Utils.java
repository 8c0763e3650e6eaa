package it.gear.mobilereplica.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.WindowManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tv.activities.DialogActivity;
import it.gear.mobilereplica.tv.activities.PlaybackOverlayActivity;
import it.gear.mobilereplica.tv.fragments.DialogErrorFragment;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;

/**
 * This class define some static methods to be used in other classes
 */
public class Utils {

    /**
     * Launches the main TV activity passing it an error, clearing the activities above it.
     *
     * @param context active context
     * @param error   string with error code
     */
    public static void launchBrowserFragmentWithError(Context context, String error) {

        // The intent is addressed by the action string from resources, so whichever activity
        // declares that action receives it. NEW_TASK is needed when the context is not an
        // Activity. CLEAR_TOP reuses a running instance and finishes the activities above it.
        final Intent intent = new Intent(context.getString(R.string.main_activity_action_tv));
        intent.putExtra("ERROR", error);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * @param bitmap bitmap image to be darkened
     */
    public static Bitmap darkenBitmap(Bitmap bitmap) {
        // Copying to a mutable ARGB_8888 bitmap leaves the caller's bitmap untouched and gives the
        // Canvas something it can draw into.
        Bitmap bm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bm);
        // -1 sets every Paint flag bit, which includes anti-aliasing, filtering and dithering.
        Paint paint = new Paint(-1);
        // Multiplies each colour channel by 0x7F/0xFF and adds nothing, leaving alpha unchanged.
        // For example, a channel value of 200 becomes about 100.
        paint.setColorFilter(new LightingColorFilter(0xFF7F7F7F, 0x00000000));
        // Draws the copy onto itself through the filter. The identity matrix keeps the same
        // position and size.
        canvas.drawBitmap(bm, new Matrix(), paint);

        return bm;
    }

    /**
     * YouTube issues are opened by URI through Common. Every other issue goes to
     * PlaybackOverlayActivity, with the Issue as a Parcelable extra under VIDEO.
     */
    public static void playVideo(Context context, Issue issue) {
        if (issue.getRenderStyle() == MRConstants.RenderStyle.YOUTUBE) {
            Common.goToYouTube(context, issue.getUri());
        } else {
            Intent intent = new Intent(context, PlaybackOverlayActivity.class);
            // The cast throws ClassCastException unless Issue implements Parcelable.
            intent.putExtra(PlaybackOverlayActivity.VIDEO, (Parcelable) issue);
            context.startActivity(intent);
        }
    }

    /**
     * @param context     Context of the activity/fragments
     * @param message     Error message
     * @param buttonLabel The button label, if any
     * @param layoutId    The View container id to replace
     */
    public static void showErrorFragment(Context context, String message, String buttonLabel, int layoutId) {
        // The context must be an Activity or the cast below throws. The fragment replaces whatever
        // is in layoutId, and the back stack entry lets Back restore the previous content.
        final DialogErrorFragment dialogErrorFragment = new DialogErrorFragment();
        Bundle args = new Bundle();
        args.putString("Message", message);
        args.putString("ButtonLabel", buttonLabel);
        dialogErrorFragment.setArguments(args);
        // Start a transaction to add the fragment
        ((Activity) context).getFragmentManager().beginTransaction().replace(layoutId, dialogErrorFragment)
                .addToBackStack(null) // The name of this state can be null
                .commit();
    }


    /**
     * Shows html related activity
     *
     * @param context    Context of the activity/fragments
     * @param contentUrl Url as string
     * @param title      Title for the html page
     */
    public static void showWebView(Context context, String contentUrl, String title) {
        Intent intent = new Intent(context.getString(R.string.html_activity_action));
        intent.putExtra("ContentUrl", contentUrl);
        intent.putExtra("Title", title);
        // The context must be an Activity for this cast. The options bundle is passed only from
        // JELLY_BEAN on, because startActivity(Intent, Bundle) does not exist before API 16.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            context.startActivity(intent, bundle);
        else
            context.startActivity(intent);
    }


    /**
     * @param context       Context of the activity/fragments
     * @param title         Title of the dialog as string
     * @param message       Message of the dialog as string
     * @param positiveLabel Label for positive button
     * @param negativeLabel Label for negative button
     */
    public static void showDialog(Context context, String title, String message, String positiveLabel, String negativeLabel) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(DialogActivity.TITLE, title);
        intent.putExtra(DialogActivity.MESSAGE, message);
        intent.putExtra(DialogActivity.POSITIVE_LABEL, positiveLabel);
        intent.putExtra(DialogActivity.NEGATIVE_LABEL, negativeLabel);
        // Create transition animations
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle();

        // startActivity(Intent, Bundle) needs API 16, so older devices start the activity without
        // the transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            context.startActivity(intent, bundle);
        else
            context.startActivity(intent);
    }

    /**
     * Checks the issue version in background and keeps the screen on.
     */
    public static void processIssue(Context context, Issue issue, boolean ignoreMonthly, Callbacks.IssueVersionUpdateListener isUpdateListener, Callbacks.DownloadProgressListener progressListener) {

        try {
            String pdfFolder = PDFController.getInstance().getAppPdfFolderPath(context, issue.getPdfFileName());
            // No separator is added between the folder path and the file name.
            String issuePath = pdfFolder + issue.getPdfFileName();

            // Runs on the thread pool rather than the serial executor, so it does not wait behind
            // other AsyncTasks. The keep-screen-on flag is set here but not cleared in this
            // method.
            new CheckIssueVersionTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue, issuePath, -1, 0, 0, ignoreMonthly, isUpdateListener, progressListener);
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception e) {
            // Every exception is only printed, including a non-Activity context. If the flag step
            // is what failed, the task has already started.
            e.printStackTrace();
        }

    }
}
