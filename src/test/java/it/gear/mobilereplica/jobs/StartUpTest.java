/*
 * Drives a cold start through the launcher entry point. The splash activity is built from the
 * package's launch intent, and the test waits for it to start the main action. The newsstand
 * activity is then built from that intent, and the test waits for its grid to fill. DataHolder's
 * static fields carry the activation and catalogue results between the two activities, so they are
 * checked after each stage.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's splash, activation against the server, and the newsstand it lands on. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void server() throws Exception {
        // Runs before each test, so the activation that the splash starts has a server to talk to.
        AppTestSupport.server();
    }

    @Test
    public void launcherShowsSplashThenActivatesAndOpensTheNewsstand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest must route the launcher intent to the splash, not straight to the main
        // screen.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_image).getVisibility());

        // The main screen is started only after activation finishes in the background, so the test
        // polls; peek leaves the intent queued for getNextStartedActivity below.
        assertTrue(AppTestSupport.until(() -> shadowOf(app).peekNextStartedActivity() != null, 30));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.main_activity_action), main.getAction());
        // Activation sets the external base URL, so this shows that activation ran against the
        // local server address.
        assertEquals("http://127.0.0.1:18080/api/", DataHolder.sBaseExternalUrl);
        assertTrue(splash.isFinishing());

        ActivityController<MobileReplicaActivity> c = Robolectric.buildActivity(MobileReplicaActivity.class, main).setup();
        // The adapter is filled after a network load, so the test waits for a non-empty count, not
        // just for the view to exist.
        assertTrue(AppTestSupport.until(() -> {
            GridView grid = c.get().findViewById(R.id.grid_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        }, 30));
        assertNotNull(DataHolder.mEdicolaProducts);
        assertEquals("City Magazine", DataHolder.mEdicolaProducts.get(0).getProductTitle());
    }
}
