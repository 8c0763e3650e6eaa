package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertFalse;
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

/** Job 6: pulling the newsstand down reloads the product list from the server. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    @Test
    public void pullToRefreshReloadsTheProducts() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        List<Product> before = DataHolder.mEdicolaProducts;
        View v = a.findViewById(R.id.grid_view);
        while (!(v instanceof SwipeRefreshLayout)) v = (View) v.getParent();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) v;
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(AppTestSupport.until(() -> DataHolder.mEdicolaProducts != null && DataHolder.mEdicolaProducts != before
                && ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount() > 0 && !swipe.isRefreshing(), 30));
        assertFalse(DataHolder.mEdicolaProducts.isEmpty());
    }
}
