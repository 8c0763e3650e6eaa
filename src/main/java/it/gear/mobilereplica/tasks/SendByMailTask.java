/*
 * Prepares a PDF and sends it by mail in the background, behind a progress dialog. When the whole
 * document is shared, a share link is first fetched from three string parameters and passed into
 * PDFController.sendByMail; otherwise an empty link is passed. An empty result at either step is
 * treated as failure. Error dialogs are posted through the supplied Handler.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;

public class SendByMailTask extends AsyncTask<String, Void, String>{
	private ProgressDialog progressDialog;
	private Context context;
	private String pdfName;
	private String subject;
	private int option;
	private Handler handler;
	private boolean mAllDocument;

	public SendByMailTask(Context context, String pdfName, String subject, int options, Handler handler, boolean allDocument) {
		this.context = context;
		this.pdfName = pdfName;
		this.subject = subject;
		this.option = options;
		this.handler = handler;
		mAllDocument = allDocument;
	}
	
	@Override
	protected void onPreExecute() {
		try {
			// The wait message depends on the mode: loading for the whole document, attachment
			// preparation otherwise.
			String loadMsg = mAllDocument ? context.getString(R.string.loading_wait_message): context.getString(R.string.prepare_attachments_waiting_message);
			progressDialog = ProgressDialog.show(context, "", loadMsg, true);
		} catch (Throwable e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					(new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message))).show();
				}
			});
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String result = "";
		if(mAllDocument){
			// params[0] to params[2] are passed through unchanged; an empty link returns before
			// any mail is sent.
			result = PDFController.getInstance().retrieveShareLink(context, params[0], params[1], params[2]);
			if(result.equals("")){
				return result;
			}
		} 
		result = PDFController.getInstance().sendByMail(context, pdfName, subject, option, handler, result);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			progressDialog.dismiss();
			// The error text follows the mode: a share-link error for the whole document, the
			// no-bookmarks message otherwise.
			if(result.equals("")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						String errorMessage = mAllDocument ? context.getString(R.string.file_share_url_error):  context.getString(R.string.no_bookmarks_message);
						(new MobileReplicaDialog(context, errorMessage)).show();
					}
				});
			}
		} catch (Throwable e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!((Activity) context).isFinishing()) {
						// mostro l'errore solo se l'activity non è in fase di finishing
						(new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message))).show();
					}
				}
			});
		}
	}
}
