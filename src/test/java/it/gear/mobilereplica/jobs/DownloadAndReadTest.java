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

/** Jobs 10, 14 and 19: downloading an issue from the newsstand, then opening it in the reader and turning pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class DownloadAndReadTest {
    @Test
    public void reservedIssueDownloadsIndexesAndOpensInTheReader() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.login(a, "alice", "alice-pw");
        View root = a.getWindow().getDecorView();
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(root, a.getString(R.string.download)) != null, 30));
        AppTestSupport.byText(root, a.getString(R.string.download)).performClick();
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(root, a.getString(R.string.read)) != null, 30));
        assertNotNull(PDFController.getInstance().getIssueInfo(a, "manual_2026"));
        assertTrue(AppTestSupport.until(() -> FTSController.searchInDocument(a, "manual_2026", "filter") != null, 10));

        AppTestSupport.byText(root, a.getString(R.string.read)).performClick();
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), reader.getComponent().getClassName());
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, reader).setup().get();
        MRPDFLayoutView pages = viewer.findViewById(R.id.pdf_view);
        assertEquals(2, pages.PDFGetDoc().GetPageCount());
        pages.PDFGotoPage(1);
        assertEquals(1, pages.PDFGetCurrPage());
    }
}
