/*
 * Drives the newsstand grid with the folder mass-download flag on. A long press on the first cover
 * must raise a confirmation dialog. After its positive button is clicked, both issues of that
 * collection must become known to PDFController within the time limit. The first cell is read only
 * after the grid has had time to lay out its children.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A long press on a collection's cover, once confirmed, downloads all its issues. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class BulkDownloadTest {
    @Test
    public void confirmedLongPressDownloadsEveryIssueOfTheCollection() throws Exception {
        Flags.on("support_folder_massive_download");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        GridView grid = a.findViewById(R.id.grid_view);
        // The condition never holds, so this call only gives the grid time to load and lay out its
        // cells before child 0 is read; its false result is ignored.
        AppTestSupport.until(() -> false, 2);
        grid.getChildAt(0).findViewById(R.id.cover).performLongClick();
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null, 5));
        AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        // Both issue ids must resolve in the same poll, so the check passes only once every
        // download of the collection has registered with the controller.
        assertTrue(AppTestSupport.until(() -> PDFController.getInstance().getIssueInfo(a, "city_2026_12") != null
                && PDFController.getInstance().getIssueInfo(a, "city_2026_11") != null, 30));
    }
}
