/*
 * Shows a two-level library grid: a first level with one cell per product or book, and a second
 * level listing the issues of a single product, with the flag sFirstLevel telling which one is on
 * screen. Loaders (prepareScaffaleFragmentData, RefreshContentTask, the item click listener) put
 * an array of issues into DataHolder.mLibraryIssues, and updateDataToShow or
 * updateDetailDataToShow then copy it into riviste, build titles and cover bitmaps for the grid,
 * and set the holder back to null. Tapping a book or a second-level issue starts
 * CheckIssueVersionTask, whose progress callbacks update downloadProgressInfo and the cell's
 * progress bar, and a download-finished broadcast registered in onStart reloads the grid. A
 * multi-choice action mode lets the user delete downloaded issues, and a showcase overlay
 * introduces the screen.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.BeaconRelation;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tasks.DownloadBackgroundImageTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class ScaffaleFragment extends HeaderGridFragment {
	private ShowcaseView mScaffaleCaseView;
	public ActionMode actionMode;
	/**
	 * Number of cells checked in the action mode; while it is above zero the item click listener
	 * ignores ordinary taps.
	 */
	private int selectedItemsCount = 0;
	/**
	 * Sort mode last applied by orderScreenContent; at first level the value 4 makes every cell
	 * refuse selection in onItemCheckedStateChanged.
	 */
	public int currentOrder = 5;
	/**
	 * When true, onCreateActionMode keeps the existing checked array and onDestroyActionMode keeps
	 * the current selection.
	 */
	private boolean isRotating = false;
	/**
	 * One flag per entry of riviste, indexed by grid position, so deleteSelectedItems can map each
	 * checked flag back to its issue.
	 */
	private boolean[] gridItemscheckedState;
	/**
	 * Set when a download starts or reports progress; onResume reloads the current level once and
	 * then clears it.
	 */
	private boolean mRefreshContent = false;
	/**
	 * Static, so the second-level title outlives this instance; updateScreenTitle reuses the last
	 * value when riviste is empty.
	 */
	private static String title;
	public boolean isActionModeON = false;

	/**
	 * Handed in by goToSecondLevel before the fragment attaches; onAttach shows these issues as
	 * the second level and clears the field.
	 */
	private Issue[] mSecondLevelIssues;
	/**
	 * Created in onStart only when there are issues to show, and handed to every
	 * CheckIssueVersionTask started by processIssue.
	 */
	private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;

	public boolean isScaffaleActive() {
		return sFirstLevel;
	}

	/*
	 * Prepare data getting last created issues
	 */
	public void prepareScaffaleFragmentData(Context context,
			boolean checkIfDataChanged) {
		// The level is set before loading so the update call that follows builds first-level
		// cells.
		sFirstLevel = true;
		// With the check, the reload runs off the UI thread in mode 2, which afterwards rebuilds
		// the grid, reruns onStart and invalidates the grid; otherwise the holder is filled
		// synchronously and the caller must render it.
		if (checkIfDataChanged) {
			new RefreshContentTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, 2);
		} else {

			// A stored beacon id replaces the saved category, area and language filters with the
			// beacon's own filter codes.
			if (StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
				handleBeaconFilter(context);
			} else {
				DataHolder.mLibraryIssues = IssuesController
						.getLibraryLevel1Issues(
								context,
								AreaCategoryController
										.getSavedCategory(context),
								AreaCategoryController.getSavedArea(context),
								LanguageController.getSavedLanguage(context));
			}
		}
	}

	public boolean checkDownloadInProgress() {
		// A non-empty list means at least one started download has not yet reported completion;
		// the click listener uses this to refuse new taps.
		return (downloadProgressInfo != null && downloadProgressInfo.size() > 0);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Pending second-level issues take priority over the current level; the background is
		// picked from the first issue's product code and hash.
		if (mSecondLevelIssues != null) {

			updateBackground(mSecondLevelIssues[0].getProdCode(),
					mSecondLevelIssues[0].getProdHash());

			DataHolder.mLibraryIssues = mSecondLevelIssues;
			// Passing false rebuilds the cells from the holder just set, without rerunning onStart
			// or invalidating the grid.
			updateDetailDataToShow(false);
			// Cleared so a later reattach falls back to whichever level is current.
			mSecondLevelIssues = null;
		} else {
			if (sFirstLevel) {
				updateDataToShow();
			} else {
				// When DataHolder.mLibraryIssues is null, updateDetailDataToShow(false) returns at
				// once, so the issues already held in riviste stay on screen.
				if (riviste != null && riviste.length > 0) {
					updateBackground(riviste[0].getProdCode(),
							riviste[0].getProdHash());
				}
				updateDetailDataToShow(false);
			}
		}
		// Expired issues are removed on every attach.
		PDFController.getInstance().deleteExpiredIssues(context);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Paired with the registration in onStart; Android throws if the receiver is not
			// registered, which is caught here.
			getActivity().unregisterReceiver(mDownloadFinishedReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered for each start so download-finished broadcasts only reload the grid while the
		// fragment is started.
		getActivity().registerReceiver(mDownloadFinishedReceiver,
				new IntentFilter("it.gear.mobilereplica.DOWNLOAD_FINISHED"));
		// A one-time flag kept by the activity: it triggers a mode 0 reload and is then cleared so
		// later starts don't repeat it.
		if (MobileReplicaActivity.isShouldResetScaffale()) {
			refreshScaffale();
			MobileReplicaActivity.setShouldResetScaffale(false);
		}

		if (riviste != null && riviste.length > 0) {
			TextView emptyText = (TextView) getActivity().findViewById(
					R.id.empty_message);
			if (emptyText != null) {
				emptyText.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(
						View.GONE);
			}

			// The current level is read when the callback fires, so a version update reloads
			// whichever level is shown at that moment.
			mIssueVersionUpdateListener = new Callbacks.IssueVersionUpdateListener() {
				@Override
				public void onIssueVersionUpdated(int transaction,
						int responseCode, String issuePath,
						byte[] onlineMetaXml, Bitmap onlineCover, String hash) {
					try {
						if (sFirstLevel) {
							refreshScaffale();
						} else {
							refreshSecondLevel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			updateScreenTitle();
			// CASE VIEW
			Handler handleCaseView = new Handler();
			// The showcase is posted to run 100 ms later rather than being built inside onStart.
			handleCaseView.postDelayed(new Runnable() {
				@Override
				public void run() {
					showCaseView(false);
				}
			}, 100);
		} else {
			// With no issues the empty message is shown, and neither the update listener nor the
			// showcase is set up.
			showError();
		}
	}

	@Override
	public void onResume() {
		try {

			// Runs the reload at most once per flag set, for example after processIssue started a
			// download with the library cache disabled.
			if (mRefreshContent) {
				if (sFirstLevel) {
					refreshScaffale();
				} else {
					refreshSecondLevel();
				}
				mRefreshContent = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	public void goToSecondLevel(Issue[] issues) {
		// Only stored here; onAttach consumes and clears it.
		mSecondLevelIssues = issues;
	}

	@SuppressWarnings("deprecation")
	private void processIssue(final Issue issue, final int backgroundId,
			final int coverId, final View view) {
		try {
			String fileName = issue.getPdfFileName();
			// An issue without a PDF file name cannot be opened or downloaded, so the tap does
			// nothing.
			if (fileName == null) {
				return;
			}

			// A reserved issue with an expired user returns early only when MSAD login is
			// configured and webLogin_MSAD returns true; otherwise processing continues.
			if (issue.isReserved()
					&& MobileReplicaController.isUserExpired(getContext())) {
				Log.d("TAG", "Session is expired");
				// If Session is expired, use must make authentication again
				if (getResources().getBoolean(R.bool.use_msad_login)) {
					if (MobileReplicaController.webLogin_MSAD(getContext(),
							7523)) {
						return;
					}
				}
				// Else just continue
			}

			// Full path is the folder returned for this file name with the file name appended.
			String fullFileName = PDFController.getInstance()
					.getAppPdfFolderPath(getActivity(), fileName)
					+ fileName;

			// Without the library cache a reload on resume is always requested; with it, only the
			// progress or finish callbacks request one.
			if (!getResources().getBoolean(R.bool.enable_library_cache)) {
				mRefreshContent = true;
			} else {
				mRefreshContent = false;
			}

			// The tracking entry is added before the task starts, so checkDownloadInProgress
			// blocks further taps at once; it is keyed by product code, which the callbacks match
			// against.
			DownloadProgressInfo downInfo = new DownloadProgressInfo();
			downInfo.setCode(issue.getProdCode());
			downInfo.setHash(issue.getLastIssueHash());// lastIssueHash
			downInfo.setLibraryViewHolder(((ViewHolder) view.getTag()));
			downloadProgressInfo.add(downInfo);

			Issue selectedIssue = issue;

			// With the library cache on, the task gets the stored issue looked up by id instead of
			// the grid entry.
			if (getResources().getBoolean(R.bool.enable_library_cache)) {
				selectedIssue = PDFController.getInstance().getIssueInfo(
						getActivity(), issue.getId());
			}
			new CheckIssueVersionTask(getActivity())
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							selectedIssue,
							fullFileName,
							-1,
							backgroundId,
							coverId,
							false,
							mIssueVersionUpdateListener,
							new Callbacks.DownloadProgressListener() {

								@Override
								public void onProgressUpdate(int transaction,
										int proggress, String code) {
									try {
										// Only the first entry whose code matches is updated; a
										// progress of 0 is the point where the bar is made
										// visible.
										for (int i = 0; i < downloadProgressInfo
												.size(); i++) {
											if (downloadProgressInfo.get(i)
													.getCode().equals(code)) {
												downloadProgressInfo.get(i)
														.setLastProgress(
																proggress);
												if (proggress == 0) {
													downloadProgressInfo
															.get(i)
															.getLibraryViewHolder().progressBar
															.setVisibility(View.VISIBLE);
												}

												// Both the holder saved in the entry and the holder
												// currently tagged on the tapped view receive the
												// new progress.
												downloadProgressInfo.get(i)
														.getLibraryViewHolder().progressBar
														.setProgress(proggress);
												((ViewHolder) view.getTag()).progressBar
														.setProgress(proggress);

												mRefreshContent = true;
												break;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onProgressFinished(
										int transaction, String code,
										boolean fadeProgressBar) {
									try {
										((ViewHolder) view.getTag()).progressBar
												.setVisibility(View.GONE);
										// On finish the bar is hidden and the first entry with
										// this code is removed, so taps are allowed again once no
										// entries remain.
										for (int i = 0; downloadProgressInfo != null
												&& i < downloadProgressInfo
														.size(); i++) {
											if (downloadProgressInfo.get(i)
													.getCode().equals(code)) {
												downloadProgressInfo.remove(i);
												break;
											}
										}

										// A transaction of -1 asks onResume to reload the level.
										if (transaction == -1) {
											mRefreshContent = true;
										}
									} catch (Exception e) {
										e.getMessage();
									}
								}
							});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateScreenTitle();

		// A running selection is ended when the configuration changes.
		if (actionMode != null) {
			actionMode.finish();
			isActionModeON = false;
		}

		// A visible showcase is rebuilt 150 ms later with afterRotation true, which leaves out the
		// single-shot id so the builder neither checks nor records it.
		if (isShowCaseActive()) {
			hideShowCase();
			Handler handleCaseView = new Handler();
			handleCaseView.postDelayed(new Runnable() {
				@Override
				public void run() {
					showCaseView(true);
				}
			}, 150);
		}
	}

	public void updateScreenTitle() {

		try {
			// Nothing changes unless the library section is the current one in the activity.
			if (!((MobileReplicaActivity) getActivity())
					.isLibraryCurrentSection()) {
				return;
			}
			// At first level a non-empty grid keeps the current title; at second level the title
			// comes from the first issue's product title, or stays as the last one stored.
			if (sFirstLevel) {
				if (riviste == null || riviste.length <= 0) {
					showError();
					return;
				}
			} else {
				if (riviste != null && riviste.length > 0) {
					title = riviste[0].getProdTitle();
				}
				getActivity().setTitle(title);
			}

			((MobileReplicaActivity) getActivity()).toggleDrawerIndicator();
			setGridListeners();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showError() {
		// Later checks override earlier ones: for example, on an industrial device with no user
		// but an active beacon, the industrial message is replaced by the filter warning.
		final boolean isIndustrialDevice = DeviceStatController
				.isIndustrialDevice(getActivity());
		TextView emptyText = (TextView) getActivity().findViewById(
				R.id.empty_message);
		if (emptyText != null) {
			if (((MobileReplicaActivity) getActivity())
					.isLibraryCurrentSection()) {
				String message = (isIndustrialDevice) ? getString(R.string.scaffale_empty_warning_industrial)
						: getString(R.string.scaffale_empty_warning);

				if (isIndustrialDevice && StringUtils.isEmpty(DataHolder.mUser)) {
					message = getString(R.string.edicola_empty_warning_industrial);
				}
				if (PDFController.getInstance().getAllIssues(getActivity()) != null
						|| StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
					message = getString(R.string.scaffale_empty_filter_warning);
				}
				// The whole message is shown in bold.
				SpannableString str = new SpannableString(message);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(),
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				emptyText.setText(str);
				emptyText.setVisibility(View.VISIBLE);

				getActivity().findViewById(R.id.retry_button).setVisibility(
						View.GONE);
			}
		}
	}

	public void updateDataToShow() {
		try {
			sFirstLevel = true;

			// Null clears the product background, since the first level has no single product.
			updateBackgroundImage(null);

			// The holder is the input; it is set back to null below so it is read once.
			riviste = DataHolder.mLibraryIssues;
			if (riviste == null || riviste.length == 0) {
				setImagesToShow(null);
				// SHOW ERROR
				showError();
				return;
			}
			TextView emptyText = (TextView) getActivity().findViewById(
					R.id.empty_message);
			if (emptyText != null) {
				emptyText.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(
						View.GONE);
			}

			Vector<String> titlesList = new Vector<>();
			Vector<Bitmap> coversList = new Vector<>();

			if (downloadProgressInfo == null) {
				downloadProgressInfo = new Vector<>();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, yyyy",
					Locale.getDefault());
			for (Issue iss : riviste) {
				String title = iss.getProdTitle();
				// First-level text: product title, then either the issue title on a new line, or
				// an optional " (suffix)" followed by a line with the year or date.
				if (getResources()
						.getBoolean(R.bool.show_title_in_first_level)) {
					title += "\n" + iss.getIssueTitle();
				} else {

					if (iss.getIssueTitleSuffix() != null
							&& iss.getIssueTitleSuffix().length() > 0) {
						title += " (" + iss.getIssueTitleSuffix() + ")";
					}
					// When the issue date's year is above 2100, the stored issue year text is
					// shown instead of the formatted date.
					if (Common.getYearFromDate(iss.getIssueDate()) > 2100) {
						title += "\n" + iss.getIssueYear();
					} else {
						title += "\n" + sdf.format(iss.getIssueDate());
					}
				}

				titlesList.add(title);

				// For products, a stored product cover is preferred over the issue's own cover;
				// books always keep their own.
				byte[] cover = iss.getCover();
				if (!iss.isBook()) {
					byte[] productCover = PDFController.getInstance()
							.getProductCover(getActivity(), iss.getProdCode());
					if (productCover != null) {
						cover = productCover;
					}
				}

				// A cover that can't be decoded or has zero size gets the error cover, so covers
				// and titles keep one entry per issue in the same order.
				Bitmap coverBitmap = BitmapFactory.decodeByteArray(cover, 0,
						cover.length);
				if (coverBitmap == null || coverBitmap.getWidth() == 0
						|| coverBitmap.getHeight() == 0) {
					coversList.add(BitmapFactory.decodeResource(getResources(),
							R.drawable.error_cover));
				} else {
					coversList.add(coverBitmap);
				}
			}
			// Cleared so updateDetailDataToShow can treat a null holder as meaning riviste is
			// already set.
			DataHolder.mLibraryIssues = null;
			// The grid takes a list of groups; all titles and covers go into a single group here.
			Vector<Vector<String>> extractedTitlesList = new Vector<>();
			extractedTitlesList.add(titlesList);

			setImagesTitles(extractedTitlesList);
			Vector<Vector<Bitmap>> extractedCoversList = new Vector<>();
			extractedCoversList.add(coversList);
			setImagesToShow(extractedCoversList);

			setGridListeners();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateDetailDataToShow(boolean refresh) {
		sFirstLevel = false;
		// Without refresh a null holder means nothing new was loaded, so the current cells are
		// kept.
		if (!refresh && DataHolder.mLibraryIssues == null) {
			// It means that riviste is already set
			return;
		}

		// Update data
		riviste = DataHolder.mLibraryIssues;
		// With refresh a null holder empties the grid; without refresh it only leaves riviste
		// null.
		if (riviste == null) {
			// Reset all data
			if (refresh) {
				setImagesToShow(null);
				invalidateGridView();
			}
			return;
		}

		// Update views
		Vector<String> titlesList = new Vector<>();
		Vector<Bitmap> coversList = new Vector<>();

		SimpleDateFormat ddf = new SimpleDateFormat("d MMMM, yyyy",
				Locale.getDefault());
		for (int i = 0; i < riviste.length; i++) {
			// Second-level text leaves out the product title: issue title, optional suffix, then
			// the year or date line as at first level.
			String title = riviste[i].getIssueTitle();
			if (riviste[i].getIssueTitleSuffix() != null
					&& riviste[i].getIssueTitleSuffix().length() > 0) {
				title += " (" + riviste[i].getIssueTitleSuffix() + ")";
			}

			if (Common.getYearFromDate(riviste[i].getIssueDate()) > 2100) {
				title += "\n" + riviste[i].getIssueYear();
			} else {
				title += "\n" + ddf.format(riviste[i].getIssueDate());
			}
			titlesList.add(title);

			byte[] cover = riviste[i].getCover();
			Bitmap coverBitmap = BitmapFactory.decodeByteArray(cover, 0,
					cover.length);

			// Only a null bitmap falls back to the error cover here; a zero-size bitmap is kept.
			if (coverBitmap == null) {
				coversList.add(BitmapFactory.decodeResource(getResources(),
						R.drawable.error_cover));
			} else {
				coversList.add(coverBitmap);
			}
		}
		DataHolder.mLibraryIssues = null;
		Vector<Vector<String>> extractedTitlesList = new Vector<>();
		extractedTitlesList.add(titlesList);

		setImagesTitles(extractedTitlesList);
		Vector<Vector<Bitmap>> extractedCoversList = new Vector<>();
		extractedCoversList.add(coversList);
		setImagesToShow(extractedCoversList);

		// With refresh, onStart is rerun to update the empty message, title, update listener and
		// showcase, and the grid is redrawn.
		if (refresh) {
			this.onStart();
			invalidateGridView();
		}
	}

	public void invalidateFragment() {
		invalidateGridView();
	}

	// Sort data
	public void orderScreenContent(int orderBy) {
		// Values other than 4, 5 and 6 change nothing, and each handled value returns early when
		// there are no issues.
		MobileReplicaController controller = MobileReplicaController
				.getNewInstance();
		if (orderBy == 4) {
			if (riviste == null || riviste.length == 0)
				return;

			riviste = controller.orderRivista(riviste, 4);
			// The sorted array goes through DataHolder because updateDataToShow reads its input
			// from there.
			DataHolder.mLibraryIssues = riviste;
			updateDataToShow();

			invalidateGridView();
			currentOrder = 4;
		} else if (orderBy == 5) {
			if (riviste == null || riviste.length == 0)
				return;

			// Mode 5 resets the grids before sorting and then rebuilds whichever level is shown.
			resetGrids();
			riviste = controller.orderRivista(riviste, 5);
			DataHolder.mLibraryIssues = riviste;

			if (sFirstLevel) {
				updateDataToShow();
				invalidateGridView();
			} else {
				updateDetailDataToShow(true);
			}
			currentOrder = 5;
		} else if (orderBy == 6) {
			if (riviste == null || riviste.length == 0)
				return;

			// Mode 6 only applies at first level; at second level nothing happens and currentOrder
			// keeps its value.
			if (sFirstLevel) {
				resetGrids();
				riviste = controller.orderRivista(riviste, 6);
				DataHolder.mLibraryIssues = riviste;
				updateDataToShow();
				invalidateGridView();
				currentOrder = 6;
			}
		}
	}

	// DELETE PDF
	private void deleteSelectedItems() {

		// On confirm, each checked index is deleted from riviste, and the catalogue product with
		// the same last issue hash is marked as not downloaded, with -1 meaning no match; then the
		// current level reloads.
		View.OnClickListener deleteOKListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < gridItemscheckedState.length; i++) {
					if (gridItemscheckedState[i]) {
						PDFController.getInstance().deletePdf(getActivity(),
								riviste[i].getPdfFileName(),
								riviste[i].getId(), false);
						// change status in edicola list
						int ediIndex = Common.getProductIndexFromHash(
								DataHolder.mEdicolaProducts,
								riviste[i].getLastIssueHash());
						if (ediIndex != -1) {
							DataHolder.mEdicolaProducts.get(ediIndex)
									.setDownloaded(false);
						}
					}
				}

				if (sFirstLevel) {
					refreshScaffale();
				} else {
					refreshSecondLevel();
				}
			}
		};

		MobileReplicaDialog alertDialog = new MobileReplicaDialog(getActivity(),
				getString(R.string.pdf_deletion_confirm),
				getString(R.string.button_delete), deleteOKListener,
				getString(R.string.button_cancel), null);
		alertDialog.show();
	}

	public void closeActionMode() {
		// Clears the count and the checks first; finishing the mode then runs onDestroyActionMode,
		// which clears them again unless isRotating is set.
		selectedItemsCount = 0;
		setGridItemChecked(null);
		if (actionMode != null) {
			actionMode.finish();
		}
		isActionModeON = false;
	}

	private void setGridListeners() {
		if (mScaffaleGrid != null) {
			// Multi-select, and with it deletion, is only set up on non-industrial devices.
			if (!DeviceStatController.isIndustrialDevice(getActivity())) {
				GridMultiChoiceModeListener mModeListener = new GridMultiChoiceModeListener();
				mScaffaleGrid
						.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				mScaffaleGrid.setMultiChoiceModeListener(mModeListener);
			}

			mScaffaleGrid
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View v, int position, long id) {
							// Returning false leaves the long press unhandled by this listener.
							return false;
						}
					});

			mScaffaleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					try {
						// Taps are ignored while there is no data, a selection is active, a
						// showcase is visible or a download is in progress.
						if (riviste == null || selectedItemsCount > 0) {
							return;
						}

						if (((MobileReplicaActivity) getActivity())
								.isMainCaseViewShown() || isShowCaseActive()) {
							return;
						}

						// Check if some download is executing
						if (checkDownloadInProgress()) {
							MobileReplicaDialog alertDialog = new MobileReplicaDialog(
									getActivity(),
									getString(R.string.download_in_progess_warning));
							alertDialog.show();
							return;
						}

						// At first level a book opens directly, while a product resets the grid,
						// loads its background, fetches its issues with the saved filters and
						// switches to the second level.
						if (sFirstLevel) {
							Issue issue = riviste[position];
							if (issue.isBook()) {
								processIssue(issue, 0, position, v);
							} else {
								resetGrids();
								updateBackground(issue.getProdCode(),
										issue.getProdHash());
								DataHolder.mLibraryIssues = PDFController
										.getInstance()
										.getProductIssues(
												getActivity(),
												issue.getProdCode(),
												AreaCategoryController
														.getSavedCategory(getActivity()),
												AreaCategoryController
														.getSavedArea(getActivity()),
												LanguageController
														.getSavedLanguage(getActivity()));
								updateDetailDataToShow(true);
							}
						} else {
							processIssue(riviste[position], 0, position, v);
						}
					} catch (Exception e) {
						e.getMessage();
					}
				}
			});
		}
	}

	private void updateBackground(String prodCode, String prodHash) {
		// The background is cached under the product hash plus a suffix; its URL is built from a
		// resource format with app id, product code, hash and user.
		String fileName = prodHash + "_background";
		String backgroundURL = getString(R.string.folder_background,
				DataHolder.mAppId, prodCode, prodHash, DataHolder.mUser);

		DownloadBackgroundImageTask mDownloadBackgroundImageTask = new DownloadBackgroundImageTask();
		mDownloadBackgroundImageTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, getActivity(),
				backgroundURL, fileName,
				new Callbacks.DownloadBackgroundImageListener() {

					// A failed download leaves the current background unchanged.
					@Override
					public void onBackgroundImageFailure(
							String failedFileName) {
					}

					@Override
					public void onBackgroundImageDownload(Bitmap toAssign) {
						updateBackgroundImage(toAssign);
					}
				});
	}

	/**
	 * Modes: 0 and 2 reload the first level with saved filters, 1 reloads the issues of the
	 * product in riviste[0], 3 applies the beacon filter; onPostExecute then renders the matching
	 * level.
	 */
	private class RefreshContentTask extends AsyncTask<Integer, Void, Void> {
		ProgressDialog mProgressDialog;
		int mMode;

		@Override
		protected void onPreExecute() {
			// Indeterminate dialog that can't be cancelled, shown while the load runs.
			mProgressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.loading_wait_message), true, false);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// Kept in a field so onPostExecute, on the UI thread, can choose the matching update.
			mMode = params[0];
			switch (mMode) {
			case 0:
			case 2:
				DataHolder.mLibraryIssues = IssuesController
						.getLibraryLevel1Issues(
								getActivity(),
								AreaCategoryController
										.getSavedCategory(getActivity()),
								AreaCategoryController
										.getSavedArea(getActivity()),
								LanguageController
										.getSavedLanguage(getActivity()));
				break;
			case 1:
				DataHolder.mLibraryIssues = PDFController.getInstance()
						.getProductIssues(getActivity(),
								riviste[0].getProdCode(),
								AreaCategoryController
										.getSavedCategory(getActivity()),
								AreaCategoryController.getSavedArea(getActivity()),
								LanguageController.getSavedLanguage(getActivity()));
				break;

			case 3:
				handleBeaconFilter(getActivity());
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				switch (mMode) {
				case 0:
				case 3:
					updateDataToShow();
					break;
				case 2:
					updateDataToShow();
					onStart();
					invalidateFragment();
					break;
				case 1:
					// A product left with no issues or only one closes the second level through
					// the back action instead of being shown.
					if (DataHolder.mLibraryIssues == null
							|| DataHolder.mLibraryIssues.length == 1) {
						getActivity().onBackPressed();
					} else {
						updateDetailDataToShow(true);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void refreshScaffale() {
		new RefreshContentTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	public void refreshSecondLevel() {
		new RefreshContentTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 1);
	}

	// CASE VIEW
	@SuppressWarnings("deprecation")
	public void showCaseView(boolean afterRotation) {
		try {
			// The showcase appears only at a non-empty first level with a grid and when the
			// activity's main showcase is not shown; Target.NONE highlights no view.
			if (sFirstLevel && riviste != null && riviste.length > 0
					&& !((MobileReplicaActivity) getActivity()).isMainCaseViewShown() && mScaffaleGrid != null) {
				ShowcaseView.Builder mSingleShotBuilder = new ShowcaseView.Builder(getActivity());
				mSingleShotBuilder.setStyle(R.style.MRShowcaseTheme);

				mSingleShotBuilder.setTarget(Target.NONE);
				mSingleShotBuilder.setContentTitle(R.string.case_library_title);
				mSingleShotBuilder.setContentText(R.string.case_library_message);
				// The single-shot id is only passed on a first display, so the library remembers
				// it has been seen.
				if (!afterRotation) {
					mSingleShotBuilder.singleShot(43);
				}
				mScaffaleCaseView = mSingleShotBuilder.build();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	public boolean isShowCaseActive() {
		return mScaffaleCaseView != null && mScaffaleCaseView.isShowing();
	}

	public void hideShowCase() {
		if (mScaffaleCaseView != null) {
			mScaffaleCaseView.hide();
		}
	}

	public boolean performShowCaseClick() {
		// Returns true only when a visible showcase had a button to click.
		if (isShowCaseActive() && mScaffaleCaseView.getButton() != null) {
			mScaffaleCaseView.getButton().performClick();
			return true;
		}

		return false;
	}

	public void handleFilters(String value, String filterType) {
		// Category, area and language values are saved and the current level reloads; any other
		// type is treated as a beacon, where an empty value reloads in mode 0 and any other value
		// in mode 3.
		switch (filterType) {
		case "CATEGORIES_FILTER":
			AreaCategoryController.saveCategory(getActivity(), value);
			break;

		case "AREAS_FILTER":
			AreaCategoryController.saveArea(getActivity(), value);
			break;

		case "LANGUAGE_FILTER":
			LanguageController.saveLanguage(getActivity(), value);
			break;

		default:// beacon
			new RefreshContentTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					StringUtils.isEmpty(value) ? 0 : 3);
			// Both paths drop the catalogue products and set sFiltreChanged, so the product list
			// is fetched again under the new filters.
			DataHolder.mEdicolaProducts = null;
			DataHolder.sFiltreChanged = true;
			return;
		}
		if (sFirstLevel) {
			refreshScaffale();
		} else {
			refreshSecondLevel();
		}
		// Reset products so it can be refreshed on edicola
		DataHolder.mEdicolaProducts = null;
		DataHolder.sFiltreChanged = true;
	}

	/**
	 * Builds a quoted, comma-separated list: codes A and B give "'A','B'," and the substring drops
	 * the last comma. With no relations the holder is left as it was.
	 */
	private void handleBeaconFilter(Context context) {
		Log.d("----Beacon", DataHolder.sBeaconId);
		List<BeaconRelation> beaconRelations = BeaconController
				.getBeaconRelations(context, DataHolder.sBeaconId);
		if (beaconRelations != null && beaconRelations.size() > 0) {
			String filterCodes = "";
			for (BeaconRelation beaconRelation : beaconRelations) {
				filterCodes += "'" + beaconRelation.getFilterCode() + "',";
			}
			DataHolder.mLibraryIssues = IssuesController
					.getLibraryLevel1Issues(context, filterCodes.substring(0,
							filterCodes.lastIndexOf(",")));
		}

	}

	BroadcastReceiver mDownloadFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// At first level the holder is filled synchronously and rendered; at second level a
			// reload happens only when the broadcast's PROD_CODE matches the shown product.
			if (sFirstLevel) {
				prepareScaffaleFragmentData(getActivity(), false);
				updateDataToShow();
				invalidateGridView();

				setGridListeners();
			} else {
				if (riviste != null
						&& riviste.length > 0
						&& riviste[0].getProdCode().equals(
								intent.getStringExtra("PROD_CODE"))) {
					refreshSecondLevel();
				}
			}
		}
	};

	private class GridMultiChoiceModeListener implements
			AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Only the trash item is handled: deletion is offered only when something is checked,
			// and the mode ends either way.
			case 210584:
				if (selectedItemsCount > 0) {
					deleteSelectedItems();
				}
				mode.finish();
				return true;

			default:
				return false;
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			isActionModeON = true;
			// Adds the trash item and titles the mode with the count followed by the "selected"
			// string.
			menu.add(Menu.FIRST, 210584, Menu.FIRST, R.string.menu_finish)
					.setIcon(R.drawable.trash_start)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			mode.setTitle(selectedItemsCount + " " + getString(R.string.selected));
			actionMode = mode;
			// Each fresh start allocates a new checked array sized to riviste.
			if (isRotating) {
				isRotating = false;
			} else {
				gridItemscheckedState = new boolean[riviste.length];
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isActionModeON = false;
			if (isRotating) {
				return;
			}
			selectedItemsCount = 0;
			setGridItemChecked(null);
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// First-level products are rejected with a toast naming the product in place of the §
			// mark, and with order 4 every first-level cell is; the mode ends when nothing else is
			// checked.
			if (sFirstLevel && !riviste[position].isBook()) {
				String title = getString(R.string.cannot_delete_issue_message)
						.replace("\u00a7", riviste[position].getProdTitle());
				Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
				if (selectedItemsCount == 0) {
					mode.finish();
				}
				return;
			} else {
				if (sFirstLevel && currentOrder == 4) {
					String title = getString(R.string.cannot_delete_category_issue_message);
					Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT)
							.show();
					if (selectedItemsCount == 0) {
						mode.finish();
					}
					return;
				}
			}
			// Each accepted change moves the count by one and records the flag at its grid
			// position.
			if (checked) {
				selectedItemsCount++;
			} else {
				selectedItemsCount--;
			}
			mode.setTitle(selectedItemsCount + " " + getString(R.string.selected));
			gridItemscheckedState[position] = checked;
			setGridItemChecked(gridItemscheckedState);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

	}
}
