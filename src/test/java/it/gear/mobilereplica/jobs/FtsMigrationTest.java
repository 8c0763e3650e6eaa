/*
 * Checks that a start rebuilds an outdated full-text index. A logged-in download first indexes the
 * manual. The test then replaces the app's FTS table with one lacking a type column, confirms that
 * search finds nothing, and builds a new MobileReplicaActivity, after which the same search must
 * succeed again. Both activities use the database file under Common.getDBFolderPath.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A start that finds the full-text table of an older version (no type column) rebuilds it from the
 * downloaded documents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class FtsMigrationTest {
    @Test
    public void startWithAnOldIndexRebuildsItFromTheDownloadedDocuments() throws Exception {
        Flags.on("enable_fts_search_in_pdf");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.login(a, "alice", "alice-pw");
        AppTestSupport.tap(a, R.string.download);
        assertTrue(AppTestSupport.until(() -> FTSController.searchInDocument(a, "manual_2026", "filter") != null, 30));

        // The table is dropped and recreated empty with the older column list, so the null search
        // below comes from missing rows and the new start has an old layout to detect.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Common.getDBFolderPath(a) + "DigitalReplica.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE FTS");
        db.execSQL("CREATE VIRTUAL TABLE FTS USING fts4 (document, language, page, rect_left, rect_top, rect_right, rect_bottom, text)");
        db.close();
        assertNull(FTSController.searchInDocument(a, "manual_2026", "filter"));

        // A second activity built from the first one's intent runs the startup path again; the
        // first activity still serves as context for the query.
        Robolectric.buildActivity(MobileReplicaActivity.class, a.getIntent()).setup();
        assertTrue(AppTestSupport.until(() -> FTSController.searchInDocument(a, "manual_2026", "filter") != null, 30));
    }
}
