package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.leanback.app.BrowseSupportFragment;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.tv.activities.TVLauncherActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The TV launcher loads the catalogue, its categories' header icons, and opens the browse
 * rows, one a category, and settings; on a television the phone start only hands over to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+television")
public class TvStartTest {
    @Test
    public void tvLauncherReachesTheBrowseRowsOfTheCatalogue() throws Exception {
        it.gear.mobilereplica.Flags.on("handle_cover_with_crc");
        AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        assertEquals(TVLauncherActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(TVLauncherActivity.class, launch).setup();

        assertTrue(AppTestSupport.until(() -> shadowOf(app).peekNextStartedActivity() != null, 30));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.main_activity_action_tv), main.getAction());
        ActivityController<TVMainActivity> c = Robolectric.buildActivity(TVMainActivity.class, main).setup();
        BrowseSupportFragment browse = (BrowseSupportFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertTrue(AppTestSupport.until(() -> browse.getAdapter() != null && browse.getAdapter().size() >= 2, 30));
        int last = browse.getAdapter().size() - 1;
        assertEquals(app.getString(R.string.configs), ((androidx.leanback.widget.ListRow) browse.getAdapter().get(last)).getHeaderItem().getName());
        // On TV, the category header icons come from the server's resource archive
        assertTrue(AppTestSupport.until(() -> new java.io.File(app.getFilesDir(), "categories/cat_guides.png").exists(), 30));
        // With cover checksums on, the cards ask for their covers with each product's checksum
        assertTrue(AppTestSupport.until(() -> AppTestSupport.stubServer().requests.stream().anyMatch(r -> r.contains("/cover_crc/")), 30));
        assertTrue(AppTestSupport.stubServer().requests.stream().noneMatch(r -> r.contains("/cover_crc/null/")));
    }

    @Test
    public void phoneLauncherOnATelevisionOnlyHandsOverToTheTvLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).create();
        assertEquals(TVLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the phone start goes no further: it waits for no close request and starts no login of its own
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("CLOSE_ACTIVITY")));
    }
}
