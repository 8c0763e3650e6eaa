/*
 * Reports a finished in-app purchase to the server off the UI thread, logging in again first when
 * the stored session key is no longer valid. Back on the UI thread it marks the product record as
 * synchronized and notifies both listeners. doInBackground reads its arguments by position and
 * keeps three of them in fields for onPostExecute: 0 and 1 go to the server call, 2 is the Edicola
 * listener, 3 the product id and 4 the purchase listener.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang3.StringUtils;

public final class HandlePurchaseTask extends AsyncTask<Object, Void, Boolean> {

	private Context mContext;
	private Callbacks.EdicolaListener listener;
	private String mProductId;
	private ProgressDialog progressDialog;
	private Callbacks.PurchasedDataUpdateListener purchasedListener;

	public HandlePurchaseTask(Context context) {
		super();
		mContext = context;
	}

	protected void onPreExecute() {

		progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.inapp_purchase_success), true);

	}

	@Override
	protected Boolean doInBackground(Object... params) {
		try {
			listener = (Callbacks.EdicolaListener) params[2];
			mProductId = (String) params[3];
			purchasedListener = (Callbacks.PurchasedDataUpdateListener) params[4];
			String[] userData = MobileReplicaController.getNewInstance().getUserData(mContext);

			// Get new session key
			if (!MobileReplicaController.getNewInstance().isSessionKeyValid(mContext, DataHolder.mUser)) {
				// userData[1] is passed as the password for logging the current user in again.
				MobileReplicaController.getNewInstance().verifyLogin(mContext, DataHolder.mUser, userData[1]);
			}

			boolean success = MobileReplicaController.getNewInstance().sendPurchaseInfoToServer((String) params[0], ((String) params[1]));

			return success;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Only a purchase the server confirmed, for a non-empty user, flags the record; the
			// listeners below are notified either way.
			if (result && StringUtils.isNotEmpty(DataHolder.mUser)) {
				MobileReplicaController.getNewInstance().FlagRecordAsSyncronized(mContext, mProductId);
			}
			if (listener != null) {
				listener.onRefreshEdicola(false, null);
			}
			if (purchasedListener != null) {
				purchasedListener.onPurchasedDataUpdated(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
