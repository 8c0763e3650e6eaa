/*
 * Covers both account forms reached from the login dialog. register and recover each open the
 * login dialog from R.id.user_login, switch to the form, submit an address and wait up to 20 for a
 * dialog with the expected string. They then dismiss it and return whether it appeared. Both tests
 * call the helpers in sequence on one activity, so each call must leave no form open for the next.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registering an address (a malformed one, a new one, the same one again), and "forgot password" from the
 * login form for an unknown e-mail and then for a user's. */
@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest {
    private static boolean recover(MobileReplicaActivity a, String email, int expected) throws Exception {
        a.findViewById(R.id.user_login).performClick();
        AppTestSupport.dialog().findViewById(R.id.forgot_password).performClick();
        // The newest dialog is now the forgot-password form.
        Dialog form = AppTestSupport.dialog();
        ((TextView) form.findViewById(R.id.email)).setText(email);
        // Submits with the form's positive button.
        form.findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        boolean shown = AppTestSupport.until(() -> AppTestSupport.dialog() != null
                && AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), a.getString(expected)) != null, 20);
        // Dismissed whether or not the text matched, so the next call starts from the login
        // button.
        AppTestSupport.dialog().dismiss();
        return shown;
    }

    private static boolean register(MobileReplicaActivity a, String email, int expected) throws Exception {
        a.findViewById(R.id.user_login).performClick();
        // The login dialog's negative button opens the registration form.
        AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultNegative).performClick();
        Dialog form = AppTestSupport.dialog();
        ((TextView) form.findViewById(R.id.email_edit)).setText(email);
        form.findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        boolean shown = AppTestSupport.until(() -> AppTestSupport.dialog() != null
                && AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), a.getString(expected)) != null, 20);
        AppTestSupport.dialog().dismiss();
        // The form can still be showing after the result dialog closes; it is closed so the next
        // call opens a fresh login dialog.
        if (form.isShowing()) form.dismiss();
        return shown;
    }

    @Test
    public void registrationTakesAValidNewAddressOnce() throws Exception {
        // Turned on before the activity is built.
        Flags.on("enable_registration");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        // Order matters: an address without @ gets wrong_email, the first valid one
        // registration_ok, and the same one again registration_ko.
        assertTrue(register(a, "dave.example.org", R.string.wrong_email));
        assertTrue(register(a, "dave@example.org", R.string.registration_ok));
        assertTrue(register(a, "dave@example.org", R.string.registration_ko));
    }

    @Test
    public void unknownEmailFailsAndAUsersEmailSucceeds() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        // An address the server doesn't know gets operation_error; a user's address gets the
        // success message.
        assertTrue(recover(a, "nobody@example.org", R.string.operation_error));
        assertTrue(recover(a, "bob@example.org", R.string.retrieve_password_success));
    }
}
