package it.gear.mobilereplica.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.gear.mobilereplica.utils.MRConstants;

/**
 * Hands the system's power connected and disconnected broadcasts on to the app as
 * POWER_STATUS_CHANGED_ACTION, which the industrial device's main screen listens to.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(MRConstants.POWER_STATUS_CHANGED_ACTION));
    }
}
