package it.gear.mobilereplica.controller;

import android.content.Context;

import it.gear.mobilereplica.base.R;

/**
 * Tells what kind of device the app runs on.
 */
public final class DeviceStatController {

    private DeviceStatController() {
    }

    /** An industrial device (kiosk, shop-floor tablet): set in the configuration, R.bool.industrial_device. */
    public static boolean isIndustrialDevice(Context context) {
        return context.getResources().getBoolean(R.bool.industrial_device);
    }
}
