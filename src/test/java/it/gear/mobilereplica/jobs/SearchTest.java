/*
 * Exercises the toolbar SearchView, found by search(), with two flag sets. With server search on,
 * a submitted query replaces DataHolder.mEdicolaProducts, and cards() counts the grid. Without it,
 * after a document is downloaded, the query opens GlobalSearchResultDialog with the full-text
 * hits, and clicking one opens the PDF viewer.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ListView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.GlobalSearchResultDialog;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The toolbar search asks the server for products, or, without server search, searches the text of
 * the downloaded documents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class SearchTest {
    private static SearchView search(MobileReplicaActivity a) {
        // The SearchView is the action view of the fav_search item in the toolbar menu.
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.fav_search).getActionView();
    }

    private static int cards(MobileReplicaActivity a) {
        return ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount();
    }

    @Test
    public void serverSearchListsTheMatchingProductsOnly() throws Exception {
        Flags.on("support_multi_language_docs", "enable_search_in_edicola", "enable_search_with_server", "enable_fts_search_menu");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        // Five cards before any query.
        assertEquals(5, cards(a));
        // true submits the query, not just sets the text.
        search(a).setQuery("Guide", true);
        assertTrue(AppTestSupport.until(() -> cards(a) == 1, 30));
        assertEquals("Field Guide", DataHolder.mEdicolaProducts.get(0).getProductTitle());

        search(a).setQuery("Nothing", true);
        // A query matching nothing leaves the product list empty.
        assertTrue(AppTestSupport.until(() -> DataHolder.mEdicolaProducts.isEmpty(), 30));
    }

    @Test
    public void fullTextSearchListsTheDownloadedDocumentAndOpensIt() throws Exception {
        // The same flags minus enable_search_with_server, so the query goes to the full-text
        // search.
        Flags.on("support_multi_language_docs", "enable_search_in_edicola", "enable_fts_search_menu");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.login(a, "alice", "alice-pw");
        AppTestSupport.tap(a, R.string.download);
        // The Read label appears once the download finishes.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(a.getWindow().getDecorView(), a.getString(R.string.read)) != null, 30));
        // The condition is never true, so this only waits out the limit.
        AppTestSupport.until(() -> false, 3);

        search(a).setQuery("filter", true);
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        Intent results = shadowOf(a).getNextStartedActivity();
        assertEquals(GlobalSearchResultDialog.class.getName(), results.getComponent().getClassName());
        GlobalSearchResultDialog dialog = Robolectric.buildActivity(GlobalSearchResultDialog.class, results).setup().get();
        // The hit list is taken as the first child of the content view.
        ListView hits = (ListView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, hits.getAdapter().getCount());
        // Opens the single hit.
        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        assertTrue(AppTestSupport.until(() -> shadowOf(dialog).peekNextStartedActivity() != null, 30));
        assertEquals(PDFViewerActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }
}
