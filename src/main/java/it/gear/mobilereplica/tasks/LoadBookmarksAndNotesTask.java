/*
 * Runs in two steps. doInBackground fetches the document's page attachments, stores them on the
 * shared PDFController instance and starts the BookmarksNotesDialog activity. onPostExecute
 * dismisses the progress dialog and uses the returned string to decide what to show: an empty
 * string means nothing was found, and "Done" means the activity was started.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.dialogs.BookmarksNotesDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.PageAttachments;

import java.util.Vector;

// Loads the notes and bookmarks of a PDF and opens the dialog that lists them.
public class LoadBookmarksAndNotesTask extends AsyncTask<String, Void, String> {

	private Context context;
	private String pdfName;
	private ProgressDialog progressDialog;
	private Document mDocument;

	public LoadBookmarksAndNotesTask(Context ctx, String name, Document document) {
		this.context = ctx;
		this.pdfName = name;
		this.mDocument = document;
	}

	protected void onPreExecute() {
		try {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading_wait_message), true);
		} catch (Throwable t) {
			MobileReplicaDialog dialog = new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message));
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		PDFController controller = PDFController.getInstance();
		Vector<PageAttachments> data = controller.getNotesAndBookmarks(context, pdfName, mDocument);
		if (data == null) {
			// The empty string is the sentinel onPostExecute checks to show the no-notes message;
			// no activity is started in this case.
			return "";
		}
		// The data is set on the controller before the activity is started, so it is already there
		// when the activity opens.
		controller.setNotesBookmarks(data);

		Intent intent = new Intent(context, BookmarksNotesDialog.class);
		// Android requires NEW_TASK when an activity is started from a context that is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return "Done";
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			progressDialog.dismiss();
			if (result.equals("")) {
				MobileReplicaDialog errorDialog = new MobileReplicaDialog(context, context.getString(R.string.no_pdf_notes_bookmarks_message));
				errorDialog.show();
			}

		} catch (Throwable t) {
			// The cast assumes the context is an Activity; isFinishing keeps the error dialog off
			// a window that is closing.
			if (!((Activity) context).isFinishing()) {
				MobileReplicaDialog dialog = new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message));
				dialog.show();
			}
		}
	}
}
