/*
 * Runs the industrial-device flow as one ordered scenario, each step using the state left by the
 * one before. Flags, a plugged-in battery broadcast, Wi-Fi sync in the default preferences and
 * camera and audio permissions are all set before the first activity starts. After login the
 * automatic-download item must appear, and selecting it must bring both issues to the device. The
 * restart dialog is then cancelled, the shelf is ordered by title and opened down to its first
 * issue, and the reader records a page video through MediaRecorder and the camera intent. A second
 * automatic download must then send an upload request to the stub server.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.videoplayer.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** On a plugged industrial device with Wi-Fi sync on, the automatic download brings the user's documents to the shelf,
 * and the reader records a video for the open page through the camera app, which the next automatic download uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class IndustrialTest {
    @Test
    public void automaticDownloadFillsTheShelfAndTheReaderRecordsAPageVideo() throws Exception {
        Flags.on("industrial_device", "enable_page_video_attachment", "support_attachment_sync");
        // A sticky broadcast reaches receivers registered later, so this plugged-in state is seen
        // at start.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // commit writes synchronously, so the Wi-Fi sync setting is stored before the activity
        // starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.enable_wifisync), true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MobileReplicaActivity a = AppTestSupport.start().get();
        AppTestSupport.login(a, "alice", "alice-pw");
        // The item is looked up on each call, so every poll sees the toolbar's current menu.
        java.util.function.Supplier<MenuItem> sync = () -> ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.automatic_download);
        assertTrue(AppTestSupport.until(() -> sync.get().isVisible(), 30));
        a.onOptionsItemSelected(sync.get());
        // Both documents must be known in the same poll; this step has the longest wait here, at
        // 60.
        assertTrue(AppTestSupport.until(() -> PDFController.getInstance().getIssueInfo(a, "manual_2026") != null
                && PDFController.getInstance().getIssueInfo(a, "city_2026_12") != null, 60));

        // The app offers to restart; Cancel refreshes the shelf instead.
        GridView shelf = a.findViewById(R.id.grid_view);
        // Only the support-library AlertDialog counts, and its negative button takes the Cancel
        // path.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() instanceof android.support.v7.app.AlertDialog, 10));
        ((android.support.v7.app.AlertDialog) AppTestSupport.dialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppTestSupport.until(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() > 0 && shelf.getChildCount() > 0, 30));
        // With no newsstand section above them, the drawer's order entries still tick the order picked (title keeps the City folder first).
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ViewGroup byTitle = (ViewGroup) AppTestSupport.byText(a.findViewById(R.id.drawer), a.getString(R.string.order_by_title)).getParent();
        byTitle.performClick();
        // Child 2 of the row is its tick mark; its turning visible shows the title order was
        // picked.
        assertTrue(AppTestSupport.until(() -> byTitle.getChildAt(2).getVisibility() == View.VISIBLE, 5));
        // The first shelf item is the City folder; its first issue opens.
        shelf.performItemClick(shelf.getChildAt(0), 0, 0);
        // The toolbar title changing from the newsstand's shows the folder opened; the one-step
        // wait lets its grid refresh before its first cell, an issue, is clicked.
        assertTrue(AppTestSupport.until(() -> !a.getString(R.string.edicola_title).equals(((android.widget.TextView) a.findViewById(R.id.title)).getText().toString()), 10));
        AppTestSupport.until(() -> false, 1);
        shelf.performItemClick(shelf.getChildAt(0), 0, 0);
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The add-video button starts MediaRecorder for the page on screen.
        viewer.findViewById(R.id.action_add_video).performClick();
        Intent record = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MediaRecorder.class.getName(), record.getComponent().getClassName());

        // Setting up MediaRecorder starts a video-capture intent for the camera app.
        MediaRecorder recorder = Robolectric.buildActivity(MediaRecorder.class, record).setup().get();
        Intent camera = shadowOf(recorder).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The recorder's target path arrives in OUTPUT_FILE_NAME; the test creates the file the
        // camera app would write there, and createNewFile returns true only if it did not exist
        // yet.
        File video = new File(record.getStringExtra("OUTPUT_FILE_NAME"));
        assertTrue(video.createNewFile());
        shadowOf(recorder).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // The reader keeps the page's video; the next automatic download uploads it.
        shadowOf(viewer).receiveResult(record, Activity.RESULT_OK, null);
        // With the recording's result delivered to the reader, this sync must issue a request
        // whose path contains /uploadAttachment/.
        a.onOptionsItemSelected(sync.get());
        assertTrue(AppTestSupport.until(() -> AppTestSupport.stubServer().requests.stream().anyMatch(r -> r.contains("/uploadAttachment/")), 30));
    }
}
