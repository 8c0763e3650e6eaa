/*
 * Sends each stored device status to the server in the background. The local sync record is
 * deleted only for statuses the server acknowledges with a non-empty key. A null array does
 * nothing.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.DeviceStatus;

public class DeviceStatusTask extends AsyncTask<Void, Void, String> {

    private Context mContext;
    private DeviceStatus[] mDs;

    public DeviceStatusTask(Context context, DeviceStatus[] ds) {
        mContext = context;
        mDs = ds;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (mDs != null) {

            for (DeviceStatus d : mDs) {
                String key = MobileReplicaController.getNewInstance().sendDeviceStatusToServer(d);

                // A null or empty key leaves the record in place for a later attempt.
                if (key != null && !key.isEmpty()) {
                    MobileReplicaController.getNewInstance().deleteDeviceSyncFromKey(mContext, key);
                }
            }

        }
        return null;
    }

}
