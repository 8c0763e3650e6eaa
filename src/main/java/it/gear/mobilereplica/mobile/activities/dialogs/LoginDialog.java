/*
 * Drives the account flow from one object. It chooses between login and logout from stored user
 * data, shows the login form with optional registration and password-recovery steps, builds a
 * login URL, and re-prompts for a password. The instance methods share mContext,
 * mLoginStatusListener and mLoginDialog, so createLoginDialog or createLoginURLwithListener must
 * run first to set them before the private handlers fire from button callbacks. Network work runs
 * in LoginTask, RegisterUserTask or inline AsyncTasks, and their results return on the UI thread
 * to set error text, dismiss dialogs and report true or false to the listener. showPasswordDialog
 * is static and uses a shared DataHolder flag to skip a new prompt while one is marked as shown.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.tasks.RegisterUserTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LoginDialog {
    /**
     * Set by each public instance entry point and read by every handler to build dialogs and read
     * resources.
     */
    private Context mContext;
    /**
     * Set by createLoginDialog and createLoginURLwithListener but not by createLoginURL. It
     * receives true after a verified login and false after logout finishes. handleLogin calls it
     * without a null check, so the login form relies on createLoginDialog having set it.
     */
    private Callbacks.LoginStatusListener mLoginStatusListener;
    /**
     * Built only when no user is stored. The pre-registration, recovery and login handlers reach
     * the form through this field, so they work only after createLoginDialog has built it.
     */
    private MaterialDialog mLoginDialog;

    /**
     * Returns a login URL when either stored user slot holds the text "null". Otherwise it opens
     * the logout confirmation and returns the marker "LOGOUT", so the caller can tell the two
     * cases apart.
     */
    public String createLoginURLwithListener(Context ctx, Callbacks.LoginStatusListener listener) {
        mLoginStatusListener = listener;
        mContext = ctx;
        // The array is read as at least two entries, with absence stored as the literal string
        // "null". The first entry is the user name shown in the logout message.
        String[] userData = MobileReplicaController.getNewInstance().getUserData(ctx);
        if (userData[0].equals("null") || userData[1].equals("null")) {
            return createLoginURL(ctx);
        } else {
            handleLogout(userData[0]);
        }
        return "LOGOUT";
    }

    /**
     * Builds the verify-login URL by appending a formatted resource string to DataHolder.mBaseUrl.
     * The base URL itself is also Base64-encoded and then URL-encoded as one of the parameters.
     * Any exception while encoding or building JSON is swallowed and yields an empty string.
     */
    public String createLoginURL(Context ctx) {
        mContext = ctx;
        String username = "dummyuserMSAD";
        String password = "dummypass";

        try {
            // With sync_user_device on, a device description is sent as a fourth parameter through
            // the verify_login_device template. Otherwise verify_login takes only user, password
            // and base URL.
            if (mContext.getResources().getBoolean(R.bool.sync_user_device) && !TextUtils.isEmpty(username)) {
                // Describes this device to the server: the add action, the URL-encoded user id,
                // the platform, a device id from Common and a display name.
                JSONObject jsonDevice = new JSONObject();
                jsonDevice.put("action", "add");
                jsonDevice.put("userId", URLEncoder.encode(username, "utf-8"));
                jsonDevice.put("platform", "android");
                jsonDevice.put("uuid", Common.getDeviceUniqueId(ctx));
                // getDefaultAdapter returns null on a device without Bluetooth, which then gives
                // its model name.
                jsonDevice.put("deviceName", BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getName() : Build.MODEL);
                // Each value is URL-encoded so it fits in a query string. Base64 output can
                // contain +, / and =, which a query string would misread, so the encoding runs
                // after Base64. An empty user or password becomes an empty parameter.
                return "" + DataHolder.mBaseUrl +
                        mContext.getString(
                                R.string.verify_login_device,
                                !StringUtils.isEmpty(username) ? URLEncoder.encode(username, "utf-8") : "",
                                !StringUtils.isEmpty(password) ? URLEncoder.encode(password, "utf-8") : "",
                                URLEncoder.encode(it.gear.inappmanager.Base64.encode(DataHolder.mBaseUrl.getBytes()), "utf-8"),
                                URLEncoder.encode(it.gear.inappmanager.Base64.encode(jsonDevice.toString().getBytes()), "utf-8"));
            } else {
                // Same as above without the device parameter, so verify_login takes three format
                // arguments in the order user, password, encoded base URL.
                return "" + DataHolder.mBaseUrl +
                        mContext.getString(
                                R.string.verify_login,
                                !StringUtils.isEmpty(username) ? URLEncoder.encode(username, "utf-8") : "",
                                !StringUtils.isEmpty(password) ? URLEncoder.encode(password, "utf-8") : "",
                                URLEncoder.encode(it.gear.inappmanager.Base64.encode(DataHolder.mBaseUrl.getBytes()), "utf-8"));
            }
        } catch (Exception e) {
        }
        // Reached only when an exception was caught above.
        return "";
    }


    /**
     * Shows the login form when no user is stored, or the logout confirmation otherwise. The form
     * is always built first, but with registration enabled it is shown only after the user picks
     * login in the pre-registration choice.
     */
    public void createLoginDialog(Context ctx, Callbacks.LoginStatusListener listener) {
        mContext = ctx;
        mLoginStatusListener = listener;
        String[] userData = MobileReplicaController.getNewInstance().getUserData(mContext);
        if (userData[0].equals("null") || userData[1].equals("null")) {
            // autoDismiss(false) keeps the form open after Enter, so handleLogin can show field
            // errors or a server message and dismiss the form only on success.
            mLoginDialog = new MaterialDialog.Builder(mContext)
                    .title(R.string.login_btn_enter)
                    .autoDismiss(false)
                    .customView(R.layout.login_layout, true)
                    .positiveText(R.string.login_btn_enter)
                    .negativeText(R.string.button_cancel)
                    .onNegative(
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                    .onPositive(
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    handleLogin();
                                }
                            }
                    )
                    .build();

            View view = mLoginDialog.getCustomView();
            // Without the custom view no fields can be wired, so nothing is shown.
            if (view == null) {
                return;
            }

            EditText text = (EditText) view.findViewById(R.id.username_edit);
            // Clears a field's error once focus leaves it holding some text. An empty field keeps
            // the error set by handleLogin.
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        EditText editText = (EditText) v;
                        if (StringUtils.isNotEmpty(editText.getText().toString())) {
                            editText.setError(null);
                        }
                    }
                }
            });

            // Same rule for the password field.
            text = (EditText) view.findViewById(R.id.password_edit);
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        EditText editText = (EditText) v;
                        if (StringUtils.isNotEmpty(editText.getText().toString())) {
                            editText.setError(null);
                        }
                    }
                }
            });
            // The forgot-password link is wired only in the else branch, so with registration
            // enabled it keeps whatever state the layout gives it.
            if (mContext.getResources().getBoolean(R.bool.enable_registration)) {
                handlePreRegistration();

            } else {
                handleRecoverPassword(view);
                mLoginDialog.show();
            }
        } else {
            // The first user-data entry is the user name shown in the logout message.
            handleLogout(userData[0]);
        }
    }


    /**
     * Asks for the password again and verifies it with LoginTask for the given user. It reports
     * onConfirmListener when the task returns 1. It reports onCancelListener for any other result,
     * for cancel or back, or when a prompt is already marked as shown. The listener may be null.
     */
    public static void showPasswordDialog(final Context ctx, final String username,
                                          final PasswordChangeListener passwordChangeListener) {
        try {
            // The flag is shared by all callers. A request while it is set gets an immediate
            // cancel instead of a second dialog.
            if (DataHolder.mWrongPasswordDialogShown) {
                if (passwordChangeListener != null) {
                    passwordChangeListener.onCancelListener();
                }
                return;
            }

            new MaterialDialog.Builder(ctx)
                    .title(R.string.dialog_title)
                    .autoDismiss(false)
                    .customView(R.layout.reenter_password, true)
                    .positiveText(R.string.button_ok)
                    .negativeText(R.string.button_cancel)
                    .cancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Back press or an outside touch clears the flag, so later
                                    // requests can open the prompt again.
                                    DataHolder.mWrongPasswordDialogShown = false;
                                    try {
                                        if (passwordChangeListener != null) {
                                            passwordChangeListener.onCancelListener();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .onNegative(
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Clears the flag before dismissing, so the next request is
                                    // accepted.
                                    DataHolder.mWrongPasswordDialogShown = false;
                                    dialog.dismiss();
                                    try {
                                        if (passwordChangeListener != null) {
                                            passwordChangeListener.onCancelListener();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .onPositive(
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    try {
                                        // The flag is cleared on every press, including a press
                                        // that leaves the dialog open because the password is
                                        // empty.
                                        DataHolder.mWrongPasswordDialogShown = false;
                                        View view = dialog.getCustomView();
                                        if (view == null) {
                                            return;
                                        }
                                        EditText passwordEdit = (EditText) view.findViewById(R.id.password_edit);
                                        String passwordReenter = passwordEdit.getText().toString();

                                        // An empty entry sets an error and keeps the dialog open.
                                        // With autoDismiss off, only the explicit dismiss below
                                        // closes it.
                                        if (StringUtils.isEmpty(passwordReenter)) {
                                            passwordEdit.setError(ctx.getString(R.string.password_field_hint) + " " + ctx.getString(R.string.not_valid_message));
                                        } else {
                                            passwordEdit.setError(null);
                                            passwordEdit.clearFocus();
                                            dialog.dismiss();
                                            // The callback treats 1 as the only success code. Any
                                            // other value, such as the 2 or 3 that handleLogin
                                            // distinguishes, goes to onCancelListener.
                                            new LoginTask(ctx, username, passwordReenter,
                                                    new Callbacks.IVerifyLoginCallback() {
                                                        @Override
                                                        public void onLoginVerified(int returnValue, String cause) {
                                                            if (returnValue != 1) {
                                                                if (passwordChangeListener != null) {
                                                                    passwordChangeListener.onCancelListener();
                                                                }
                                                            } else {
                                                                if (passwordChangeListener != null) {
                                                                    passwordChangeListener.onConfirmListener();
                                                                }
                                                            }
                                                        }
                                                    }, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
            // Set only after show() returns. If building or showing throws, the flag stays unset
            // and the next call can try again.
            DataHolder.mWrongPasswordDialogShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether to log in or register. Login shows the prepared mLoginDialog, and register
     * opens the registration form. Both buttons dismiss this dialog explicitly because autoDismiss
     * is off.
     */
    private void handlePreRegistration() {
        new MaterialDialog.Builder(mContext)
                .title(R.string.registration)
                .autoDismiss(false)
                .content(R.string.register)
                .positiveText(R.string.register_login)
                .negativeText(R.string.register_registration)
                .onNegative(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                startRegistration();
                            }
                        })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        mLoginDialog.show();
                    }
                })
                .show();
    }

    /**
     * Collects an email address. A valid one starts RegisterUserTask. An invalid one shows the
     * wrong_email message and leaves the form open for correction.
     */
    private void startRegistration() {
        new MaterialDialog.Builder(mContext)
                .title(R.string.registration)
                .autoDismiss(false)
                .customView(R.layout.registration_layout, true)
                .positiveText(R.string.register_button)
                .negativeText(R.string.button_cancel)
                .onNegative(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                .onPositive(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                try {
                                    View view = dialog.getCustomView();
                                    if (view == null) {
                                        return;
                                    }
                                    String email = ((EditText) view.findViewById(R.id.email_edit))
                                            .getText().toString();

                                    if (Common.isEmailValid(email)) {
                                        // execute() runs the registration on AsyncTask's default
                                        // executor, while the waiting task below runs on the
                                        // thread pool.
                                        final AsyncTask<Void, Void, Boolean> task = new RegisterUserTask(email).execute();
                                        final MaterialDialog form = dialog;
                                        // A background task waits for RegisterUserTask to finish
                                        // before the form closes and the result message is shown.
                                        // An exception from the task leaves the form open.
                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                try {
                                                    return task.get();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    return null;
                                                }
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean registerSender) {
                                                if (registerSender == null) {
                                                    return;
                                                }
                                                form.dismiss();

                                                // true from the task selects registration_ok and
                                                // false selects registration_ko.
                                                String mMessage = registerSender ? mContext.getString(R.string.registration_ok) : mContext.getString(R.string.registration_ko);
                                                MobileReplicaDialog alertDialog = new MobileReplicaDialog(mContext, mMessage);
                                                alertDialog.show();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        MobileReplicaDialog alertDialog = new MobileReplicaDialog(mContext, mContext.getString(R.string.wrong_email));
                                        alertDialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
    }

    /**
     * Shows the forgot-password link only when recover_password is on. The link opens a form
     * pre-filled with whatever is typed as the user name.
     */
    private void handleRecoverPassword(final View mLoginView) {
        if (mContext.getResources().getBoolean(R.bool.recover_password)) {
            TextView forgotPwd = (TextView) mLoginView.findViewById(R.id.forgot_password);
            forgotPwd.setVisibility(View.VISIBLE);
            forgotPwd.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("InflateParams")
                @Override
                public void onClick(View v) {
                    // Inflated with a null parent because MaterialDialog hosts it as its custom
                    // view.
                    View dialog = LayoutInflater.from(mContext).inflate(R.layout.recover_password, null);
                    AutoCompleteTextView email = (AutoCompleteTextView) dialog.findViewById(R.id.email);
                    email.setText(((EditText) mLoginView.findViewById(R.id.username_edit)).getText());

                    new MaterialDialog.Builder(mContext)
                            .title(R.string.retrieve_password)
                            .autoDismiss(false)
                            .customView(dialog, true).positiveText(R.string.retrieve_password)
                            .onPositive(
                                    new MaterialDialog.SingleButtonCallback() {
                                        @SuppressLint("StaticFieldLeak")
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            View view = dialog.getCustomView();
                                            if (view == null) {
                                                return;
                                            }
                                            AutoCompleteTextView emailView = (AutoCompleteTextView) view.findViewById(R.id.email);
                                            final String mEmailAddress = emailView.getText().toString();
                                            // An empty or badly formed address gets an error and
                                            // the form stays open.
                                            if (StringUtils.isEmpty(mEmailAddress) || !Common.isEmailValid(mEmailAddress)) {
                                                emailView.setError(
                                                        mContext.getString(R.string.prompt_email) + " " + mContext.getString(R.string.not_valid_message));
                                            } else {
                                                emailView.setError(null);
                                                // Both the recovery form and the login form close
                                                // before the request starts, so the spinner and
                                                // result message appear over the screen beneath.
                                                dialog.dismiss();
                                                mLoginDialog.dismiss();

                                                AsyncTask<Void, Void, Boolean> recoverPasswordTask = new AsyncTask<Void, Void, Boolean>() {
                                                    private MaterialDialog progressDialog;

                                                    @Override
                                                    protected void onPreExecute() {
                                                        // Indeterminate spinner shown on the UI thread while
                                                        // recoverPassword runs in the background.
                                                        progressDialog = new MaterialDialog.Builder(mContext)
                                                                .content(R.string.loading_wait_message)
                                                                .progress(true, 0)
                                                                .show();
                                                    }

                                                    @Override
                                                    protected Boolean doInBackground(Void... params) {
                                                        return MobileReplicaController.getNewInstance().recoverPassword(mContext, mEmailAddress);
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Boolean result) {
                                                        progressDialog.dismiss();
                                                        // true shows the success message and false shows the
                                                        // generic operation error.
                                                        if (result) {
                                                            MobileReplicaDialog alertDialog = new MobileReplicaDialog(mContext, mContext.getString(R.string.retrieve_password_success));
                                                            alertDialog.show();
                                                        } else {
                                                            MobileReplicaDialog alertDialog = new MobileReplicaDialog(mContext, mContext.getString(R.string.operation_error));
                                                            alertDialog.show();
                                                        }
                                                    }
                                                };
                                                recoverPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        }
                                    }
                            ).show();
                }
            });
        }
    }

    /**
     * Validates both fields, marking each empty one with an error, and runs LoginTask only when
     * both hold text. The callback maps return codes: 1 closes the form and reports true, 2 shows
     * the login-failed text, and 3 shows the connection-error text. Any other code changes
     * nothing.
     */
    private void handleLogin() {
        View view = mLoginDialog.getCustomView();
        if (view == null) {
            return;
        }

        final TextView errorMsg = (TextView) view.findViewById(R.id.error_msg);
        EditText username = (EditText) view.findViewById(R.id.username_edit);
        EditText password = (EditText) view.findViewById(R.id.password_edit);

        String passwordString = password.getText().toString();
        String usernameString = username.getText().toString();

        boolean okLogin;
        // Both checks run even when the first fails, so an empty user name and an empty password
        // are flagged together.
        if (StringUtils.isEmpty(usernameString)) {
            username.setError(mContext.getString(R.string.username_field_hint) + " " + mContext.getString(R.string.not_valid_message));
            okLogin = false;
        } else {
            okLogin = true;
        }

        if (StringUtils.isEmpty(passwordString)) {
            password.setError(mContext.getString(R.string.password_field_hint) + " " + mContext.getString(R.string.not_valid_message));
            okLogin = false;
        }

        if (okLogin) {
            // Clearing focus fires the focus listener of the focused field, which drops its error
            // now that it holds text.
            username.clearFocus();
            password.clearFocus();

            new LoginTask(mContext, usernameString, passwordString,
                    new Callbacks.IVerifyLoginCallback() {
                        @Override
                        public void onLoginVerified(int returnValue, String username) {
                            switch (returnValue) {
                                case 1:
                                    errorMsg.setVisibility(View.GONE);
                                    if (mContext.getResources().getBoolean(R.bool.use_easy_tracker)) {
                                    }
                                    // The form is dismissed only here. A failure leaves it open
                                    // with the error text visible, so the user can retry.
                                    mLoginDialog.dismiss();
                                    mLoginStatusListener.onLoginStatusChangedListener(true);
                                    break;
                                case 2:
                                    errorMsg.setVisibility(View.VISIBLE);
                                    errorMsg.setText(R.string.pref_connection_state_login_failed);
                                    break;
                                case 3:
                                    errorMsg.setVisibility(View.VISIBLE);
                                    errorMsg.setText(R.string.pref_connection_state_connection_error);
                                    break;
                            }
                        }
                    }, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds the confirmation text as the user name followed by logout_message. For Italian the
     * app name and a question mark are appended; for example, user1 gives user1, then
     * logout_message, then " AppName?".
     */
    private void handleLogout(String username) {
        String message = username + mContext.getString(R.string.logout_message);
        String locale = Locale.getDefault().getLanguage();

        // getLanguage() returns a lowercase code such as "it", so other languages get the message
        // without the appended app name.
        if (locale.equals("it")) {
            message += (" " + mContext.getString(R.string.app_name) + "?");
        }

        new MaterialDialog.Builder(mContext)
                .title(R.string.logout)
                .content(message)
                .positiveText(R.string.logout)
                .negativeText(R.string.button_cancel)
                .onNegative(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                .onPositive(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Confirming here only opens a second warning dialog. Nothing is
                                // logged out until that dialog is accepted.
                                confirmLogout();
                                dialog.dismiss();
                            }
                        }
                ).show();
    }

    /**
     * Shows the delete-all warning. Continue runs IssuesController.logoutUser in the background
     * behind a spinner and then reports false to the listener. Cancel has no listener attached.
     */
    private void confirmLogout() {
        final View.OnClickListener logoutListener = new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog mProgressDialog;

                    @Override
                    protected void onPreExecute() {
                        // The last two arguments make the progress dialog indeterminate and not
                        // cancelable, so the user cannot leave it while logout runs.
                        mProgressDialog = ProgressDialog.show(mContext, "",
                                mContext.getString(R.string.loading_wait_message), true, false);
                    }

                    @Override
                    protected Void doInBackground(Void... args) {
                        IssuesController.logoutUser(mContext, false);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        // Reports the logged-out state only after logoutUser has returned.
                        if (mLoginStatusListener != null) {
                            mLoginStatusListener.onLoginStatusChangedListener(false);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        final MobileReplicaDialog dialog = new MobileReplicaDialog(mContext,
                mContext.getString(R.string.delete_all_warning_message),
                mContext.getString(R.string.button_continue),
                logoutListener,
                mContext.getString(R.string.button_cancel),
                null);
        dialog.show();
    }

    /**
     * Result of showPasswordDialog: confirm after a verified re-entered password, cancel for every
     * other outcome.
     */
    public interface PasswordChangeListener {
        void onCancelListener();

        void onConfirmListener();
    }
}
