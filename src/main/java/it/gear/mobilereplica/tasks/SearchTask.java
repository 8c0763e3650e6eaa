/*
 * Runs a product search against the web service behind a progress dialog and reports to a search
 * listener. Before searching, it logs in again with the stored user data when the session key is
 * no longer valid. It then loads level-one products for the query and reorders them. An empty
 * string from the controller means success, and any other text is passed to the listener as the
 * error.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.tv.fragments.SearchFragment;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * Task utilizzato per effettuare la ricerca sui dati scaricati
 * dal web service
 *
 */
public class SearchTask extends AsyncTask<String, Void, String>{
	
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private SearchFragment.SearchListener mSearchListener;

	public SearchTask (Context context, SearchFragment.SearchListener searchListener){
		this.mContext = context;
		this.mSearchListener = searchListener;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is shown before the connectivity check; when offline it is dismissed and the
		// task is cancelled, so onPostExecute is not called.
		mProgressDialog = ProgressDialog .show(mContext, "", mContext.getString(R.string.search_wait_message), true);
		if(!SettingsController.isOnline(mContext)){
			mProgressDialog.dismiss();
			handleNoConnection();
			cancel(true);
		}
	}
	
	@Override
	protected String doInBackground(String... args) {
		MobileReplicaController mrController = MobileReplicaController.getNewInstance();
		if (!mrController.isSessionKeyValid(mContext, DataHolder.mUser)) {
			String[] userData = MobileReplicaController.getNewInstance().getUserData(mContext);
			// index 1 holds the stored password
			mrController.verifyLogin(mContext, DataHolder.mUser, userData[1]);
		}
		String result = mrController.getEdioclaLevel1Products(mContext, DataHolder.mUser, args[0]);
		if(!result.equals("")) {
			return result;
		}
		// Ordering runs only after a successful load.
		mrController.orderLoadedProducts(mContext, true);
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
		if(result.equals("")) {
			if(mSearchListener != null)
				mSearchListener.onSearchFinished(null);
		} else {
			if(mSearchListener != null)
				mSearchListener.onError(result);
		}
	}
	
	private void handleNoConnection() {
		// Only TV devices notify the listener about the missing connection; on other devices the
		// task is cancelled without a message.
		if(Common.isTV(mContext)) {
			if(mSearchListener != null)
				mSearchListener.onError(mContext.getString(R.string.connection_problem_message));
		}
	}
}
