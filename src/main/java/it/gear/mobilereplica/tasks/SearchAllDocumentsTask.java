/*
 * Runs a full-text search across all documents off the UI thread, behind a cancellable progress
 * dialog. Matches are published through the static FTSController.sFtsResult field. onPostExecute
 * then either reports that nothing matched or starts GlobalSearchResultDialog. That intent carries
 * no extras, so the results reach it only through the static field.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.mobile.activities.dialogs.GlobalSearchResultDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;

public class SearchAllDocumentsTask extends AsyncTask<Object, Void, String>{
	private ProgressDialog progressDialog;
	private Context mContext;

	public SearchAllDocumentsTask(Context context){
		mContext = context;
		// Pressing back cancels the task as well as closing the dialog.
		progressDialog = new ProgressDialog(mContext) {
			@Override
			public void onBackPressed() {
				cancelTask();
				super.onBackPressed();
			}
		};
	}

	@Override
	protected void onPreExecute() {
		try {
			progressDialog.setMessage(mContext.getString(R.string.search_wait_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch(Throwable e) {
			(new MobileReplicaDialog(mContext, mContext.getString(R.string.unhandled_exception_message))).show();
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		String searchQuery = (String) params[0];
		String appLanguage = LanguageController.getSavedLanguage(mContext);
		// A saved language of all means no language filter, which is passed as null.
		if(appLanguage.equalsIgnoreCase("all")){
			appLanguage = null;
		}
		// Written on the background thread; a null result counts as no match.
		FTSController.sFtsResult = FTSController.searchAllDocument(mContext, appLanguage, searchQuery);
		if(FTSController.sFtsResult != null){
		    return "Done";
		} else{
			return "NoMatch";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// The dialog is dismissed before the cancel check, so it is closed whatever happens
			// next.
			progressDialog.dismiss();
			if (isCancelled()){
				return;
			}
			if (result.equals("NoMatch")) {
				(new MobileReplicaDialog(mContext, mContext.getString(R.string.empty_search_result))).show();
			} else {
				Intent intent = new Intent(mContext, GlobalSearchResultDialog.class);
				// NEW_TASK allows starting from a non-Activity context, and NO_HISTORY keeps the
				// result screen off the back stack once the user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				mContext.startActivity(intent);
			}
		} catch(Throwable e) {
			if (!((Activity) mContext).isFinishing()) {
				// mostro l'errore solo se l'activity non è in fase di finishing
				(new MobileReplicaDialog(mContext, mContext.getString(R.string.unhandled_exception_message))).show();
			}
		}
	}

	private void cancelTask(){
		cancel(true);
	}
}
