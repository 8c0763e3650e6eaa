/*
 * Exercises the local store directly through its controllers: the adapter opening the bundled
 * schema, issue rows with their PDF files, bookmarks and notes, the full-text index, and cover CRC
 * handling. The stored helper copies a file from stubs/server/data/files into the folder the PDF
 * controller gives for it. It then inserts an issue whose id is the file name without its
 * extension, so file, row and hash lookups all name the same issue.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;

/** The local store: the bundled database, the issues and their files, bookmarks and notes, the full-text index. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PDFController pdf = PDFController.getInstance();

    private Issue stored(String file, String prodCode, String hash) throws Exception {
        File target = new File(pdf.getAppPdfFolderPath(ctx, file) + file);
        Files.copy(new File("stubs/server/data/files/" + file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Issue issue = new Issue();
        // For example, city_2026_11.pdf gives the id city_2026_11; lastIndexOf cuts only the last
        // extension, so any earlier dots stay in the id.
        issue.setId(file.substring(0, file.lastIndexOf('.')));
        issue.setPdfFileName(file);
        issue.setProdCode(prodCode);
        issue.setLastIssueHash(hash);
        issue.setIssueTitle(file);
        issue.setIssueDate(new Date());
        issue.setIssueCountry("en");
        pdf.insertIssue(ctx, issue);
        return issue;
    }

    @Test
    public void firstRunCopiesTheBundledDatabaseWithItsTables() {
        MRDBAdapter adapter = new MRDBAdapter();
        // On first run the adapter must produce an open database that already holds the bundled
        // tables.
        SQLiteDatabase db = adapter.createOrOpenDB(ctx);
        assertNotNull(db);
        assertTrue(db.isOpen());
        // Each table must appear in sqlite_master, and its name is the assertion message, so a
        // failure names the missing table.
        for (String table : new String[]{"Users", "Issues", "Attachments", "Purchases", "FTS", "Beacons", "ProductCover"}) {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{table});
            assertTrue(table, c.moveToFirst());
            c.close();
        }
        adapter.close();
    }

    @Test
    public void issuesGroupOnTheShelfAndDeletingRemovesFilesRowsAndAnnotations() throws Exception {
        Issue nov = stored("city_2026_11.pdf", "CITY", "h-nov");
        stored("city_2026_12.pdf", "CITY", "h-dec");
        stored("guide_2026.pdf", "GUIDE", "h-guide");

        // -1 for both filters and "all" select every issue; the three issues fold into two shelf
        // entries, one per product code.
        Issue[] shelf = IssuesController.getLibraryLevel1Issues(ctx, "-1", "-1", "all");
        assertEquals(2, shelf.length);
        // Shelf order is not asserted, so the CITY entry is picked by its product code.
        Issue city = shelf[0].getProdCode().equals("CITY") ? shelf[0] : shelf[1];
        // The CITY entry is a group rather than a single issue and counts both of its issues.
        assertFalse(city.isBook());
        assertEquals(2, city.getBooksCount());
        // The hash lookup must find the November issue by the hash the helper stored.
        assertEquals(nov.getId(), pdf.getIssueByHash(ctx, "h-nov").getId());

        pdf.insertBookmark(ctx, "city_2026_11.pdf", 2, "City", "Nov", "CITY", true, 1L);
        pdf.insertNote(ctx, "city_2026_11.pdf", 3, "remember the tram", "City", "Nov", "CITY");
        assertTrue(pdf.doesBookmarkExists(ctx, "city_2026_11.pdf", 2));
        assertEquals("remember the tram", pdf.getPageNote(ctx, "city_2026_11.pdf", 3));

        // Deleting the November issue must remove its file, its row, its bookmark and its note; a
        // missing note reads back as an empty string, not null.
        pdf.deletePdf(ctx, "city_2026_11.pdf", nov.getId(), false);
        assertFalse(new File(pdf.getAppPdfFolderPath(ctx, "city_2026_11.pdf") + "city_2026_11.pdf").exists());
        assertNull(pdf.getIssueInfo(ctx, nov.getId()));
        assertFalse(pdf.doesBookmarkExists(ctx, "city_2026_11.pdf", 2));
        assertEquals("", pdf.getPageNote(ctx, "city_2026_11.pdf", 3));
        // Only one issue per product remains, so the first entry, whichever product it is, is
        // expected to be a single issue.
        assertTrue(IssuesController.getLibraryLevel1Issues(ctx, "-1", "-1", "all")[0].isBook());
    }

    @Test
    public void downloadedDocumentsFullTextIndexIsBuiltFromItsEmbeddedFile() throws Exception {
        stored("guide_2026.pdf", "GUIDE", "h-guide");
        // The index is built from the stored guide's own file. The search then finds "owls" on
        // exactly one page, index 1, and finds "paths" once among entries of the alarm type.
        FTSController.extractIssueFTS(ctx, "guide_2026.pdf", "it", null, null, false, false);
        List<FTS> hits = FTSController.searchInDocument(ctx, "guide_2026", "owls");
        assertEquals(1, hits.size());
        assertEquals(1, hits.get(0).getPageIndex());
        assertEquals(1, FTSController.searchWithType(ctx, "paths", FTSController.ALARM_TYPE).size());
    }

    @Test
    public void withCoverCrcOnACoverIsDroppedOnlyWhenTheListedCrcDiffersFromTheStoredOne() throws Exception {
        Resources base = ctx.getResources();
        // This copy reports handle_cover_with_crc as on and passes every other flag to the app's
        // resources; the wrapper below hands it to the code under test, while file paths still
        // come from the real context.
        Resources withCrc = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.handle_cover_with_crc || base.getBoolean(id);
            }
        };
        Context app = new ContextWrapper(ctx) {
            @Override
            public Resources getResources() {
                return withCrc;
            }
        };
        MobileReplicaController mrc = MobileReplicaController.getNewInstance();
        // Both covers start with the same stored CRC, 0000abcd; same.jpg is then listed with that
        // CRC and changed.jpg with 1234abcd.
        for (String name : new String[]{"same.jpg", "changed.jpg"}) {
            Files.write(new File(ctx.getFilesDir(), name).toPath(), new byte[]{1, 2, 3});
            mrc.insertCover(app, name, "0000abcd");
            Product product = new Product();
            product.setCoverFileName(name);
            product.setCoverCrc(name.equals("same.jpg") ? "0000abcd" : "1234abcd");
            // Equal CRCs must keep the file and its stored CRC; a different CRC must delete the
            // file and the stored CRC, which then reads back as null.
            Common.handleCoverCrc(app, product);
        }
        assertTrue(new File(ctx.getFilesDir(), "same.jpg").exists());
        assertEquals("0000abcd", mrc.getCoverCrc(app, "same.jpg"));
        assertFalse(new File(ctx.getFilesDir(), "changed.jpg").exists());
        assertNull(mrc.getCoverCrc(app, "changed.jpg"));
    }
}
