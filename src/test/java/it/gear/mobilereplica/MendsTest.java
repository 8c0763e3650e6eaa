/*
 * Each test goes through the caller the app itself uses and checks one point where caller and
 * callee must agree: a QR filter code with its trailing check character, the shelf query's
 * category argument, and product info from the server overwriting stored issues. The stored helper
 * inserts an issue with a known old title and CRC so that a later change shows.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.QRController;
import it.gear.mobilereplica.model.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The places where present callers and callees did not meet, each through the app's own caller. */
@RunWith(RobolectricTestRunner.class)
public class MendsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private Issue stored(String id, String prodCode, int categoryId) {
        Issue issue = new Issue();
        issue.setId(id);
        issue.setPdfFileName(id + ".pdf");
        issue.setProdCode(prodCode);
        issue.setProdTitle("Old title");
        issue.setProdCRC("old");
        issue.setCategoryId(categoryId);
        issue.setIssueDate(new Date());
        PDFController.getInstance().insertIssue(ctx, issue);
        return issue;
    }

    @Test
    public void qrFilterCodeIsAcceptedOnlyWithItsCheckCharacter() {
        int accepted = 0;
        // Every char from 'A' to 'z' is tried as a suffix, which also covers the punctuation
        // between the two letter cases; exactly one may pass, so the check character is fixed by
        // the code.
        for (char c = 'A'; c <= 'z'; c++) {
            if ("F:CITY".equals(QRController.validateFilterQRCode("F:CITY" + c))) accepted++;
        }
        assertEquals(1, accepted);
    }

    @Test
    public void shelfFiltersByTheCategoryTheShelfPassesFirst() {
        stored("city_2026_12", "CITY", 10);
        // The category is the first argument; 10 matches the stored issue and 20 matches nothing.
        assertEquals(1, IssuesController.getLibraryLevel1Issues(ctx, "10", "-1", "all").length);
        assertEquals(0, IssuesController.getLibraryLevel1Issues(ctx, "20", "-1", "all").length);
    }

    @Test
    public void changedProductInfoFromTheServerUpdatesTheStoredIssues() throws Exception {
        // The local server has to be running before the controller activates and validates its
        // address against it.
        AppTestSupport.server();
        stored("city_2026_12", "CITY", 10);
        MobileReplicaController controller = MobileReplicaController.getNewInstance();
        controller.activateApp(ctx);
        controller.validateServerAddress(ctx);
        // An empty string is the expected return; the stored issue is read back right after, so
        // this call is where its title and CRC must change.
        assertEquals("", controller.getEdioclaLevel1Products(ctx, "", null));
        Issue updated = PDFController.getInstance().getIssueInfo(ctx, "city_2026_12");
        assertEquals("City Magazine", updated.getProdTitle());
        assertNotEquals("old", updated.getProdCRC());
    }
}
