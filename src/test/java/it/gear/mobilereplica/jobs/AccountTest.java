/*
 * Logs in from the drawer twice on the newsstand screen. A wrong password must raise a dialog with
 * the wrong-credentials message, which is dismissed before the second try. The right password must
 * set the current user and a session key, fill the product grid and greet the user by name.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in from the drawer, first with a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void wrongPasswordIsRefusedThenLoginShowsTheUsersProducts() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.login(a, "alice", "wrong");
        // The dialog appears later, so the test polls until it exists and contains the
        // wrong-credentials text.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null
                && AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), a.getString(R.string.wrong_credentials_message)) != null, 20));
        // Dismissing the dialog first keeps dialog() from returning the old one during the second
        // login.
        AppTestSupport.dialog().dismiss();

        AppTestSupport.login(a, "alice", "alice-pw");
        // Polls until both the user is set and the grid holds five entries, before the greeting
        // and session key are checked.
        assertTrue(AppTestSupport.until(() -> "alice".equals(DataHolder.mUser) && ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount() == 5, 30));
        assertEquals(a.getString(R.string.welcome_user_text, "alice"), ((TextView) a.findViewById(R.id.login_text)).getText().toString());
        assertNotNull(DataHolder.mSessionKey);
    }
}
