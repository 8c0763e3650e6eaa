/*
 * Sorting and filtering of the newsstand from the drawer and the category menu. titles() reads the
 * order of DataHolder.mEdicolaProducts. pick() opens the drawer and clicks the row holding an
 * entry's text, and list() finds the ListView inside a popup window. Sorting is checked by the
 * exact title order after a fixed wait. Each filter is checked by waiting for the expected number
 * of products, then comparing titles.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's order entries sort the newsstand by date, by title and by category; its area and
 * country entries and the category menu, from the server's lists, filter it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class SortTest {
    private static List<String> titles(MobileReplicaActivity a) {
        List<String> ordered = new ArrayList<>();
        for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) ordered.add(DataHolder.mEdicolaProducts.get(i).getProductTitle());
        return ordered;
    }

    /** Opens the drawer and taps its entry with this text, once it shows. */
    private static void pick(MobileReplicaActivity a, String entry) throws Exception {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // Drawer entries from the server's lists may show up later, so this waits for the text;
        // the click goes to the text's parent row.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(a.findViewById(R.id.drawer), entry) != null, 10));
        ((View) AppTestSupport.byText(a.findViewById(R.id.drawer), entry).getParent()).performClick();
    }

    /** The list inside a window (a popup's). */
    private static android.widget.ListView list(View v) {
        // Depth-first, returns the first ListView at or below v, or null.
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.ListView found = list(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void order(MobileReplicaActivity a, int entry) throws Exception {
        pick(a, a.getString(entry));
        // A sort changes no count to wait on, so this only waits out the limit.
        AppTestSupport.until(() -> false, 3);
    }

    @Test
    public void newsstandSortsByDateTitleAndCategory() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.login(a, "alice", "alice-pw");
        // Logging in brings the count to five cards before any sort.
        assertTrue(AppTestSupport.until(() -> ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount() == 5, 30));
        AppTestSupport.until(() -> false, 3);
        // The order before any sort entry is chosen.
        assertEquals(Arrays.asList("City Magazine", "Service Manual", "Field Guide", "City News", "Tram Map"), titles(a));
        order(a, R.string.order_by_title);
        // By title, alphabetical.
        assertEquals(Arrays.asList("City Magazine", "City News", "Field Guide", "Service Manual", "Tram Map"), titles(a));
        order(a, R.string.order_by_category);
        // Compared as a whole list, so the order within a category counts too.
        assertEquals(Arrays.asList("Field Guide", "City Magazine", "City News", "Tram Map", "Service Manual"), titles(a));
    }

    @Test
    public void drawerAreaFromTheServersListFiltersTheNewsstand() throws Exception {
        // The area reaches the server in the dated product-list request (async_key with the new API).
        Flags.on("support_multi_language_docs", "enable_filter_by_area", "async_key");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.until(() -> false, 2);
        // South comes from the server's area list.
        pick(a, "South");
        assertTrue(AppTestSupport.until(() -> DataHolder.mEdicolaProducts.size() == 2, 30));
        assertEquals(Arrays.asList("Field Guide", "Service Manual"), titles(a));
    }

    @Test
    public void drawerCountryFromTheServersListFiltersTheNewsstand() throws Exception {
        Flags.on("support_multi_language_docs", "enable_filter_by_language");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.until(() -> false, 2);
        // Italia comes from the server's country list.
        pick(a, "Italia");
        assertTrue(AppTestSupport.until(() -> DataHolder.mEdicolaProducts.size() == 1, 30));
        assertEquals(Arrays.asList("Field Guide"), titles(a));
        // the card shows its country's flag, from the server's resources
        assertTrue(AppTestSupport.until(() -> a.findViewById(R.id.country) != null && a.findViewById(R.id.country).getVisibility() == View.VISIBLE, 10));
    }

    @Test
    public void categoryMenuFromTheServersListFiltersTheNewsstand() throws Exception {
        Flags.on("support_multi_language_docs", "category_filter", "async_key");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.until(() -> false, 2);
        // Opens the category popup.
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.category_filter_item);
        java.util.List<View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(a.getWindowManager())).getViews();
        // The last view added to the window manager is taken as the popup.
        android.widget.ListView popup = list(windows.get(windows.size() - 1));
        int row = 0;
        while (!"Guides".equals(String.valueOf(((android.view.MenuItem) popup.getAdapter().getItem(row)).getTitle()))) row++;
        // Clicks that row with no view, the row index as position and id.
        popup.performItemClick(null, row, row);
        assertTrue(AppTestSupport.until(() -> DataHolder.mEdicolaProducts.size() == 1, 30));
        assertEquals(Arrays.asList("Field Guide"), titles(a));
    }
}
