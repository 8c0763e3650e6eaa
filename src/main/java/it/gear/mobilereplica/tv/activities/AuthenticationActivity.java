/*
 * Hosts a leanback guided-step screen that either collects credentials and runs a background
 * login, or confirms a logout. The "Logout" boolean extra of the launching intent chooses which.
 * Both fragments report the outcome through a local "LOGIN_STATE_CHANGED_EVENT" broadcast and then
 * close the activity. After a successful login the broadcast carries a "LoginState" extra of true;
 * after a logout it carries no extra. The login fragment keeps the username and password in the
 * activity's static fields. These are filled as the user edits each action and read when continue
 * is clicked, so a field counts only once it has been edited.
 */
package it.gear.mobilereplica.tv.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationActivity extends FragmentActivity {

	/**
	 * BACK, LOGOUT and CONTINUE are the guided action ids compared in the click handlers. The
	 * username and password actions get no explicit id, so they are told apart by title instead.
	 */
	private static final int BACK = 0;
	private static final int LOGOUT = 1;
	private static final int CONTINUE = 2;
	/**
	 * These are static, so they are shared by every instance; a new login screen clears them, so it
	 * never reuses the entries of an earlier one.
	 */
	private static String mUsername;
	private static String mPassword;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh launch clears the credentials and adds a root fragment. After recreation
		// the fragment manager restores the existing fragment, and the static fields keep their
		// values.
		if (savedInstanceState == null) {
			mUsername = null;
			mPassword = null;
			// A missing extra defaults to false, which shows the login screen.
			boolean logout = getIntent().getBooleanExtra("Logout", false);
			if (logout)
				GuidedStepFragment.addAsRoot(this, new LogoutFragment(), android.R.id.content);
			else
				GuidedStepFragment.addAsRoot(this, new LoginFragment(), android.R.id.content);
		}
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Common.requestAudioFocus(getApplicationContext());
	}

	public static class LoginFragment extends GuidedStepFragment {

		@Override
		public int onProvideTheme() {
			return R.style.MR_Leanback_GuidedStep_First;
		}

		@Override
		@NonNull
		public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {

			String title = getString(R.string.login_btn_enter);
			String desc = getString(R.string.authentication_description);
			String voiceDesc = "";
			Drawable icon = null;
			return new GuidanceStylist.Guidance(title, desc, voiceDesc, icon);
		}

		@Override
		public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
			// Both editable actions hold the typed text in label2, which the click and edit-cancel
			// handlers copy into the static fields. The password action uses a masked text input
			// type.
			actions.add(new GuidedAction.Builder(getActivity()).title(getString(R.string.username_field_hint)).descriptionEditable(true).build());
			actions.add(new GuidedAction.Builder(getActivity()).title(getString(R.string.password_field_hint)).descriptionEditable(true)
					.descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).build());
			actions.add(new GuidedAction.Builder(getActivity()).id(CONTINUE).title(getString(R.string.button_continue)).build());
		}

		@Override
		public void onGuidedActionClicked(GuidedAction action) {
			// The edited actions are recognised by comparing their title with the hint strings;
			// continue is recognised by its CONTINUE id.
			if (action.getTitle().equals(getString(R.string.username_field_hint)))
				mUsername = action.getLabel2().toString();
			else if (action.getTitle().equals(getString(R.string.password_field_hint)))
				mPassword = action.getLabel2().toString();
			else if (action.getId() == CONTINUE)
				handleLogin();
		}

		@Override
		public void onGuidedActionEditCanceled(GuidedAction action) {
			// If editing is cancelled, any text in label2 is still kept, so a value typed before
			// backing out is not lost. A null label2 leaves the previous value in place.
			if (action.getTitle().equals(getString(R.string.username_field_hint))) {
				if (action.getLabel2() != null)
					mUsername = action.getLabel2().toString();
			} else if (action.getTitle().equals(getString(R.string.password_field_hint))) {
				if (action.getLabel2() != null)
					mPassword = action.getLabel2().toString();
			}
			super.onGuidedActionEditCanceled(action);
		}

		private void handleLogin() {

			// The two checks are independent, so if both fields are empty two toasts are shown.
			// The task starts only when both values are non-empty.
			if (TextUtils.isEmpty(mUsername))
				Toast.makeText(getActivity(), getString(R.string.username_field_hint) + " " + getString(R.string.not_valid_message), Toast.LENGTH_SHORT).show();
			if (TextUtils.isEmpty(mPassword))
				Toast.makeText(getActivity(), getString(R.string.password_field_hint) + " " + getString(R.string.not_valid_message), Toast.LENGTH_SHORT).show();
			if (StringUtils.isNotEmpty(mUsername) && StringUtils.isNotEmpty(mPassword)) {
				// The callback's result code picks the outcome. Code 1 broadcasts the logged-in
				// state and closes, 2 shows the returned message, 3 shows a connection message,
				// and any other code does nothing.
				LoginTask task = new LoginTask(getActivity(), mUsername, mPassword, new Callbacks.IVerifyLoginCallback() {
					@Override
					public void onLoginVerified(int result, String message) {
						// The screen may have been left while the login ran.
						if (!isAdded())
							return;
						switch (result) {
							// Login succeeded
							case 1:
								getResources().getBoolean(R.bool.use_easy_tracker);
								Intent intent = new Intent("LOGIN_STATE_CHANGED_EVENT");
								intent.putExtra("LoginState", true);
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
								// finishAfterTransition exists from Lollipop on and lets a return
								// transition play; older versions simply finish.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
									getActivity().finishAfterTransition();
								else
									getActivity().finish();
								break;
							// Login failed
							case 2:
								// The error fragment replaces the guided-step root container and
								// is added to the back stack. Back then returns to the form, with
								// the credentials still held in the static fields.
								Utils.showErrorFragment(getActivity(), message, null, R.id.guidedstep_root);
								break;
							// Connection problem
							case 3:
								Utils.showErrorFragment(getActivity(), getString(R.string.connection_problem_message), null, R.id.guidedstep_root);
								break;
							default:
								break;
						}
					}
				}, false);
				// The thread pool executor lets the login run alongside other AsyncTasks instead
				// of queueing behind them on the serial default.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	public static class LogoutFragment extends GuidedStepFragment {

		@Override
		public int onProvideTheme() {
			return R.style.MR_Leanback_GuidedStep_First;
		}

		@NonNull
		@Override
		public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {

			String title = getString(R.string.logout);
			// The message is the current user followed by the logout string. For the Italian
			// locale only, the app name and a question mark are appended.
			String desc = DataHolder.mUser + getString(R.string.logout_message);
			if (Locale.getDefault().getLanguage().equals("it"))
				desc += " " + getString(R.string.app_name) + "?";
			String voiceDesc = "";
			Drawable icon = null;
			return new GuidanceStylist.Guidance(title, desc, voiceDesc, icon);
		}

		@Override
		public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
			actions.add(new GuidedAction.Builder(getActivity()).id(LOGOUT).title(R.string.logout).description(R.string.delete_all_warning_message).build());
			actions.add(new GuidedAction.Builder(getActivity()).id(BACK).title(R.string.button_cancel).build());
		}

		@Override
		public void onGuidedActionClicked(GuidedAction action) {
			if (action.getId() == LOGOUT)
				handleLogout();
			else if (action.getId() == BACK) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					getActivity().finishAfterTransition();
				else
					getActivity().finish();
			}
		}

		private void handleLogout() {
			IssuesController.logoutUser(getActivity(), false);
			// Unlike the broadcast after a successful login, this one carries no LoginState extra.
			Intent intent = new Intent("LOGIN_STATE_CHANGED_EVENT");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				getActivity().finishAfterTransition();
			else
				getActivity().finish();
		}
	}

}
