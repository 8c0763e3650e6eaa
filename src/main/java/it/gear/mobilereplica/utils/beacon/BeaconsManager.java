/*
 * Runs a short foreground beacon ranging session through the AltBeacon library and reports the
 * outcome to one registered listener. Callers set the listener, then call startScan. startScan
 * checks the Android version, Bluetooth and location through that listener, shows a blocking
 * progress dialog and binds the consumer. onBeaconServiceConnect then ranges all beacons and
 * reports the first non-empty result, or an empty one after the scan period. stopScan dismisses
 * the dialog and removes the notifiers. All state is static and shared by every caller.
 */
package it.gear.mobilereplica.utils.beacon;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;

public class BeaconsManager {

    // BeaconManager
    public static BeaconManager sBeaconManager;
    private static BeaconsManagerListener sBeaconsManagerListener;
    // Stops scanning after a pre-defined scan period.
    private static final int SCAN_PERIOD = 8;//secondi
    private static ProgressDialog sProgressDialog;
    /**
     * Set when ranging starts; stopScan resets it to 0.
     */
    private static long sScanStartTime;

    // Request code
    public static final int PERMISSIONS_REQUEST_ENABLE_BT = 1;
    public static final int PERMISSIONS_REQUEST_COARSE_LOCATION = 2;

    public static void setBeaconsManagerListener(BeaconsManagerListener beaconsManagerListener) {
        sBeaconsManagerListener = beaconsManagerListener;
    }

    public static boolean isBeaconSupportEnabled(Context context) {
        // Both the resource flag and the controller's runtime flag must be true.
        return context.getResources().getBoolean(R.bool.support_beacon_filter) && BeaconController.enableBeacon;
    }

    public static boolean startScan(final Context context, BeaconConsumer beaconConsumer) {
        // Attempt to start scan if check return true
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                && verifyBluetooth(context)
                && checkLocationCoarsePermission()
                && checkLocationProviderEnabled()) {
            try {
                // Indeterminate and not cancelable, so it stays until stopScan dismisses it.
                sProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.searching_beacon), true, false);

                sBeaconManager = BeaconManager.getInstanceForApplication(context);

                BeaconManager.setAndroidLScanningDisabled(true);

                // Replaces any parsers with a single one using this fixed layout, so only beacons
                // matching it are ranged.
                sBeaconManager.getBeaconParsers().clear();
                sBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
                sBeaconManager.setRegionStatePersistenceEnabled(true);
                sBeaconManager.setBackgroundMode(false);
                // cicli di scanning
                sBeaconManager.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(SCAN_PERIOD));
                // Gives scans of 8000 ms separated by 4000 ms pauses.
                sBeaconManager.setForegroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(4));

                // When already bound, bind would bring no new connect callback, so the consumer's
                // callback is invoked directly; otherwise it runs once the service connects.
                if (sBeaconManager.isBound(beaconConsumer)) {
                    beaconConsumer.onBeaconServiceConnect();
                } else {
                    sBeaconManager.bind(beaconConsumer);
                }

                LogManager.setLogger(Loggers.verboseLogger());
                LogManager.setVerboseLoggingEnabled(true);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static void stopScan() {
        sScanStartTime = 0;
        if(sProgressDialog != null)
            sProgressDialog.dismiss();

        if(sBeaconManager != null) {
            sBeaconManager.removeAllMonitorNotifiers();
            sBeaconManager.removeAllRangeNotifiers();
        }
    }

    public static boolean verifyBluetooth(Context context) {
        try {
            // Se bluetooth non è abilitato chiedo al listener di abilitarlo
            if (!BeaconManager.getInstanceForApplication(context).checkAvailability() && sBeaconsManagerListener != null) {
                sBeaconsManagerListener.onLaunchEnableBluetoothRequest();
                return false;
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(context, R.string.device_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static boolean checkLocationCoarsePermission() {
        // Without a listener, both location checks return false, so startScan cannot proceed.
        return (sBeaconsManagerListener != null) ? sBeaconsManagerListener.onCheckCoarseLocationPermission() : false;
    }

    private static boolean checkLocationProviderEnabled() {
        return (sBeaconsManagerListener != null) ? sBeaconsManagerListener.onCheckLocationProviderEnabled() : false;
    }

    public interface BeaconsManagerListener {
        void onBeaconsDetected(Collection<Beacon> detectedBeacons);
        void onLaunchEnableBluetoothRequest();
        boolean onCheckCoarseLocationPermission();
        boolean onCheckLocationProviderEnabled();
    }


    /**
     * Needs sBeaconManager set by startScan. Each call adds another range notifier; stopScan
     * removes them all.
     */
    public static void onBeaconServiceConnect() {
        // The null identifiers match any beacon.
        final Region allRegion = new Region("RangingUniqueId", null, null, null);

        sBeaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                try {
                    long secondsElapsed = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - sScanStartTime);
                    Log.d("---Beacon", "size = " + beacons.size() + " elapsed time = " + secondsElapsed);
                    // Reports on the first callback with beacons, or once at least 8 whole seconds
                    // have passed. For example, an empty callback at 7.9 s truncates to 7 and
                    // waits for the next cycle, while one at 8.2 s reports an empty collection.
                    if(beacons.size() > 0 || secondsElapsed >= SCAN_PERIOD) {
                        //Ho trovato beacons nel range OPPURE sono scaduti gli 8 secondi
                        if(sBeaconsManagerListener != null) {
                            sBeaconManager.stopRangingBeaconsInRegion(allRegion);
                            sBeaconManager.stopMonitoringBeaconsInRegion(allRegion);

                            sBeaconsManagerListener.onBeaconsDetected(beacons);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        try {
            sBeaconManager.startRangingBeaconsInRegion(allRegion);
            // The start time is taken after ranging is requested; if the request throws, the start
            // time is not updated.
            sScanStartTime = System.currentTimeMillis();
        } catch (RemoteException e) {
            e.getMessage();
        }
    }
}
