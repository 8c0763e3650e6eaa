/*
 * Shows a two-choice guided-step dialog whose title, message and button labels come from intent
 * extras, as Utils.showDialog supplies them. On a fresh launch onCreate copies the four extras
 * into the fragment's arguments. The fragment builds its guidance and two actions from those
 * arguments. A click on either action calls the matching static handler in Callbacks, then
 * finishes the activity.
 */
package it.gear.mobilereplica.tv.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.app.FragmentActivity;

import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;

import java.util.List;

public class DialogActivity extends FragmentActivity {
	public static final String TITLE = "Title";
	public static final String MESSAGE = "Message";
	public static final String POSITIVE_LABEL = "PositiveLabel";
	public static final String NEGATIVE_LABEL = "NegativeLabel";

	/**
	 * Ids of the two actions; the click handler compares against them to choose the Callbacks
	 * method.
	 */
	private static final int ACTION_ID_POSITIVE = 0;
	private static final int ACTION_ID_NEGATIVE = 1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Fragment arguments survive recreation, so a restored fragment can rebuild from them. On
        // recreation no second fragment is added.
        if (savedInstanceState == null) {
            DialogFragment dialog = new DialogFragment();
            Bundle arg = new Bundle();
            arg.putString(TITLE, getIntent().getStringExtra(TITLE));
            arg.putString(MESSAGE, getIntent().getStringExtra(MESSAGE));
            arg.putString(POSITIVE_LABEL, getIntent().getStringExtra(POSITIVE_LABEL));
            arg.putString(NEGATIVE_LABEL, getIntent().getStringExtra(NEGATIVE_LABEL));
            dialog.setArguments(arg);
            GuidedStepFragment.addAsRoot(this, dialog, android.R.id.content);
            }
    }

	@Override
	protected void onStart() {
		super.onStart();
		Common.requestAudioFocus(getApplicationContext());
	}

	public static class DialogFragment extends GuidedStepFragment {

		@NonNull
		@Override
		public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
			String title = getArguments().getString(TITLE);
			String desc = getArguments().getString(MESSAGE);
			String voiceDesc = "";
			Drawable icon = null;
			return new GuidanceStylist.Guidance(title, desc, voiceDesc, icon);
		}

        @Override
		public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
			actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_ID_POSITIVE).title(getArguments().getString(POSITIVE_LABEL)).build());
			actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_ID_NEGATIVE).title(getArguments().getString(NEGATIVE_LABEL)).build());
		}

		@Override
		public void onGuidedActionClicked(GuidedAction action) {
			if (action.getId() == ACTION_ID_POSITIVE)
                Callbacks.onDialogPositiveAction();
			else if (action.getId() == ACTION_ID_NEGATIVE)
                Callbacks.onDialogNegativeAction();
            // The activity finishes after any click, including one that matches neither id.
            getActivity().finish();

		}
	}
}
