/*
 * Hosts a SecondLevelFragment and pauses its cover downloads while the user scrolls vertically
 * with the D-pad. A vertical key press sets DataHolder.loadCard to false and asks the fragment to
 * clear its download tasks. Releasing the key sets the flag back to true and asks the fragment to
 * refresh. The fragment is looked up in onResume, so onPause and both key handlers depend on that
 * lookup having run. Search requests open SearchActivity.
 */
package it.gear.mobilereplica.tv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.tv.fragments.SecondLevelFragment;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

public class TVSecondLevelActivity extends FragmentActivity {

    private SecondLevelFragment mFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_second_level);

        // set fastLane (or headers) background color
        this.getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(this, R.color.tv_background_color));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.requestAudioFocus(getApplicationContext());
        // Looked up again on every resume; onPause and the key handlers dereference mFragment
        // without a null check, so the layout must contain this fragment id.
        mFragment = (SecondLevelFragment) getSupportFragmentManager().findFragmentById(R.id.vertical_grid_fragment);
    }

    @Override
    protected void onPause() {
        // Pending downloads are cancelled before the activity leaves the foreground.
        mFragment.clearDownloadTasks();
        super.onPause();
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        // Returning true reports the search request as handled, so the system search UI is not
        // shown.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("---trace---", "onKeyDown");
        // Only up and down moves are handled here; every other key goes straight to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            DataHolder.loadCard = false;
            mFragment.clearDownloadTasks();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("---trace---", "onKeyUp");
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            DataHolder.loadCard = true;
            mFragment.refreshView();
        }
        return super.onKeyUp(keyCode, event);
    }
}
