/*
 * Checks a username and password against the server in the background behind a progress dialog,
 * then routes the user by the outcome. Before the request, onPreExecute compares the entered
 * credentials with the stored ones to detect an account switch, which must be confirmed because it
 * deletes every local PDF. On success the credentials are saved, DataHolder.mUser is set and, when
 * goToEdicola is set, the first-level newsstand load starts. Failures lead to a password dialog, a
 * server message or a connection error. The callback receives 1 for success, 2 with the message
 * for a server error, 3 after the connection error dialog and 4 when the account switch is
 * declined.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang3.StringUtils;

public class LoginTask extends AsyncTask<String, Void, String> {

    private Context context;
    private String password;
    private String username;
    /**
     * When true, the task also drives navigation: it loads the newsstand on success and goes to
     * the shelf or closes the activity on errors.
     */
    private boolean goToEdicola;
    private Callbacks.IVerifyLoginCallback loginCallback;
    /**
     * Set only in onPreExecute; true means the entered user and password both differ from the
     * stored ones.
     */
    private boolean newAccount;
    private MaterialDialog progressDialog;
    /**
     * Set when the offline path has already been shown, so onPostExecute stops and the
     * account-switch dialog shows the connection error instead of succeeding.
     */
    private boolean connectivityDialogShown;

    public LoginTask(Context context, String username, String password, Callbacks.IVerifyLoginCallback loginCallback, boolean goToEdicola) {
        this.context = context;
        this.password = password;
        this.username = username;
        this.goToEdicola = goToEdicola;
        this.loginCallback = loginCallback;
        connectivityDialogShown = false;
    }

    @Override
    protected void onPreExecute() {
        try {
            // An empty username, or the literal "null", means a silent refresh, so the refresh
            // message is shown instead of the login message.
            if (username.equals("null") || username.equals("")) {
                progressDialog = new MaterialDialog.Builder(context)
                        .content(R.string.refresh_wait_text)
                        .progress(true, 0)
                        .show();
            } else {
                progressDialog = new MaterialDialog.Builder(context)
                        .content(R.string.login_wait_message)
                        .progress(true, 0)
                        .show();
            }

            String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
            // Both stored values must be real (not "null" or empty) and both new values must
            // differ. Stored "a"/"x" with entered "b"/"y" sets newAccount; "b"/"x" does not, since
            // the password matches.
            if (!userData[0].equals("null") && !userData[1].equals("null") && StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
                if (!userData[0].equals("") && (!username.equals(userData[0])) && !userData[1].equals("") && !password.equals(userData[1])) {
                    newAccount = true;
                }
            }
            // Offline: the app activation and server address checks still run here, then the task
            // is cancelled so no server login is attempted.
            if (!SettingsController.isOnline(context)) {
                progressDialog.dismiss();
                connectivityDialogShown = true;
                handleNoConnection();
                MobileReplicaController.getNewInstance().activateApp(context);
                MobileReplicaController.getNewInstance().validateServerAddress(context);
                cancelTask();
            }
        } catch (Exception e) {
            cancelTask();
            new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
        }
    }

    /**
     * The app is activated and the server address checked before verifying; verifyLogin's string
     * is the result, with empty meaning success.
     */
    @Override
    protected String doInBackground(String... params) {
        MobileReplicaController.getNewInstance().activateApp(context);
        MobileReplicaController.getNewInstance().validateServerAddress(context);
        return MobileReplicaController.getNewInstance().verifyLogin(context, username, password);
    }

    @Override
    protected void onPostExecute(String result) {

        try {
            // The dialog is closed first so every branch below starts from a cleared screen.
            progressDialog.dismiss();
            if (connectivityDialogShown)
                return;
            if (!SettingsController.isOnline(context)) {
                handleNoConnection();
                // When the device-sync resource flag is on, an "add" record for this user is
                // stored locally even though the login could not be checked.
                if(context.getResources().getBoolean(R.bool.sync_user_device)) {
                    MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(context, "add", username);
                }
            } else {
                if (result.equals("")) {
                    if (newAccount) {
                        handlleNewAccountWarning();
                    } else {
                        String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
                        // Credentials are written when nothing is stored (both "null") or the
                        // stored password differs from the one just verified.
                        if ((userData[0].equals("null") && userData[1].equals("null")) || !userData[1].equals(password)) {
                            MobileReplicaController.getNewInstance().saveUserData(context, username, password, true);
                        }
                        if (loginCallback != null)
                            loginCallback.onLoginVerified(1, null);

                        // The current user is set after the callback runs, then used by the
                        // newsstand load and by other tasks through DataHolder.
                        DataHolder.mUser = username;
                        if (goToEdicola) {
                            new LoadEdicolaLevel1Task(context, null, password, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } else if (!result.equals("")) {
                    handleLoginError(result);
                }
            }
        } catch (Throwable tr) {
            if (!((Activity) context).isFinishing())
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
        }
    }

    private void handleNoConnection() {
        if (newAccount) {
            handlleNewAccountWarning();
        } else {
            showNoConnectionError();
        }
    }

    private void cancelTask() {
        cancel(true);
    }

    private void handleLoginError(final String msg) {
        // The password dialog appears only for a detected wrong password with a username while
        // navigating to the newsstand; the cached products are cleared so the retry loads them
        // again.
        if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(username) && goToEdicola) {
            DataHolder.mEdicolaProducts = null;
            LoginDialog.showPasswordDialog(context, username, new LoginDialog.PasswordChangeListener() {
                @Override
                public void onConfirmListener() {
                    new LoadEdicolaLevel1Task(context, null, password, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onCancelListener() {
                    // For a deleted or disabled user the account is logged out, the flag is reset
                    // and the newsstand reloads; otherwise the user goes to the shelf.
                    if (DataHolder.sUserDeletedDisabled) {
                        IssuesController.logoutUser(context, true);
                        DataHolder.sUserDeletedDisabled = false;
                        new LoadEdicolaLevel1Task(context, null, password, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        MobileReplicaController.getNewInstance().goToScaffale(context);
                    }
                }
            });
        } else {
            // On TV no dialog is shown and the error action runs at once.
            if (Common.isTV(context)) {
                handleErrorDialogAction(msg);
            } else {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        handleErrorDialogAction(msg);
                    }
                };
                MobileReplicaDialog dialog = new MobileReplicaDialog(context,
                        context.getString(R.string.message_from_server),
                        msg,
                        context.getString(R.string.button_ok),
                        clickListener);
                if (goToEdicola) {
                    // Dismissing the message without OK broadcasts CLOSE_ACTIVITY instead of
                    // running the error action.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
                        }
                    });
                }
                dialog.show();
            }
        }
    }

    /**
     * Navigation happens only with goToEdicola, but the callback always receives code 2 and the
     * message.
     */
    private void handleErrorDialogAction(String s) {
        if (goToEdicola) {
            if (Common.isTV(context)) {
                Utils.launchBrowserFragmentWithError(context, s);
            } else {
                MobileReplicaController.getNewInstance().goToScaffale(context);
            }
        }
        if (loginCallback != null)
            loginCallback.onLoginVerified(2, s);
    }

    /**
     * Continuing wipes the previous account's local data and stores the new credentials with false
     * as the last argument.
     */
    private void handlleNewAccountWarning() {
        View.OnClickListener confirmListener = new View.OnClickListener() {
            public void onClick(View v) {
                DataHolder.mSearchFilter = null;

                PDFController.getInstance().deleteAll(context, false);
                if(context.getResources().getBoolean(R.bool.sync_user_device)) {
                    // Device sync records a removal for DataHolder.mOldUser and an addition for
                    // DataHolder.mUser, as those fields stand when the button is pressed.
                    MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(context, "remove", DataHolder.mOldUser);
                    MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(context, "add",DataHolder.mUser);
                }
                MobileReplicaController.getNewInstance().saveUserData(context, username, password, false);

                // If this warning came from the offline path, the connection error is shown next
                // instead of reporting success.
                if (connectivityDialogShown)
                    showNoConnectionError();
                else {
                    // Flags the newsstand and shelf for reload, since the previous account's
                    // content was just deleted.
                    DataHolder.mShouldReloadEdicola = true;
                    MobileReplicaActivity.setShouldResetScaffale(true);
                    if (loginCallback != null)
                        loginCallback.onLoginVerified(1, null);
                }
            }
        };
        View.OnClickListener cancelListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (connectivityDialogShown) {
                    showNoConnectionError();
                } else {
                    if (loginCallback != null) {
                        loginCallback.onLoginVerified(4, null);
                    }
                }
            }
        };
        MobileReplicaDialog dialog = new MobileReplicaDialog(context,
                context.getResources().getString(R.string.delete_all_warning_message),
                context.getResources().getString(R.string.button_continue),
                confirmListener,
                context.getResources().getString(R.string.button_cancel),
                cancelListener);
        dialog.show();
    }

    private void showNoConnectionError() {
        if (Common.isTV(context)) {
            Utils.launchBrowserFragmentWithError(context, context.getString(R.string.connection_problem_message));
            if (goToEdicola) {
                context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
            }
        } else {
            // Because && binds first, the dialog appears when no issues are stored on a
            // non-industrial device, or whenever goToEdicola is false. With goToEdicola true and
            // stored issues, the user goes straight to the shelf.
            if (PDFController.getInstance().getAllIssues(context) == null && !DeviceStatController.isIndustrialDevice(context) || !goToEdicola) {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        if (goToEdicola)
                            MobileReplicaController.getNewInstance().goToScaffale(context);
                        if (loginCallback != null)
                            loginCallback.onLoginVerified(3, null);
                    }
                };
                MobileReplicaDialog dialog = new MobileReplicaDialog(context,
                        context.getString(R.string.connection_problem_message),
                        context.getString(R.string.button_ok),
                        clickListener);
                if (goToEdicola) {
                    // Dismissing the dialog without OK broadcasts CLOSE_ACTIVITY instead of
                    // calling back.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
                        }
                    });
                }
                dialog.show();
            } else
                MobileReplicaController.getNewInstance().goToScaffale(context);
        }
    }
}
