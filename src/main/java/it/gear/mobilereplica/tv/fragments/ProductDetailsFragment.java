/*
 * Shows a TV details screen for one Issue read from the activity intent: an overview row with
 * cover, text and action buttons, an optional row of related issues, and a blurred window
 * background decoded or downloaded on a worker thread. Action clicks go through
 * onDetailsActionClicked to processing the issue with Utils.processIssue, or to starting,
 * cancelling or deleting a download, and each change ends in refreshContent, which rebuilds the
 * action slots and refreshes the controller lists. The description view holder is captured when
 * DetailsDescriptionPresenter binds and is the shared handle for all progress views. Related
 * issues can also arrive later from LoadRelatedIssueTask through onUpdateRelatedList.
 */
package it.gear.mobilereplica.tv.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.DownloadTask;
import it.gear.mobilereplica.tasks.LoadRelatedIssueTask;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.activities.TVDetailViewActivity;
import it.gear.mobilereplica.tv.presenter.AbstractDetailsDescriptionPresenter;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.tv.presenter.IssueDetailsOverviewLogoPresenter;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.List;

import net.qiujuer.genius.graphics.Blur;

/**
 * Implements Callbacks.UpdateRelatedIssue so that LoadRelatedIssueTask, which receives this
 * fragment in onCreate, can hand its results to onUpdateRelatedList.
 */
public class ProductDetailsFragment extends DetailsFragment implements Callbacks.UpdateRelatedIssue {

	/**
	 * ACTION_MAIN and ACTION_DELETE are slot keys in mActionsAdapter. The other constants are
	 * Action ids, and the main slot holds whichever of PLAY, START, READ, DOWNLOAD or
	 * CANCEL_DOWNLOAD fits the current state.
	 */
	private static final int ACTION_MAIN = 0;
	private static final int ACTION_PLAY = 1;
	private static final int ACTION_READ = 2;
	private static final int ACTION_START = 3;
	private static final int ACTION_DELETE = 4;
	private static final int ACTION_DOWNLOAD = 5;
	private static final int ACTION_CANCEL_DOWNLOAD = 6;

	private SparseArrayObjectAdapter mActionsAdapter;
	/**
	 * Null until DetailsDescriptionPresenter binds the overview row, so most progress code checks
	 * it before touching views.
	 */
	private AbstractDetailsDescriptionPresenter.ViewHolder mDetailsViewHolder;
	/**
	 * Cancelled in onStop so a late result cannot replace the window background after the fragment
	 * has stopped.
	 */
	private BackgroundTask mBackgroundTask;
	private Drawable mDefaultBackground;
	private ArrayObjectAdapter mAdapter;
	private ArrayObjectAdapter mRelatedListAdapter;
	/**
	 * Non-null only while a download started by startDownload is running; exitDownloadTask clears
	 * it and onBackPressed reads it.
	 */
	private DownloadTask mDownloadTask;
	private DetailsOverviewRow mDetailsOverviewRow;
	private Issue mSelectedIssue;
	/**
	 * Toggled by handleEscapeDetail so that successive calls alternate between its two branches.
	 */
	boolean down = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared before the related-issue task can run; onUpdateRelatedList sets it again once
		// results arrive.
		DataHolder.hasRelatedIssueFromLv2 = false;

		prepareBackgroundManager();

		mSelectedIssue = (Issue) getActivity().getIntent().getParcelableExtra("Issue");

		// Related issues are fetched asynchronously, so they may land after setupRelatedListRow
		// has already added its own row.
		if (getActivity().getIntent().getBooleanExtra("Load_related_issues", false)) {
			new LoadRelatedIssueTask(getActivity(), DataHolder.relatedProduct, this, mSelectedIssue.getId()).execute();
		}

		// hasGlobalSearchIntent returns false, so this block runs in every case.
		if (mSelectedIssue != null || !hasGlobalSearchIntent()) {

			// setupAdapter must come first because it creates mAdapter. The overview row is then
			// added at position 0 and any related row after it.
			setupAdapter();
			setupDetailsOverviewRow();
			setupRelatedListRow();

			loadBackgroundIntoView();

			setOnItemViewClickedListener(new ItemViewClickedListener());
		}
	}

	@Override
	public void onStop() {
		mBackgroundTask.cancel(true);
		super.onStop();
	}

	/**
	 * Returns true when the back press is consumed: an active download is cancelled, or, while a
	 * progress bar is showing with no task of its own (as from Utils.processIssue), a warning is
	 * shown instead.
	 */
	public boolean onBackPressed() {
		if (mDownloadTask != null) {
			cancelDownload();
			return true;
		} else if (mDetailsViewHolder != null && mDetailsViewHolder.getProgressBar().getVisibility() == View.VISIBLE) {
			Toast.makeText(getActivity(), R.string.download_in_progess_warning, Toast.LENGTH_SHORT).show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the drawable that BackgroundTask falls back to when it produces no bitmap.
	 */
	private void prepareBackgroundManager() {
		mDefaultBackground = ContextCompat.getDrawable(getActivity(), R.drawable.default_background);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	private void loadBackgroundIntoView() {

		try {
			mBackgroundTask = new BackgroundTask();
			// Runs on the thread pool rather than queueing behind tasks on the default serial
			// executor.
			mBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupAdapter() {

		// Set detail presenter detail background and style.
		FullWidthDetailsOverviewRowPresenter detailsPresenter = new FullWidthDetailsOverviewRowPresenter(
				new DetailsDescriptionPresenter(), new IssueDetailsOverviewLogoPresenter());
		detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tv_details_view_background));
		// The overview row starts half expanded; onSetDetailsOverviewRowStatus changes the state
		// as focus moves.
		detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);

		// Set helper for setting image shared transition
		FullWidthDetailsOverviewSharedElementHelper mHelper = new FullWidthDetailsOverviewSharedElementHelper();
		// This transition name must match the one passed to makeSceneTransitionAnimation in
		// ItemViewClickedListener, or the cover will not animate between screens.
		mHelper.setSharedElementEnterTransition(getActivity(), "Issue_shared_element");
		detailsPresenter.setListener(mHelper);
		detailsPresenter.setParticipatingEntranceTransition(false);
		// Paired with startEntranceTransition in setupDetailsOverviewRow, which runs once the
		// cover image is set.
		prepareEntranceTransition();

		detailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
			@Override
			public void onActionClicked(Action action) {
				onDetailsActionClicked(action);
			}
		});

		// The selector picks a presenter by the class of each row: the details presenter for the
		// overview row and a ListRowPresenter for related rows.
		ClassPresenterSelector mPresenterSelector = new ClassPresenterSelector();
		// Attach the details presenter and the list row presenter to the selector
		mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
		mPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

		mAdapter = new ArrayObjectAdapter(mPresenterSelector);
		setAdapter(mAdapter);
	}

	/**
	 * Sets the overview row's state from the focus position. Take adapterPosition 0: focus on a
	 * row below it (selectedPosition 1) gives HALF; sub-position 1 inside the row gives HALF and
	 * calls handleEscapeDetail; sub-position 0 gives FULL; any other case gives SMALL.
	 */
	@Override
	protected void onSetDetailsOverviewRowStatus(FullWidthDetailsOverviewRowPresenter presenter,
			FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder, int adapterPosition, int selectedPosition,
			int selectedSubPosition) {

		if (selectedPosition > adapterPosition) {
			presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_HALF);
		} else if (selectedPosition == adapterPosition && selectedSubPosition == 1) {
			presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_HALF);
			handleEscapeDetail();
		} else if (selectedPosition == adapterPosition && selectedSubPosition == 0) {
			presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_FULL);
		} else {
			presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_SMALL);
		}
	}

	/**
	 * On the first call, selection jumps to row 2 and down becomes false. The next call jumps to
	 * row 2 again, then a Handler post sends it back to row 0 one millisecond later, and down is
	 * reset to true.
	 */
	private void handleEscapeDetail() {

		if (down) {
			setSelectedPosition(2, false);
			down = false;
		} else {
			setSelectedPosition(2, false);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setSelectedPosition(0, false);
				}
			}, 1);
			down = true;
		}

	}
	
	private void setupDetailsOverviewRow() {

		// The Issue is the row item, so DetailsDescriptionPresenter receives it as the item it
		// binds.
		mDetailsOverviewRow = new DetailsOverviewRow(mSelectedIssue);

		// Cover bytes are decoded when present; otherwise a placeholder drawable is shown.
		if (mSelectedIssue.getCover() != null) {
			mDetailsOverviewRow.setImageBitmap(getActivity(), BitmapFactory.decodeByteArray(mSelectedIssue.getCover(), 0,
					mSelectedIssue.getCover().length));
		} else {
			mDetailsOverviewRow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.place_holder));
		}

		startEntranceTransition();

		// A fresh adapter; the two label methods fill slot ACTION_MAIN and, when it applies, slot
		// ACTION_DELETE.
		mActionsAdapter = new SparseArrayObjectAdapter();

		setupMainActionLabel();
		setupSecondActionLabel();

		mDetailsOverviewRow.setActionsAdapter(mActionsAdapter);

		mAdapter.add(mDetailsOverviewRow);

	}

	private void setupRelatedListRow() {

		String[] listTitles = new String[] { getString(R.string.related_documents) };

		// The "Source" extra, true by default, picks related products over related issues. The
		// same flag later drives refreshContent and startDownload.
		if (onloadRelatedList(getActivity().getIntent().getBooleanExtra("Source", true))) {

			HeaderItem header = new HeaderItem(0, listTitles[0]);
			mAdapter.add(new ListRow(header, mRelatedListAdapter));

		}

	}

	/**
	 * Loads products by category and product code when products is true, otherwise issues by
	 * product code and issue id. It returns true, builds mRelatedListAdapter and sets the
	 * DataHolder flag only for a non-empty list; a null or empty list clears the flag.
	 */
	private boolean onloadRelatedList(boolean products) {

		List<Issue> relatedList = null;

		if (products) {
			relatedList = IssuesController.getRelatedProducts(mSelectedIssue.getCategory(),
					mSelectedIssue.getProdCode());
		} else {
			relatedList = IssuesController.getRelatedIssues(mSelectedIssue.getProdCode(), mSelectedIssue.getId());
		}

		if (relatedList != null && relatedList.size() > 0) {

			DataHolder.hasRelatedIssueFromCategory = true;

			mRelatedListAdapter = new ArrayObjectAdapter(new CardPresenter(null));

			for (Issue eachIssue : relatedList) {

				mRelatedListAdapter.add(eachIssue);

			}

			return true;

		} else {

			DataHolder.hasRelatedIssueFromCategory = false;

			return false;

		}
	}

	/**
	 * Appends delivered issues to the related adapter. If no adapter existed yet, it creates one
	 * and adds a new row; otherwise it re-notifies the existing rows. For example, 3 issues
	 * already shown plus 2 delivered gives one row holding 5 cards. The Lv2 flag is set even when
	 * the list is null or empty.
	 */
	@Override
	public void onUpdateRelatedList(final List<Issue> relatedList) {

		if (relatedList != null && relatedList.size() > 0) {

			boolean needsHeader = false;
			if (mRelatedListAdapter == null) {

				mRelatedListAdapter = new ArrayObjectAdapter(new CardPresenter(null));
				needsHeader = true;

			}

			for (Issue eachIssue : relatedList) {

				mRelatedListAdapter.add(eachIssue);

			}

			if (needsHeader) {

				String[] listTitles = new String[] { getString(R.string.related_documents) };
				HeaderItem header = new HeaderItem(0, listTitles[0]);
				mAdapter.add(new ListRow(header, mRelatedListAdapter));

			} else {

				refreshRelatedList();

			}
		}

		DataHolder.hasRelatedIssueFromLv2 = true;

	}

	/**
	 * Marks every item in every ListRow as changed, skipping the overview row. Each row's adapter
	 * is cast to ArrayObjectAdapter, which is the only adapter type this fragment puts in a
	 * ListRow.
	 */
	private void refreshRelatedList() {

		for (int i = 0; i < mAdapter.size(); i++) {

			// The details overview row is not a list row
			if (!(mAdapter.get(i) instanceof ListRow))
				continue;

			ListRow row = (ListRow) mAdapter.get(i);
			ArrayObjectAdapter adapter = (ArrayObjectAdapter) row.getAdapter();
			if (adapter.size() > 0)
				adapter.notifyArrayItemRangeChanged(0, adapter.size());

		}
	}

	/**
	 * Fills the description from the given issue with the subtitle hidden. An empty description,
	 * or the literal text "null", is shown as blank.
	 */
	private void updateIssueDetails(final AbstractDetailsDescriptionPresenter.ViewHolder mDetailsViewHolder,
			Issue mSelectedIssue2) {

		mDetailsViewHolder.getTitle().setText(mSelectedIssue2.getIssueTitle());
		mDetailsViewHolder.getSubtitle().setVisibility(View.GONE);

		String description = mSelectedIssue2.getDescription();
		
		mDetailsViewHolder.getBody().setText(
				(TextUtils.isEmpty(description) || description.equals("null")) ? "" : description);
	}

	/**
	 * Chooses the main action by render style. Streamed styles get PLAY and WEBAPP gets START. Any
	 * other style gets READ once downloaded (labelled play for VIDEO) or DOWNLOAD before that.
	 * Setting the slot also replaces a CANCEL_DOWNLOAD action left there by startDownload.
	 */
	private void setupMainActionLabel() {

		if (MRConstants.STREAM_MODE.contains(mSelectedIssue.getRenderStyle())) {

			mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_PLAY, getString(R.string.play)));

		} else if (mSelectedIssue.getRenderStyle() == MRConstants.RenderStyle.WEBAPP) {

			mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_START, getString(R.string.start)));

		} else {

			if (mSelectedIssue.isAlreadyDownloaded()) {

				if (mSelectedIssue.getRenderStyle() == MRConstants.RenderStyle.VIDEO)
					mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_READ, getString(R.string.play)));
				else
					mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_READ, getString(R.string.read)));

			} else {

				mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_DOWNLOAD, getString(R.string.download)));

			}
		}
	}

	/**
	 * The slot is cleared first so the button disappears after a deletion. Delete is offered for
	 * WEBAPP, or for a downloaded issue that is VIDEO or not streamed; a downloaded streamed style
	 * other than VIDEO gets no delete.
	 */
	private void setupSecondActionLabel() {

		mActionsAdapter.clear(ACTION_DELETE);

		if (mSelectedIssue.getRenderStyle() == MRConstants.RenderStyle.WEBAPP
				|| (mSelectedIssue.isAlreadyDownloaded() && (mSelectedIssue.getRenderStyle() == MRConstants.RenderStyle.VIDEO || !MRConstants.STREAM_MODE
						.contains(mSelectedIssue.getRenderStyle()))))
			mActionsAdapter.set(ACTION_DELETE, new Action(ACTION_DELETE, getString(R.string.button_delete)));

	}

	private void onDetailsActionClicked(Action action) {
		// PLAY, START and READ all go through Utils.processIssue with two listeners: one for a new
		// issue version and one for download progress.
		if (action.getId() == ACTION_PLAY || action.getId() == ACTION_START || action.getId() == ACTION_READ) {

			Utils.processIssue(getActivity(), mSelectedIssue, false, new Callbacks.IssueVersionUpdateListener() {

				@Override
				public void onIssueVersionUpdated(int versionNumber, int newTotalPages, String newIssueTitle,
						byte[] newIssueCover, Bitmap newIssueCoverBAckground, String issueHash) {

					// Reloads the stored issue so the cover and text reflect the new version; if
					// nothing is found, the current issue is kept.
					Issue updatedIssue = PDFController.getInstance().getIssueInfo(getActivity(), mSelectedIssue.getId());
					if (updatedIssue != null)
						mSelectedIssue = updatedIssue;
					if (mSelectedIssue != null && mSelectedIssue.getCover() != null)
						mDetailsOverviewRow.setImageBitmap(getActivity(),
								BitmapFactory.decodeByteArray(mSelectedIssue.getCover(), 0, mSelectedIssue.getCover().length));
					if (mDetailsViewHolder != null)
						updateIssueDetails(mDetailsViewHolder, mSelectedIssue);

					refreshContent(true);

				}
			}, new Callbacks.DownloadProgressListener() {

				@Override
				public void onProgressUpdate(int progresInKb, int percent, String totalSize) {

					try {
						if (mDetailsViewHolder != null) {

							mDetailsViewHolder.getDownloadInfo().setVisibility(View.VISIBLE);
							mDetailsViewHolder.getProgressBar().setVisibility(View.VISIBLE);

							mDetailsViewHolder.getProgressBar().setProgress(percent);
							mDetailsViewHolder.getPercent().setText(percent + "%");

							String downloaded = Common.formatFileSize(getActivity(), progresInKb);
							String total = Common.formatFileSize(getActivity(), Long.valueOf(totalSize));
							mDetailsViewHolder.getSize().setText(getString(R.string.download_rate, downloaded, total));

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onProgressFinished(int result, String desc, boolean isPdf) {
					try {
						if (mDetailsViewHolder != null) {

							mDetailsViewHolder.getDownloadInfo().setVisibility(View.GONE);
							mDetailsViewHolder.getProgressBar().setVisibility(View.GONE);

						}
					} catch (Exception e) {
						e.getMessage();
					}

				}
			});

		} else if (action.getId() == ACTION_DOWNLOAD) {

			if (getActivity() != null) {

				// The download starts only while the login has not expired.
				if (!MobileReplicaController.isUserExpired(getActivity()))
					startDownload();
			}
		} else if (action.getId() == ACTION_CANCEL_DOWNLOAD) {
			cancelDownload();
		} else if (action.getId() == ACTION_DELETE) {

			// The dialog is shown first and its listener registered afterwards through the static
			// Callbacks.setDialogListener. A positive answer deletes the PDF and marks the issue
			// as not downloaded.
			Utils.showDialog(getActivity(), getString(R.string.dialog_title),
					getString(R.string.pdf_deletion_confirm), getString(R.string.button_delete),
					getString(R.string.button_cancel));

			Callbacks.setDialogListener(new Callbacks.DialogListener() {

				@Override
				public void onPositive() {
					PDFController.getInstance().deletePdf(getActivity(),
							mSelectedIssue.getPdfFileName(), mSelectedIssue.getId(), true);
					refreshContent(false);
				}

				@Override
				public void onNegative() {
				}
			});
		}

	}

	/**
	 * When offline, an error fragment is shown in the details dock. Otherwise the download starts
	 * only once the view holder is bound, because the progress views live there.
	 */
	private void startDownload() {
		try {

			if (!SettingsController.isOnline(getActivity())) {
				Utils.showErrorFragment(getActivity(), getString(R.string.connectivity_error_message), null,
						R.id.details_rows_dock);
			} else if (mDetailsViewHolder != null) {

				// While the download runs, the main slot holds a cancel action, which routes to
				// cancelDownload.
				mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_CANCEL_DOWNLOAD, getString(R.string.button_cancel)));

				mDetailsViewHolder.getDownloadInfo().setVisibility(View.VISIBLE);
				mDetailsViewHolder.getProgressBar().setVisibility(View.VISIBLE);

				mDetailsViewHolder.getSize().setText(getString(R.string.pb_download_text));

				// The same "Source" extra also selects the last DownloadTask argument: 1 when
				// true, 3 when false.
				boolean isPdf = getActivity().getIntent().getBooleanExtra("Source", true);
				String server = getActivity().getIntent().getStringExtra("IssuesUrl");
				
				Callbacks.EventListener eventListener = new Callbacks.EventListener() {

					@Override
					public void onSucess(Object result) {

						// The downloaded Issue returned by the task replaces the current one
						// before the labels are rebuilt.
						mSelectedIssue = (Issue) result;

						refreshContent(true);
					}

					@Override
					public void onError(String errorMsg) {
						// The progress listener has already ended the task and hidden the progress
						// views; the action labels are restored here.
						Utils.showErrorFragment(getActivity(), errorMsg, null, R.id.details_rows_dock);
						setupMainActionLabel();
						setupSecondActionLabel();
					}
				};

				mDownloadTask = new DownloadTask();
				// Arguments are the activity, the source flag, the issue, the server from the
				// "IssuesUrl" extra, the result listener, the progress listener and the mode
				// number.
				mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity(),
						isPdf, mSelectedIssue, server, eventListener, new Callbacks.DownloadProgressListener() {

							@Override
							public void onProgressUpdate(int progresInKb, int percent, String totalSize) {

								try {

									mDetailsViewHolder.getProgressBar().setProgress(percent);

									mDetailsViewHolder.getPercent().setText(percent + "%");

									String downloaded = Common.formatFileSize(getActivity(), progresInKb);
									String total = Common.formatFileSize(getActivity(), Long.valueOf(totalSize));
									mDetailsViewHolder.getSize().setText(
											getString(R.string.download_rate, downloaded, total));
								} catch (Exception e) {
									e.getMessage();
								}

							}

							@Override
							public void onProgressFinished(int result, String desc, boolean isPdf) {
								// Clears the task and hides the progress views for any result; the
								// action labels are then restored by the event listener.
								exitDownloadTask();
							}
						}, (isPdf ? 1 : 3));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the downloaded flag, rebuilds both action slots, refreshes the product or issue list in
	 * the controller according to "Source", and notifies through Callbacks. Any exception is
	 * swallowed, so a later step is skipped if an earlier one fails.
	 */
	private void refreshContent(boolean available) {

		try {

			mSelectedIssue.setAlreadyDownloaded(available);

			setupMainActionLabel();
			setupSecondActionLabel();

			if (getActivity().getIntent().getBooleanExtra("Source", true))
				IssuesController.updateProducts(getActivity());
			else
				IssuesController.updateIssues(getActivity());

			Callbacks.notifyFragment();

		} catch (Exception e) {
			e.getMessage();
		}

	}

	/**
	 * cancel(true) may interrupt the worker. The labels are rebuilt from the unchanged downloaded
	 * flag, so the DOWNLOAD action returns in place of cancel.
	 */
	private void cancelDownload() {
		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
			setupMainActionLabel();
			setupSecondActionLabel();
			Toast.makeText(getActivity(), R.string.cancel_download, Toast.LENGTH_SHORT).show();
			exitDownloadTask();
		}
	}

	/**
	 * Relies on mDetailsViewHolder being set; it is reached only after startDownload has checked
	 * it. Clearing the task lets the next back press leave the screen.
	 */
	private void exitDownloadTask() {

		mDetailsViewHolder.getDownloadInfo().setVisibility(View.GONE);
		mDetailsViewHolder.getProgressBar().setVisibility(View.GONE);

		mDownloadTask = null;

	}

	private boolean hasGlobalSearchIntent() {
		return false;
	}

	/**
	 * Opens another details screen for a clicked related Issue. Source is set to false, so that
	 * screen takes the issue branch in onloadRelatedList, refreshContent and startDownload.
	 */
	private final class ItemViewClickedListener implements OnItemViewClickedListener {

		@Override
		public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
				RowPresenter.ViewHolder rowViewHolder, Row row) {

			if (item instanceof Issue) {
				Issue selectedIssue = (Issue) item;

				Intent intent = new Intent(getActivity(), TVDetailViewActivity.class);
				intent.putExtra("Issue", (Parcelable) selectedIssue);
				intent.putExtra("Source", false);

				// The card view is cast to ImageCardView so that its image can serve as the shared
				// element under the same transition name used in setupAdapter.
				Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
						((ImageCardView) itemViewHolder.view).getMainImageView(),
						"Issue_shared_element").toBundle();
				// The options bundle is passed only on API 16 and above.
				if (Build.VERSION.SDK_INT >= 16) {
					startActivity(intent, bundle);
				} else {
					startActivity(intent);
				}

			}
		}
	}

	/**
	 * Builds the window background. Stored background bytes are used first. If there are none, the
	 * image is downloaded from DataHolder.mBaseUrl plus the issue's background path, with an MD5
	 * of the last issue hash and PDF file name as the third argument. If that returns null, the
	 * cover drawn on white is used. The result is stack-blurred with 30, and any exception yields
	 * null.
	 */
	private final class BackgroundTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {

			try {
				Bitmap oBitmap = null;

				if (mSelectedIssue.getBackground() != null)
					oBitmap = BitmapFactory.decodeByteArray(mSelectedIssue.getBackground(), 0,
							mSelectedIssue.getBackground().length);
				else {
					String url = DataHolder.mBaseUrl + mSelectedIssue.getBackgroundUrl();
					oBitmap = MobileReplicaController.getNewInstance().downloadIssueCover(getActivity(), url,
							Common.md5(mSelectedIssue.getLastIssueHash() + mSelectedIssue.getPdfFileName()));

					if (oBitmap == null) {

						// Fall back to the cover drawn on a white background
						oBitmap = BitmapFactory.decodeByteArray(mSelectedIssue.getCover(), 0,
								mSelectedIssue.getCover().length);

						// A new bitmap of the same size and config is filled with white before the
						// cover is drawn onto it, so transparent cover areas come out white.
						Bitmap result = Bitmap.createBitmap(oBitmap.getWidth(), oBitmap.getHeight(),
								oBitmap.getConfig());

						Canvas canvas = new Canvas(result);
						canvas.drawColor(Color.WHITE);
						canvas.drawBitmap(oBitmap, 0, 0, null);

						oBitmap = result;
					}
				}

				// Checked before the blur so that a task cancelled in onStop skips the costly
				// step.
				if (isCancelled()) {
					return null;
				}

				return Blur.onStackBlurClip(oBitmap, 30);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

		@Override
		protected void onPostExecute(Bitmap backgroundImage) {
			try {

				// A task cancelled in onStop leaves the window background untouched; a null image
				// falls back to the default background.
				if (!isCancelled()) {

					if (backgroundImage != null) {
						getActivity().getWindow().setBackgroundDrawable(
								new BitmapDrawable(getResources(), backgroundImage));
					} else {
						getActivity().getWindow().setBackgroundDrawable(mDefaultBackground);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each bind writes the issue text and keeps the view holder, so mDetailsViewHolder always
	 * refers to the holder bound most recently.
	 */
	private class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
		@Override
		protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, Object item) {
			Issue issueItem = (Issue) item;

			if (issueItem != null) {
				updateIssueDetails(viewHolder, issueItem);
			}

			mDetailsViewHolder = viewHolder;

		}
	}
}
