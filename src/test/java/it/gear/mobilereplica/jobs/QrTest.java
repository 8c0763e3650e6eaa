/*
 * Drives one long scenario on a tablet newsstand whose scans go through the toolbar QR item, via
 * scan(). After an issue is downloaded from the collection, a filter code opens the PDF viewer and
 * an unknown one brings up the no-content dialog. Then a second issue is downloaded, the index is
 * awaited until an alarm code has two hits, and scanning that alarm lists both in
 * TagFilterResultDialog, whose second row opens the viewer. Each step relies on the state the one
 * before left.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.QRController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.TagFilterResultDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A scanned filter code opens the matching downloaded issue; an unknown code is reported; an alarm code
 * found in several downloaded issues lists them, and the chosen one opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class QrTest {
    /** On this tablet the QR filter is a toolbar item. */
    private static void scan(MobileReplicaActivity a, String code) {
        // Fails at once if the toolbar has no QR item or hides it.
        android.view.MenuItem item = ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.qr_filter_item);
        assertTrue(item.isVisible());
        a.onOptionsItemSelected(item);
        // Feeds the code as the scan result for the activity.
        AppTestSupport.scanned(a, code);
    }

    @Test
    public void scannedCodesOpenTheirIssueListTheAlarmsHitsOrReportNothingFound() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        // The scanner must count as installed before the QR item is used.
        AppTestSupport.scannerInstalled();
        AppTestSupport.downloadFromCollection(a);
        a.onBackPressed();
        // The condition is never true, so this only waits out the limit and lets background work
        // settle.
        AppTestSupport.until(() -> false, 2);

        scan(a, "F:CITYy");
        // peek leaves the intent queued so getNextStartedActivity below still returns it.
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        assertEquals(PDFViewerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        scan(a, "F:NOPEE");
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null && AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(),
                a.getString(R.string.qr_no_content_found, a.getString(R.string.app_name))) != null, 10));
        AppTestSupport.dialog().dismiss();
        AppTestSupport.tap(a, R.string.open);
        AppTestSupport.tap(a, R.string.download);
        // Done once the second issue's info is stored.
        assertTrue(AppTestSupport.until(() -> PDFController.getInstance().getIssueInfo(a, "city_2026_11") != null, 30));

        // Waits until a full-text alarm search for E12 finds exactly two hits, one per downloaded
        // issue.
        assertTrue(AppTestSupport.until(() -> FTSController.searchWithType(a, "E12", FTSController.ALARM_TYPE) != null
                && FTSController.searchWithType(a, "E12", FTSController.ALARM_TYPE).size() == 2, 10));
        char check = 'A';
        while (!"A:E12".equals(QRController.validateFilterQRCode("A:E12" + check))) check++;
        scan(a, "A:E12" + check);
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 10));
        TagFilterResultDialog list = Robolectric.buildActivity(TagFilterResultDialog.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The hit list is taken as the first child of the content view.
        ListView hits = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, hits.getAdapter().getCount());
        // Row 1, the second hit, is clicked with its own row view.
        hits.performItemClick(hits.getAdapter().getView(1, null, hits), 1, 1);
        assertTrue(AppTestSupport.until(() -> shadowOf(list).peekNextStartedActivity() != null, 30));
        assertEquals(PDFViewerActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
