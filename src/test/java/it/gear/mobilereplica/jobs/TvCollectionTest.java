/*
 * Runs on a television configuration. The test builds the browse screen, finds the product with
 * code CITY in the loaded newsstand list, and passes it to the browse fragment's click listener as
 * if its card had been chosen. The started intent is then used to build the second-level activity,
 * whose grid fragment must hold two issues.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.tv.activities.TVSecondLevelActivity;
import it.gear.mobilereplica.tv.fragments.MRBrowseFragment;
import it.gear.mobilereplica.tv.fragments.SecondLevelFragment;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A product with several issues opens the TV grid of its issues. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+television")
public class TvCollectionTest {
    @Test
    public void collectionOpensTheGridOfItsIssues() throws Exception {
        TVMainActivity main = AppTestSupport.tvBrowse();
        MRBrowseFragment browse = (MRBrowseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        Product city = null;
        // The loop keeps the last match; if no product has that code, city stays null and the
        // listener receives null.
        for (Product p : DataHolder.mEdicolaProducts) if (p.getProductCode().equals("CITY")) city = p;
        // The other three arguments are null, so this click path can rely only on the item.
        browse.getOnItemViewClickedListener().onItemClicked(null, city, null, null);
        assertTrue(AppTestSupport.until(() -> shadowOf(main).peekNextStartedActivity() != null, 30));
        Intent grid = shadowOf(main).getNextStartedActivity();
        assertEquals(TVSecondLevelActivity.class.getName(), grid.getComponent().getClassName());

        TVSecondLevelActivity second = Robolectric.buildActivity(TVSecondLevelActivity.class, grid).setup().get();
        SecondLevelFragment fragment = (SecondLevelFragment) second.getSupportFragmentManager().findFragmentById(R.id.vertical_grid_fragment);
        // Two is the number of issues the CITY product is expected to have in the stub data.
        assertEquals(2, fragment.getAdapter().size());
    }
}
