/*
 * Plants an older copy of an issue on the device. The PDF is copied from the stub server's data
 * into the app's PDF folder, and a matching record is inserted with version 1.0 and a hash.
 * Starting the newsstand must then list that hash among DataHolder's updated issues. Opening the
 * issue shows a dialog offering the new version, and accepting it leads to the reader, with the
 * stored version raised to 1.1.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Date;

/** An older stored issue is flagged as updated on the newsstand, and opening it offers the new version. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    @Test
    public void olderIssueIsFlaggedAndOpeningItOffersTheNewVersion() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The hash is the MD5 of "CITY/city_2026_11" (product code, slash, issue id), written as
        // 32 lowercase hex digits; %032x keeps the leading zeros that BigInteger's own toString
        // would drop.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("CITY/city_2026_11".getBytes("UTF-8"))));
        // The folder path is joined to the file name with no separator, so it is expected to end
        // with one.
        File pdf = new File(PDFController.getInstance().getAppPdfFolderPath(ctx, "city_2026_11.pdf") + "city_2026_11.pdf");
        // REPLACE_EXISTING lets the copy overwrite a file left by an earlier run; the source path
        // is relative to the test run's working directory.
        Files.copy(new File("stubs/server/data/files/city_2026_11.pdf").toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Issue old = new Issue();
        old.setId("city_2026_11");
        old.setPdfFileName("city_2026_11.pdf");
        old.setProdCode("CITY");
        old.setLastIssueHash(hash);
        old.setIssueVersion("1.0");
        old.setIssueTitle("November 2026");
        old.setIssueDate(new Date());
        // The record is inserted before the newsstand starts, so the update check finds it.
        PDFController.getInstance().insertIssue(ctx, old);

        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        // Updated issues are reported by hash, so the value computed above must appear in the
        // list.
        assertTrue(AppTestSupport.until(() -> DataHolder.mUpdatedIssues != null && DataHolder.mUpdatedIssues.contains(hash), 30));

        // The last two arguments are null here; opening the outdated issue brings up the version
        // dialog instead of the reader.
        IssuesController.OpenPDF(a, "city_2026_11", null, null);
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null && AppTestSupport.byText(
                AppTestSupport.dialog().getWindow().getDecorView(), a.getString(R.string.new_issue_version)) != null, 30));
        // The dialog is a Material Dialogs one, and its default positive button accepts the new
        // version.
        AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        assertEquals(PDFViewerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Once the update is accepted, the stored record carries the server's newer version.
        assertEquals("1.1", PDFController.getInstance().getIssueInfo(a, "city_2026_11").getIssueVersion());
    }
}
