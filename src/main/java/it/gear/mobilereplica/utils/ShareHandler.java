/*
 * Shares a message and bitmap to social networks. The Facebook path builds Open Graph content
 * keyed by ogType and shows it in a ShareDialog whose callback reports errors in an app dialog.
 * The Twitter and LinkedIn paths use a common helper. It writes the bitmap to a temp file, finds
 * an installed activity matching the target package and launches it with an explicit intent. When
 * the helper reports failure, an alert names the missing app.
 */
package it.gear.mobilereplica.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public final class ShareHandler
{
    public static void shareViaFacebook(final Activity mContext, CallbackManager CallbackManager, String ogType, String ogAction, String ogTitle, String ogImageLink, Bitmap bitmap)
    {
        try
        {
            ShareDialog shareDialog = new ShareDialog(mContext);
            // The callback fires only if the caller forwards onActivityResult to this same
            // CallbackManager; success and cancel are ignored.
            shareDialog.registerCallback(CallbackManager, new FacebookCallback<Sharer.Result>()
            {
                @Override
                public void onSuccess(Sharer.Result result)
                {
                }

                @Override
                public void onCancel()
                {
                }

                @Override
                public void onError(FacebookException error)
                {
                    Log.e("---Facebook---", "error + " + error.getMessage());
                    MobileReplicaDialog mMobileReplicaDialog = new MobileReplicaDialog(mContext, String.format("Error: %s", error.getMessage()));
                    mMobileReplicaDialog.show();
                }
            });

            // If the dialog cannot show photo content, an alert is shown instead, with the
            // Facebook name substituted for "§" in the message.
            if (ShareDialog.canShow(SharePhotoContent.class))
            {
                SharePhoto homePhoto = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build();
                ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                        .putString("og:type", ogType)
                        .putString("og:title", ogTitle)
                        .putPhoto("og:image", homePhoto)
                        .putString("og:url", ogImageLink)
                        .build();
                ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                        .setActionType(ogAction)
                        .putObject(ogType, object)
                        .build();
                ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                        .setPreviewPropertyName(ogType)
                        .setAction(action)
                        .build();
                shareDialog.show(content);
            }
            else
            {
                showAlert(mContext, mContext.getString(R.string.share_failed_app_not_found).replace("§", mContext.getString(R.string.share_facebook)));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            MobileReplicaDialog mMobileReplicaDialog = new MobileReplicaDialog(mContext, String.format("Error: %s", ex.getMessage()));
            mMobileReplicaDialog.show();
        }
    }

    /**
     * The helper fails the same way whether no matching app exists or something threw, and both
     * cases end in the "app not found" alert.
     */
    public static void shareViaTwitter(Context context, String message, Bitmap bitmap)
    {
        final boolean result = share(context, "com.twitter.android", message, bitmap);
        if (!result)
        {
            showAlert(context, context.getString(R.string.share_failed_app_not_found).replace("§", context.getString(R.string.share_twitter)));
        }
    }

    public static void shareViaLinkedin(Context context, String message, Bitmap bitmap)
    {
        final boolean result = share(context, "com.linkedin.android", message, bitmap);
        if (!result)
        {
            showAlert(context, context.getString(R.string.share_failed_app_not_found).replace("§", context.getString(R.string.share_linkedin)));
        }
    }

    /**
     * Returns true only after launching a matching activity. It returns false when nothing matches
     * or anything throws, since the catch discards the error.
     */
    private static boolean share(Context context, String packageName, String message, Bitmap bitmap)
    {
        try
        {
            String fileName = null;
            if(bitmap != null)
            {
                // The bitmap goes to a file named "temp" in a package-named folder on external
                // storage, overwritten on each share. The folder is created on first use.
                final String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getPackageName();
                final File dirName = new File(folder);
                if (!dirName.exists())
                    dirName.mkdirs();
                final File file = new File(dirName, "temp");
                FileOutputStream fop = new FileOutputStream(file);
                // PNG at quality 100; the quality argument is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fop);
                fop.flush();
                fop.close();
                fileName = file.getAbsolutePath();
            }
            final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");

            // Lists the activities that accept an image/jpeg send by default. The loop then picks
            // the first one whose lowercased package or class name contains the target package
            // string.
            final List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (!resInfo.isEmpty())
            {
                for (ResolveInfo info : resInfo)
                {
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    if (info.activityInfo.packageName.toLowerCase().contains(packageName) || info.activityInfo.name.toLowerCase().contains(packageName))
                    {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        if (fileName != null)
                        {
                            final File shareFile = new File(fileName);
                            // The saved file is exposed as a content URI through the package's
                            // ".provider" authority.
                            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", shareFile));
                        }
                        // Setting the package makes the intent explicit, so the system opens that
                        // app directly without a chooser.
                        shareIntent.setPackage(info.activityInfo.packageName);
                        context.startActivity(shareIntent);
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.getMessage();
        }
        return false;
    }

    /**
     * Needs a Context that can host a window, such as an Activity. The OK button has no listener
     * and just dismisses the dialog.
     */
    private static void showAlert(Context context, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * Adds nothing to FileProvider; being a distinct class lets the manifest declare it as its own
     * provider.
     */
    public static class GenericFileProvider extends FileProvider
    {
    }
}
