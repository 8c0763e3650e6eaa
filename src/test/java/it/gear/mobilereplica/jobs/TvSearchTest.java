package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.leanback.widget.ListRow;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tv.activities.SearchActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.tv.fragments.MRBrowseFragment;
import it.gear.mobilereplica.tv.fragments.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 37: the browse screen's search orb opens the TV search, which lists the matching products or says there are none. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+television")
public class TvSearchTest {
    @Test
    public void searchOrbFindsProductsByTitle() throws Exception {
        TVMainActivity main = AppTestSupport.tvBrowse();
        MRBrowseFragment browse = (MRBrowseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        browse.getTitleViewAdapter().getSearchAffordanceView().performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        SearchFragment fragment = (SearchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        fragment.onQueryTextSubmit("city");
        assertTrue(AppTestSupport.until(fragment::hasResults, 30));
        ListRow row = (ListRow) fragment.getResultsAdapter().get(0);
        assertEquals("City Magazine", ((Product) row.getAdapter().get(0)).getProductTitle());

        fragment.onQueryTextSubmit("nothing like this");
        assertTrue(AppTestSupport.until(() -> ((ListRow) fragment.getResultsAdapter().get(0)).getAdapter().size() == 0, 30));
        assertFalse(fragment.hasResults());
    }
}
