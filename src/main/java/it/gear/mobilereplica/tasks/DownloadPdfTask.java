/*
 * Downloads an issue's PDF in the background and shows a progress notification, then reports the
 * result to the listeners and the UI. onPreExecute posts the notification under an ID kept in
 * shared preferences. doInBackground fetches a missing cover and logs in again when the session
 * key is invalid. It then calls PDFController.downloadPDF, passing itself so the download can
 * report progress through updateNotificationProgress and updateProgressbar. Its empty-or-message
 * result leads onPostExecute to a connectivity dialog, a password prompt that can restart the
 * download, an error dialog, or full-text indexing plus success callbacks.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that handles PDF download in background
 * 
 */
public final class DownloadPdfTask extends AsyncTask<Void, String, String> {

	private Context context;
	private Issue issue;
	private int position;
	private int mDownloadMode;
	private Callbacks.EdicolaListener mEdicolaListener;
	private Callbacks.DownloadProgressListener downloadProgressListener;
	private NotificationManager notificationManager;

	@SuppressWarnings("deprecation")
	private Notification.Builder mBuilder;
	/**
	 * Read from the DR_NOTIFICATION_ID preference at construction. onPreExecute stores this value
	 * plus one, so a task constructed after this one has started posts under a different ID
	 * instead of replacing its notification.
	 */
	private int notificationId;

	public DownloadPdfTask(Context context, Issue issue, int position,
			Callbacks.EdicolaListener edicolaListener,
			Callbacks.DownloadProgressListener downloadProgressListener, int downloadMode) {

		this.context = context;
		this.issue = issue;
		this.position = position;
		this.mDownloadMode = downloadMode;
		this.mEdicolaListener = edicolaListener;
		this.downloadProgressListener = downloadProgressListener;

		// get notification ID
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		this.notificationId = mPrefs.getInt("DR_NOTIFICATION_ID", 0);

	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPreExecute() {

		// notification handling
		Intent intent = new Intent(context, MobileReplicaActivity.class);
		// CLEAR_TOP with SINGLE_TOP makes a tap on the notification return to an existing
		// MobileReplicaActivity instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent launchIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		this.mBuilder = new Notification.Builder(context);
		mBuilder.setTicker(context.getString(R.string.tv_download_text));
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentTitle(context.getString(R.string.tv_download_text));
		mBuilder.setContentText(issue.getProdTitle() + " / "
				+ issue.getIssueTitle());
		mBuilder.setSmallIcon(R.drawable.icon);
		// Determinate bar with a maximum of 100, later filled in by onProgressUpdate with values
		// from 0 to 100.
		mBuilder.setProgress(100, 0, false);
		mBuilder.setContentIntent(launchIntent);

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification.Builder.build() exists only from API 16, so older devices use the
		// deprecated getNotification().
		if (android.os.Build.VERSION.SDK_INT < 16) {
			@SuppressWarnings("deprecation")
			Notification notification = mBuilder.getNotification();
			notificationManager.notify(notificationId, notification);
		} else {
			notificationManager.notify(notificationId, mBuilder.build());
		}

		// increment notificationId
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("DR_NOTIFICATION_ID", notificationId + 1);
		editor.commit();

	}

	protected String doInBackground(Void... params) {

		// An empty string is the success result. If the method reaches its end with the value
		// still empty, including after a caught exception, it is replaced below by the generic
		// failure message.
		String returnResult = "";

		try {

			// A cover is fetched only when the issue has none. If no bitmap comes back, the PDF is
			// not attempted at all.
			if (issue.getCover() == null) {
				Bitmap downloadedBitmap = MobileReplicaController
						.getNewInstance().downloadIssueCover(
								context,
								DataHolder.mBaseUrl + issue.getImageUrl(),
								issue.getLastIssueHash());
				if (downloadedBitmap == null) {
					return context.getString(R.string.download_pdf_failure);
				}
				byte[] cover = Common.convertBitmapToByteArray(context,
						downloadedBitmap);
				issue.setCover(cover);
			}

			// The size is passed to downloadPDF, so a zero or negative size ends the task as a
			// failure before the PDF is requested.
			if (issue.getPdfSize() <= 0) {
				return context.getString(R.string.download_pdf_failure);
			}

			String[] userData = MobileReplicaController.getNewInstance()
					.getUserData(context);

			if (!MobileReplicaController.getNewInstance().isSessionKeyValid(
					context, DataHolder.mUser)) {
				MobileReplicaController.getNewInstance().verifyLogin(context,
						DataHolder.mUser, userData[1]);
			}

			// The non-empty "Error" result skips the download. Because it is neither empty nor
			// DONE, it sends onPostExecute into its password-prompt branch.
			if (DataHolder.mWrongPasswordDetected
					&& StringUtils.isNotEmpty(DataHolder.mUser)) {
				returnResult = "Error";
			} else {

				returnResult = PDFController.getInstance().downloadPDF(context,
						issue.getPdfUrl(), issue.getPdfFileName(),
						issue.getPdfSize(), this, null);

				// Only DONE counts as success and becomes an empty result. Any other string from
				// downloadPDF is returned unchanged as the message onPostExecute shows.
				if (returnResult.equals("DONE")) {
					// Modes 1 and 3 register attachments and store the issue here. For mode 2,
					// onPostExecute calls processIssue instead.
					if (mDownloadMode == 1
							|| mDownloadMode == 3) {
						PDFController.getInstance().manageDocumentsAttachments(
								context, issue);
						PDFController.getInstance().insertIssue(context, issue);
					}
					return "";
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (returnResult.equals("")) {
			returnResult = context.getString(R.string.download_pdf_failure);
		}

		return returnResult;

	}

	protected void onProgressUpdate(String... values) {
		// values[0] is the decimal string built by updateNotificationProgress, read as a
		// percentage of 100. A non-numeric value would throw NumberFormatException here.
		mBuilder.setProgress(100,
				Integer.parseInt(values[0]), false);

		if (android.os.Build.VERSION.SDK_INT < 16) {
			@SuppressWarnings("deprecation")
			Notification notification = mBuilder.getNotification();
			notificationManager.notify(notificationId, notification);
		} else {
			notificationManager.notify(notificationId, mBuilder.build());
		}

		super.onProgressUpdate(values);
	}

	protected void onPostExecute(final String result) {

		try {

			// The flag is true only when a wrong password was detected for a non-empty user, the
			// same test doInBackground uses to return Error.
			if (downloadProgressListener != null) {
				downloadProgressListener.onProgressFinished(
						position,
						issue.getProdCode(),
						(DataHolder.mWrongPasswordDetected && StringUtils
								.isNotEmpty(DataHolder.mUser)));
			}

			notificationManager.cancel(notificationId);

			// In the wrong-password case the task is not removed here. The password dialog's
			// cancel and confirm callbacks remove it instead, and confirm hands over the
			// replacement task.
			if (mEdicolaListener != null
					&& (!DataHolder.mWrongPasswordDetected || !StringUtils
							.isNotEmpty(DataHolder.mUser))) {
				mEdicolaListener.removeDownloadTask(position,
						issue.getProdCode(), issue.getLastIssueHash(), null);
			}

			// The offline check comes first for a failed download. When offline, only the
			// connectivity dialog appears; a successful download still runs indexing and callbacks.
			if (!result.equals("") && !result.equals("DONE")
					&& !SettingsController.isOnline(context)) {
				new MobileReplicaDialog(context,
						context.getString(R.string.connectivity_error_message))
						.show();
				return;
			} else if (!result.equals("") && !result.equals("DONE")) {
				if (DataHolder.mWrongPasswordDetected
						&& StringUtils.isNotEmpty(DataHolder.mUser)) {
					LoginDialog.showPasswordDialog(context,
							DataHolder.mUser,
							new LoginDialog.PasswordChangeListener() {
								@Override
								public void onCancelListener() {
									if (mEdicolaListener != null) {
										mEdicolaListener.removeDownloadTask(
												position, issue.getProdCode(),
												issue.getLastIssueHash(), null);
									}
								}

								@Override
								public void onConfirmListener() {

									// upon confirmation, the queue is popped
									// replaced with a new DownloadPDFTask that
									// is assigned within the listener

									DownloadPdfTask newTask = new DownloadPdfTask(
											context, issue, position,
											mEdicolaListener,
											downloadProgressListener,
											mDownloadMode);
									// The new task is started before the old one is removed, so
									// removeDownloadTask receives it as the task taking this
									// position.
									newTask.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[0]);

									if (mEdicolaListener != null) {
										mEdicolaListener.removeDownloadTask(
												position, issue.getProdCode(),
												issue.getLastIssueHash(),
												newTask);
									}
								}
							});
				} else {
					new MobileReplicaDialog(context, result).show();
				}

			} else {

				// On success the downloaded PDF is indexed for full-text search on the thread
				// pool, while the callbacks below run.
				new FTSParseTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, context,
						issue.getPdfFileName(), issue.getIssueCountry(),
						issue.getSku(), issue.getSignature(),
						issue.isOnlyShop(), issue.isReserved());

				if (mDownloadMode == 2) {
					if (mEdicolaListener != null)
						mEdicolaListener.processIssue(issue, true, 0, position,
								null);
				} else {

					if (mEdicolaListener != null) {
						mEdicolaListener.onDownloadFinishedSuccessfully(
								position, mDownloadMode, issue.getProdCode(),
								issue.getLastIssueHash());
					}

					Intent intent = new Intent(
							"it.gear.mobilereplica.DOWNLOAD_FINISHED");
					intent.putExtra("PROD_CODE",
							issue.getProdCode());
					context.sendBroadcast(intent);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			// The dialog is shown only while the activity behind context is not finishing.
			if (!((Activity) context).isFinishing()) {
				new MobileReplicaDialog(context,
						context.getString(R.string.unhandled_exception_message))
						.show();
			}
		}
	}

	/**
	 * Calls the listener directly rather than through publishProgress, so it runs on whichever
	 * thread invokes it.
	 */
	public void updateProgressbar(int progress) {
		if (downloadProgressListener != null) {
			downloadProgressListener.onProgressUpdate(position, progress,
					issue.getProdCode());
		}
	}

	/**
	 * Converts the progress to a string because the task's progress type is String.
	 * publishProgress delivers it to onProgressUpdate on the main thread.
	 */
	public void updateNotificationProgress(int progress) {
		this.publishProgress(progress + "");
	}

}
