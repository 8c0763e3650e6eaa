/*
 * Adds bookmarks and a note in the reader and checks them in both places they are listed. The test
 * downloads an issue, opens it, bookmarks page 1 and returns a note through the note screen's
 * result, then bookmarks page 2. The reader's list dialog must show two rows, filter down to the
 * page-2 row and jump to that page both from its button and from a row click. Once the reader is
 * destroyed, the drawer's bookmarks section must show two cards and the issue's title.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MRNoteActivity;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.BookmarksNotesDialog;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFLayoutView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Bookmarks and a note made in the reader, listed in the reader's own list (which goes to the page)
 * and then in the drawer's bookmarks section. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class BookmarksTest {
    @Test
    public void bookmarkAndNoteFromTheReaderAppearInTheBookmarksSection() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        View root = a.getWindow().getDecorView();
        // An issue must be downloaded before the reader can open it.
        AppTestSupport.downloadFromCollection(a);
        ActivityController<PDFViewerActivity> reader = AppTestSupport.read(a);
        PDFViewerActivity viewer = reader.get();

        viewer.findViewById(R.id.action_bookmarks).performClick();
        assertTrue(PDFController.getInstance().doesBookmarkExists(viewer, "city_2026_12.pdf", 1));
        viewer.findViewById(R.id.action_note).performClick();
        Intent noteScreen = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MRNoteActivity.class.getName(), noteScreen.getComponent().getClassName());
        // The note screen is never run; its result is delivered directly, with the note text
        // carried as the intent's data URI.
        shadowOf(viewer).receiveResult(noteScreen, Activity.RESULT_OK, new Intent().setData(Uri.parse("Check the tram times")));
        assertEquals("Check the tram times", PDFController.getInstance().getPageNote(viewer, "city_2026_12.pdf", 1));
        MRPDFLayoutView pages = viewer.findViewById(R.id.pdf_view);
        // Moving to page 2 before the second bookmark gives the list a second row, one with no
        // note.
        pages.PDFGotoPage(2);
        viewer.findViewById(R.id.action_bookmarks).performClick();
        ((android.support.v7.widget.Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.reader_bookmarks_notes, 0);
        assertTrue(AppTestSupport.until(() -> shadowOf(viewer).peekNextStartedActivity() != null, 10));
        Intent list = shadowOf(viewer).getNextStartedActivity();
        assertEquals(BookmarksNotesDialog.class.getName(), list.getComponent().getClassName());
        Robolectric.buildActivity(BookmarksNotesDialog.class, list).setup();
        // The list is the first child of the custom area in the dialog the list activity shows.
        ListView marked = (ListView) ((ViewGroup) AppTestSupport.dialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(2, marked.getAdapter().getCount());
        // a bookmark without a note is a row of its own, which goes to its page
        View bookmarkOnly = marked.getAdapter().getView(1, null, marked);
        assertEquals(View.VISIBLE, bookmarkOnly.getVisibility());
        // typed into the list's filter, "1" leaves that row alone on top, and its bookmark button still goes to its page
        pages.PDFGotoPage(0);
        marked.setFilterText("1");
        assertTrue(AppTestSupport.until(() -> marked.getAdapter().getCount() == 1, 5));
        marked.getAdapter().getView(0, null, marked).findViewById(R.id.list_bookmark_btn).performClick();
        assertTrue(AppTestSupport.until(() -> pages.PDFGetCurrPage() == 2, 5));
        // Clearing the filter must bring both rows back before the row click is tried.
        marked.clearTextFilter();
        assertTrue(AppTestSupport.until(() -> marked.getAdapter().getCount() == 2, 5));
        // Leaving page 2 again, so the row click's effect is visible.
        pages.PDFGotoPage(0);
        marked.performItemClick(bookmarkOnly, 1, 1);
        assertTrue(AppTestSupport.until(() -> pages.PDFGetCurrPage() == 2, 5));
        // The reader is closed in lifecycle order before the newsstand's drawer is used.
        reader.pause().stop().destroy();

        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((View) AppTestSupport.byText(a.findViewById(R.id.drawer), a.getString(R.string.show_bookmarks_and_notes)).getParent()).performClick();
        // The grid is looked up inside the poll because it and its adapter may not exist until the
        // section has loaded.
        assertTrue(AppTestSupport.until(() -> {
            GridView cards = a.findViewById(R.id.bookmarks_notes_grid);
            return cards != null && cards.getAdapter() != null && cards.getAdapter().getCount() == 2;
        }, 30));
        // The cards must show the issue's title, December 2026.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(root, "December 2026") != null, 10));
    }
}
