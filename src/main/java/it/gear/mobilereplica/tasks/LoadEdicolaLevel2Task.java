/*
 * Loads the second-level issue list for one product in the background while an indeterminate
 * progress dialog is shown, then either refreshes the given EdicolaFragment or opens the TV
 * second-level screen. Before the load starts, onPreExecute also starts the product's folder
 * background download on its own task, or removes the cached background file when there is no URL.
 * State is shared through DataHolder: the constructor stores the product there, and the other
 * steps read the user, the wrong-password flag and the loaded issues. An empty result string means
 * success; any other string is shown to the user as a message.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tv.activities.TVSecondLevelActivity;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class LoadEdicolaLevel2Task extends AsyncTask<String, Void, String> {

    /**
     * Held weakly so a pending task does not keep a closed screen alive; every callback returns
     * early once it is cleared.
     */
    private WeakReference<Context> mWeakContext;
    private Product product;
    private ProgressDialog progressDialog;
    private boolean connectivityDialogShown;
    private EdicolaFragment edicola;

    /**
     * The product goes into DataHolder.sSecondLevelProduct when the task is built, not when it
     * runs. The cancellable flag decides whether back, touching outside or cancelling the dialog
     * also cancels the task; when it is false, back does nothing and the dialog stays open.
     */
    public LoadEdicolaLevel2Task(Context context, Product product, EdicolaFragment edicola, final boolean cancellable) {
        this.product = product;
        this.edicola = edicola;
        mWeakContext = new WeakReference<>(context);
        DataHolder.sSecondLevelProduct = product;
        connectivityDialogShown = false;
        progressDialog = new ProgressDialog(context) {
			@Override
			public void onBackPressed() {
				if(cancellable) {
					cancelTask();
					super.onBackPressed();
				}
			}
        };
        progressDialog.setCanceledOnTouchOutside(cancellable);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(cancellable) {
					cancelTask();
				}
			}
        });
    }

    @Override
    protected void onPreExecute() {
        final Context context = mWeakContext.get();
        try {
            if (context == null) return;
            progressDialog.setMessage(context.getString(R.string.loading_wait_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.show();
            if (StringUtils.isNotEmpty(product.getFolderBackgroundUrl())) {
                // Runs on the thread pool so the image download goes alongside this task instead
                // of waiting behind it; the file name is the product hash plus "_background".
                new DownloadBackgroundImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, product.getFolderBackgroundUrl(), product.getHash() + "_background", edicola, product.getFolderBackgroundColor());
            } else {
                // Without a background URL, any file cached under the same name for this hash is
                // removed.
                new File(context.getFilesDir().getAbsolutePath() + File.separator + product.getHash() + "_background").delete();
            }
            // Offline: the dialog is closed, the task is cancelled and the flag is set so
            // onPostExecute returns early and shows no second dialog.
            if (!SettingsController.isOnline(context)) {
                progressDialog.dismiss();
                cancelTask();
                connectivityDialogShown = true;
                new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message)).show();
            }
        }
        catch (Throwable tr) {
            new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        final Context context = mWeakContext.get();
        if (context == null) return result;

        //retrieve the logged user
        String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
        // An invalid session is renewed with the stored password, userData[1], before any data is
        // requested.
        if (!MobileReplicaController.getNewInstance().isSessionKeyValid(context, DataHolder.mUser))
            //verify login
            MobileReplicaController.getNewInstance().verifyLogin(context, DataHolder.mUser, userData[1]);

        // "Error" is returned both for a detected wrong password and for a cancelled task; only an
        // empty string counts as success later.
        if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
            result = "Error";
        } else {
            if (isCancelled()) {
                result = "Error";
            } else {
                result = MobileReplicaController.getNewInstance().getEdioclaLevel2Issues(context, product);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        final Context context = mWeakContext.get();
        if (context == null) return;
        try {
            // Nothing is shown once the offline dialog has already appeared or the task was
            // cancelled.
            if (connectivityDialogShown || isCancelled()) return;
            // Connectivity is checked again because the network may have dropped while the load
            // ran.
            if (!SettingsController.isOnline(context)) {
                connectivityDialogShown = true;
                progressDialog.dismiss();
                new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message)).show();
            } else {
                if (!result.equals("")) {
                    progressDialog.dismiss();
                    // A wrong password opens the password dialog, and confirming it starts a
                    // fresh, non-cancellable copy of this task.
                    if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
                        LoginDialog.showPasswordDialog(context, DataHolder.mUser, new LoginDialog.PasswordChangeListener() {
                            @Override
                            public void onConfirmListener() {
                                new LoadEdicolaLevel2Task(context, product, edicola, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void onCancelListener() {
                            }

                        });
                    } else {
                        new MobileReplicaDialog(context, result).show();
                    }
                } else {
                    // With no fragment the caller is the TV flow, which opens the second-level
                    // activity only when at least one issue was loaded.
                    if (edicola != null) {
                        edicola.updateDetailDataToShow();
                    } else {
                        if (DataHolder.issues != null && DataHolder.issues.length > 0) {
                            Intent intent = new Intent(context, TVSecondLevelActivity.class);
                            // The scene transition needs the context to be a FragmentActivity.
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((FragmentActivity) context);
                            Bundle bndlanimation = null;
                            bndlanimation = options.toBundle();
                            // Starting an activity with an options bundle needs API 16 or later,
                            // so older devices start it without the animation.
                            if (Build.VERSION.SDK_INT >= 16) context.startActivity(intent, bndlanimation);
                            else context.startActivity(intent);
                        }
                    }
                    progressDialog.dismiss();
                }
            }
        } catch (Throwable tr) {
            progressDialog.dismiss();
            // The error dialog is skipped when the activity is finishing, since its window would
            // already be going away.
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }

    private void cancelTask() {
        cancel(true);
    }
}
