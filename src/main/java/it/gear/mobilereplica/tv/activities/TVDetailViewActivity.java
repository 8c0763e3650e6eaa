/*
 * Hosts the details fragment from its layout and defines the extra keys used to pass an issue and
 * its related-issue options. Back presses go first to that fragment. D-pad down is swallowed when
 * DataHolder reports no related issues from either source.
 */
package it.gear.mobilereplica.tv.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.tv.fragments.ProductDetailsFragment;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * Details activity class that hosts ProductDetailsFragment for TV
 */
public class TVDetailViewActivity extends FragmentActivity {

	public static final String ISSUE = "Issue";
	public static final String SOURCE = "Source";
	public static final String SHARED_ELEMENT_NAME = "Issue_shared_element";
	public static final String ISSUES_URL = "IssuesUrl";
	public static final String LOAD_RELATED_ISSUES = "Load_related_issues";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tv_detail_view);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Common.requestAudioFocus(getApplicationContext());
	}

	@Override
	public void onBackPressed() {
		// Let the details fragment handle the back press first
		ProductDetailsFragment frag = (ProductDetailsFragment) getFragmentManager().findFragmentById(R.id.details_fragment);
		// The activity's own back handling runs only if the fragment reports that it did not
		// handle the press.
		if (frag != null) {
			boolean handled = frag.onBackPressed();
			if (!handled) {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // When related issues exist, this case falls through to default, so the key gets the
            // normal handling like every other key.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Returning true consumes the key, so focus does not move down.
                if (!DataHolder.hasRelatedIssueFromCategory && !DataHolder.hasRelatedIssueFromLv2) {
                    // Disable down navigation when there are no related issues
                    return true;
                }
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
	}
}
