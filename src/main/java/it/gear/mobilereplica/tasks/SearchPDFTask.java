/*
 * Searches text in a PDF issue in the background, behind a cancellable progress dialog. The
 * matches go either to a search listener or to a newly opened PDFSearchResultActivity. A resource
 * flag chooses the engine: full-text search through IssuesController, or a scan of the given
 * Document through PDFController. Results are kept in mSearchResults between the background and UI
 * phases.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.PDFSearchResultActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.tv.fragments.SearchFragment;

import java.util.Vector;

public class SearchPDFTask extends AsyncTask<Object, Void, String> {
	private ProgressDialog progressDialog;
	private Document pdfDoc;
	private String query;
	private String filePath;
	private Context context;
	private Vector<PDFSearchResult> mSearchResults;
	private SearchFragment.SearchListener mSearchListener;

	public SearchPDFTask(Context context, Document pdfDoc, String query, String filePath) {
		this.context = context;
		this.pdfDoc = pdfDoc;
		this.query = query;
		this.filePath = filePath;
		progressDialog = new ProgressDialog(context) {
			@Override
			public void onBackPressed() {
				cancelTask();
				super.onBackPressed();
			}
		};
	}

	/**
	 * Sets only the context and the query, leaving pdfDoc and filePath null.
	 */
	public SearchPDFTask(Context context, String query) {
		this.context = context;
		this.query = query;
		progressDialog = new ProgressDialog(context) {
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
			progressDialog.setMessage(context.getString(R.string.search_wait_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Throwable e){
			(new MobileReplicaDialog(context,context.getString(R.string.unhandled_exception_message))).show();
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		// params[1], when present, is the listener; it is stored here and read back in
		// onPostExecute.
		if(params != null && params.length > 1){
			this.mSearchListener = (SearchFragment.SearchListener) params[1];
		}
		if(context.getResources().getBoolean(R.bool.enable_fts_search_in_pdf)){
			// params[0] is cast to a string and passed to the full-text search; null is passed
			// when params is null.
			mSearchResults = IssuesController.searchDocument(context, params!= null?(String) params[0]:null,query); 
		} else {
			mSearchResults = PDFController.getInstance().searchPDF(context, pdfDoc, query, filePath);
		}
		// Only null means no match; an empty vector still returns Done.
		if(mSearchResults != null){
		    return "Done";
		} else {
			return "NoMatch";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			progressDialog.dismiss();
			if(isCancelled()){
				return;
			}
			if (result.equals("NoMatch")) {
				if(mSearchListener != null){
					mSearchListener.onError(context.getString(R.string.empty_search_result));
				} else{
					(new MobileReplicaDialog(context, context.getString(R.string.empty_search_result))).show();
				}
			} else {
				// With a listener, results go straight to it; without one, the activity is started
				// with only the query as an extra.
				if(mSearchListener != null){
					mSearchListener.onSearchFinished(mSearchResults);
				} else{
					Intent intent = new Intent(context, PDFSearchResultActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("QUERY", query);
					context.startActivity(intent);
				}
			}
		}catch(Throwable e) {
			if (!((Activity) context).isFinishing()) {
				// mostro l'errore solo se l'activity non è in fase di finishing
				(new MobileReplicaDialog(context,context.getString(R.string.unhandled_exception_message))).show();
			}
		}
	}

	private void cancelTask(){
		cancel(true);
	}
}
