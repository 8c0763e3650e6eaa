/*
 * Builds the leanback browse screen from the shared DataHolder.mEdicolaProducts list. It turns
 * each run of products with the same category into a header row and then adds a fixed settings
 * row. Rows are rebuilt when the screen is created, when a load task finishes, when Callbacks
 * signals a data change, and when a login-state broadcast forces a full reload. Cover download
 * tasks created by CardPresenter are tracked so that they can all be cancelled together. The
 * entrance transition prepared at setup is started each time the rows are rebuilt.
 */
package it.gear.mobilereplica.tv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.DownloadCoverTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.activities.SearchActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.tv.presenter.ConfigCard;
import it.gear.mobilereplica.tv.presenter.IconHeaderItem;
import it.gear.mobilereplica.tv.presenter.IconHeaderItemPresenter;
import it.gear.mobilereplica.tv.presenter.PresenterItemClickedListener;
import it.gear.mobilereplica.tv.presenter.SettingsIconPresenter;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads rows of product cards grouped by category, followed by a settings row.
 */
public class MRBrowseFragment extends BrowseSupportFragment
        implements CardPresenter.DownloadTaskListener {

    /**
     * Top-level adapter holding one ListRow per category plus the settings row; it is cleared and
     * refilled by onLoadFinished.
     */
    private ArrayObjectAdapter mCategoryRowAdapter;
    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private BackgroundManager mBackgroundManager;

    /**
     * Cover downloads still in flight; CardPresenter adds and removes entries through the
     * DownloadTaskListener callbacks.
     */
    private ArrayList<DownloadCoverTask> mTaskList = new ArrayList<DownloadCoverTask>();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupUIElements();

        setupEventListeners();

        prepareEntranceTransition();

        // The adapter must exist before onLoadFinished runs, because that method clears it and
        // adds rows to it.
        mCategoryRowAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mCategoryRowAdapter);


        // Display error if we reach any error while preloading card
        if(getActivity().getIntent().getStringExtra("ERROR") != null) {
            // An "ERROR" extra in the launching intent is shown as an error fragment in
            // main_frame, while the rows below are still built.
            Utils.showErrorFragment(getActivity(), getActivity().getIntent().getStringExtra("ERROR"), null, R.id.main_frame);
        }

        // Show the already loaded products on first call
        onLoadFinished();

        // Register event in case the login state changed
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginStateReceiver,
                new IntentFilter("LOGIN_STATE_CHANGED_EVENT"));
    }

    /**
     * Any "LOGIN_STATE_CHANGED_EVENT" broadcast discards the product list and reloads it, which
     * also switches the settings row between login and logout.
     */
    private BroadcastReceiver mLoginStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshContent();
        }
    };

    @Override
    public void onResume() {
        // A reload starts only when the shared list is null; otherwise the rows built in
        // onActivityCreated stay as they are.
        if(DataHolder.mEdicolaProducts == null)
            refreshContent();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering and clearing the static Callbacks listener keeps broadcasts and
        // data-change notifications from reaching this fragment after it is destroyed; any
        // exception is only printed.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoginStateReceiver);
            Callbacks.setFragmentListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void setupUIElements() {
        setBadgeDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.badge));
        setTitle(getString(R.string.app_name));

        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // set side menu color
        setBrandColor(ContextCompat.getColor(getActivity(),
                R.color.tv_drawer_color));

        // Every header, including the settings header, is drawn by a new IconHeaderItemPresenter.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object o) {
                return new IconHeaderItemPresenter();
            }
        });
    }

    private void setupEventListeners() {
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);

            }
        });

        // Clicked items are handled by PresenterItemClickedListener, which can ask for a full
        // reload through refreshContent.
        setOnItemViewClickedListener(new PresenterItemClickedListener(getActivity(), new PresenterItemClickedListener.RefreshContentListener() {
            @Override
            public void onRefreshContent() {
                refreshContent();
            }
        }));

        Callbacks.setFragmentListener(new Callbacks.FragmentListener() {
            @Override
            public void notifyDataChanged() {
                onLoadFinished();
                // After the rows are rebuilt, every row is marked changed so that its views
                // rebind.
                getAdapter().notifyItemRangeChanged(0, getAdapter().size());
            }
        });
    }

    public void refreshView() {
        // Rebinds the selected row only when its first item is a Product that has no cover yet, so
        // a row whose first cover is present is not redrawn.
        if(mCategoryRowAdapter != null &&
                mCategoryRowAdapter.get(getSelectedPosition()) != null && ((ListRow)mCategoryRowAdapter.get(getSelectedPosition())).getAdapter() != null) {

            Object firstItem = ((ListRow)mCategoryRowAdapter.get(getSelectedPosition())).getAdapter().get(0);
            if(firstItem != null) {
                if(firstItem instanceof Product) {
                    if(((Product)firstItem).getCover() == null) {
                        mCategoryRowAdapter.notifyArrayItemRangeChanged(getSelectedPosition(), 1);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all rows from the shared product list and then appends the settings row; with a
     * null list only the settings row is shown.
     */
    private void onLoadFinished() {

        mCategoryRowAdapter.clear();

        if(DataHolder.mEdicolaProducts != null) {
            ArrayObjectAdapter listRowAdapter = null;
            IconHeaderItem header = null;
            String currentCategory = "";

            // A new row starts whenever a product's category differs from the previous product's,
            // so rows follow runs in list order. For categories A, A, B, A this gives three rows:
            // A with 2 items, B with 1 and A with 1. The list must be ordered by category for each
            // category to appear once.
            for (Product product : DataHolder.mEdicolaProducts) {
                if (!product.getCategory().equals(currentCategory)) {
                    if (listRowAdapter != null) {
                        ListRow row = new ListRow(header, listRowAdapter);
                        mCategoryRowAdapter.add(row);
                    }
                    currentCategory = product.getCategory();
                    // The header icon comes from a file named cat_<categoryCode>.png in the app's
                    // categories folder; if that file does not exist, a built-in placeholder
                    // drawable is used.
                    String picturePath = getActivity().getFilesDir().getAbsolutePath() + File.separator + "categories/" + "cat_" + product.getCategoryCode() + ".png";
                    if(new File(picturePath).exists()) {
                        header = new IconHeaderItem(currentCategory, picturePath);
                    }
                    else {
                        header = new IconHeaderItem(currentCategory, R.drawable.ic_indeterminate_check_box_black_24dp);
                    }
                    // Each row gets its own CardPresenter, which reports this fragment as the
                    // listener for its download tasks.
                    listRowAdapter = new ArrayObjectAdapter(new CardPresenter(this));
                }
                if (listRowAdapter != null)
                    listRowAdapter.add(product);
            }
            // The loop only adds a row when the category changes, so the last run is added here.
            if (listRowAdapter != null) {
                ListRow row = new ListRow(header, listRowAdapter);
                mCategoryRowAdapter.add(row);
            }
        }

        createConfigRow();

        startEntranceTransition();
    }

    private void createConfigRow() {
        SettingsIconPresenter cardPresenter = new SettingsIconPresenter(getActivity());
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
        boolean showLogin = getResources().getBoolean(R.bool.show_login_tv);
        if (showLogin) {
            // Without user data show the LOGIN action, otherwise the LOGOUT action
            String[] userData = MobileReplicaController.getNewInstance().getUserData(getActivity());
            // User data counts as absent only when both of the first two entries are the string
            // "null"; in that case the login card is shown, otherwise the logout card.
            if (userData[0].equals("null") &&
                    userData[1].equals("null")) {
                ConfigCard loginCard = new ConfigCard(TVMainActivity.LOGIN_ACTION,
                        R.drawable.ic_account_circle_black_24dp);
                listRowAdapter.add(loginCard);
            } else {
                ConfigCard logoutCard = new ConfigCard(TVMainActivity.LOGOUT_ACTION,
                        R.drawable.ic_exit_to_app_black_24dp);
                listRowAdapter.add(logoutCard);
            }
        }
        ConfigCard refreshCard = new ConfigCard(TVMainActivity.REFRESH_ACTION,
                R.drawable.ic_refresh_black_24dp);
        listRowAdapter.add(refreshCard);
        ConfigCard infoCard = new ConfigCard(TVMainActivity.INFORMATION_ACTION,
                R.drawable.ic_info_outline_black_24dp);
        listRowAdapter.add(infoCard);
        ConfigCard copyCard = new ConfigCard(TVMainActivity.COPYRIGHT_ACTION,
                R.drawable.ic_copyright_black_24dp);
        listRowAdapter.add(copyCard);

        IconHeaderItem header = new IconHeaderItem(getString(R.string.configs),
                R.drawable.ic_view_list_black_24dp);

        ListRow row = new ListRow(header, listRowAdapter);
        mCategoryRowAdapter.add(row);
    }

    private void refreshContent() {
        try {
            // Clearing the shared list first means onResume will see null until the task has
            // filled the list again.
            DataHolder.mEdicolaProducts = null;
            String[] userData = MobileReplicaController.getNewInstance().getUserData(getActivity());
            // The second user-data entry is passed to the load task, which reports back through
            // ReloadListener.
            final LoadEdicolaLevel1Task task = new LoadEdicolaLevel1Task(getActivity(),
                    userData[1],
                    new ReloadListener() {
                        @Override
                        public void onContentLoaded() {
                            onLoadFinished();
                            // After a successful load the first row is selected again.
                            setSelectedPosition(0, true);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Utils.showErrorFragment(getActivity(), errorMessage, null, R.id.main_frame);
                            // Rows are rebuilt even after an error, so the settings row stays
                            // available for a retry.
                            onLoadFinished();
                        }
                    });
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback used by LoadEdicolaLevel1Task to report either a completed load or an error
     * message.
     */
    public interface ReloadListener {
        void onContentLoaded();
        void onError(String errorMessage);
    }

    @Override
    public void onDownloadTaskCreated(DownloadCoverTask downloadCoverTask) {
        mTaskList.add(downloadCoverTask);
    }

    @Override
    public void onDownloadTaskFinished(DownloadCoverTask downloadCoverTask) {
        mTaskList.remove(downloadCoverTask);
    }

    /**
     * Cancels every tracked download with interruption and removes it through the iterator, so the
     * list can be emptied while it is being traversed.
     */
    public void clearDownloadTasks() {
        Iterator<DownloadCoverTask> it = mTaskList.iterator();
        while (it.hasNext()) {
            DownloadCoverTask task = it.next();
            task.cancel(true);

            it.remove();
        }
    }
}
