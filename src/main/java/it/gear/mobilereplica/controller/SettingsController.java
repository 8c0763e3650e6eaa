package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

public class SettingsController {

    /**
     * Use to get network info in device.
     *
     * @param context : current context.
     * @return network information (internal managed).
     */
    static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

        return activeNetwork;
    }

    /**
     * Use to get online state.
     *
     * @param context : current context.
     * @return true if device is online, else false.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Use to verify if wifi network connection is enabled.
     *
     * @param context : current context.
     * @return true if wifi network connection, else false.
     */
    public static boolean wifiConnection(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Use to verify if ethernet connection is enabled.
     *
     * @param context : current context.
     * @return true if ethernet network connection, else false.
     */
    public static boolean isEthernetConnected(Context context) {
        NetworkInfo mEthernet = getNetworkInfo(context);

        return mEthernet != null && mEthernet.isConnected() && mEthernet.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * Use to verify if charge device.
     *
     * @param context : current context.
     * @return true if charge is AC or USB, else false.
     */
    public static boolean isBatteryPlugged(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;

        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Check if the device is an industrial and connected.
     *
     * @param context : current context.
     * @return true if device is industrial and connected, else false.
     */
    public static boolean isIndustrialDeviceConnected(Context context) {
        return isIndustrialDeviceConnected(context, true);
    }

    /**
     * Check if the industrial device is connected.
     *
     * @param context    : current context.
     * @param forceCheck : true to skip the ethernet connection check.
     * @return true if device is industrial and plugged, else false.
     */
    public static boolean isIndustrialDeviceConnected(Context context, boolean forceCheck) {
        return SettingsController.isBatteryPlugged(context) && (isEthernetConnected(context) || forceCheck) &&
                DeviceStatController.isIndustrialDevice(context);
    }

    public static boolean isDebugMode(Context context) {
        return false;
    }
}
