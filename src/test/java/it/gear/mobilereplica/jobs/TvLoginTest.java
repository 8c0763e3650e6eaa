/*
 * Drives the TV login and logout flows through guided-step fragments. The browse fragment's click
 * listener receives config cards carrying the login and logout action codes, and the test builds
 * each started intent into an AuthenticationActivity by hand. The same login intent is reused for
 * every attempt, so each sign-in gets a fresh activity. The stored user data, read back through
 * MobileReplicaController, is the shared state checked after each step. The closing part pauses
 * the async-task executor so the screen can be destroyed before the server answers.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.tv.activities.AuthenticationActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.tv.fragments.DialogErrorFragment;
import it.gear.mobilereplica.tv.fragments.MRBrowseFragment;
import it.gear.mobilereplica.tv.presenter.ConfigCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The settings row's Login card opens the guided login, whose Continue shows an error panel for a
 * wrong password and logs the user in with the right one; Logout logs out, and the next login screen starts empty. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+television")
public class TvLoginTest {
    /** Types the name and password into the guided login and presses Continue. */
    private static AuthenticationActivity signIn(Intent login, String user, String password) {
        // Builds and sets up a fresh screen from the intent, then hands it to the controller
        // overload.
        return signIn(Robolectric.buildActivity(AuthenticationActivity.class, login).setup(), user, password);
    }

    /**
     * Takes a controller, so a caller can keep it and drive the activity's lifecycle afterwards,
     * as the last part of the test does.
     */
    private static AuthenticationActivity signIn(ActivityController<AuthenticationActivity> screen, String user, String password) {
        AuthenticationActivity auth = screen.get();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(auth.getFragmentManager());
        String[] typed = {user, password};
        // Actions 0 and 1 are the name and password fields: setting the description and then
        // clicking the action is how the text is entered. Action 2 is Continue.
        for (int i = 0; i < 2; i++) {
            GuidedAction field = step.getActions().get(i);
            field.setDescription(typed[i]);
            step.onGuidedActionClicked(field);
        }
        step.onGuidedActionClicked(step.getActions().get(2));
        return auth;
    }

    @Test
    public void loginCardLogsTheUserInAndLogoutCardOut() throws Exception {
        TVMainActivity main = AppTestSupport.tvBrowse();
        MRBrowseFragment browse = (MRBrowseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // A ConfigCard with the login action code stands in the click for the settings row's Login
        // card; the extra argument here is 0.
        browse.getOnItemViewClickedListener().onItemClicked(null, new ConfigCard(TVMainActivity.LOGIN_ACTION, 0), null, null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), login.getComponent().getClassName());

        AuthenticationActivity refused = signIn(login, "alice", "wrong");
        // The error panel replaces the guided step in its root container, so the check looks at
        // what that container holds; the screen must also stay open.
        assertTrue(AppTestSupport.until(() -> refused.getFragmentManager().findFragmentById(R.id.guidedstep_root) instanceof DialogErrorFragment, 30));
        assertFalse(refused.isFinishing());

        AuthenticationActivity auth = signIn(login, "alice", "alice-pw");
        assertTrue(AppTestSupport.until(auth::isFinishing, 30));
        // getUserData returns an array whose first entry is the user name.
        assertEquals("alice", MobileReplicaController.getNewInstance().getUserData(auth)[0]);

        browse.getOnItemViewClickedListener().onItemClicked(null, new ConfigCard(TVMainActivity.LOGOUT_ACTION, 0), null, null);
        AuthenticationActivity logout = Robolectric.buildActivity(AuthenticationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(logout.getFragmentManager());
        step.onGuidedActionClicked(step.getActions().get(0));
        assertTrue(logout.isFinishing());
        // After logout the stored name reads as the four-letter string "null", not a Java null.
        assertEquals("null", MobileReplicaController.getNewInstance().getUserData(logout)[0]);

        // A new login screen starts empty: Continue alone asks for the password, it does not log the earlier user in.
        AuthenticationActivity empty = Robolectric.buildActivity(AuthenticationActivity.class, login).setup().get();
        GuidedStepFragment emptyStep = GuidedStepFragment.getCurrentGuidedStepFragment(empty.getFragmentManager());
        // Continue is pressed with both fields empty; the expected toast is the password hint and
        // the not-valid message joined by one space.
        emptyStep.onGuidedActionClicked(emptyStep.getActions().get(2));
        assertEquals(empty.getString(R.string.password_field_hint) + " " + empty.getString(R.string.not_valid_message), ShadowToast.getTextOfLatestToast());

        // The user leaves for another app and the system closes the screen before the server answers: logged in, no error.
        PausedExecutorService server = new PausedExecutorService();
        // From here on, async tasks queue on the paused executor instead of running, so the login
        // request is held until runAll.
        ShadowPausedAsyncTask.overrideExecutor(server);
        ActivityController<AuthenticationActivity> left = Robolectric.buildActivity(AuthenticationActivity.class, login).setup();
        signIn(left, "bob", "bob-pw");
        // The activity is taken through pause, stop and destroy while its request is still queued;
        // runAll then delivers the result to a screen that no longer exists.
        left.pause().stop().destroy();
        server.runAll();
        assertTrue(AppTestSupport.until(() -> "bob".equals(MobileReplicaController.getNewInstance().getUserData(main)[0]), 30));
        // Even though the answer reached a destroyed screen, no dialog may be left showing.
        assertNull(AppTestSupport.dialog());
    }
}
