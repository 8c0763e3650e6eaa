/*
 * Shows a leanback error screen titled with the app name, with a message and button label read
 * from the "Message" and "ButtonLabel" arguments. Clicking the button removes the fragment, pops
 * the back stack and sends a local "ERROR_DIALOG_DISMISSED_EVENT" broadcast, which
 * MRPlaybackFragment listens for to retry playback.
 */
package it.gear.mobilereplica.tv.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.ErrorFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import it.gear.mobilereplica.base.R;

/**
 * Error fragment showing a message and a button that dismisses it.
 */
public class DialogErrorFragment extends ErrorFragment {

    private static final int TIMER_DELAY = 1000;

    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.app_name));
        setErrorContent();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets image, message and button of the error screen; the button removes the fragment
     * and broadcasts the dismissal.
     */
    private void setErrorContent() {
        setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.lb_ic_sad_cloud));
        // Arguments must be set before creation; without a "Message" entry the message is set to
        // null.
        setMessage(getArguments().getString("Message", null));
        setDefaultBackground(true);
        String buttonLabel = getArguments().getString("ButtonLabel", null);
        // A null or empty label falls back to the OK string, so the button always has text.
        if (TextUtils.isEmpty(buttonLabel))
            buttonLabel = getResources().getString(R.string.button_ok);
        setButtonText(buttonLabel);
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().remove(DialogErrorFragment.this).commit();
                getFragmentManager().popBackStack();
                // Sent after removal so that listeners such as the playback retry receiver run
                // once the error screen is gone.
                Intent intent = new Intent("ERROR_DIALOG_DISMISSED_EVENT");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
    }
}
