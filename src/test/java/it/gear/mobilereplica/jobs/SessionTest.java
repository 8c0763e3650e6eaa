/*
 * Drives one newsstand through two background cycles. The first, with no change to the stored
 * pause time, starts nothing. The second backdates PauseTime in the app's shared preferences
 * before restart, and the app must then start SplashActivity with FLAG_ACTIVITY_CLEAR_TASK.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Back after a short pause the newsstand stays; after 30 minutes in the background the app starts over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class SessionTest {
    @Test
    public void appStartsOverOnlyAfterThirtyMinutesInTheBackground() throws Exception {
        ActivityController<MobileReplicaActivity> c = AppTestSupport.newsstand();
        MobileReplicaActivity a = c.get();
        // Drops starts from setting up, so the check below sees only what the cycle started.
        shadowOf(a).clearNextStartedActivities();
        c.pause().stop().restart().start().resume();
        // null means coming back to the foreground started no activity.
        assertNull(shadowOf(a).getNextStartedActivity());

        c.pause().stop();
        // Backdated 31 minutes (31 × 60 × 1000 = 1,860,000 ms), just past 30, and written between
        // stop and restart.
        a.getSharedPreferences(a.getString(R.string.shared_pref_name), 0).edit()
                .putLong("PauseTime", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        // Only restart and start run before the check; no resume is needed.
        c.restart().start();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), a.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        // Masking keeps only the clear-task bit, so other flags on the intent don't matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
