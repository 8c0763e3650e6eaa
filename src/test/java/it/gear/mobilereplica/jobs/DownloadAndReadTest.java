/*
 * Exercises the reader end to end on a large-screen configuration. Each test opens the newsstand
 * through AppTestSupport and gets an issue onto the device: by a logged-in download, a preview, or
 * downloadFromCollection. It then builds PDFViewerActivity and drives it through the toolbar menu,
 * the PDF view's callbacks and the dialogs it raises. Outcomes are read from Robolectric's record
 * of started activities, from the dialog AppTestSupport finds, and from the singleton
 * PDFController, whose state carries across the steps of a test. Asynchronous work is awaited with
 * AppTestSupport.until, and its result is asserted wherever a step must finish before the next
 * one.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFLayoutView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Downloading an issue from the newsstand (or a paid product's preview), opening it in
 * the reader, turning pages (column zoom too), and searching inside it; its links to pages, web pages, images and videos;
 * e-mailing its marked pages or its link, sharing a page and printing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class DownloadAndReadTest {
    @Test
    public void reservedIssueDownloadsIndexesAndOpensInTheReader() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        // The downloaded issue is a reserved one, so the user is logged in before the download
        // button is tapped.
        AppTestSupport.login(a, "alice", "alice-pw");
        View root = a.getWindow().getDecorView();
        AppTestSupport.tap(a, R.string.download);
        // The Read label taking the button's place marks the end of the download; the full-text
        // search is polled on its own, since the index may not yet be filled when the label
        // changes.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(root, a.getString(R.string.read)) != null, 30));
        assertNotNull(PDFController.getInstance().getIssueInfo(a, "manual_2026"));
        assertTrue(AppTestSupport.until(() -> FTSController.searchInDocument(a, "manual_2026", "filter") != null, 10));

        PDFViewerActivity viewer = AppTestSupport.read(a).get();
        MRPDFLayoutView pages = viewer.findViewById(R.id.pdf_view);
        // The document has two pages, so index 1 is the last page the view can go to.
        assertEquals(2, pages.PDFGetDoc().GetPageCount());
        pages.PDFGotoPage(1);
        assertEquals(1, pages.PDFGetCurrPage());
    }

    @Test
    public void previewOfAPaidProductOpensItsSamplePagesOnly() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        android.widget.GridView grid = a.findViewById(R.id.grid_view);
        // A never-true condition, used only to give the grid time to lay out its cells before they
        // are scanned.
        AppTestSupport.until(() -> false, 2);
        View guide = null;
        // Scans the laid-out cells for the title; if none matches, guide stays null and the click
        // below throws.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("Field Guide".contentEquals(((android.widget.TextView) grid.getChildAt(i).findViewById(R.id.image_title)).getText())) guide = grid.getChildAt(i);
        }
        guide.findViewById(R.id.preview_button).performClick();
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        // The reader is built straight from the intent the preview button started.
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The sample opened by the preview holds one page.
        assertEquals(1, ((MRPDFLayoutView) viewer.findViewById(R.id.pdf_view)).PDFGetDoc().GetPageCount());
    }

    @Test
    public void columnZoomShowsTheMirrorUntilBackAndPagesStopAtTheLast() throws Exception {
        it.gear.mobilereplica.Flags.on("support_column_based_zoom");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.downloadFromCollection(a);
        PDFViewerActivity viewer = AppTestSupport.read(a).get();
        MRPDFLayoutView pages = viewer.findViewById(R.id.pdf_view);
        AppTestSupport.until(() -> false, 1);
        // A double tap at this point of the page layout enters column zoom, which shows the mirror
        // view over the page.
        viewer.OnPDFDoubleTapped(pages.getPDFLayout(), 150, 390);
        View mirror = viewer.findViewById(R.id.pdf_view_mirror);
        assertEquals(View.VISIBLE, mirror.getVisibility());
        // The Back key sent to the page view leaves column zoom and hides the mirror again.
        pages.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, mirror.getVisibility());

        // Index 3 is the last page of this document, so the right key must leave the current page
        // unchanged; the one-step wait lets any page change run before the check.
        pages.PDFGotoPage(3);
        pages.onKeyUp(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        AppTestSupport.until(() -> false, 1);
        assertEquals(3, pages.PDFGetCurrPage());
    }

    @Test
    public void searchInTheOpenDocumentListsHitsAndMarksTheChosenOne() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.downloadFromCollection(a);
        PDFViewerActivity viewer = AppTestSupport.read(a).get();

        // The search box is the action view of the toolbar's search item; setQuery with true
        // submits the query.
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                ((android.support.v7.widget.Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.reader_search).getActionView();
        search.setQuery("skating", true);
        // A finished search starts PDFSearchResultActivity; the controller holds a single hit for
        // the word, on page index 1.
        assertTrue(AppTestSupport.until(() -> shadowOf(viewer).peekNextStartedActivity() != null, 10));
        Intent results = shadowOf(viewer).getNextStartedActivity();
        assertEquals(it.gear.mobilereplica.mobile.activities.PDFSearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(1, PDFController.getInstance().getSearchResultsVector().size());
        assertEquals(1, PDFController.getInstance().getSearchResultsVector().get(0).getPageNumber());

        // Building the results activity shows the hits in a dialog, and firstList finds its list;
        // choosing the first hit shows the reader's search holder.
        Robolectric.buildActivity(it.gear.mobilereplica.mobile.activities.PDFSearchResultActivity.class, results).setup();
        android.widget.ListView hits = firstList(AppTestSupport.dialog().getWindow().getDecorView());
        hits.performItemClick(hits.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.search_holder).getVisibility());
    }

    @Test
    public void tableOfContentsGoesToTheChosenChapter() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.downloadFromCollection(a);
        PDFViewerActivity viewer = AppTestSupport.read(a).get();
        ((android.support.v7.widget.Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.reader_toc, 0);
        // The table-of-contents menu item starts TocActivity, read from Robolectric's record of
        // started activities.
        Intent toc = shadowOf(viewer).getNextStartedActivity();
        assertEquals(it.gear.mobilereplica.mobile.activities.TocActivity.class.getName(), toc.getComponent().getClassName());
        it.gear.mobilereplica.mobile.activities.TocActivity contents = Robolectric.buildActivity(it.gear.mobilereplica.mobile.activities.TocActivity.class, toc).setup().get();
        android.widget.ListView chapters = firstList(AppTestSupport.dialog().getWindow().getDecorView());
        // The table has four chapters; clicking the view of position 2 sets TocActivity's result.
        assertEquals(4, chapters.getAdapter().getCount());
        chapters.getAdapter().getView(2, null, chapters).performClick();
        // Robolectric does not route a result between activities built separately, so the contents
        // screen's result intent is handed to the reader by hand.
        shadowOf(viewer).receiveResult(toc, android.app.Activity.RESULT_OK, shadowOf(contents).getResultIntent());
        MRPDFLayoutView pages = viewer.findViewById(R.id.pdf_view);
        // The page change is awaited, since it may happen after the result is delivered.
        AppTestSupport.until(() -> pages.PDFGetCurrPage() == 2, 5);
        assertEquals(2, pages.PDFGetCurrPage());
    }

    @Test
    public void pageLinksJumpOrOpenTheBrowserTheImageViewerOrTheYouTubePlayer() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.downloadFromCollection(a);
        PDFViewerActivity viewer = AppTestSupport.read(a).get();
        MRPDFLayoutView pages = viewer.findViewById(R.id.pdf_view);
        AppTestSupport.until(() -> false, 1);
        // Annotations are read only after ObjsStart; here annotation 1 jumps to a page, 0 is a web
        // link, 2 an image and 3 a video.
        com.radaee.pdf.Page first = pages.PDFGetDoc().GetPage(0);
        first.ObjsStart();
        viewer.OnPDFAnnotTapped(first.GetAnnot(1), 0);
        AppTestSupport.until(() -> pages.PDFGetCurrPage() == 3, 5);
        assertEquals(3, pages.PDFGetCurrPage());

        // The web link first asks for confirmation; its positive button starts an ACTION_VIEW
        // intent carrying the link.
        viewer.OnPDFAnnotTapped(first.GetAnnot(0), 0);
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null, 5));
        AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/api/static/city", browser.getDataString());

        // The image link opens PhotoViewerActivity, whose content view's first child is the
        // ImageView showing the picture.
        viewer.OnPDFAnnotTapped(first.GetAnnot(2), 0);
        assertTrue(AppTestSupport.until(() -> shadowOf(viewer).peekNextStartedActivity() != null, 10));
        Intent photo = shadowOf(viewer).getNextStartedActivity();
        assertEquals(it.gear.mobilereplica.mobile.activities.PhotoViewerActivity.class.getName(), photo.getComponent().getClassName());
        View image = ((android.view.ViewGroup) Robolectric.buildActivity(it.gear.mobilereplica.mobile.activities.PhotoViewerActivity.class, photo)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // the issue's own picture, map.png (64 x 48)
        android.graphics.Bitmap picture = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap();
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());

        // The video link also asks first, then passes the embed link in the YOUTUBEURL extra; the
        // player activity is only built, to show it starts from that intent.
        viewer.OnPDFAnnotTapped(first.GetAnnot(3), 0);
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null, 5));
        AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        Intent youtube = shadowOf(viewer).getNextStartedActivity();
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ?rel=0", youtube.getStringExtra("YOUTUBEURL"));
        Robolectric.buildActivity(it.gear.mobilereplica.mobile.activities.videoplayer.YoutubeWebViewPlayer.class, youtube).setup();
    }

    @Test
    public void emailSendsTheMarkedPagesShareHandsThePageToTheChosenAppAndPrintCopiesIt() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.downloadFromCollection(a);
        PDFViewerActivity viewer = AppTestSupport.read(a).get();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();

        // With no page marked, e-mail shows only the no-bookmarks message; after the bookmark
        // button marks the current page, it starts a chooser.
        menu.performIdentifierAction(R.id.reader_email, 0);
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null
                && AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), viewer.getString(R.string.no_bookmarks_message)) != null, 10));
        AppTestSupport.dialog().dismiss();
        viewer.findViewById(R.id.action_bookmarks).performClick();
        menu.performIdentifierAction(R.id.reader_email, 0);
        assertTrue(AppTestSupport.until(() -> shadowOf(viewer).peekNextStartedActivity() != null, 10));
        // The recorded intent is the chooser; the mail intent sits in its EXTRA_INTENT and carries
        // exactly one attachment stream, for the one marked page.
        Intent mail = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A fake resolve entry makes the package manager report an app that accepts JPEG shares,
        // which the share list then offers at position 1.
        android.content.pm.ResolveInfo twitter = new android.content.pm.ResolveInfo();
        twitter.activityInfo = new android.content.pm.ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.composer.ComposerActivity";
        shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);
        menu.performIdentifierAction(R.id.reader_share, 0);
        android.app.AlertDialog networks = (android.app.AlertDialog) AppTestSupport.dialog();
        networks.getListView().performItemClick(null, 1, 1);
        Intent shared = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.twitter.android", shared.getPackage());
        // The shared text is the issue's title line, and the intent is aimed at the chosen app's
        // package.
        assertEquals("City Magazine - December 2026", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Facebook's SDK answers that its app is not installed
        menu.performIdentifierAction(R.id.reader_share, 0);
        ((android.app.AlertDialog) AppTestSupport.dialog()).getListView().performItemClick(null, 0, 0);
        // The failure message carries a § placeholder that takes the network's display name; here
        // the first network in the list answers that its app is missing.
        String notFound = viewer.getString(R.string.share_failed_app_not_found).replace("§", viewer.getString(R.string.share_facebook));
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null && AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), notFound) != null, 10));
        AppTestSupport.dialog().dismiss();

        // The whole document goes as the server's share link; a link that the server refuses is reported.
        menu.performIdentifierAction(R.id.reader_email_document, 0);
        // Sending the whole document starts a chooser whose mail text begins with the server's
        // share path.
        assertTrue(AppTestSupport.until(() -> shadowOf(viewer).peekNextStartedActivity() != null, 10));
        mail = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("http://127.0.0.1:18080/api/share/"));
        // The stub server's catalogue is reached by reflection; share set to 0 on the first
        // product's first issue makes the link request fail, and the finally block restores 1 even
        // when the assertion fails.
        org.json.JSONObject december = ((org.json.JSONObject) org.robolectric.util.ReflectionHelpers.getField(AppTestSupport.stubServer(), "catalogue"))
                .getJSONArray("products").getJSONObject(0).getJSONArray("issues").getJSONObject(0);
        december.put("share", 0);
        try {
            menu.performIdentifierAction(R.id.reader_email_document, 0);
            assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null && AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(),
                    viewer.getString(R.string.file_share_url_error)) != null, 10));
        } finally {
            december.put("share", 1);
        }
        AppTestSupport.dialog().dismiss();

        // Print hands a copy of the document to Android's print framework.
        menu.performIdentifierAction(R.id.reader_print, 0);
        // Printing writes a copy named after the issue id into the public attachment folder; only
        // the file's presence is checked.
        assertTrue(new java.io.File(PDFController.getInstance().createAttachmentPublicPath(viewer) + "city_2026_12.pdf").exists());
    }

    /**
     * Depth-first search in child order returning the first ListView in the tree, v itself
     * included, or null when the tree holds none.
     */
    private static android.widget.ListView firstList(View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView found = firstList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
