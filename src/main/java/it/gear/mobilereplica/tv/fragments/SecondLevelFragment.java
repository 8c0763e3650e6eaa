/*
 * Shows the issues in the shared DataHolder.issues array as a four-column card grid titled with
 * the first issue's product title. onCreate copies the array into mIssues and fills the grid, and
 * a listener registered with Callbacks reloads it when notified; onDestroy clears both the shared
 * array and that listener. CardPresenter reports each cover download task it starts and finishes,
 * so clearDownloadTasks can cancel those still running. refreshView redraws the grid through a
 * delayed Handler message that is dropped on pause.
 */
package it.gear.mobilereplica.tv.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.DownloadCoverTask;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.tv.presenter.PresenterItemClickedListener;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SecondLevelFragment extends VerticalGridSupportFragment implements CardPresenter.DownloadTaskListener {


    private static final int NUM_COLUMNS = 4;
    private static final int MSG_REFRESH_GRID = 0;

    private ArrayObjectAdapter mGridAdapter;
    /**
     * A fixed-size list view backed by the DataHolder array.
     */
    private List<Issue> mIssues;

    /**
     * Cover downloads still running, added and removed through the DownloadTaskListener callbacks.
     */
    private ArrayList<DownloadCoverTask> mTaskList  = new ArrayList<>();

    VerticalGridPresenter gridPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {
            // With no data the activity is finished, but setupFragment still runs so the grid has
            // an adapter.
            if (DataHolder.issues == null){
                if (getActivity() != null)
                getActivity().finish();
                setupFragment();
                return;
            }

            mIssues = Arrays.asList(DataHolder.issues);

            // An empty array throws here and lands in the catch below, leaving the grid unset.
            setTitle(mIssues.get(0).getProdTitle());

            // The entrance transition is prepared only on first creation; onLoadFinished starts
            // it.
            if (savedInstanceState == null) {
                prepareEntranceTransition();
            }
            setupFragment();
            onLoadFinished();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onDestroy() {
        DataHolder.issues = null;
        Callbacks.setDetailsFragmentListener(null);
        super.onDestroy();
    }

    private void setupFragment() {

        // Passing this lets the presenter report cover download tasks back to this fragment.
        mGridAdapter = new ArrayObjectAdapter(new CardPresenter(this));
        setAdapter(mGridAdapter);


        gridPresenter =  new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        setGridPresenter(gridPresenter);



        gridPresenter.setOnItemViewClickedListener(new PresenterItemClickedListener(getActivity(), null));

        Callbacks.setDetailsFragmentListener(new Callbacks.FragmentListener() {

            @Override
            public void notifyDataChanged() {
                // Rebuilds from the current shared array, which may have been replaced since
                // onCreate.
                mIssues = Arrays.asList(DataHolder.issues);
                onLoadFinished();
                // The range covers the whole array, or 0 when it is null.
                getAdapter().notifyItemRangeChanged(0, DataHolder.issues != null ? DataHolder.issues.length : 0);
            }
        });

    }

    private void onLoadFinished() {
        mGridAdapter.clear();
        if (mIssues != null) {
            for (Issue i : mIssues) {
                mGridAdapter.add(i);
            }
            startEntranceTransition();
        }
    }

    public void refreshView(){
        // Each call queues its own message, so repeated calls redraw repeatedly, one second after
        // each.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_GRID, 1000);
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_GRID){
                // Redraws every card so updated cover images show.
                mGridAdapter.notifyArrayItemRangeChanged(0, DataHolder.issues.length);
            }
        }
    };



    @Override
    public void onDownloadTaskCreated(DownloadCoverTask task) {
        mTaskList.add(task);
    }

    @Override
    public void onDownloadTaskFinished(DownloadCoverTask task) {
        mTaskList.remove(task);
    }

    public void clearDownloadTasks(){
        // Pending refreshes are dropped first so none run after the tasks are cancelled.
        mHandler.removeMessages(MSG_REFRESH_GRID);
        Iterator iterator = mTaskList.iterator();
        while(iterator.hasNext())
        {
            DownloadCoverTask next = (DownloadCoverTask) iterator.next();
            // cancel(true) may interrupt a running download; removal through the iterator avoids a
            // ConcurrentModificationException.
            next.cancel(true);
            iterator.remove();
        }
    }

    @Override
    public void onPause() {
        mHandler.removeMessages(MSG_REFRESH_GRID);
        super.onPause();
    }
}
