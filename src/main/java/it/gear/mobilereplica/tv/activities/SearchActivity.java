/*
 * Hosts the search fragment declared in its layout and forwards the system search request to that
 * fragment's voice recognition. It also watches D-pad left presses so focus returns to the search
 * field when there are no results.
 */
package it.gear.mobilereplica.tv.activities;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.tv.fragments.SearchFragment;
import it.gear.mobilereplica.utils.Common;

public class SearchActivity extends FragmentActivity {

    private SearchFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The fragment comes from the layout, so it exists once setContentView returns. The search
        // and key handlers rely on this reference.
        mFragment = (SearchFragment)
                getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

	@Override
	protected void onStart() {
		super.onStart();
		Common.requestAudioFocus(getApplicationContext());
	}

	@Override
    public boolean onSearchRequested() {
        mFragment.startRecognition();
        return true;
    }


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Pressing left with no results moves focus to the search box. The key event still goes on
        // to the default handling.
        boolean backToList = keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !mFragment.hasResults();
        if (backToList) {
            mFragment.focusOnSearch();
        }
        return super.onKeyDown(keyCode, event);
    }
}
