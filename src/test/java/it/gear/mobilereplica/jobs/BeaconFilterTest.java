/*
 * Walks the beacon filter across the newsstand, the settings screen and the detected-beacons
 * dialog. The flags and the enable_ibeacon preference are set before the newsstand is built, and
 * the newsstand is paused while settings runs and resumed afterwards. A non-filter scan must yield
 * a retry dialog before the filter code is scanned. The picked beacon's relation is then stored
 * and the pending CREATE_BEACONS_RELATIONS entry cleared. Finally the filter button switches the
 * newsstand between that filter's single product and the full list.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.QRController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.SettingsActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.DetectedBeaconsDialog;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * From the settings, a scanned filter code (after one that is not a filter) and the beacon picked
 * among those nearby are associated, here and on the server; on the newsstand the beacon filter then shows that
 * filter's product only, and a second tap clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconFilterTest {
    /**
     * Each beacon id is two hex parts joined by a slash; range() is given these ids with one more
     * slash-separated field appended.
     */
    private static final String FAR = "0x00112233445566778899/0xaabbccddeeff", NEAR = "0x99887766554433221100/0x001122334455";

    @Test
    public void aBeaconAssociatedWithAFilterFiltersTheNewsstand() throws Exception {
        Flags.on("ibeacon", "support_beacon_filter", "async_key");
        AppTestSupport.beaconDevice();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.enable_ibeacon), true).commit();
        ActivityController<MobileReplicaActivity> c = AppTestSupport.newsstand();
        MobileReplicaActivity a = c.get();
        AppTestSupport.scannerInstalled();

        c.pause();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent(a.getString(R.string.settings_activity_action))).setup().get();
        AppTestSupport.until(() -> s.getFragmentManager().findFragmentById(android.R.id.content) != null, 5);
        ListView settings = s.findViewById(android.R.id.list);
        // The settings row is found by preference key, not by position, so reordering the screen
        // does not break the test.
        int row = 0;
        while (!"beacon_association".equals(((Preference) settings.getAdapter().getItem(row)).getKey())) row++;
        settings.performItemClick(settings.getAdapter().getView(row, null, settings), row, row);
        // HELLO is not a filter code, so it must lead to the retry dialog.
        AppTestSupport.scanned(s, "HELLO");
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null
                && AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), s.getString(R.string.retry)) != null, 10));
        AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), s.getString(R.string.retry)).performClick();
        char check = 'A';
        while (!"F:CITY".equals(QRController.validateFilterQRCode("F:CITY" + check))) check++;
        AppTestSupport.scanned(s, "F:CITY" + check);
        // Both beacons are reported together, so the detected-beacons list must hold two rows.
        AppTestSupport.range(FAR + "/-75", NEAR + "/-50");
        assertTrue(AppTestSupport.until(() -> shadowOf(s).peekNextStartedActivity() != null, 10));
        DetectedBeaconsDialog found = Robolectric.buildActivity(DetectedBeaconsDialog.class, shadowOf(s).getNextStartedActivity()).setup().get();
        ListView beacons = (ListView) ((android.view.ViewGroup) found.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, beacons.getAdapter().getCount());
        // Row 1 is picked; its relation is then found under FAR's id.
        beacons.performItemClick(beacons.getAdapter().getView(1, null, beacons), 1, 1);
        // FAR's two parts with their 0x prefixes removed, joined and upper-cased.
        String id = "00112233445566778899AABBCCDDEEFF";
        assertEquals("CITY", BeaconController.getBeaconRelations(a, id).get(0).getFilterCode());
        // Waits until the pending CREATE_BEACONS_RELATIONS preference entry is removed.
        assertTrue(AppTestSupport.until(() -> !PreferenceManager.getDefaultSharedPreferences(a).contains("CREATE_BEACONS_RELATIONS"), 10));

        c.resume();
        a.findViewById(R.id.beacon_filter_fab).performClick();
        // Only FAR is reported now, so the filter must narrow the newsstand to its CITY product.
        AppTestSupport.range(FAR + "/-60");
        assertTrue(AppTestSupport.until(() -> DataHolder.mEdicolaProducts != null && DataHolder.mEdicolaProducts.size() == 1, 30));
        assertEquals("CITY", DataHolder.mEdicolaProducts.get(0).getProductCode());
        // A second tap clears the filter, and the list must grow past one product again.
        a.findViewById(R.id.beacon_filter_fab).performClick();
        assertTrue(AppTestSupport.until(() -> DataHolder.mEdicolaProducts != null && DataHolder.mEdicolaProducts.size() > 1, 30));
    }
}
