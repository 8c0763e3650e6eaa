/*
 * Checks pull-to-refresh on the newsstand. refresh() finds the SwipeRefreshLayout above the grid
 * and calls its listener directly. It then waits until DataHolder.mEdicolaProducts is a new list
 * object, the grid has cards and the spinner has stopped. The second test logs in first, swaps the
 * session key for one the server rejects, and checks that the refresh renews it for the same user.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** Pulling the newsstand down reloads the product list from the server, renewing a lapsed session. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /** Pulls the newsstand down and waits for the reloaded list. */
    private static void refresh(MobileReplicaActivity a) throws Exception {
        // A reload is detected by the list object being replaced (!=), not by its contents
        // changing.
        List<Product> before = DataHolder.mEdicolaProducts;
        View v = a.findViewById(R.id.grid_view);
        while (!(v instanceof SwipeRefreshLayout)) v = (View) v.getParent();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) v;
        // The listener sits in the private field mListener, so it is read by reflection and called
        // as a finished pull would call it; renaming that field in the support library breaks
        // this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(AppTestSupport.until(() -> DataHolder.mEdicolaProducts != null && DataHolder.mEdicolaProducts != before
                && ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount() > 0 && !swipe.isRefreshing(), 30));
    }

    @Test
    public void pullToRefreshReloadsTheProducts() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        refresh(a);
        assertFalse(DataHolder.mEdicolaProducts.isEmpty());
    }

    /** A session the server no longer knows is renewed with the stored password, and the user keeps the
     * reserved product. */
    @Test
    public void refreshWithAnExpiredSessionLogsInAgainSilently() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.login(a, "alice", "alice-pw");
        // Logged in once the user is alice and the grid shows all five cards.
        assertTrue(AppTestSupport.until(() -> "alice".equals(DataHolder.mUser) && ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount() == 5, 30));
        // The condition is never true, so this only waits out the limit.
        AppTestSupport.until(() -> false, 2);
        // A key the server no longer knows.
        DataHolder.mSessionKey = "expired";
        refresh(a);
        // The refresh must have replaced the key while keeping the same user.
        assertNotEquals("expired", DataHolder.mSessionKey);
        assertEquals("alice", DataHolder.mUser);
        Product manual = null;
        // If no product has code MANUAL, manual stays null and the next line throws.
        for (Product p : DataHolder.mEdicolaProducts) if (p.getProductCode().equals("MANUAL")) manual = p;
        assertEquals("subscription", manual.getType());
    }
}
