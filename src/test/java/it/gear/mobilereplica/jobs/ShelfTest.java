/*
 * Downloads an issue, opens the shelf from the drawer, selects the one card, and deletes it
 * through the finish action and its confirmation dialog. Afterwards the shelf must be empty, the
 * PDF file gone and PDFController must have no info for the issue. findDescribed locates the
 * finish action by its content description.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** A downloaded issue is on the shelf; selecting and deleting it empties the shelf and its files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class ShelfTest {
    @Test
    public void downloadedIssueIsOnTheShelfUntilDeleted() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        View root = a.getWindow().getDecorView();
        AppTestSupport.downloadFromCollection(a);
        // The folder path and the file name are joined directly.
        File pdf = new File(PDFController.getInstance().getAppPdfFolderPath(a, "city_2026_12.pdf") + "city_2026_12.pdf");
        assertTrue(pdf.exists());

        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((View) AppTestSupport.byText(a.findViewById(R.id.drawer), a.getString(R.string.scaffale_title)).getParent()).performClick();
        // The shelf is open once the title reads the shelf's name and the grid holds the one
        // downloaded issue.
        assertTrue(AppTestSupport.until(() -> a.getString(R.string.scaffale_title).equals(((android.widget.TextView) a.findViewById(R.id.title)).getText().toString())
                && ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount() == 1, 30));

        GridView shelf = a.findViewById(R.id.grid_view);
        // Checking an item is what brings up the action carrying the finish description.
        shelf.setItemChecked(0, true);
        AppTestSupport.until(() -> findDescribed(root, a.getString(R.string.menu_finish)) != null, 5);
        findDescribed(root, a.getString(R.string.menu_finish)).performClick();
        AppTestSupport.until(() -> AppTestSupport.dialog() != null, 5);
        // Confirms the deletion.
        AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        assertTrue(AppTestSupport.until(() -> ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount() == 0, 10));
        assertFalse(pdf.exists());
        assertEquals(null, PDFController.getInstance().getIssueInfo(a, "city_2026_12"));
    }

    /**
     * Depth-first, returns the first view that is VISIBLE itself and whose description equals the
     * text, or null; parents' visibility is not checked.
     */
    private static View findDescribed(View v, String description) {
        if (v.getVisibility() == View.VISIBLE && v.getContentDescription() != null && description.contentEquals(v.getContentDescription())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findDescribed(((android.view.ViewGroup) v).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
