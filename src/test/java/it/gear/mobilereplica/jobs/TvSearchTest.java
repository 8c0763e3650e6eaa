/*
 * Covers two TV search paths through the same SearchActivity and SearchFragment. From the browse
 * title's search affordance, queries return product rows. From the PDF reader's search request,
 * the intent carries the document's file path and queries return page hits. Both tests call
 * onQueryTextSubmit on the fragment directly and read the first row of its results adapter. The
 * second test first needs a logged-in user and a downloaded issue, so it goes from a browse card
 * through details, download and read before reaching the reader.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.leanback.widget.ListRow;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tv.activities.SearchActivity;
import it.gear.mobilereplica.tv.activities.TVDetailViewActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.tv.fragments.MRBrowseFragment;
import it.gear.mobilereplica.tv.fragments.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The browse screen's search orb opens the TV search, which lists the matching products or says there are none;
 * in the reader the search key opens it on the document, whose matching pages it lists and hands back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+television")
public class TvSearchTest {
    @Test
    public void searchOrbFindsProductsByTitle() throws Exception {
        TVMainActivity main = AppTestSupport.tvBrowse();
        MRBrowseFragment browse = (MRBrowseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // The search affordance is the orb in the browse title view; clicking it starts
        // SearchActivity synchronously.
        browse.getTitleViewAdapter().getSearchAffordanceView().performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        SearchFragment fragment = (SearchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        // The query goes straight to the fragment, without the search bar; results arrive
        // asynchronously, hence the wait.
        fragment.onQueryTextSubmit("city");
        assertTrue(AppTestSupport.until(fragment::hasResults, 30));
        ListRow row = (ListRow) fragment.getResultsAdapter().get(0);
        // The lowercase query "city" finds "City Magazine", so title matching here does not depend
        // on case.
        assertEquals("City Magazine", ((Product) row.getAdapter().get(0)).getProductTitle());

        fragment.onQueryTextSubmit("nothing like this");
        // A query with no matches still leaves a first row, but its adapter is empty, and
        // hasResults reports false.
        assertTrue(AppTestSupport.until(() -> ((ListRow) fragment.getResultsAdapter().get(0)).getAdapter().size() == 0, 30));
        assertFalse(fragment.hasResults());
    }

    @Test
    public void searchKeyInTheReaderFindsPagesOfTheDocumentAndHandsTheChosenOneBack() throws Exception {
        // In-document full-text search is behind this flag, which is set before any screen is
        // built.
        Flags.on("enable_fts_search_in_pdf");
        // alice, who may read the whole Field Guide, logged in before (her password is kept keyed with the device's id)
        AppTestSupport.server();
        it.gear.mobilereplica.controller.MobileReplicaController.saveUserData(org.robolectric.RuntimeEnvironment.getApplication(), "alice", "alice-pw", true);
        TVMainActivity main = AppTestSupport.tvBrowse();
        View root = main.getWindow().getDecorView();
        // Reuses the card lookup from TvDetailsTest; the parent climb below works the same way.
        assertTrue(AppTestSupport.until(() -> TvDetailsTest.find(root, androidx.leanback.R.id.main_image) != null, 30));
        View card = TvDetailsTest.find(root, androidx.leanback.R.id.main_image);
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        TVDetailViewActivity detail = Robolectric.buildActivity(TVDetailViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View detailRoot = detail.getWindow().getDecorView();
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(detailRoot, detail.getString(R.string.download)) != null, 30));
        AppTestSupport.byText(detailRoot, detail.getString(R.string.download)).performClick();
        // Read appears only once the download has completed.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(detailRoot, detail.getString(R.string.read)) != null, 30));
        AppTestSupport.byText(detailRoot, detail.getString(R.string.read)).performClick();
        assertTrue(AppTestSupport.until(() -> shadowOf(detail).peekNextStartedActivity() != null, 30));
        PDFViewerActivity reader = Robolectric.buildActivity(PDFViewerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();

        // The reader reacts to the search key by starting SearchActivity with the open file's path
        // in the FILE_PATH extra.
        reader.onSearchRequested();
        Intent search = shadowOf(reader).getNextStartedActivity();
        assertTrue(search.getStringExtra("FILE_PATH").endsWith("guide_2026.pdf"));
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        SearchFragment fragment = (SearchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        fragment.onQueryTextSubmit("nothing like this");
        // The condition never holds, so this just waits out the full limit of 2, giving the
        // no-match search time to finish before hasResults is checked; the result is ignored.
        AppTestSupport.until(() -> false, 2);
        assertFalse(fragment.hasResults());
        fragment.onQueryTextSubmit("owls");
        assertTrue(AppTestSupport.until(fragment::hasResults, 30));
        ListRow row = (ListRow) fragment.getResultsAdapter().get(0);
        PDFSearchResult hit = (PDFSearchResult) row.getAdapter().get(0);
        // The test expects this hit's page 2 to land the reader on current page 1 after the jump
        // below.
        assertEquals(2, hit.getPageNumber());
        // Each page hit is shown with the text_page label formatted with its number, so the card
        // is found by that text.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(screen.getWindow().getDecorView(), screen.getString(R.string.text_page, 2)) != null, 10));
        View page = AppTestSupport.byText(screen.getWindow().getDecorView(), screen.getString(R.string.text_page, 2));
        while (!page.isClickable()) page = (View) page.getParent();
        page.performClick();
        // Choosing a page finishes the search screen, which hands the page back to the reader.
        assertTrue(screen.isFinishing());
        it.gear.mobilereplica.utils.pdfviewer.MRPDFLayoutView pages = reader.findViewById(R.id.pdf_view);
        // The reader moves to the page only after the search screen closes, so its current page is
        // polled.
        assertTrue(AppTestSupport.until(() -> pages.PDFGetCurrPage() == 1, 5));
    }
}
