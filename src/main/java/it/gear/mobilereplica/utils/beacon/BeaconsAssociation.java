/*
 * Drives associating a scanned filter code with a nearby beacon. A QR scan yields the filter code,
 * a BeaconsManager scan finds beacons, a dialog activity lets the user pick one, and the choice is
 * stored locally and queued for server sync. State lives in static fields, so a new run overwrites
 * the previous run's values. Later steps read what startBeaconAssociation and startBeaconScan
 * stored, and finalizeBeaconAssociation relies on sCurrentFilterCode set by an accepted QR scan.
 */
package it.gear.mobilereplica.utils.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.QRController;
import it.gear.mobilereplica.mobile.activities.dialogs.DetectedBeaconsDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.BeaconRelation;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconsAssociation {
    /**
     * Holds the filter code from the last accepted QR scan; finalizeBeaconAssociation reads it.
     */
    private static String sCurrentFilterCode;

    private static BeaconsManager.BeaconsManagerListener sBeaconsManagerListener;

    private static BeaconConsumer sBeaconConsumer;

    /**
     * context must be an Activity, because it is cast for the scanner and for UI-thread work. The
     * listener and consumer are kept so retries and the scan step can reuse them.
     */
    public static void startBeaconAssociation(final Context context,
                                              final BeaconsManager.BeaconsManagerListener beaconsManagerListener,
                                              final BeaconConsumer beaconConsumer) {
        sBeaconConsumer = beaconConsumer;
        sBeaconsManagerListener = beaconsManagerListener;

        Callbacks.setQRCodeDetectorListener(new Callbacks.QRCodeDetector() {
            @Override
            public void onQRCodeDetected(String QRCodeResult) {
                String validationResult = QRController.validateFilterQRCode(QRCodeResult);

                if(StringUtils.isNotEmpty(validationResult)) {
                    // Only results prefixed "F:" are accepted, and the code is the text after the
                    // first colon: "F:SHOP1" gives "SHOP1". Empty or other results show the retry
                    // dialog.
                    if(validationResult.startsWith("F:")) {
                        String filterCode = StringUtils.substringAfter(validationResult,":");
                        startBeaconScan(context, filterCode);
                    }
                    else {
                        handleQRFilterError(context, context.getString(R.string.qr_not_valid));
                    }
                }
                else {
                    handleQRFilterError(context, context.getString(R.string.qr_not_valid));
                }

            }
        });

        Common.launchQRScanner((Activity)context, context.getString(R.string.qr_scan_filter));
    }

    private static void startBeaconScan(Context context, String filterCode) {
        sCurrentFilterCode = filterCode;

        //Beacon Scan Step
        BeaconsManager.setBeaconsManagerListener(sBeaconsManagerListener);

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BeaconsManager.startScan(context, sBeaconConsumer);
            }
        });
    }

    /**
     * The beacons are copied into an ArrayList because the intent extra takes a parcelable list.
     * The no-history flag keeps the dialog off the back stack once it is left.
     */
    public static void onBeaconsDetected(Context context, Collection<Beacon> beaconsInRange) {
        Intent associationIntent = new Intent(context, DetectedBeaconsDialog.class);
        associationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ArrayList<Beacon> detectedBeacons = new ArrayList<>(beaconsInRange);
        associationIntent.putParcelableArrayListExtra("BEACONS_LIST", detectedBeacons);
        context.startActivity(associationIntent);
    }

    public static void finalizeBeaconAssociation(Context context, String beaconId) {
        try {

            // PERSISTO beacon filter relation
            BeaconRelation br = new BeaconRelation(beaconId, sCurrentFilterCode);
            BeaconController.insertBeacon(context, br);

            //PERSISTO ASSOCIAZIONE PER LA SINCRONIZZAZIONE
            JSONObject relation = new JSONObject().put(beaconId, sCurrentFilterCode);

            // Pending relations are kept as a JSON array string. For example, "" becomes
            // [{"b1":"F1"}], and a second association appends {"b2":"F2"} to it.
            String currentCreateBeaconsRelations = PreferenceManager.getDefaultSharedPreferences(context).getString("CREATE_BEACONS_RELATIONS", "");

            //Se è vuoto accodo a un array vuoto
            JSONArray createBeaconsRelations = TextUtils.isEmpty(currentCreateBeaconsRelations) ? new JSONArray() : new JSONArray(currentCreateBeaconsRelations);
            createBeaconsRelations.put(relation);

            // commit writes synchronously, before the sync task is started.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CREATE_BEACONS_RELATIONS", createBeaconsRelations.toString()).commit();

            // Sincronizzo subito
            new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... params) {
                    BeaconController.syncBeaconRelation((Context)params[0]);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getApplicationContext());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private static void handleQRFilterError(final Context context, String errorMessage) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Retry restarts the whole flow, including a new QR scan, with the stored
                    // listener and consumer; cancel has no click action.
                    new MobileReplicaDialog(context, errorMessage, context.getString(R.string.retry),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startBeaconAssociation(context, sBeaconsManagerListener, sBeaconConsumer);
                                }
                            }, context.getString(R.string.cancel), null).show();
                }
            });
        } catch (Exception e) {
            // Failures such as a non-Activity context are swallowed, and no dialog appears.
            e.getMessage();
        }
    }
}
