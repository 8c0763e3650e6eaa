/*
 * Loads the Edicola level-1 products in the background after making sure the user is logged in. On
 * the UI thread it sends the outcome to a ReloadListener when one is set, otherwise to an
 * EdicolaListener, and otherwise broadcasts CLOSE_ACTIVITY and either starts the main activity or
 * shows an error dialog. The result string carries the outcome: empty means success, and any other
 * text is an error message for the user. State is shared through static DataHolder fields such as
 * mUser, mWrongPasswordDetected and mEdicolaProducts. The context is held through a WeakReference,
 * and the lifecycle methods and the success, no-connection and login-error handlers return early
 * once it has been collected.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import it.gear.inappmanager.Purchase;
import it.gear.inappmanager.PurchaseManager;
import it.gear.inappmanager.SkuDetails;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.fragments.MRBrowseFragment;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

// This class downloads level 1 products of Edicola
public class LoadEdicolaLevel1Task extends AsyncTask<String, Void, String> {

	private ProgressDialog progressDialog;
	private Callbacks.EdicolaListener reloadEdicolaCallback;
	/**
	 * Set by the store query listener. The do-while repeats only if the listener has already set
	 * it when the loop condition is checked.
	 */
	private boolean refreshEdicola = false;
	private MobileReplicaController mController;
	private String mPassword;
	private WeakReference<Context> mWeakContext;
	/**
	 * Only the EdicolaListener constructor sets a filter; the reload constructor leaves it null
	 * for the product request.
	 */
	private String mFilter;
	/**
	 * When set, it receives success, error and no-connection outcomes, and the other routing paths
	 * are skipped.
	 */
	private MRBrowseFragment.ReloadListener mReloadListener;
	/**
	 * Set when onPreExecute has already reported the offline state, so onPostExecute does not
	 * report it a second time.
	 */
	private boolean connectivityDialogShown;

	public LoadEdicolaLevel1Task(Context context, Callbacks.EdicolaListener callback, String password, String filter) {
		mFilter = filter;
		init(context, callback, password);

	}

	public LoadEdicolaLevel1Task(Context context, String password, MRBrowseFragment.ReloadListener listener) {
		mReloadListener = listener;
		init(context, null, password);
	}

	/**
	 * Shared by both constructors; reloadEdicolaCallback is null on the reload path.
	 */
	private void init(Context context, Callbacks.EdicolaListener callback, String password) {
		mWeakContext = new WeakReference<Context>(context);
		connectivityDialogShown = false;
		reloadEdicolaCallback = callback;
		mPassword = password;
		// On TV the back key does nothing while loading: neither cancelTask nor the default
		// handling runs, so the dialog stays up.
		progressDialog = new ProgressDialog(context) {
			@Override
			public void onBackPressed() {

				if (!Common.isTV(mWeakContext.get())) {
					cancelTask();
					super.onBackPressed();
				}

			}
		};
		// Cancelling the dialog stops the task and broadcasts CLOSE_ACTIVITY. When no products
		// were loaded it also shows the empty warning.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelTask();
				mWeakContext.get().sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				if (reloadEdicolaCallback != null && (DataHolder.mEdicolaProducts == null || DataHolder.mEdicolaProducts.isEmpty())) {
					reloadEdicolaCallback.showErrorInEdicola(mWeakContext.get().getString(R.string.edicola_empty_warning), false);
				}

			}
		});
	}

	@Override
	protected void onPreExecute() {
		Context context = mWeakContext.get();
		if (context == null) {
			return;
		}
		try {
			if (mReloadListener != null) {
				progressDialog.setMessage(context.getString(R.string.refresh_wait_text));
			} else {
				progressDialog.setMessage(context.getString(R.string.login_wait_message));
			}
			progressDialog.setIndeterminate(true);
			// The dialog is shown only when the DataHolder flag allows it, and the flag is then
			// reset to true. Clearing it beforehand therefore suppresses the dialog for a single
			// run.
			if (DataHolder.isShowDialogRefresh()) {
				progressDialog.show();
			}
			DataHolder.setShowDialogRefresh(true);
			// Show Alert if no connection is found
			if (!SettingsController.isOnline(context)) {
				progressDialog.dismiss();
				connectivityDialogShown = true;
				handleNoConnection();
				MobileReplicaController.getNewInstance().activateApp(context);
				MobileReplicaController.getNewInstance().validateServerAddress(context);
				cancelTask();
			}
		} catch (Exception e) {
			cancelTask();
			MobileReplicaDialog dialog = new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message));
			dialog.show();
		}

	}

	@Override
	protected String doInBackground(String... params) {
		Context context = mWeakContext.get();
		if (context == null) {
			return "ERROR";
		}
		String result = null;
		try {
			mController = MobileReplicaController.getNewInstance();
			mController.activateApp(context);

			// On TV a DownloadLoaderTask is also started with the same context.
			if (Common.isTV(context)) {
				new DownloadLoaderTask().execute(context);
			}

			// Stores the social info in the app DB unless already stored
			if (context.getResources().getBoolean(R.bool.show_twitter)) {
				handleSocialDownload(context);
			}

			// Each pass logs in if needed and downloads the products. It repeats only when
			// handling restored purchases sets refreshEdicola.
			do {
				refreshEdicola = false;
				// An empty user is filled from the stored user data unless the stored value is the
				// text "null".
				if (DataHolder.mUser.equals("")) {
					String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
					if (!userData[0].equals("null")) {
						DataHolder.mUser = userData[0];
					}
				}
				// Log in again only if the session key is no longer valid
				if (!mController.isSessionKeyValid(context, DataHolder.mUser)) {
					// result holds the login error text, or stays null when the session is still
					// valid; the product request below overwrites it.
					result = mController.verifyLogin(context, DataHolder.mUser, mPassword);
				}

				// Wrong password and user is not anonymous
				if (!DataHolder.mWrongPasswordDetected || !StringUtils.isNotEmpty(DataHolder.mUser)) {

					// Checks for beacons
					BeaconController.syncBeaconRelation(context);

					DataHolder.mShowGoogleError = false;
					// Industrial devices skip the product request and count as success, with an
					// empty result.
					if (!DeviceStatController.isIndustrialDevice(context)) {
						result = mController.getEdioclaLevel1Products(context, DataHolder.mUser, mFilter);
					} else {
						result = "";
					}
					// An empty result means the products were loaded. Any other text is returned
					// at once and skips every step after the loop.
					if (result.equals("")) {

						if (context.getResources().getBoolean(R.bool.enable_inapp_purchase)) {
							// Query Product Detail in order to verify their
							// existence in Store
							// then restore purchases

							PurchaseManager.queryStoreProducts(context, DataHolder.mServerProductIds, new PurchaseManager.QueryStoreFinishedListener() {

								@Override
								public void onQueryStoreFinished(boolean success, String errorMessage, List<SkuDetails> productDetails, List<Purchase> restoredProducts,
										List<String> restoredProductsIds) {
									try {
										// On success, products missing from the store are filtered
										// out, and restored purchases may ask for another loop
										// pass.
										if (success) {
											mController.filterProductsBasedOnStore(productDetails, restoredProductsIds);
											refreshEdicola = mController.handleRestoredPurchaseInfo(context, restoredProducts);
										} else {
											// On failure, mShowGoogleError is set only if
											// filterProductsBasedOnStatus returns true and the
											// product list is then empty.
											if (mController.filterProductsBasedOnStatus()) {
												if (DataHolder.mEdicolaProducts.size() == 0) {
													DataHolder.mShowGoogleError = true;
												}
											}
										}
									} catch (Exception e) {
										e.getMessage();
									}
								}
							});

						}
					} else {

						return result;
					}
				} else {
					// A wrong password for a named user returns the login result and skips the
					// products and every later step.
					return result;
				}

			} while (refreshEdicola);

			if (context.getResources().getBoolean(R.bool.support_multi_language_docs)) {
				LanguageController.downloadSupportedLanguages(context);
				AreaCategoryController.downloadAreaCategory(context);
			}

			DataHolder.sIssuesToProcess = false;

			// Ordering always runs on TV, and on other devices unless ignore_edicola_orderby is
			// set.
			if (Common.isTV(context) || !context.getResources().getBoolean(R.bool.ignore_edicola_orderby)) {
				mController.orderLoadedProducts(context, false);
			}

			// Downloads tv_resources
			if (Common.isTV(context)) {
				AreaCategoryController.downloadCategoryResTask(context);
			}

			// Checks for issues to download for the logged user
			if (StringUtils.isNotEmpty(DataHolder.mUser)) {
				// Issue downloads are checked only for a named user whose industrial device is
				// connected.
				if (SettingsController.isIndustrialDeviceConnected(context)) {
					IssuesController.checkIssuesToDownload(context, DataHolder.mUser, true);
				}
			}

			// Checks for new versions of documents already stored
			HashMap dbDocuments = PDFController.getInstance().getDocumentsVersion(context);
			if (dbDocuments != null) {
				mController.checkAvailableVersions(context, dbDocuments);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Holds an empty string on the normal path. It is null only when an exception happens
		// before any assignment; onPostExecute then falls into its catch and shows the generic
		// error dialog.
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		Context context = mWeakContext.get();
		if (context == null) {
			return;
		}
		try {
			if (LanguageController.sLanguagesMap.size() == 0) {
				LanguageController.loadLanguages(context);
			}
			progressDialog.dismiss();
			DataHolder.stopRefresh = true;
			// The offline case was already reported in onPreExecute.
			if (connectivityDialogShown) {
				return;
			}

			// Connectivity is checked again because it can drop while loading.
			if (!SettingsController.isOnline(context)) {
				handleNoConnection();
				return;
			}

			if (result.equals("")) {
				handleSuccess();

			} else if (!result.equals("")) {
				handleLoginError(result);
			}
		} catch (Exception e) {
			// The inner try covers the Activity cast and the dialog, which can themselves throw
			// inside this handler.
			try {
				if (!((Activity) context).isFinishing()) {
					MobileReplicaDialog dialog = new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message));
					dialog.show();
				}
			} catch (Exception innerException) {
				innerException.getMessage();
			}

		}
	}

	private void handleSuccess() {
		Context context = mWeakContext.get();
		if (context == null) {
			return;
		}
		try {
			// The reload path returns here, so it never starts the UpdateIssuesSignature task
			// below.
			if (mReloadListener != null) {
				mReloadListener.onContentLoaded();
				return;
			} else {
				context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				// With no callback, the CLOSE_ACTIVITY broadcast is followed by starting the TV or
				// mobile main activity with NEW_TASK and CLEAR_TOP.
				if (reloadEdicolaCallback == null) {
					String action;
					if (Common.isTV(context)) {
						action = context.getString(R.string.main_activity_action_tv);
					} else {
						action = context.getString(R.string.main_activity_action);
					}
					Intent intent = new Intent(action);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				} else {
					reloadEdicolaCallback.onEdicolaLoaded();
				}
			}
			// Update issues signature
			new UpdateIssuesSignature().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the lost connection to the reload listener, the TV browse screen, or the Edicola
	 * callback. On mobile with no callback it either calls goToScaffale or shows a dialog.
	 */
	private void handleNoConnection() {
		final Context context = mWeakContext.get();
		if (context == null) {
			return;
		}
		if (mReloadListener != null) {
			mReloadListener.onError(context.getString(R.string.connection_problem_message));
		} else {
			if (Common.isTV(context)) {
				Utils.launchBrowserFragmentWithError(context, context.getString(R.string.connection_problem_message));
				if (reloadEdicolaCallback == null) {
					context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				}
			} else {
				if (reloadEdicolaCallback == null) {
					// With stored issues or an industrial device, goToScaffale is called directly.
					// Otherwise a dialog is shown whose OK calls goToScaffale and whose cancel
					// broadcasts CLOSE_ACTIVITY.
					if (PDFController.getInstance().getAllIssues(context) != null || DeviceStatController.isIndustrialDevice(context)) {
						MobileReplicaController.getNewInstance().goToScaffale(context);
					} else {
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								MobileReplicaController.getNewInstance().goToScaffale(context);
							}
						};

						MobileReplicaDialog unlock = new MobileReplicaDialog(context, context.getString(R.string.connection_problem_message),
								context.getString(R.string.button_ok), onClickListener);
						unlock.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
							}
						});
						unlock.show();

					}
				} else {
					reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.connection_problem_message), false);
				}
			}
		}
	}

	private void cancelTask() {
		// Passing true lets cancel interrupt the background thread if doInBackground is already
		// running.
		this.cancel(true);
	}

	/**
	 * Follows the same routing as handleNoConnection but shows the given error text; the mobile
	 * dialog always offers goToScaffale.
	 */
	private void handleLoginError(String error) {
		final Context context = mWeakContext.get();
		if (context == null) {
			return;
		}
		if (mReloadListener != null) {
			mReloadListener.onError(error);
		} else {
			if (Common.isTV(context)) {
				Utils.launchBrowserFragmentWithError(context, error);
				if (reloadEdicolaCallback == null) {
					context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				}
			} else {
				if (reloadEdicolaCallback == null) {
					View.OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MobileReplicaController.getNewInstance().goToScaffale(context);
						}
					};

					MobileReplicaDialog unlock = new MobileReplicaDialog(context, error, context.getString(R.string.button_ok), onClickListener);
					unlock.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
						}
					});
					unlock.show();
				} else {
					// For a wrong password on a named user, the loaded products are cleared and
					// the password dialog opens. Confirming runs handleSuccess, and cancelling
					// shows the empty warning again.
					if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
						DataHolder.mEdicolaProducts = null;
						reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.edicola_empty_warning), true);
						LoginDialog.showPasswordDialog(context, DataHolder.mUser, new LoginDialog.PasswordChangeListener() {
							@Override
							public void onCancelListener() {
								reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.edicola_empty_warning), true);
							}

							@Override
							public void onConfirmListener() {
								handleSuccess();
							}
						});

					} else {
						reloadEdicolaCallback.showErrorInEdicola(error, false);
					}
				}
			}
		}
	}

	/**
	 * Downloads the social items and inserts each one into the app database, only while the
	 * SocialTableExist preference is false; a null download inserts nothing.
	 */
	private void handleSocialDownload(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
		if (!preferences.getBoolean("SocialTableExist", false)) {
			Vector<SocialItem> socialData = MobileReplicaController.getNewInstance().getSocialInfo();
			if (socialData != null) {
				for (int i = 0; i < socialData.size(); i++) {
					MobileReplicaController.getNewInstance().insertSocialIntoAppDB(context, socialData.get(i));
				}
			}
		}
	}

}
