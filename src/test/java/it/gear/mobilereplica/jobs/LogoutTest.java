/*
 * Logs in as bob and waits for DataHolder.mUser to hold that name. It then clicks the drawer
 * header's user view and accepts two confirmation dialogs in turn, the first asking whether bob
 * should log out. The user counts as gone once mUser is null or empty and the header shows the
 * no-user text.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging out from the drawer header, after its two confirmations. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutAfterTwoConfirmationsForgetsTheUser() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.login(a, "bob", "bob-pw");
        assertTrue(AppTestSupport.until(() -> "bob".equals(DataHolder.mUser), 30));
        // A never-true condition gives the work after login time to finish before the header is
        // clicked.
        AppTestSupport.until(() -> false, 5);

        a.findViewById(R.id.user_login).performClick();
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null, 10));
        assertEquals("bob log out?", ((TextView) AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_content)).getText().toString());
        // Each pass waits for a dialog and presses its positive button; the second dialog can only
        // follow the first, so a short wait follows every click.
        for (int confirmation = 0; confirmation < 2; confirmation++) {
            assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null, 10));
            AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
            AppTestSupport.until(() -> false, 1);
        }
        assertTrue(AppTestSupport.until(() -> DataHolder.mUser == null || DataHolder.mUser.isEmpty(), 30));
        assertEquals(a.getString(R.string.no_user_text), ((TextView) a.findViewById(R.id.login_text)).getText().toString());
    }
}
