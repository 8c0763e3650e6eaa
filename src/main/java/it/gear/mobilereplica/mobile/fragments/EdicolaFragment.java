/*
 * Drives a two-level newsstand grid: the first level shows one cell per product taken from
 * DataHolder.mEdicolaProducts, and the second shows the issues of a chosen product through the
 * inherited grid helpers. Data arrives through DataHolder and through background tasks (level
 * loaders, issue-detail retrieval, cover loaders, PDF and collection downloads) that are handed
 * this fragment as listener. Their callbacks update parallel per-category vectors of URLs, hashes,
 * bitmaps and spinner flags, then redraw the grid. mFirstLevel selects which path most lifecycle
 * methods, click handlers and callbacks take. Running downloads are tracked in
 * downloadProgressInfo, mLvl2DownloadProgressInfo and mCollectionDownloadQueue; while any of them
 * is non-empty, refresh, search, filters and opening a second level are refused, and the screen is
 * kept on.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.WebLoginActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tasks.DownloadCollectionTask;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.tasks.EdicolaDetailsImageLoaderTask;
import it.gear.mobilereplica.tasks.HandlePurchaseTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel2Task;
import it.gear.mobilereplica.tasks.RetrieveIssueDetailsTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.widgets.TextProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc The class implements the Edicola functionality for Mobile Replica
 * 
 */
@SuppressLint({ "InflateParams", "NewApi" })
public class EdicolaFragment extends EdicolaMasterGridFragment implements Callbacks.EdicolaListener, PurchaseManager.PurchaseProcedureListener, Callbacks.DownloadBackgroundImageListener {

	// First-level grid inside the swipe layout. It is null until initEdicolaLayout runs, so
	// callbacks check it before invalidating.
	private GridView mEdicolaGrid;
	private TextView warning;
	// Static, so the last second-level title carries over to new instances; updateScreenTitle
	// reuses it when issues is empty.
	private static String title;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	// Collection-wide downloads started by long press and matched by collection hash. The list is
	// created lazily in updateDataToShow's background step, so it is null before the first load.
	private ArrayList<DownloadCollectionTask> mCollectionDownloadQueue;

	private ImageAdapter mGridAdapter;
	// hash, imageUrls, categorizedDownloaded and categorizedIssuesCovers run in parallel: index
	// [category][position] in each describes the same first-level cell. imageUrls holds a full URL
	// while the cover is still to load, "NoLoad" once it is present, and "NoLoad--Error" after a
	// failed load.
	private Vector<Vector<String>> hash;
	private Vector<Vector<String>> imageUrls;
	// True means the cover is still being fetched, so getView shows the spinner;
	// onImageLoadingComplete flips it to false.
	private Vector<Vector<Boolean>> categorizedDownloaded;
	private Vector<Vector<Bitmap>> categorizedIssuesCovers;
	// Screen diagonal in inches, computed in onAttach; it picks cell margins and the second-level
	// title layout.
	private double diagonalInch;
	// downloadedCovers counts second-level covers and downloadedCoversLvl1 first-level ones. The
	// latter starts at the number of covers already cached, so loading is complete when it reaches
	// products.size().
	private int downloadedCovers = 0;
	private int downloadedCoversLvl1 = 0;
	// Sizes the batch each cover loader starts with: 8 + 8 / 2 = 12 on the first restore, and 8 /
	// 2 = 4 for lazy loads after scrolling.
	private int grid1VisibleThreshold = 8;
	private int coverToLoadBefore = 2;// number of cover to load before to be visible
	// Time of the last processIssue launch; with checkTimeDiff set, launches less than 6000 ms
	// apart are dropped.
	private long lastPDFShownTime = 0L;
	private boolean isTablet = true;
	// Gates the spinner animation in getView. updateScreenData sets it at first level when
	// products exist; it is cleared when a second level opens.
	private boolean activateSpinner;
	// mReloadOnBack makes an empty second-level result show a dialog and go back, instead of
	// falling back to the product list.
	public boolean mFirstLevel = true;
	public boolean mReloadOnBack = false;

	private Vector<Product> products;
	private Vector<Vector<Product>> categorizedProducts;
	// Becomes false when updateDataToShow meets a product without a cached cover, and becomes true
	// again only when onImageLoadingComplete reports every cover loaded.
	private boolean allCoversDownloaded = true;
	private Vector<EdicolaDetailsImageLoaderTask> runningImageLoaderTasks;
	// Positions already counted, so a cover delivered twice for the same position raises the
	// counters only once.
	private Vector<Integer> downloadedCoversIndexes = new Vector<Integer>();
	// One flag per issue, true while the issue is not yet downloaded; it drives the download icon.
	private Vector<Boolean> downloaded;
	// One entry per running first-level download or open, keyed by product code and last-issue
	// hash. getView uses it to reattach progress bars after cells are recycled.
	private Vector<DownloadProgressInfo> downloadProgressInfo;
	// Self reference for use inside anonymous classes, where this means the inner object.
	private EdicolaFragment edicola = this;
	// Set when a tap stops an ongoing refresh; onEdicolaLoaded then skips resetting the product
	// variables.
	private boolean taskCanceled = false;

	// Product code chosen for purchase or download, and the purchase URL found for it.
	// startPurchaseProcedure fills the URL and onPurchaseFlowFinished reads it.
	private String mPurchaseProdCode, mPurchaseProdUrl;

	/**
	 * Helper method which determines if at least one download is in progress
	 */
	public boolean checkDownloadInProgress() {
		// Covers first-level, second-level and collection downloads, and null lists count as
		// empty. Callers use it to block refresh, search, filters and opening a second level;
		// removeDownloadTask uses it to release the keep-screen-on flag.
		return (downloadProgressInfo != null && downloadProgressInfo.size() > 0) ||
			(mLvl2DownloadProgressInfo != null && mLvl2DownloadProgressInfo.size() > 0) ||
			(mCollectionDownloadQueue != null && mCollectionDownloadQueue.size() > 0);
	}

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);
		// The diagonal is sqrt(w² + h²) / densityDpi. Example: 1080 × 1920 px at 480 dpi gives
		// sqrt(1166400 + 3686400) ≈ 2202.9 px, which is about 4.59 inches.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		isTablet = Common.isTablet(activity);
		double x = Math.pow(metrics.widthPixels, 2);
		double y = Math.pow(metrics.heightPixels, 2);
		double diagonalPixels = Math.sqrt(x + y);
		diagonalInch = diagonalPixels / metrics.densityDpi;
		// Loads the data for the current level as soon as the fragment is attached;
		// updateDataToShow fills the cover vectors on a background thread.
		if (mFirstLevel)
		{
			updateDataToShow();
		} else
		{
			updateDetailDataToShow();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		if (mFirstLevel)
		{
			// At first level the fragment's view is the swipe layout itself, built or reused by
			// initEdicolaLayout; the second level uses the parent's view.
			initEdicolaLayout(inflater);
			return mSwipeRefreshLayout;
		} else
		{
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try
		{
			updateScreenData();
			// Remembers the FrameLayout that hosts this fragment's view, because refresh,
			// configuration changes and onDestroyView swap children inside it. At second level it
			// is read again on each start.
			if ((fragmentLayout == null || !mFirstLevel) &&
					getView() != null && getView().getParent() != null)
			{
				fragmentLayout = (FrameLayout) getView().getParent();
			}

		} catch (Exception e)
		{
			e.getMessage();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Consumed once: the flag is cleared after starting, so the purchase is not launched again
		// on the next resume.
		if (DataHolder.mStartPurchaseProcedures)
		{
			startPurchaseProcedure();
			DataHolder.mStartPurchaseProcedures = false;
		}
	}

	@Override
	public void onDestroy() {
		// Clears the saved search so the next instance starts unfiltered, and cancels cover loader
		// tasks still running for this grid.
		DataHolder.mSearchFilter = null;
		try
		{
			cancelImageLoadingTasks();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (fragmentLayout != null)
		{
			// Dropping mSwipeRefreshLayout makes initEdicolaLayout inflate a fresh layout when the
			// view is recreated, since it only inflates while the field is null.
			mSwipeRefreshLayout = null;
			fragmentLayout.removeAllViews();
			fragmentLayout = null;
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// First level rebuilds the grid for the new configuration inside the same container: stop
		// the refresh indicator, empty the container, rewire the swipe layout, then add it back.
		if (mFirstLevel)
		{
			if (isRefreshing())
			{
				mSwipeRefreshLayout.setRefreshing(false);
			}
			if (fragmentLayout != null)
			{
				// Emptying the container detaches the reused swipe layout; addView throws for a
				// view that still has a parent.
				fragmentLayout.removeAllViews();
			}
			initEdicolaLayout(getActivity().getLayoutInflater());
			fragmentLayout.addView(mSwipeRefreshLayout);
		} else
		{
			if (fragmentLayout != null)
			{
				fragmentLayout.removeAllViews();
			}
			// Second level only empties the container and resets the parent's grid state.
			resetFragmentVariables();
		}
		updateScreenTitle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result is handled here and not passed on to super. A REFRESH extra reloads the
		// list without the swipe indicator.
		if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				if (data != null && data.getBooleanExtra("REFRESH", false))
				{
					onRefreshEdicola(false, null);
				}
				return;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First Level: products
	 */
	public void updateDataToShow()
	{
		try
		{
			mFirstLevel = true;
			updateBackgroundImage(null);
			if (getActivity() == null)
			{
				return;
			}
			// Stops covers still loading for the old list before the vectors below are replaced.
			cancelImageLoadingTasks();
			products = DataHolder.mEdicolaProducts;
			// Message priority: a set DataHolder.sBeaconId wins over the store-error text, which
			// wins over the plain empty text.
			if (products == null || products.size() < 1)
			{
				String msg;
				if (DataHolder.mShowGoogleError) {
					msg = getString(R.string.edicola_empty_google_warning);
				} else {
					msg = getString(R.string.edicola_empty_warning);
				}
				if (StringUtils.isNotEmpty(DataHolder.sBeaconId))
				{
					msg = getString(R.string.edicola_empty_filter_warning);
				}

				showErrorInEdicola(msg, false);

				if (isRefreshing())
				{
					mSwipeRefreshLayout.setRefreshing(false);
				}
				// Releases any orientation lock taken by onRefreshEdicola, because the reload has
				// ended.
				if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER)
				{
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				getActivity().setTitle(R.string.edicola_title);
				getActivity().invalidateOptionsMenu();
				return;
			}
			if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.getVisibility() == GridView.GONE)
			{
				mSwipeRefreshLayout.setVisibility(GridView.VISIBLE);
			}
			warning = (TextView) getActivity().findViewById(R.id.empty_message);
			if (warning != null)
			{
				warning.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}
			// A single category holding the product vector itself, so category index 0 matches the
			// adapter created in initEdicolaLayout.
			categorizedProducts = new Vector<Vector<Product>>();
			categorizedProducts.add(products);

			new AsyncTask<Void, Void, Void>(){

				ProgressDialog mProgressDialog;

				@Override
				protected void onPreExecute() {
					try
					{
						// Modal, non-cancelable wait dialog, dismissed in onPostExecute.
						mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_wait_message), true, false);
						// Rebuilds the first-level layout when the container is empty or its first
						// child is a FrameLayout or LinearLayout.
						if (fragmentLayout != null &&
								((fragmentLayout.getChildCount() > 0
								&& (fragmentLayout.getChildAt(0) instanceof FrameLayout
								|| fragmentLayout.getChildAt(0) instanceof LinearLayout))
								|| fragmentLayout.getChildCount() == 0))
						{
							fragmentLayout.removeAllViews();
							initEdicolaLayout(getActivity().getLayoutInflater());
							fragmentLayout.addView(mSwipeRefreshLayout);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					try
					{
						// Resets the counters and rebuilds all four parallel vectors from scratch.
						// downloadProgressInfo and the collection queue are only created when
						// null, so running downloads stay tracked across a reload.
						downloadedCovers = 0;
						handleLoadTask = false;
						downloadedCoversLvl1 = 0;
						runningImageLoaderTasks = null;
						imageUrls = new Vector<Vector<String>>();
						hash = new Vector<Vector<String>>();
						downloadedCoversIndexes = new Vector<Integer>();
						categorizedDownloaded = new Vector<Vector<Boolean>>();
						categorizedIssuesCovers = new Vector<Vector<Bitmap>>();
						if (downloadProgressInfo == null)
						{
							downloadProgressInfo = new Vector<DownloadProgressInfo>();
						}
						if (mCollectionDownloadQueue == null)
						{
							mCollectionDownloadQueue = new ArrayList<DownloadCollectionTask>();
						}
						for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); ++i) {
							Vector<String> imagesUrlVectorToShow = new Vector<String>();
							Vector<String> hashToShow = new Vector<String>();
							Vector<Boolean> downloadedToShow = new Vector<Boolean>();
							Vector<Bitmap> imagesToShow = new Vector<Bitmap>();
							Vector<Product> productVector = categorizedProducts.get(i);
							for (int j = 0; j < productVector.size(); ++j) {
								hashToShow.add(categorizedProducts.get(i).get(j).getCoverFileName());
								byte[] cover = categorizedProducts.get(i).get(j).getCover();
								if (cover == null) {//image is not present: will be auto-downloaded
									allCoversDownloaded = false;
									// Full cover URL on the base URL. The placeholder is shown,
									// and the true flag keeps the spinner until the loader
									// delivers.
									imagesUrlVectorToShow.add(DataHolder.mBaseUrl + categorizedProducts.get(i).get(j).getImageUrl());
									imagesToShow.add(BitmapFactory.decodeResource(getResources(), R.drawable.place_holder));
									downloadedToShow.add(true);
								} else {

									// Cached bytes are decoded here and counted as already loaded.
									// Example: 10 products with 6 cached start
									// downloadedCoversLvl1 at 6, so four loader results complete
									// the set.
									Bitmap bmp = BitmapFactory.decodeByteArray(cover, 0, cover.length);
									imagesUrlVectorToShow.add("NoLoad");//so it won't be downloaded again
									downloadedCoversLvl1++;
									imagesToShow.add(bmp);
									downloadedToShow.add(false);//already downloaded
								}
							}
							imageUrls.add(imagesUrlVectorToShow);
							hash.add(hashToShow);
							categorizedDownloaded.add(downloadedToShow);
							categorizedIssuesCovers.add(imagesToShow);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try
					{
						// Starts the cover loaders only when at least one product lacked a cached
						// cover.
						if (!allCoversDownloaded)
						{
							restoreCoversDownload();
						}
						updateScreenData();
						if (mGridAdapter != null)
						{
							mGridAdapter.notifyDataSetChanged();
						}
						mProgressDialog.dismiss();
						if (isRefreshing())
						{
							mSwipeRefreshLayout.setRefreshing(false);
						}
						// Orientation is released 500 ms later, and only when the activity's case
						// view is not shown.
						new Handler().postDelayed(new Runnable(){

							@Override
							public void run() {
								if (getActivity() != null && !((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
								{
									getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
								}
							}

						}, 500);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void cancelEdicola1ImageLoadingTasks() {
		// i stays 0: each pass cancels and removes the head task until the vector is empty. The
		// field is then nulled, which also stops startNewCoverLazyDownloadTask from recording new
		// tasks.
		int i = 0;
		while (runningImageLoaderTasks != null && i < runningImageLoaderTasks.size())
		{
			runningImageLoaderTasks.get(i).cancel(true);
			runningImageLoaderTasks.remove(i);
		}
		runningImageLoaderTasks = null;
	}

	/**
	 * Second Level: issues.
	 */
	public void updateDetailDataToShow()
	{
		try
		{
			// Stops first-level cover loaders before switching to the issue list.
			cancelEdicola1ImageLoadingTasks();
			// DataHolder.issues hands over a new issue list once and is nulled after use below. A
			// later call without a new list reuses the current issues.
			if (DataHolder.issues != null)
			{
				issues = DataHolder.issues;
			}
			if (issues == null || issues.length == 0)
			{
				// With mReloadOnBack set, as after applyCategoryFilter, an empty list shows a
				// dialog that goes back. Otherwise the product backup is restored and the first
				// level is shown.
				if (mReloadOnBack)
				{
					MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
							getString(R.string.no_documents),
							getString(R.string.button_ok),
							new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									getActivity().onBackPressed();
								}
							});
					mrDialog.show();
				} else
				{
					products = MobileReplicaController.getEdicolaProductsBackup();
					updateDataToShow();
				}
				return;
			}
			// From here the fragment is at second level; handleLoadTask and noMoreImagedownload
			// are reset for the new list.
			mFirstLevel = false;
			downloadedCovers = 0;
			handleLoadTask = true;
			noMoreImagedownload = false;
			downloadedCoversIndexes = new Vector<Integer>();
			String imgHash[] = new String[issues.length];
			String imgUrl[] = new String[issues.length];
			Vector<String> titles = new Vector<String>();
			Vector<String> fileNames = new Vector<String>();
			Vector<Bitmap> images = new Vector<Bitmap>();
			downloaded = new Vector<Boolean>();
			Vector<Boolean> showIcon = new Vector<Boolean>();
			mLvl2DownloadProgressInfo = new Vector<DownloadProgressInfo>();
			// Day, full month name in the default locale, and four-digit year.
			String pattern = "d MMMM, yyyy";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
			for (int i = 0; i < issues.length; i++)
			{
				fileNames.add(issues[i].getPdfFileName());
				String title = issues[i].getIssueTitle();
				if (issues[i].getIssueTitleSuffix() != null && issues[i].getIssueTitleSuffix().length() > 0)
				{
					title += " (" + issues[i].getIssueTitleSuffix() + ")";
				}
				String date;
				// A year above 2100 is not shown as a date; only the issue year follows the title.
				if (Common.getYearFromDate(issues[i].getIssueDate()) > 2100)
				{
					date = title + "\n" + issues[i].getIssueYear();
				} else
				{
					date = title + "\n" + simpleDateFormat.format(issues[i].getIssueDate());
				}
				// Tablets and screens of at least 6.5 inches get two leading spaces. Smaller
				// phones also lower gridVisibleThreshold to 6.
				if (isTablet || diagonalInch >= 6.5)
				{//better view for tablets or large screens
					titles.add("  " + date);
				} else
				{//smaller view for normal smartphone (up to 6,5 inches)
					titles.add(date);
					gridVisibleThreshold = 6;
				}
				Bitmap cover;
				byte[] coverRecalled = issues[i].getCover();
				// Missing cover: the placeholder is shown and the URL is kept for fetching. Cached
				// cover: it is decoded now and marked NoLoad.
				if (coverRecalled == null)
				{
					cover = BitmapFactory.decodeResource(getResources(), R.drawable.place_holder);
					imgUrl[i] = DataHolder.mBaseUrl + issues[i].getImageUrl();
				} else
				{
					cover = BitmapFactory.decodeByteArray(coverRecalled, 0, coverRecalled.length);
					imgUrl[i] = "NoLoad";
				}
				imgHash[i] = issues[i].getCoverFileName();
				images.add(cover);
				// Inverted flag: true means not yet downloaded, so the download icon shows.
				downloaded.add(!issues[i].isAlreadyDownloaded());
				showIcon.add(coverRecalled == null);
			}
			DataHolder.issues = null;
			// The initial item count is capped at gridVisibleThreshold. With a threshold of 6, 20
			// issues show 6 cells first and 4 issues show 4.
			if (issues.length > gridVisibleThreshold)
			{
				setItemsCount(gridVisibleThreshold);
			} else
			{
				setItemsCount(issues.length);
			}
			setImagesTitles(titles);
			setFileNames(fileNames);
			setImagesToShow(images);
			setShowIcon(showIcon);
			setShowDownloadIcon(downloaded);
			setImageUrls(imgUrl);
			setHash(imgHash);
			startAnimatedSpinner();
			updateScreenData();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadFinishedSuccessfully(int index, int downloadMode, String prodCode, String hash) {
		// Mode 1 is the first-level download. It marks every product with this code in the grid as
		// downloaded, and also the DataHolder product found by hash. Other modes address the issue
		// at index and clear its download icon.
		if (downloadMode == 1) {
			for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); ++i) {
				Vector<Product> productVector = categorizedProducts.get(i);
				for (int j = 0; j < productVector.size(); ++j) {
					if (categorizedProducts.get(i).get(j).getProductCode().equals(prodCode)) {
						categorizedProducts.get(i).get(j).setDownloaded(true);
						int currentProductIndex = Common.getProductIndexFromHash(DataHolder.mEdicolaProducts, hash);
						if (currentProductIndex != -1)
						{
							DataHolder.mEdicolaProducts.get(currentProductIndex).setDownloaded(true);
						}
						mGridAdapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			downloaded.setElementAt(false, index);
			issues[index].setAlreadyDownloaded(true);
			setShowDownloadIcon(downloaded);
		}
		// Drops the progress entry and may release the keep-screen-on flag.
		removeDownloadTask(index, prodCode, hash, null);
		invalidateGridView();
	}

	@Override
	public synchronized void removeDownloadTask(int index, String prodCode, String hash, DownloadPdfTask downloadPdfTask) {
		// First-level entries are matched by product code; only the first match is handled.
		for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); ++i)
		{
			if (downloadProgressInfo.get(i).getCode().equals(prodCode))
			{
				// When a task is given, the entry is replaced by a new one carrying only code,
				// hash and view holder and moved to the end, so the download stays tracked.
				if (downloadPdfTask != null)
				{
					DownloadProgressInfo mInfo = new DownloadProgressInfo();
					mInfo.setCode(prodCode);
					mInfo.setHash(hash);
					mInfo.setEdicolaViewHolder(downloadProgressInfo.get(i).getEdicolaViewHolder());
					downloadProgressInfo.remove(i);
					downloadProgressInfo.add(mInfo);
				} else
				{
					// Without a task, an on-hold entry drops the cached product list, and
					// showErrorInEdicola with reload set rebuilds the first level.
					if (downloadProgressInfo.get(i).isOnHold())
					{
						DataHolder.mEdicolaProducts = null;
						showErrorInEdicola(getString(R.string.edicola_empty_warning), true);
					}
					downloadProgressInfo.remove(i);
				}
				break;
			}
		}
		// Second-level entries are matched by grid position, not by code.
		for (int i = 0; mLvl2DownloadProgressInfo != null && i < mLvl2DownloadProgressInfo.size(); ++i)
		{
			if (mLvl2DownloadProgressInfo.get(i).getPosition() == index)
			{
				if (downloadPdfTask != null)
				{
					DownloadProgressInfo mInfo = new DownloadProgressInfo();
					mInfo.setCode(prodCode);
					mInfo.setHash(hash);
					mInfo.setPosition(index);
					mInfo.setViewHolder(mLvl2DownloadProgressInfo.get(i).getViewHolder());
					mLvl2DownloadProgressInfo.remove(i);
					mLvl2DownloadProgressInfo.add(mInfo);
				} else
				{
					// An on-hold second-level entry shows a credentials toast before removal.
					if (mLvl2DownloadProgressInfo.get(i).isOnHold())
					{
						Toast.makeText(getActivity(), getString(R.string.check_credentials), Toast.LENGTH_SHORT).show();
					}
					mLvl2DownloadProgressInfo.remove(i);
				}
				break;
			}
		}
		try
		{
			// The screen may sleep again once no download of any kind remains; downloadPdf sets
			// the flag.
			if (!checkDownloadInProgress())
			{
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception e)
		{
			e.getMessage();
		}
	}

	public void updateScreenTitle() {
		if (getActivity() == null)
		{
			return;
		}
		warning = (TextView) getActivity().findViewById(R.id.empty_message);
		if (!mFirstLevel)
		{
			if (issues != null && issues.length != 0)
			{
				// The title comes from the first issue's product; with no issues the static title
				// keeps its previous value.
				title = issues[0].getProdTitle();
			}
			getActivity().setTitle(title);
			for (int i = 0; i < issues.length && issues != null; i++)
			{
				// An issue marked downloaded whose stored cover PDFController no longer finds is
				// reset, so its download icon returns.
				if (issues[i].isAlreadyDownloaded())
				{
					if (PDFController.getInstance().getIssueCover(getActivity(), issues[i].getId()) == null)
					{//not present
						issues[i].setAlreadyDownloaded(false);
						downloaded.setElementAt(true, i);
						setShowDownloadIcon(downloaded);
					}
				}
			}
			if (warning != null)
			{
				warning.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}
			invalidateGridView();
		} else
		{
			if (warning != null && products != null && products.size() > 0)
			{
				warning.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}
			for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); ++i) {
				Vector<Product> productVector = categorizedProducts.get(i);
				for (int j = 0; j < productVector.size(); ++j) {
					// Same check at first level, using the stored issue info: a product whose
					// details are gone becomes not downloaded again and loses its details.
					if (categorizedProducts.get(i).get(j).isDownloaded() && categorizedProducts.get(i).get(j).getProductDetails() != null)
					{
						if (PDFController.getInstance().getIssueInfo(getActivity(), categorizedProducts.get(i).get(j).getProductDetails().getId()) == null)
						{//not present
							categorizedProducts.get(i).get(j).setDownloaded(false);
							categorizedProducts.get(i).get(j).setProductDetails(null);
							mGridAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		((MobileReplicaActivity) getActivity()).toggleDrawerIndicator();
	}

	/**
	 * From the position in the single category / grid adapter to the position in the whole products vector.
	 * @param categoryPosition
	 * @param productPosition
	 */
	public int getProductPosition(int categoryPosition, int productPosition) {
		// Matches on product code and last-issue hash and returns the first hit; it returns -1
		// when nothing matches or any lookup throws. Because updateDataToShow stores products
		// itself as category 0, a position usually maps to itself.
		try
		{
			int i = 0;
			while (products != null && i < products.size())
			{
				if (products.get(i).getProductCode().equals(categorizedProducts.get(categoryPosition).get(productPosition).getProductCode()) &&
						products.get(i).getLastIssue().getLastIssueHash().equals(categorizedProducts.get(categoryPosition).get(productPosition).getLastIssue().getLastIssueHash()))
				{
					return i;
				}
				i++;
			}
		} catch (Exception e)
		{
			e.getMessage();
		}
		return -1;
	}

	@Override
	public boolean onImageLoadingComplete(int categoryIndex, final int position, final Bitmap bm, final String imageUri) {
		// A result is applied only when its URI still contains the image URL of the issue now at
		// that position.
		if (!mFirstLevel && issues != null && issues.length > position && imageUri.contains(issues[position].getImageUrl()))
		{
			issues[position].setCover(Common.convertBitmapToByteArray(getActivity(), bm));
			if (!downloadedCoversIndexes.contains(position))
			{
				downloadedCoversIndexes.add(position);
				downloadedCovers++;
			}
			// Once every issue has a cover, the lazy-load scroll listener is removed, and true
			// tells the caller that loading is complete.
			if (downloadedCovers >= issues.length && getActivity() != null)
			{
				setGridLoadOnScrollListener(null);
				return true;
			}
		} else
		{
			if (mFirstLevel)
			{
				int productPosition = getProductPosition(categoryIndex, position);
				if (products != null && productPosition != -1 && imageUri.contains(products.get(productPosition).getImageUrl()))
				{
					byte[] cover = Common.convertBitmapToByteArray(getActivity(), bm);
					products.get(productPosition).setCover(cover);
					// The stored cover is replaced. It is deleted first, then inserted as the
					// product cover when the last issue has no cover file name or a different one;
					// otherwise it is kept on the last issue instead.
					if (cover != null)
					{
						MobileReplicaController.getNewInstance().deleteProductCover(getActivity(), products.get(productPosition).getProductCode());
						if (products.get(productPosition).getLastIssue() != null)
						{
							if (products.get(productPosition).getLastIssue().getCoverFileName() == null ||
									!products.get(productPosition).getLastIssue().getCoverFileName().equals(products.get(productPosition).getCoverFileName()))
							{
								MobileReplicaController.getNewInstance().insertProductCover(getActivity(), products.get(productPosition).getProductCode(), cover);
							} else
							{
								products.get(productPosition).getLastIssue().setCover(cover);
							}
						}
					}
					// Updates the cell bitmap and stops its spinner, then saves the product list
					// as the backup.
					categorizedIssuesCovers.get(categoryIndex).setElementAt(bm, position);
					categorizedDownloaded.get(categoryIndex).setElementAt(false, position);
					MobileReplicaController.setEdicolaProductsBackup(products);

					if (!downloadedCoversIndexes.contains(productPosition))
					{
						downloadedCoversIndexes.add(productPosition);
						downloadedCoversLvl1++;
					}
					// Loading is complete when first-level covers, cached plus loaded, reach the
					// product count.
					if (downloadedCoversLvl1 >= products.size())
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public void renewSession(String searchString){
		if (getActivity() == null)
		{
			return;
		}
		// The offline dialog shows only when a list is already present; the empty case gets the
		// offline error further down.
		if (!SettingsController.isOnline(getActivity()) && products != null)
		{
			MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
					getString(R.string.connection_problem_message));
			mrDialog.show();
		}
		// Nothing to do when a list is loaded and neither a forced reload nor a filter change is
		// pending. onRefreshEdicola and updateScreenData set those flags to get past this check.
		if (((products != null && products.size() > 0) || (issues != null && issues.length > 0))
				&& !DataHolder.mShouldReloadEdicola && !DataHolder.sFiltreChanged)
		{
			return;
		}
		products = null;
		categorizedProducts = null;
		issues = null;
		mFirstLevel = true;
		String[] credentials = MobileReplicaController.getNewInstance().getUserData(getActivity());
		if (!SettingsController.isOnline(getActivity()))
		{
			if (isRefreshing())
			{
				mSwipeRefreshLayout.setRefreshing(false);
			}
			showErrorInEdicola(getString(R.string.connectivity_error_message), false);
			return;
		}
		// credentials[0] is the user and credentials[1] is passed to the loader. The string "null"
		// in both means no stored login, so the user becomes empty.
		if (credentials[0].equals("null") && credentials[1].equals("null"))
		{
			DataHolder.mUser = "";
		} else
		{
			DataHolder.mUser = credentials[0];
		}
		// Runs on the thread pool with this fragment as listener; the reload and filter flags are
		// consumed once the load has started.
		new LoadEdicolaLevel1Task(getActivity(), this, credentials[1], searchString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (DataHolder.sFiltreChanged)
		{
			DataHolder.sFiltreChanged = false;
		}
		if (DataHolder.mShouldReloadEdicola)
		{
			DataHolder.mShouldReloadEdicola = false;
		}
	}

	public void resetProductsVariables() {
		products = null;
		categorizedProducts = null;
		issues = null;
	}

	@Override
	public void onEdicolaLoaded() {
		try
		{
			// Products are reset unless a tap cancelled the refresh; updateDataToShow then reads
			// the list from DataHolder.
			if (!taskCanceled)
			{
				taskCanceled = false;
				resetProductsVariables();
			}
			updateDataToShow();
			updateScreenData();
			((MobileReplicaActivity) getActivity()).onEdicolaReloaded();
		} catch (Exception e)
		{
			e.getMessage();
		}
	}

	@Override
	public void showErrorInEdicola(String message, boolean reloadProducts) {
		// Any error returns the fragment to the first level.
		mFirstLevel = true;
		// With reload set, updateDataToShow shows the list, or the empty warning when DataHolder
		// has none.
		if (reloadProducts)
		{
			updateDataToShow();
			return;
		}
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setVisibility(LinearLayout.GONE);
		}
		if (getActivity() == null)
		{
			return;
		}
		warning = (TextView) getActivity().findViewById(R.id.empty_message);
		if (warning != null)
		{
			// The whole message is set in bold.
			SpannableString spannableString = new SpannableString(message);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			warning.setText(spannableString);
			warning.setVisibility(View.VISIBLE);
		}
		LinearLayout mainLayout = (LinearLayout) getActivity().findViewById(R.id.message_holder);
		Button buttonRetry = (Button) mainLayout.findViewById(R.id.retry_button);
		buttonRetry.setVisibility(View.VISIBLE);
		// Retry starts a fresh session without search text.
		buttonRetry.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				renewSession(null);
			}
		});
		// While the close-search control is shown, the retry button is hidden.
		if (DataHolder.showCloseSearch)
		{
			buttonRetry.setVisibility(View.GONE);
			((MobileReplicaActivity) getActivity()).toggleDrawerIndicator();
		}
	}

	@Override
	public void onIssueInfoLoaded(final Issue mIssue, final int mPosition, boolean keepConnection, final View mGridCell, final int mDownloadMode) {
		// keepConnection or mode 1 means a download, and mode 1 first attaches the details to the
		// matching product. Otherwise only mode 2 (preview) acts: it opens the issue directly with
		// the 6-second repeat guard on.
		if (keepConnection || mDownloadMode == 1)
		{
			try
			{
				if (mDownloadMode == 1)
				{
					for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); ++i) {
						Vector<Product> productVector = categorizedProducts.get(i);
						for (int j = 0; j < productVector.size(); ++j) {
							if (productVector.get(j).getProductCode().equals(mIssue.getProdCode()) &&
									productVector.get(j).getLastIssue().getLastIssueHash().equals(mIssue.getLastIssueHash()))
							{
								productVector.get(j).setProductDetails(mIssue);
								// No PDF, or a render style past the third ordinal: the issue
								// takes the product's cover.
								if (mIssue.getPdfSize() == 0 || mIssue.getRenderStyle().ordinal() > 2)
								{
									//if there is no PDF the cover must be set
									mIssue.setCover(productVector.get(j).getCover());
								}
								break;
							}
						}
					}
				}
				// 5 × 1024 × 1024 = 5,242,880 bytes. Larger files off Wi-Fi ask first and download
				// only on confirm.
				if (mIssue.getPdfSize() > 1024 * 1024 * 5
						&&
						!SettingsController.wifiConnection(getActivity()))
				{//if wifi is Off and file size is more than 5Mb user is asked confirmation
					View.OnClickListener confirmListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							downloadPdf(mGridCell, mIssue, mPosition, mDownloadMode);
						}
					};
					MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
							getString(R.string.download_pdf_confirm), getString(R.string.button_continue),
							confirmListener, getString(R.string.button_cancel), null);
					mrDialog.show();
				} else if (!MRConstants.STREAM_MODE.contains(mIssue.getRenderStyle())
						&& mIssue.getRenderStyle() != MRConstants.RenderStyle.WEBAPP)
				{
					//load pdf
					downloadPdf(mGridCell, mIssue, mPosition, mDownloadMode);
				} else
				{//if it's stream mode don't download any PDF
					// Stream and web-app styles skip the PDF: the issue is stored, treated as
					// finished and opened.
					mGridCell.findViewById(R.id.download_progressBar).setVisibility(View.GONE);
					PDFController.getInstance().insertIssue(getActivity(), mIssue);
					onDownloadFinishedSuccessfully(mPosition, mDownloadMode, mIssue.getProdCode(), mIssue.getLastIssueHash());
					processIssue(mIssue, false, 0, mPosition, mGridCell);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			try
			{
				if (mDownloadMode == 2)
				{
					mGridCell.findViewById(R.id.download_progressBar).setVisibility(View.GONE);
					processIssue(mIssue, true, 0, mPosition, mGridCell);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRefreshEdicola(boolean showRefresh, final String searchString) {
		try
		{
			// Locks the current orientation during the reload; updateDataToShow or the last cover
			// callback releases it.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else
			{
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			// Forces renewSession past its early return.
			DataHolder.mShouldReloadEdicola = true;
			if (showRefresh)
			{
				// Remembers whether the empty message was visible when the refresh started.
				DataHolder.setShowDialogRefresh(getActivity().findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
				// Posted so the indicator is set after the pending layout pass, and only when
				// online.
				mSwipeRefreshLayout.post(new Runnable(){
					@Override
					public void run() {
						if (SettingsController.isOnline(getActivity()))
						{
							mSwipeRefreshLayout.setRefreshing(true);
						}
					}
				});
			}
			products = null;
			// At second level the issue list is discarded too. The container is emptied when it
			// holds nothing, or a GridView or LinearLayout first, so the first-level layout can be
			// added back.
			if (!mFirstLevel)
			{
				issues = null;
				DataHolder.issues = null;
				if ((fragmentLayout.getChildCount() > 0 && (fragmentLayout.getChildAt(0) instanceof GridView
						|| fragmentLayout.getChildAt(0) instanceof LinearLayout))
						|| fragmentLayout.getChildCount() == 0)
				{
					fragmentLayout.removeAllViews();
				}
			}
			renewSession(searchString);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void orderScreenContent(int indexMenu) {
		MobileReplicaController controller = MobileReplicaController.getNewInstance();
		// Menu indexes 4, 5 and 6 follow the same path with their own order code; other indexes
		// are ignored. An empty product list stops the reorder even at second level. With
		// save_last_oder false, 5 is stored instead of the chosen order.
		if (indexMenu == 4)
		{
			if (products == null || products.size() == 0)
			{
				return;
			}
			DataHolder.currentOrder = 4;
			if (getResources().getBoolean(R.bool.save_last_oder))
			{
				getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
						.putInt("OrderType", DataHolder.currentOrder).commit();
			} else
			{
				getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
						.putInt("OrderType", 5).commit();
			}
			// The reordered list is written to DataHolder first because updateDataToShow and
			// updateDetailDataToShow read their lists from there.
			if (mFirstLevel)
			{
				products = controller.orderProducts(getActivity(), products, 4);
				DataHolder.mEdicolaProducts = products;
				updateDataToShow();
			} else
			{
				issues = controller.orderIssues(issues, 4);
				DataHolder.issues = issues;
				updateDetailDataToShow();
			}
		} else if (indexMenu == 5)
		{
			if (products == null || products.size() == 0)
			{
				return;
			}
			DataHolder.currentOrder = 5;
			if (getResources().getBoolean(R.bool.save_last_oder))
			{
				getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
						.putInt("OrderType", DataHolder.currentOrder).commit();
			} else
			{
				getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
						.putInt("OrderType", 5).commit();
			}
			if (mFirstLevel)
			{
				products = controller.orderProducts(getActivity(), products, 5);
				DataHolder.mEdicolaProducts = products;
				updateDataToShow();
			} else
			{
				issues = controller.orderIssues(issues, 5);
				DataHolder.issues = issues;
				updateDetailDataToShow();
			}
		} else if (indexMenu == 6)
		{
			if (products == null || products.size() == 0)
			{
				return;
			}
			DataHolder.currentOrder = 6;
			if (getResources().getBoolean(R.bool.save_last_oder))
			{
				getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
						.putInt("OrderType", DataHolder.currentOrder).commit();
			} else
			{
				getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
						.putInt("OrderType", 5).commit();
			}
			if (mFirstLevel)
			{
				products = controller.orderProducts(getActivity(), products, 6);
				DataHolder.mEdicolaProducts = products;
				updateDataToShow();
			} else
			{
				issues = controller.orderIssues(issues, 6);
				DataHolder.issues = issues;
				updateDetailDataToShow();
			}
		}
	}

	private void downloadPdf(final View item, final Issue mIssue, final int mPosition, final int mDownloadMode) {
		// Modes 1 and 2 come from the first-level grid and use EdicolaViewHolder with
		// downloadProgressInfo. Any other mode is a second-level issue, tracked by position in
		// mLvl2DownloadProgressInfo.
		if (mDownloadMode == 1 || mDownloadMode == 2) {
			EdicolaViewHolder edicolaViewHolder = (EdicolaViewHolder) item.getTag();
			new DownloadPdfTask(getActivity(),
					mIssue,
					mPosition,
					edicola,
					new Callbacks.DownloadProgressListener(){
						@Override
						public void onProgressUpdate(int index, int value, String code) {
							// Progress is ignored once the user has left the first level.
							if (!mFirstLevel) {
								return;
							}
							for (int i = 0; i < downloadProgressInfo.size(); i++) {
								if (downloadProgressInfo.get(i).getCode().equals(code)) {
									downloadProgressInfo.get(i).setLastProgress(value);
									downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setProgress(value);
									// The bar is made visible, on the UI thread, only if the cell
									// still shows this product code, since a recycled cell may now
									// show another product.
									if (downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.getVisibility() == View.GONE) {
										if (downloadProgressInfo.get(i).getCode().equals(downloadProgressInfo.get(i).getEdicolaViewHolder().code)) {
											final DownloadProgressInfo mInfo = downloadProgressInfo.get(i);
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													mInfo.getEdicolaViewHolder().progressBar.setVisibility(View.VISIBLE);
													if (mEdicolaGrid != null) {
														mEdicolaGrid.invalidateViews();
													}
												}
											});
										}
									}
									break;
								}
							}
						}

						@Override
						public void onProgressFinished(int index, String code, boolean onHold) {
							try {
								if (!mFirstLevel) {
									return;
								}
								for (int i = 0; i < downloadProgressInfo.size(); i++) {
									if (downloadProgressInfo.get(i).getCode().equals(code)) {
										// On finish the bar is hidden, and the entry is pointed
										// back at the holder captured when the download began.
										downloadProgressInfo.get(i).setOnHold(onHold);
										downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setVisibility(View.GONE);
										edicolaViewHolder.progressBar.setVisibility(View.GONE);
										downloadProgressInfo.get(i).setEdicolaViewHolder(edicolaViewHolder);
										break;
									}
								}
							} catch (Exception e) {
								e.getMessage();
							}
						}
					},
					mDownloadMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The entry is registered right after launch so progress callbacks and getView can
			// find it by code.
			DownloadProgressInfo mInfo = new DownloadProgressInfo();
			mInfo.setCode(mIssue.getProdCode());
			mInfo.setHash(mIssue.getLastIssueHash());
			mInfo.setEdicolaViewHolder(edicolaViewHolder);
			downloadProgressInfo.add(mInfo);

		} else {
			Level2ViewHolder viewHolder = (Level2ViewHolder) item.getTag();
			// Only when the tapped cell still shows this position; otherwise no download starts.
			if (viewHolder.position == mPosition)
			{
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setTag("");
				viewHolder.progressBar.setProgress(0);
				// Spinner icon size follows the device class.
				if (isTablet)
				{
					viewHolder.spinner.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_spin, null));
				} else
				{
					viewHolder.spinner.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_spin_small, null));
				}
				Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
				viewHolder.spinner.startAnimation(rotate);
				new DownloadPdfTask(getActivity(),
						issues[mPosition],
						mPosition,
						edicola,
						new Callbacks.DownloadProgressListener(){
							@Override
							public void onProgressUpdate(int index, int newProgress, String code) {
								try {
									for (int i = 0; i < mLvl2DownloadProgressInfo.size(); i++) {
										if (mLvl2DownloadProgressInfo.get(i).getPosition() == index) {
											mLvl2DownloadProgressInfo.get(i).setLastProgress(newProgress);
											mLvl2DownloadProgressInfo.get(i).getViewHolder().progressBar.setProgress(newProgress);
											viewHolder.progressBar.setProgress(newProgress);
											if (mLvl2DownloadProgressInfo.get(i).getViewHolder().progressBar.getVisibility() == View.GONE) {
												// Same recycled-cell guard as at first level, using
												// positions instead of codes.
												if (mLvl2DownloadProgressInfo.get(i).getPosition() == mLvl2DownloadProgressInfo.get(i).getViewHolder().position) {
													final DownloadProgressInfo mInfo = mLvl2DownloadProgressInfo.get(i);
													getActivity().runOnUiThread(new Runnable() {
														public void run() {
															mInfo.getViewHolder().progressBar.setVisibility(View.VISIBLE);
															invalidateGridView();
														}
													});
												}
											}
											break;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onProgressFinished(int index, String proCode, boolean onHold) {
								try {
									for (int i = 0; i < mLvl2DownloadProgressInfo.size(); i++) {
										if (mLvl2DownloadProgressInfo.get(i).getPosition() == index) {
											mLvl2DownloadProgressInfo.get(i).getViewHolder().progressBar.setVisibility(View.GONE);
											mLvl2DownloadProgressInfo.get(i).getViewHolder().spinner.clearAnimation();
											mLvl2DownloadProgressInfo.get(i).setOnHold(onHold);
											viewHolder.progressBar.setVisibility(View.GONE);
											viewHolder.spinner.clearAnimation();
											break;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						},
						mDownloadMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				DownloadProgressInfo mInfo = new DownloadProgressInfo();
				mInfo.setPosition(mPosition);
				mInfo.setViewHolder(viewHolder);
				mLvl2DownloadProgressInfo.add(mInfo);
			}
		}
		// Keeps the screen on during downloads; removeDownloadTask clears it once nothing remains.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void processIssue(final Issue mIssue, boolean checkTimeDiff, int categoryIndex, final int mPosition, final View item) {
		try
		{
			if (mIssue.getPdfFileName() == null)
			{//nothing to display: no pdf available
				return;
			} else if (checkTimeDiff && System.currentTimeMillis() - lastPDFShownTime < 6000)
			{
				return;
			}

			// reserved issue with an expired user: try to renew the session first
			if (mIssue.isReserved())
			{
				if (MobileReplicaController.isUserExpired(getContext()))
				{
					Log.d("TAG", "Session is expired");
					if (getResources().getBoolean(R.bool.use_msad_login))
					{
						// Returns only when the web login call reports true; otherwise the issue
						// is opened anyway.
						if (MobileReplicaController.webLogin_MSAD(getContext(), 5725))
						{
							return;
						}
					}
				}
			}
			// Full local path: the app PDF folder for this file name, followed by the name.
			String filePath = PDFController.getInstance().getAppPdfFolderPath(getActivity(),
					mIssue.getPdfFileName()) + mIssue.getPdfFileName();
			// The version check task receives the issue, path, -1, category, position and the
			// time-check flag. It also gets two listeners: one to swap in an updated cover, one
			// for download progress.
			new CheckIssueVersionTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				mIssue,
				filePath,
				-1,
				categoryIndex,
				mPosition,
				checkTimeDiff,
				new Callbacks.IssueVersionUpdateListener(){

					@Override
					public void onIssueVersionUpdated(int categoryIndex, int mPosition, String currentIssueHash, byte[] currentImage,
							Bitmap decodedCover, String issuePriceString) {
						try
						{
							// At first level, position indexes products directly and the category
							// picks the cover vector; at second level, position indexes issues.
							if (mFirstLevel)
							{
								products.get(mPosition).setCover(currentImage);
								if (products.get(mPosition).getLastIssue() != null)
								{
									products.get(mPosition).getLastIssue().setCover(currentImage);
								}
								categorizedIssuesCovers.get(categoryIndex).setElementAt(decodedCover, mPosition);
								MobileReplicaController.setEdicolaProductsBackup(products);
								if (mEdicolaGrid != null)
								{
									mEdicolaGrid.invalidateViews();
								}
							} else
							{
								issues[mPosition].setCover(currentImage);
								changeImageAt(mPosition, decodedCover);
								invalidateGridView();
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				},
				new Callbacks.DownloadProgressListener(){
					@Override
					public void onProgressUpdate(int index, final int newProgress, String code) {
						try
						{
							for (int i = 0; i < downloadProgressInfo.size(); i++) {
								if (downloadProgressInfo.get(i).getCode().equals(code)) {
									downloadProgressInfo.get(i).setLastProgress(newProgress);
									if (mFirstLevel) {
										// Progress 0 marks the start, when the bar becomes
										// visible.
										if (newProgress == 0)
										{
											downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setVisibility(View.VISIBLE);
										}
										downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setProgress(newProgress);
									} else {
										if (newProgress == 0)
										{
											downloadProgressInfo.get(i).getViewHolder().progressBar.setVisibility(View.VISIBLE);
										}
										downloadProgressInfo.get(i).getViewHolder().progressBar.setProgress(newProgress);
									}
									break;
								}
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onProgressFinished(int index, String code, boolean onHold) {
						try
						{
							// Hides the bar on the cell passed in, then on the tracked entry, and
							// removes the entry so getView stops showing progress.
							if (mFirstLevel) {
								((EdicolaViewHolder) item.getTag()).progressBar.setVisibility(View.GONE);
							} else {
								((Level2ViewHolder) item.getTag()).progressBar.setVisibility(View.GONE);
							}
							for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++) {
								if (downloadProgressInfo.get(i).getCode().equals(code)) {
									if (mFirstLevel) {
										downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setVisibility(View.GONE);
									} else {
										downloadProgressInfo.get(i).getViewHolder().progressBar.setVisibility(View.GONE);
									}
									downloadProgressInfo.remove(i);
									break;
								}
							}
						} catch (Exception e)
						{
							e.getMessage();
						}
					}
				});
			// Registers the open as a tracked entry keyed by product code and hash, with the
			// holder type of the current level.
			DownloadProgressInfo mInfo = new DownloadProgressInfo();
			mInfo.setCode(mIssue.getProdCode());
			mInfo.setHash(mIssue.getLastIssueHash());
			if (mFirstLevel)
			{
				mInfo.setEdicolaViewHolder((EdicolaViewHolder) item.getTag());
			} else
			{
				mInfo.setViewHolder((Level2ViewHolder) item.getTag());
			}
			downloadProgressInfo.add(mInfo);

			lastPDFShownTime = System.currentTimeMillis();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void handleItemClickAction(int categoryIndex, final int position, final View item) {
		// Taps are ignored while the activity shows its case view.
		if (getActivity() != null && ((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
		{
			return;
		}
		if (mFirstLevel)
		{
			// During a refresh a tap works only when DataHolder.stopRefresh allows stopping it;
			// taskCanceled then keeps onEdicolaLoaded from resetting products.
			if (isRefreshing()) {
				if (DataHolder.stopRefresh) {
					mSwipeRefreshLayout.setRefreshing(false);
					taskCanceled = true;
				} else {
					return;
				}
			}
			if (categorizedProducts == null || categorizedProducts.get(categoryIndex) == null) {
				return;
			}
			Product currentProduct = categorizedProducts.get(categoryIndex).get(position);
			// Products with several issues open the second level, but not while any download is
			// running.
			if (currentProduct.getIssuesCount() > 1)
			{
				if (checkDownloadInProgress())
				{
					MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
							getString(R.string.download_in_progess_warning));
					mrDialog.show();
					return;
				}
				stopAnimatedSpinner();
				activateSpinner = false;
				new LoadEdicolaLevel2Task(getActivity(), currentProduct, edicola, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// The backup and the categorized list are saved to DataHolder so the first level
				// can be restored after the second.
				MobileReplicaController.setEdicolaProductsBackup(products);
				DataHolder.categorizedProducts = categorizedProducts;
			} else
			{
				Issue issue = currentProduct.getLastIssue();
				if (issue != null && currentProduct.isDownloaded())
				{
					// The cell is the grandparent when that is a RelativeLayout, otherwise the
					// parent; its tag holds the view holder.
					if (item.getParent().getParent() instanceof RelativeLayout)
					{
						processIssue(issue, false, categoryIndex, position, (View) item.getParent().getParent());
					} else
					{
						processIssue(issue, false, categoryIndex, position, (View) item.getParent());
					}
				} else
				{
					// Reserved issues on non-industrial devices, with handle_unblock_end_date on,
					// go to the web login activity when use_msad_login_to_unblock is set (API 16
					// and up only). All other cases start a mode 1 download.
					if (getResources().getBoolean(R.bool.handle_unblock_end_date) &&
							!DeviceStatController.isIndustrialDevice(getActivity()) &&
							issue.isReserved())
					{
						if (getResources().getBoolean(R.bool.use_msad_login_to_unblock))
						{
							LoginDialog loginDialog = new LoginDialog();
							String url = loginDialog.createLoginURL(getActivity());
							Intent intent = new Intent(getContext(), WebLoginActivity.class);
							Bundle b = new Bundle();
							b.putString("url", url);
							intent.putExtras(b);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							{
								ActivityCompat.startActivityForResult(getActivity(), intent, MRConstants.WEB_LOGIN_ACTIVITY_REQUEST_CODE, b);
							}
						} else
						{
							startDownloadProcess(categoryIndex, position, 1, item);
						}
					} else
					{
						startDownloadProcess(categoryIndex, position, 1, item);
					}
				}
			}
		} else
		{
			// Second level: downloaded issues open at once. Others need a connection, and must not
			// already be downloading at this position.
			if (issues[position].isAlreadyDownloaded())
			{
				processIssue(issues[position], false, 0, position, item);
			} else
			{
				if (!SettingsController.isOnline(getActivity()))
				{
					MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(), getString(R.string.connectivity_error_message));
					mrDialog.show();
					return;
				}
				// A cover that failed to load is cleared so it can be fetched again.
				if (getImageUrls()[position].contains("NoLoad--Error"))
				{
					issues[position].setCover(null);
				}
				for (int i = 0; mLvl2DownloadProgressInfo != null && i < mLvl2DownloadProgressInfo.size(); ++i)
				{
					if (mLvl2DownloadProgressInfo.get(i).getPosition() == position)
					{
						return;
					}
				}
				FragmentActivity activity = getActivity();
				// A preview file already on disk with the expected size counts as downloaded: the
				// issue is stored, opened and its download icon cleared.
				if (PDFController.getInstance().checkPreviewFile(activity,
						issues[position].getPdfFileName(), issues[position].getPdfSize()))
				{
					//we have already downloaded the pdf file
					PDFController.getInstance().insertIssue(activity, issues[position]);
					processIssue(issues[position], false, 0, position, item);
					downloaded.setElementAt(false, position);
					issues[position].setAlreadyDownloaded(true);
					setShowDownloadIcon(downloaded);
					invalidateGridView();
				} else if (issues[position].getPdfSize() > 1024 * 1024 * 5
						&&
						!SettingsController.wifiConnection(activity))
				{//if wifi is Off and file size is more than 5Mb user is asked confirmation
					View.OnClickListener confirmListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							downloadPdf(item, issues[position], position, 3);
						}
					};
					MobileReplicaDialog mrDialog = new MobileReplicaDialog(activity,
							getString(R.string.download_pdf_confirm), getString(R.string.button_continue),
							confirmListener, getString(R.string.button_cancel), null);
					mrDialog.show();
				} else {
					if (!MRConstants.STREAM_MODE.contains(issues[position].getRenderStyle())
							&& issues[position].getRenderStyle() != MRConstants.RenderStyle.WEBAPP)
					{
						//load pdf
						if (getResources().getBoolean(R.bool.handle_unblock_end_date) &&
								!DeviceStatController.isIndustrialDevice(getActivity()) &&
								issues[position].isReserved())
						{
							// Reserved issue: it downloads directly while the user session is
							// valid, and otherwise goes through web login when configured.
							if (!MobileReplicaController.isUserExpired(getContext()))
							{
								downloadPdf(item, issues[position], position, 3);
							} else
							{
								if (getResources().getBoolean(R.bool.use_msad_login_to_unblock))
								{
									LoginDialog loginDialog = new LoginDialog();
									String url = loginDialog.createLoginURL(getActivity());
									Intent intent = new Intent(getContext(), WebLoginActivity.class);
									Bundle b = new Bundle();
									b.putString("url", url);
									intent.putExtras(b);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										ActivityCompat.startActivityForResult(getActivity(), intent, MRConstants.WEB_LOGIN_ACTIVITY_REQUEST_CODE, b);
									}
								} else
								{
									downloadPdf(item, issues[position], position, 3);
								}
							}
						} else
						{
							downloadPdf(item, issues[position], position, 3);
						}
					} else
					{//if it's stream mode don't download any PDF
						PDFController.getInstance().insertIssue(activity, issues[position]);
						onDownloadFinishedSuccessfully(position, 3, issues[position].getProdCode(), issues[position].getLastIssueHash());
						processIssue(issues[position], false, 0, position, item);
					}
				}
			}
		}
	}

	// With support_folder_massive_download on, a long press on a multi-issue product toggles a
	// collection download. A hash already queued asks to cancel; otherwise a confirm dialog starts
	// the task.
	private void handleItemLongClickAction(final Product currentProduct) {
		if (getResources().getBoolean(R.bool.support_folder_massive_download) &&
				currentProduct != null && currentProduct.getIssuesCount() > 1) {
			if (getActivity() == null)
			{
				return;
			}
			if (isCollectionDownloading(currentProduct.getHash()))
			{
				cancelCollectionDownload(currentProduct.getHash(), currentProduct.getProductTitle());
			} else
			{
				MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
						getString(R.string.start_collection_massive_download, currentProduct.getProductTitle()),
						getString(R.string.yes),
						new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DownloadCollectionTask task = new DownloadCollectionTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity(), currentProduct.getIssuesUrl(), currentProduct.getHash(), new DownloadCollectionTask.DownloadCollectionListener() {
							@Override
							public void onTaskFinished(String collectionHash) {
								// Each branch returns right after removing, so the for-each never
								// continues over the changed list.
								if (mCollectionDownloadQueue != null)
								{
									for (DownloadCollectionTask downloadTask : mCollectionDownloadQueue)
									{
										// An entry with hash SESSION_RENEW triggers the web login
										// when use_msad_login is set, and is dropped only if that
										// call returns true.
										if (downloadTask.mCollectionHash.equals("SESSION_RENEW"))
										{
											if (getResources().getBoolean(R.bool.use_msad_login))
											{
												if (MobileReplicaController.webLogin_MSAD(getContext(), 5725))
												{
													mCollectionDownloadQueue.remove(downloadTask);
													if (mEdicolaGrid != null)
													{
														mEdicolaGrid.invalidateViews();
													}
													return;
												}
											}
										} else if (downloadTask.mCollectionHash.equals(collectionHash))
										{
											mCollectionDownloadQueue.remove(downloadTask);
											if (mEdicolaGrid != null)
											{
												mEdicolaGrid.invalidateViews();
											}
											return;
										}
									}
								}
							}
						});
						// Queued on confirm, so getView shows Cancel on the product's open button
						// while the task runs.
						mCollectionDownloadQueue.add(task);
						if (mEdicolaGrid != null)
						{
							mEdicolaGrid.invalidateViews();
						}
					}
				},
				getString(R.string.no),
				null);
				mrDialog.show();
			}
		}
	}

	// Linear scan of the queue by collection hash; a null queue means nothing is downloading.
	private boolean isCollectionDownloading(String collectionHash) {
		if (mCollectionDownloadQueue != null)
		{
			for (DownloadCollectionTask task : mCollectionDownloadQueue)
			{
				if (task.mCollectionHash.equals(collectionHash))
				{
					return true;
				}
			}
		}
		return false;
	}

	private void cancelCollectionDownload(final String collectionHash, String collectionTitle) {
		if (getActivity() == null)
		{
			return;
		}
		MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
				getString(R.string.stop_collection_massive_download, collectionTitle),
				getString(R.string.yes),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCollectionDownloadQueue != null)
				{
					for (DownloadCollectionTask task : mCollectionDownloadQueue)
					{
						if (task.mCollectionHash.equals(collectionHash))
						{
							// Cancel, remove, then break, so the loop does not go on iterating the
							// list after the removal.
							task.cancel(true);
							mCollectionDownloadQueue.remove(task);
							if (mEdicolaGrid != null)
							{
								mEdicolaGrid.invalidateViews();
							}
							break;
						}
					}
				}
			}
		},
		getString(R.string.no),
		null);
		mrDialog.show();
	}

	private void startDownloadProcess(int categoryIndex, int position, int downloadMode, final View item) {
		try
		{
			// Also sets the code that startPurchaseProcedure reads later. A product already
			// tracked in downloadProgressInfo is not started again.
			mPurchaseProdCode = categorizedProducts.get(categoryIndex).get(position).getProductCode();
			for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); ++i)
			{
				if (downloadProgressInfo.get(i).getCode() != null)
				{
					if (downloadProgressInfo.get(i).getCode().equals(mPurchaseProdCode))
					{
						return;
					}
				}
			}
			View cell;
			if (item.getParent().getParent() instanceof RelativeLayout)
			{
				cell = (View) item.getParent().getParent();
			} else
			{
				cell = (View) item.getParent();
			}
			Product product = categorizedProducts.get(categoryIndex).get(position);
			// Issue details are fetched first; the task is given this fragment, the cell and the
			// mode for onIssueInfoLoaded.
			new RetrieveIssueDetailsTask(getActivity(),
					product.getIssuesUrl(),
					position,
					this,
					cell,
					downloadMode,
					product.getProductCode(),
					product.getProductTitle(),
					product.getLastIssue(),
					product.getCrc()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The bar is shown at 0 until progress arrives.
			ProgressBar progressBar = (ProgressBar) cell.findViewById(R.id.download_progressBar);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setTag("");
			progressBar.setProgress(0);
		} catch (Exception e)
		{
			e.getMessage();
		}
	}

	public void updateScreenData() {
		// Reloads only while the newsstand is the activity's current section and a reload, a
		// filter change or a missing list calls for it. On a filter change the DataHolder list is
		// taken first.
		if ((DataHolder.mShouldReloadEdicola || products == null || DataHolder.sFiltreChanged) && ((MobileReplicaActivity) getActivity()).isEdicolaCurrentSection())
		{
			if (DataHolder.sFiltreChanged)
			{
				products = DataHolder.mEdicolaProducts;
			}
			renewSession(null);
		}
		// At first level with data, spinners animate; in every other case the parent's grid state
		// is reset.
		if (mFirstLevel && products != null)
		{
			activateSpinner = true;
		} else
		{
			resetFragmentVariables();
		}
		updateScreenTitle();
	}

	public void restoreCoversDownload() {
		// Only when no cover loader is running and covers are missing. After 150 ms a single
		// loader starts on category 0 with a start value of 8 + 8 / 2 = 12.
		if ((runningImageLoaderTasks == null || runningImageLoaderTasks.size() == 0) && !allCoversDownloaded)
		{
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					runningImageLoaderTasks = new Vector<EdicolaDetailsImageLoaderTask>();
					int startValue = grid1VisibleThreshold + grid1VisibleThreshold / 2;
					EdicolaDetailsImageLoaderTask task = new EdicolaDetailsImageLoaderTask(getActivity(),
							startValue, imageUrls, hash, mGridAdapter, 0);
					task.execute();
					runningImageLoaderTasks.add(task);
				}

			}, 150);
		}
	}

	private void startPurchaseProcedure() {
		try
		{
			// A failed store connection shows its error; otherwise the product matching
			// mPurchaseProdCode is looked up.
			if (!PurchaseManager.mIapSuccess)
			{
				MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
						getString(R.string.inapp_cannot_connect_title), PurchaseManager.mIapError);
				mrDialog.show();
			} else
			{
				for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); ++i) {
					Vector<Product> productVector = categorizedProducts.get(i);
					for (int j = 0; j < productVector.size(); ++j) {
						if (categorizedProducts.get(i).get(j).getProductCode().equals(mPurchaseProdCode)) {
							// The first store info supplies the purchase URL that
							// onPurchaseFlowFinished passes on.
							mPurchaseProdUrl = ((StoreInfo) categorizedProducts.get(i).get(j).getStoreInfos().get(0)).getPurchaseUrl();
							// inapp_non_consumable goes through the store purchase flow with this
							// fragment as listener. inapp_subscription leaves the product in
							// DataHolder and opens the subscription activity.
							if (categorizedProducts.get(i).get(j).getType().equalsIgnoreCase("inapp_non_consumable"))
							{
								PurchaseManager.launchPurchaseFlow(getActivity(), ((StoreInfo) categorizedProducts.get(i).get(j).getStoreInfos().get(0)).getStoreProductId(), 12575, this);
							}
							if (categorizedProducts.get(i).get(j).getType().equalsIgnoreCase("inapp_subscription"))
							{
								DataHolder.mProductToPurchase = categorizedProducts.get(i).get(j);
								Intent intent = new Intent(getString(R.string.subscription_activity_action));
								startActivityForResult(intent, 11111);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPurchaseFlowFinished(boolean success, String code,
			String proTitle, String proCode, long issueCrc, String issueVersion){
		try
		{
			// Failure shows the result code. Success records purchase info and hands title, saved
			// URL, listener and code to HandlePurchaseTask.
			if (!success)
			{
				MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
						getString(R.string.inapp_purchase_canceled) + ": " + code);
				mrDialog.show();
			} else
			{
				MobileReplicaController.getNewInstance().updatePurchaseInfo(getActivity(), proCode, proTitle, 0, 0, 0);
				new HandlePurchaseTask(getActivity()).execute(proTitle, mPurchaseProdUrl, this, proCode, null);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Views of one first-level cell, stored in its tag. position and code identify what the cell
	// shows now, so progress callbacks can tell whether a recycled cell still belongs to their
	// product.
	public static class EdicolaViewHolder {
		ImageView cover, spinner, country;
		public TextProgressBar progressBar;
		Button openButton, previewButton, purchaseButton;
		TextView title, description, numYear, category, price;
		View background;
		RelativeLayout rettangolo;
		int position;
		String code;
	}

	private void initEdicolaLayout(LayoutInflater inflater){
		// Inflated only while the field is null; the listeners, adapter and padding are reapplied
		// on every call.
		if (mSwipeRefreshLayout == null)
		{
			mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(
					R.layout.edicola_list, null);
		}
		mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// Pull-to-refresh is refused offline or while any download runs; otherwise it
				// reloads with the saved search filter.
				if (SettingsController.isOnline(getActivity()))
				{
					if (checkDownloadInProgress())
					{
						MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
								getString(R.string.download_in_progess_warning));
						mrDialog.show();
						mSwipeRefreshLayout.setRefreshing(false);
					} else
					{
						DataHolder.setShowDialogRefresh(false);
						onRefreshEdicola(false, DataHolder.mSearchFilter);
					}
				} else
				{
					MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(),
							getString(R.string.dialog_title),
							getString(R.string.impossibile_aggiornare) +
							getString(R.string.connectivity_error_message) + "!");
					mrDialog.show();
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});
		mEdicolaGrid = (GridView) mSwipeRefreshLayout.findViewById(R.id.grid_view);
		// Adapter for category 0, the only category updateDataToShow builds.
		mGridAdapter = new ImageAdapter(getActivity(), 0);
		mEdicolaGrid.setAdapter(mGridAdapter);
		mEdicolaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The category index is read from the grid's tag.
				handleItemClickAction((Integer) parent.getTag(), position, v);
			}
		});
		mEdicolaGrid.setColumnWidth((int) getResources().getDimensionPixelSize(R.dimen.level_1_column_width));
		mEdicolaGrid.setOnScrollListener(new GridView.OnScrollListener(){
			static final int ITEMS_THRESHOLD = 1;
			int lastFvi = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// On idle (state 0) the start index moves back by coverToLoadBefore when possible,
				// so 10 becomes 8 and 1 stays 1, and a lazy cover load starts there.
				if (scrollState == 0)
				{
					if (DataHolder.firstVisibleItem >= coverToLoadBefore)
					{
						DataHolder.firstVisibleItem -= coverToLoadBefore;
					}
					mGridAdapter.startNewCoverLazyDownloadTask(DataHolder.firstVisibleItem);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int shadowTopMax = Integer.MAX_VALUE;
				// shadowBottomMax is 0 while the first item is visible and MAX_VALUE otherwise.
				// shadowTopMax is MIN_VALUE when scrolling back, 0 when the first visible item is
				// unchanged, and MAX_VALUE when scrolling forward.
				int shadowBottomMax = firstVisibleItem < ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;
				int fvi = firstVisibleItem;
				if ((lastFvi - fvi) > 0)
				{
					shadowTopMax = Integer.MIN_VALUE;
				} else if (lastFvi == fvi)
				{
					shadowTopMax = 0;
				}
				MobileReplicaActivity.onMainContentScrolled(shadowBottomMax, shadowTopMax);
				lastFvi = firstVisibleItem;
				// The scroll position is shared through DataHolder for the lazy cover loader.
				DataHolder.firstVisibleItem = firstVisibleItem;
				DataHolder.visibleItemCount = visibleItemCount;

			}
		});
		TypedValue typedValue = new TypedValue();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
		{
			// Top padding is the action bar height plus 17 dp: 56 dp at density 3 gives 168 + 51 =
			// 219 px. The same offset moves the refresh indicator below the bar.
			int padding = (int) (TypedValue.complexToDimensionPixelSize(typedValue.data, dm)
					+ 17 * dm.density);
			mEdicolaGrid.setPadding(0, padding, 0, (int) (10 * dm.density));
			mSwipeRefreshLayout.setProgressViewOffset(false, 0, padding);
		}
		// Resumes cover loading for the rebuilt grid.
		restoreCoversDownload();
	}

	public boolean canShowCaseView() {
		return mFirstLevel && products != null && products.size() > 0;
	}

	public View getFirstItemButton() {
		try
		{
			if (mEdicolaGrid != null)
			{
				// Picks the open button for subscription and non_consumable types, and the preview
				// button otherwise, on the child at the first visible index. It returns null when
				// the grid is missing or a lookup throws.
				int firstVisibleIndex = mEdicolaGrid.getFirstVisiblePosition();
				if (categorizedProducts.get(0).get(firstVisibleIndex).getType().equalsIgnoreCase("subscription") ||
						categorizedProducts.get(0).get(firstVisibleIndex).getType().equalsIgnoreCase("non_consumable"))
				{
					return mEdicolaGrid.getChildAt(firstVisibleIndex).findViewById(R.id.button_open);
				} else
				{
					return mEdicolaGrid.getChildAt(firstVisibleIndex).findViewById(R.id.preview_button);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public boolean isRefreshing() {
		return mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing();
	}

	public void handleSearch(String searchString) {
		// Search is blocked during downloads and applies only at first level, where it refreshes
		// with the indicator shown.
		if (checkDownloadInProgress())
		{
			MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(), getString(R.string.download_in_progess_warning));
			mrDialog.show();
		} else if (mFirstLevel)
		{
			onRefreshEdicola(true, searchString);
		}
	}

	public void handleFilters(String uID, String type) {
		if (checkDownloadInProgress())
		{
			MobileReplicaDialog mrDialog = new MobileReplicaDialog(getActivity(), getString(R.string.download_in_progess_warning));
			mrDialog.show();
		} else
		{
			// The filter type picks which controller saves the value; unknown types save nothing
			// but still refresh.
			switch (type){
				case "AREAS_FILTER":
					AreaCategoryController.saveArea(getActivity(), uID);
					break;
				case "CATEGORIES_FILTER":
					AreaCategoryController.saveCategory(getActivity(), uID);
					break;
				case "LANGUAGE_FILTER":
					LanguageController.saveLanguage(getActivity(), uID);
					break;
			}
			if (mFirstLevel)
			{
				DataHolder.stopRefresh = false;
				onRefreshEdicola(true, DataHolder.mSearchFilter);
			} else
			{
				// At second level only the category filter is applied to the current product.
				applyCategoryFilter(uID);
			}
		}
	}

	public void applyCategoryFilter(String category) {
		String issuesUrl = DataHolder.sSecondLevelProduct.getIssuesUrl();
		// Replaces the numeric category segment of the URL, optional minus included:
		// ".../category/-1" with "12" becomes ".../category/12".
		issuesUrl = issuesUrl.replaceAll("category/(-?[\\d]+)", "category/" + category);
		DataHolder.sSecondLevelProduct.setIssuesUrl(issuesUrl);
		// Clears the shown images before reloading; mReloadOnBack makes an empty result show a
		// dialog and go back.
		setImagesToShow(null);
		new LoadEdicolaLevel2Task(getActivity(), DataHolder.sSecondLevelProduct, edicola, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mReloadOnBack = true;
	}

	@Override
	public void onBackgroundImageDownload(Bitmap mBmp) {
		if (mBmp != null) {
			updateBackgroundImage(mBmp);
		}
	}

	@Override
	public void onBackgroundImageFailure(String mBackgroundColor) {
		// On failure the fallback color is only stored.
		this.mBackgroundColor = mBackgroundColor;
	}


	// Builds the first-level cells for one category of categorizedProducts. It reads bitmaps and
	// spinner flags from the parallel vectors and wires each button back to the fragment's
	// handlers.
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private int positionInList;//category position for a particular product in the vector

		ImageAdapter(Context context, int categoryIndex) {
			positionInList = categoryIndex;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			try
			{
				// An empty or missing category shows the empty warning as a side effect, but only
				// once the warning view is known.
				if ((categorizedProducts == null || categorizedProducts.get(positionInList).size() == 0) && warning != null)
				{
					String msg;
					if (DataHolder.mShowGoogleError) {
						msg = getString(R.string.edicola_empty_google_warning);
					} else {
						msg = getString(R.string.edicola_empty_warning);
					}

					showErrorInEdicola(msg, false);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return categorizedProducts != null ? categorizedProducts.get(positionInList).size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try
			{
				EdicolaViewHolder holder;
				if (convertView == null)
				{
					// An edicola_layout value of 2 selects the alternative cell layout.
					if (getResources().getInteger(R.integer.edicola_layout) == 2)
					{
						view = inflater.inflate(R.layout.edicola_layout_2, null);
					} else
					{
						view = inflater.inflate(R.layout.image_edicola, null);
					}
					holder = new EdicolaViewHolder();
					holder.background = view.findViewById(R.id.background);
					holder.price = (TextView) view.findViewById(R.id.price);
					holder.cover = (ImageView) view.findViewById(R.id.cover);
					holder.country = (ImageView) view.findViewById(R.id.country);
					holder.description = (TextView) view.findViewById(R.id.descr);
					holder.title = (TextView) view.findViewById(R.id.image_title);
					holder.category = (TextView) view.findViewById(R.id.category);
					holder.numYear = (TextView) view.findViewById(R.id.number_year);
					holder.openButton = (Button) view.findViewById(R.id.button_open);
					holder.spinner = (ImageView) view.findViewById(R.id.spinner_icon);
					holder.previewButton = (Button) view.findViewById(R.id.preview_button);
					holder.purchaseButton = (Button) view.findViewById(R.id.purchase_button);
					holder.rettangolo = (RelativeLayout) view.findViewById(R.id.details_holder);
					holder.progressBar = (TextProgressBar) view.findViewById(R.id.download_progressBar);
					// Get the parameters
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.cover.getLayoutParams();
					// On phones the margins follow the diagonal: from 3.7 to under 6.95 inches a 2
					// px left margin, from 6.95 up a 17 px top margin. Below 3.7 inches, and on
					// tablets, they stay unchanged.
					if (!isTablet)
					{
						if (diagonalInch >= 3.7 && diagonalInch < 6.95)
						{
							layoutParams.setMargins(2, 0, 0, 0);
						} else if (diagonalInch >= 6.95)
						{
							layoutParams.setMargins(0, 17, 0, 0);
						}
					}

					holder.cover.setLayoutParams(layoutParams);
					ViewGroup.LayoutParams spinnerLayoutParams = holder.progressBar.getLayoutParams();
					// The progress bar is the cover width minus a seventh, in integer math: 280 -
					// 280 / 7 = 240.
					spinnerLayoutParams.width = layoutParams.width - layoutParams.width / 7;
					holder.progressBar.setLayoutParams(spinnerLayoutParams);
					holder.cover.setOnClickListener(new View.OnClickListener(){

						public void onClick(View item) {
							try
							{
								int position = (Integer) item.getTag();
								if (categorizedProducts == null || categorizedProducts.get(positionInList) == null || categorizedProducts.get(positionInList).get(position) == null)
								{
									return;
								}
								// Cover and background taps act only for non_consumable and
								// subscription products; other types use the preview and purchase
								// buttons.
								if (categorizedProducts.get(positionInList).get(position).getType().equalsIgnoreCase("non_consumable")
										|| categorizedProducts.get(positionInList).get(position).getType().equalsIgnoreCase("subscription"))
                                {
									handleItemClickAction(positionInList, position, item);
                                }
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
					// A long press on the cover, background or open button leads to the collection
					// download toggle.
					holder.cover.setOnLongClickListener(new View.OnLongClickListener(){

						@Override
						public boolean onLongClick(View item) {
							int currentRow = (Integer) item.getTag();
							if (categorizedProducts == null ||
									categorizedProducts.get(positionInList) == null ||
									categorizedProducts.get(positionInList).get(currentRow) == null)
							{
								return true;
							}
							handleItemLongClickAction(categorizedProducts.get(positionInList).get(currentRow));
							return true;
						}
					});
					holder.background.setOnClickListener(new View.OnClickListener(){

						public void onClick(View item) {
							try
							{
								int position = (Integer) item.getTag();
								if (categorizedProducts == null || categorizedProducts.get(positionInList) == null || categorizedProducts.get(positionInList).get(position) == null)
								{
									return;
								}
								if (categorizedProducts.get(positionInList).get(position).getType().equalsIgnoreCase("non_consumable")
										|| categorizedProducts.get(positionInList).get(position).getType().equalsIgnoreCase("subscription"))
                                {
									handleItemClickAction(positionInList, position, item);
                                }
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
					holder.background.setOnLongClickListener(new View.OnLongClickListener(){

						@Override
						public boolean onLongClick(View item) {
							int currentRow = (Integer) item.getTag();
							if (categorizedProducts == null ||
									categorizedProducts.get(positionInList) == null
									|| categorizedProducts.get(positionInList).get(currentRow) == null)
							{
								return true;
							}
							handleItemLongClickAction(categorizedProducts.get(positionInList).get(currentRow));
							return true;
						}
					});
					holder.openButton.setOnClickListener(new View.OnClickListener(){

						public void onClick(View item) {
							// The open button cancels a running collection download for this
							// product; otherwise it acts like a tap.
							Product currentProduct = categorizedProducts.get(positionInList).get((Integer) item.getTag());
							if (isCollectionDownloading(currentProduct.getHash()))
							{
								cancelCollectionDownload(currentProduct.getHash(), currentProduct.getProductTitle());
							} else
							{
								handleItemClickAction(positionInList, (Integer) item.getTag(), item);
							}
						}
					});
					holder.openButton.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View item) {
							int currentRow = (Integer) item.getTag();
							if (categorizedProducts == null ||
									categorizedProducts.get(positionInList) == null
									|| categorizedProducts.get(positionInList).get(currentRow) == null)
							{
								return true;
							}
							handleItemLongClickAction(categorizedProducts.get(positionInList).get(currentRow));
							return true;
						}
					});
					holder.previewButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View item) {
							if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
							{
								return;
							}
							// Preview starts the download process in mode 2.
							startDownloadProcess(positionInList, (Integer) item.getTag(), 2, item);
						}
					});
					holder.purchaseButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View item) {
							if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
							{
								return;
							}
							mPurchaseProdCode = categorizedProducts.get(positionInList).get((Integer) item.getTag()).getProductCode();
							startPurchaseProcedure();
						}
					});
					// The price color depends on whether version numbers are shown in the price
					// field.
					if (getResources().getBoolean(R.bool.show_document_version_number))
					{
						holder.price.setTextColor(ContextCompat.getColor(getActivity(), R.color.price_color));
					} else
					{
						holder.price.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
					}
					ViewGroup.LayoutParams rectangleLayoutParams = holder.rettangolo.getLayoutParams();
					rectangleLayoutParams.height = layoutParams.height;
					holder.rettangolo.setLayoutParams(rectangleLayoutParams);
					ViewGroup.LayoutParams backGroundLayoutParams = holder.background.getLayoutParams();
					backGroundLayoutParams.height = layoutParams.height;
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					// Any positive shadow mode sets the background height 7 dp below the cover
					// height and matches the details width. Mode 2 also adds a shadow drawable
					// with 4 dp padding and a separate title color.
					if (getResources().getInteger(R.integer.shadow_mode) > 0)
					{
						backGroundLayoutParams.width = rectangleLayoutParams.width;
						backGroundLayoutParams.height = (int) (layoutParams.height - 7 * metrics.density);
					}
					if (getResources().getInteger(R.integer.shadow_mode) == 2)
					{
						holder.cover.setBackgroundResource(R.drawable.shadow);
						int padding = (int) (4 * metrics.density);
						holder.cover.setPadding(padding, padding, padding, padding);
						holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.title_color));
					}
					holder.background.setLayoutParams(backGroundLayoutParams);

					view.setTag(holder);
				} else
				{
					holder = (EdicolaViewHolder) view.getTag();
				}
				// A recycled cell bound to another position hides its progress bar; the loop at
				// the end shows it again if this product is downloading.
				if (holder.position != position)
				{
					holder.progressBar.setVisibility(View.GONE);
				}
				Product product = categorizedProducts.get(positionInList).get(position);
				holder.position = position;
				holder.code = product.getProductCode();
				// Each clickable view is tagged with the position, which its listeners read back.
				holder.cover.setTag(position);
				holder.background.setTag(position);
				holder.openButton.setTag(position);
				holder.previewButton.setTag(position);
				holder.purchaseButton.setTag(position);
				holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));

				// Open button label: Open for multi-issue products (Cancel while their collection
				// downloads); Start, Play or Read for downloaded ones, by render style; then
				// preview for shop-only, Play for stream, Start for web app, and Download
				// otherwise.
				if (product.getIssuesCount() > 1)
				{
					holder.openButton.setText(R.string.open);
					if (getResources().getBoolean(R.bool.special_handle_docs_2_levels))
					{
						holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.documents_button_color));
					}
					if (getResources().getInteger(R.integer.shadow_mode) > 0)
					{
						holder.title.setMaxLines(4);
					}
					if (isCollectionDownloading(product.getHash()))
					{
						holder.openButton.setText(R.string.cancel_button);
					}
				} else if (product.isDownloaded())
				{
					MRConstants.RenderStyle renderStyle = product.getRenderStyle();
					if (renderStyle == MRConstants.RenderStyle.WEBAPP)
					{
						holder.openButton.setText(R.string.start);
					} else if (MRConstants.STREAM_MODE.contains(renderStyle) || renderStyle == MRConstants.RenderStyle.VIDEO)
					{
						holder.openButton.setText(R.string.play);
					} else
					{
						holder.openButton.setText(R.string.read);
					}
					holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
				} else if (product.getOnlyShop() != null && categorizedProducts.get(positionInList).get(position).getOnlyShop().intValue() == 1) {
					holder.openButton.setText(R.string.preview_btn);
					holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
				} else if (MRConstants.STREAM_MODE.contains(product.getRenderStyle())) {
					holder.openButton.setText(R.string.play);
					holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
				} else if (product.getRenderStyle() == MRConstants.RenderStyle.WEBAPP) {
					holder.openButton.setText(R.string.start);
					holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
				} else {
					holder.openButton.setText(R.string.download);
					holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
				}
				String prodName = product.getProductTitle();
				if (prodName != null) {
					holder.title.setText(prodName);
				}
				if (categorizedIssuesCovers != null && categorizedIssuesCovers.size() > positionInList &&
						categorizedIssuesCovers.get(positionInList) != null)
				{
					holder.cover.setImageBitmap(categorizedIssuesCovers.get(positionInList).get(position));
				}
				String title;
				// The second line shows the issue title, or number and year. The category, order,
				// archive and two-level options below may overwrite it.
				if (getResources().getBoolean(R.bool.show_title_in_first_level))
				{
					title = product.getLastIssue().getIssueTitle();
				} else
				{
					title = getString(R.string.number).toUpperCase(Locale.getDefault()) + " " +
							product.getLastIssue().getIssueNumber() + " - " + product.getLastIssue().getIssueYear();
				}
				holder.numYear.setText(title);
				// Without show_category_first_level_libreria, the category label appears only for
				// single-issue products, colored when a color is set.
				if (!getResources().getBoolean(R.bool.show_category_first_level_libreria))
				{
					if (product.getIssuesCount() == 1)
					{
						holder.category.setVisibility(View.VISIBLE);
						if (product.getLastIssue().getCategoryColor() != null)
						{
							holder.category.setBackgroundColor(Color.parseColor(product.getLastIssue().getCategoryColor()));
						}

						holder.category.setText(product.getLastIssue().getCategory());
					} else
					{
						holder.category.setVisibility(View.GONE);
					}
				} else
				{
					if (getResources().getBoolean(R.bool.handle_order_by))
					{
						holder.category.setVisibility(View.VISIBLE);
						if (product.getLastIssue().getCategoryColor() != null)
						{
							holder.category.setBackgroundColor(Color.parseColor(product.getLastIssue().getCategoryColor()));
						}

						holder.category.setText(product.getLastIssue().getCategory());
					} else
					{
						holder.numYear.setVisibility(View.VISIBLE);
						holder.title.setText(getString(R.string.number).toUpperCase(Locale.getDefault()) + " " +
								product.getLastIssue().getIssueNumber());
						holder.numYear.setText(getString(R.string.order_by_category).toUpperCase(Locale.getDefault()) + " " +
								product.getLastIssue().getIssueYear() + "");
					}
				}
				// subscription and non_consumable products show the open button. Other types show
				// preview, purchase and price, with the starting-from text when there are several
				// store infos.
				if (product.getType().equalsIgnoreCase("subscription") || product.getType().equalsIgnoreCase("non_consumable"))
				{
					holder.price.setVisibility(View.GONE);
					holder.openButton.setVisibility(View.VISIBLE);
					holder.previewButton.setVisibility(View.GONE);
					holder.purchaseButton.setVisibility(View.GONE);
				} else
				{
					holder.openButton.setVisibility(View.GONE);
					holder.previewButton.setVisibility(View.VISIBLE);
					holder.purchaseButton.setVisibility(View.VISIBLE);
					holder.price.setVisibility(View.VISIBLE);
					String baseString = getString(R.string.price);
					if (product.getStoreInfos() != null && categorizedProducts.get(positionInList).get(position).getStoreInfos().size() > 1)
					{
						baseString = getString(R.string.starting_from);
					}
					if (product.getType().equalsIgnoreCase("inapp_subscription"))
					{
						holder.purchaseButton.setText(R.string.subscribe_btn);
					} else
					{
						holder.purchaseButton.setText(R.string.purchase_btn);
					}
					holder.price.setText(baseString + " " + product.getPriceToShow());
				}
				// The version number, and then the date, may replace the price text.
				if (getResources().getBoolean(R.bool.show_document_version_number))
				{
					if (StringUtils.isNotEmpty(product.getLastIssue().getIssueVersion()))
					{
						holder.price.setVisibility(View.VISIBLE);
						holder.price.setText(
								getString(R.string.version_number, product.getLastIssue().getIssueVersionToShow()));
					}
				}
				if (getResources().getBoolean(R.bool.show_date_edicola_libreria))
				{
					if (product.getLastIssue().getIssueDate() != null)
					{
						holder.price.setVisibility(View.VISIBLE);
						// The date option shows the version instead when the render style is among
						// the first three ordinals and a version exists.
						if (product.getLastIssue().getRenderStyle().ordinal() <= 2 && product.getLastIssue() !=
								null && StringUtils.isNotEmpty(product.getLastIssue().getIssueVersion()))
						{
							holder.price.setText(
									getString(R.string.version_number, product.getLastIssue().getIssueVersionToShow()));
						} else
						{
							holder.price.setText(Common.getStringFromDate(product.getLastIssue().getIssueDate()));
						}
					}
				}
				// A flag image for the issue country is shown only when the drawable loads from
				// its path.
				if (getResources().getBoolean(R.bool.support_multi_language_docs))
				{
					if (StringUtils.isNotEmpty(product.getLastIssue().getIssueCountry()))
					{
						String language = product.getLastIssue().getIssueCountry();
						String imagePath = LanguageController.getLangImageName(getActivity(), language, false);
						Drawable flagImage = Drawable.createFromPath(imagePath);
						if (flagImage != null)
						{
							holder.country.setVisibility(View.VISIBLE);
							holder.country.setImageDrawable(flagImage);
						} else
						{
							holder.country.setVisibility(View.GONE);
						}
					}
				}
				if (product.getDownloadSize() > 0)
				{
					String file_size = Common.formatFileSize(getActivity(), product.getDownloadSize());
					if (StringUtils.isNotEmpty(file_size))
					{
						holder.description.setVisibility(View.VISIBLE);
						// The size text replaces the § mark in the download_size string.
						holder.description.setText(getString(R.string.download_size).replace("§", "" + file_size));
					}
				}
				if (getResources().getBoolean(R.bool.show_issue_title_in_archive))
				{
					if (categorizedProducts.get(positionInList) != null)
					{
						if (product.getLastIssue() != null)
						{
							holder.numYear.setVisibility(View.VISIBLE);
							holder.numYear.setText(product.getLastIssue().getIssueTitle());
						}
					}
				}
				// Two-level documents show only the issue count, hiding the second line,
				// description and flag.
				if (getResources().getBoolean(R.bool.special_handle_docs_2_levels) && product.getIssuesCount() > 1)
				{
					holder.numYear.setVisibility(View.GONE);
					holder.description.setVisibility(View.GONE);
					holder.country.setVisibility(View.GONE);
					holder.price.setText(getString(R.string.available_documents,
							product.getIssuesCount()));
				} else
				{
					// The second line is hidden when it repeats the title.
					if (holder.title.getText().toString().equals(holder.numYear.getText().toString()))
					{
						holder.numYear.setVisibility(View.GONE);
					} else
					{
						holder.numYear.setVisibility(View.VISIBLE);
					}
				}
				// The spinner follows categorizedDownloaded, where true means the cover is still
				// loading; its animation only starts or stops while activateSpinner is set.
				if (categorizedDownloaded != null && positionInList < categorizedDownloaded.size()
						&& categorizedDownloaded.get(positionInList) != null && categorizedDownloaded.get(positionInList).size() > 0
						&& position < categorizedDownloaded.get(positionInList).size())
				{
					if (categorizedDownloaded.get(positionInList).get(position))
					{
						if (activateSpinner)
						{
							if (isTablet)
							{
								holder.spinner.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_spin, null));
							} else
							{
								holder.spinner.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_spin_small, null));
							}
							Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
							holder.spinner.startAnimation(rotate);
						}
						holder.spinner.setVisibility(View.VISIBLE);
					} else
					{
						if (activateSpinner)
						{
							holder.spinner.clearAnimation();
						}
						holder.spinner.setVisibility(View.GONE);
					}
				}
				// Reattaches a running download that is not on hold to this holder when code and
				// last-issue hash match, restoring its last progress after recycling.
				for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++) {
					DownloadProgressInfo mInfo = downloadProgressInfo.get(i);
					if (mInfo.getCode() != null && mInfo.getCode().equals(product.getProductCode())) {
						if (mInfo.getHash() != null && mInfo.getHash().equals(product.getLastIssue().getLastIssueHash()))
						{
							if (!mInfo.isOnHold())
							{
								holder.progressBar.setTag("");
								holder.progressBar.setVisibility(View.VISIBLE);
								holder.progressBar.setProgress(mInfo.getLastProgress());
								downloadProgressInfo.get(i).setEdicolaViewHolder(holder);
							}
						}
					}
				}
			} catch (Exception e)
			{
				e.getMessage();
			}
			return view;
		}

		/**
		 * A null bitmap means failure: the error cover is used and the URL is marked
		 * NoLoad--Error. Otherwise the URL is marked NoLoad, so neither is fetched again.
		 */
		public void handleImageDownloaded(int categoryIndex, final int position, Bitmap message, String imgUri) {
			try
			{
				Bitmap loadedBitmap = message;
				if (loadedBitmap == null)
				{
					loadedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover);
					imageUrls.get(categoryIndex).setElementAt("NoLoad--Error", position);
				} else
				{
					imageUrls.get(categoryIndex).setElementAt("NoLoad", position);
				}
				// allCoversDownloaded turns true when onImageLoadingComplete reports the set
				// complete, which stops further lazy loads.
				if (onImageLoadingComplete(categoryIndex, position, loadedBitmap, imgUri))
				{
					allCoversDownloaded = true;
				}
				//End of the download of all covers
				if (getActivity() != null)
				{
					// The grid redraw runs on the UI thread. When all first-level covers are in,
					// the refresh indicator stops, orientation is released and the options menu is
					// rebuilt.
					getActivity().runOnUiThread(new Runnable(){
						public void run()
						{
							try
							{
								if (mEdicolaGrid != null)
								{
									mEdicolaGrid.invalidateViews();
								}
								if (downloadedCoversLvl1 >= products.size())
								{
									if (isRefreshing())
									{
										mSwipeRefreshLayout.setRefreshing(false);
										getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
									}
									getActivity().invalidateOptionsMenu();
								}
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public void startNewCoverLazyDownloadTask(int fvi) {
			// Starts one loader with a start value of 8 / 2 = 4 from fvi. It runs only when fvi is
			// a valid product index no more than 2 past the visible window and covers are missing;
			// with first visible 10 and 6 visible, fvi may be up to 18.
			int startValue = grid1VisibleThreshold / 2;
			if (products != null && fvi >= 0 && fvi < products.size() &&
					fvi <= (DataHolder.firstVisibleItem + DataHolder.visibleItemCount + coverToLoadBefore)
					&& !allCoversDownloaded)
			{
				EdicolaDetailsImageLoaderTask task = new EdicolaDetailsImageLoaderTask(getActivity(),
						startValue, imageUrls, hash, mGridAdapter, fvi);
				task.execute();
				// The task is tracked only while the running list exists; after
				// cancelEdicola1ImageLoadingTasks the list is null.
				if (runningImageLoaderTasks != null)
				{
					runningImageLoaderTasks.add(task);
				}
			}
		}

		public void removeDownloadTask(EdicolaDetailsImageLoaderTask currentTask) {
			// Removes by identity, first match only.
			for (int i = 0; runningImageLoaderTasks != null && i < runningImageLoaderTasks.size(); ++i)
			{
				if (runningImageLoaderTasks.get(i) == currentTask)
				{
					runningImageLoaderTasks.remove(i);
					break;
				}
			}
		}
	}

}
