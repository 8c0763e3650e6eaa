package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With iBeacon on, a far beacon and a close unknown one do nothing; a close beacon whose id is a newsstand
 * issue downloads it and opens it (City News: its video plays); after the player closes, the beacon opens it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String NEWS = "7d1c4a2e-9b3f-4e6a-8c5d-0f1a2b3c4d5e";

    @Test
    public void aCloseBeaconDownloadsAndOpensItsIssue() throws Exception {
        Flags.on("ibeacon", "beacon_expiration_reloading");
        Flags.set("beacon_expiration", 0);
        AppTestSupport.beaconDevice();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.enable_ibeacon), true).commit();
        org.robolectric.android.controller.ActivityController<MobileReplicaActivity> screen = AppTestSupport.newsstand();
        MobileReplicaActivity a = screen.get();

        AppTestSupport.range(NEWS + "/1/-80", "0f0e0d0c-0b0a-0908-0706-050403020100/1/-50");
        AppTestSupport.until(() -> false, 2);
        assertNull(PDFController.getInstance().getIssueInfo(a, NEWS.replace("-", "")));
        assertNull(shadowOf(a).peekNextStartedActivity());

        AppTestSupport.range(NEWS + "/1/-50");
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().endsWith("/news.mp4"));
        assertEquals("January 2026", PDFController.getInstance().getIssueInfo(a, NEWS.replace("-", "")).getIssueTitle());
        // the wait dialog followed the download
        String downloading = a.getString(R.string.download_in_progess_warning);
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog
                && String.valueOf(shadowOf((android.app.ProgressDialog) d).getMessage()).startsWith(downloading)));

        // The player closes; once the beacon's sighting has expired, it opens its issue again.
        screen.pause().resume();
        AppTestSupport.range(NEWS + "/1/-50");
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }
}
