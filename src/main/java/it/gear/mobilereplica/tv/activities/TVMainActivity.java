/*
 * Main TV screen that hosts the browse fragment, fixes landscape orientation, sets a background
 * and deletes expired issues on creation. It fills the static action-title fields from string
 * resources, so other code can compare against them once this activity has been created. Key
 * handling ties card loading to D-pad movement. Up or down clears the loadCard flag and the
 * fragment's download tasks; any key release sets the flag again and refreshes the view.
 */
package it.gear.mobilereplica.tv.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.tv.fragments.MRBrowseFragment;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * Loads MRBrowseFragment class
 */
public class TVMainActivity extends FragmentActivity {

	/**
	 * These hold localized strings and stay null until onCreate has run.
	 */
	public static String LOGOUT_ACTION;
	public static String REFRESH_ACTION;
	public static String SETTINGS_ACTION;
	public static String LOGIN_ACTION;
	public static String INFORMATION_ACTION;
	public static String COPYRIGHT_ACTION;
	private MRBrowseFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.activity_tv_main);

		// A boolean resource chooses between the drawable background and a plain color.
		boolean useImage = getResources().getBoolean(R.bool.use_image_background);

		if (useImage)
			getWindow().getDecorView().setBackgroundResource(R.drawable.sfondo);
		else
			getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.tv_background_color));

		// Delete expired issues
		PDFController.getInstance().deleteExpiredIssues(this);

		// The fragment is looked up after setContentView; onPause and both key handlers use it.
		mFragment = (MRBrowseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame);

		LOGOUT_ACTION = getString(R.string.logout);
		REFRESH_ACTION = getString(R.string.refresh);
		SETTINGS_ACTION = getString(R.string.settings);
		LOGIN_ACTION = getString(R.string.login_btn_enter);
		INFORMATION_ACTION = getString(R.string.case_6_title);
		COPYRIGHT_ACTION = getString(R.string.pref_info_copyright);

	}

	@Override
	protected void onDestroy() {
		// Clearing the shared product list means the next main activity starts without the cached
		// list.
		DataHolder.mEdicolaProducts = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pausing gives up audio focus and clears the fragment's download tasks.
		Common.abandonAudioFocus(getApplicationContext());
		mFragment.clearDownloadTasks();
		super.onPause();
	}

	@Override
	public boolean onSearchRequested() {
		startActivity(new Intent(this, SearchActivity.class));
		return true;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("---dvd7---", "onKeyDown");
        // Disable download task if the user moves focus across different cards
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            DataHolder.loadCard = false;
            mFragment.clearDownloadTasks();
        }

        return super.onKeyDown(keyCode, event);
    }


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

        Log.d("---dvd7---", "onKeyUp");
        // Re-enable card loading and refresh the view
        DataHolder.loadCard = true;
        // Every key release, not only up or down, re-enables loading and refreshes the view, so
        // the card that has focus after a move can load.
        mFragment.refreshView();
        return super.onKeyUp(keyCode, event);
    }
}
