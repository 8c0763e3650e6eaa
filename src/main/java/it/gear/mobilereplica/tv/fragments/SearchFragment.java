/*
 * Runs a Leanback search screen in one of two modes, picked by the "FILE_PATH" intent extra: a
 * product catalogue search when the extra is empty, or a search inside that one document
 * otherwise. A submitted query goes to loadQuery, which starts a background task with an anonymous
 * SearchListener. On success, showSearchResults rebuilds mRowsAdapter, which the search UI reads
 * through getResultsAdapter. Product results come from the shared DataHolder.mSearchProducts list
 * rather than the callback argument, and that list is cleared on detach. Voice input may go
 * through an external recognizer activity whose answer returns through onActivityResult.
 */
package it.gear.mobilereplica.tv.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import android.text.TextUtils;
import android.util.Log;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.SearchPDFTask;
import it.gear.mobilereplica.tasks.SearchTask;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.tv.presenter.PDFSearchResultPresenter;
import it.gear.mobilereplica.tv.presenter.PresenterItemClickedListener;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class SearchFragment extends SearchSupportFragment
        implements SearchSupportFragment.SearchResultProvider {
    private static final String TAG = "--SearchFragment--";

    /**
     * Request code that ties the recognizer launched in recognizeSpeech to the check in
     * onActivityResult.
     */
    private static final int REQUEST_SPEECH = 0x00000010;
    /**
     * Because this is true, a canceled or failed recognition always runs the check that moves
     * focus back to the speech orb.
     */
    private static final boolean FINISH_ON_RECOGNIZER_CANCELED = true;
    /**
     * In document mode a row holds at most this many cards; the next card starts a new row without
     * a header.
     */
    private static final int MAX_RESULTS_PER_ROW = 5;

    /**
     * Rows shown by the search UI; each new result clears and refills it.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Last query that was run, used to skip repeats; reset to null on error so the same query can
     * be retried.
     */
    private String mQuery;
    /**
     * True only when real results were added, so the "no results" placeholder row does not count
     * in hasResults.
     */
    private boolean mResultsFound = false;
    private String mFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Reads the activity's intent, so the fragment must be attached to its activity by
        // onCreate.
        mFilePath = getActivity().getIntent().getStringExtra("FILE_PATH");
        setSearchResultProvider(this);

        // Product cards use the shared click handler; document results use
        // SearchItemClickedListener, which closes the screen.
        setOnItemViewClickedListener(TextUtils.isEmpty(mFilePath) ? new PresenterItemClickedListener(getActivity(), null) : new SearchItemClickedListener());

        // Installing a callback replaces the built-in recognizer; on Fire TV recognizeSpeech does
        // nothing at all, because the launch below is guarded.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)|| Common.isFireTV(getActivity())) {
            // SpeechRecognitionCallback is not required and if not provided recognition will be handled
            // using internal speech recognizer, in which case you must have RECORD_AUDIO permission
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        if (!Common.isFireTV(getActivity())){
                            startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                        }
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SPEECH) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Passing true submits the recognized text, so it goes through
                    // onQueryTextSubmit and loadQuery like typed input.
                    setSearchQuery(data, true);
                    break;
                default:
                    // If recognizer is canceled or failed, keep focus on the search orb
                    if (FINISH_ON_RECOGNIZER_CANCELED) {
                        // getView can be null once the view is torn down; the focus moves only
                        // when there are no results.
                        if (!hasResults() && getView() != null) {
                            getView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
                        }
                    }
                    break;
            }
        }
    }


    @Override
    public void onDetach() {
        // Clears the shared product list so a later search screen does not show stale results.
        DataHolder.mSearchProducts = null;
        super.onDetach();
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        Log.i(TAG, String.format("Search text changed: %s", newQuery));
        // Returning true without searching means results change only on submit, not while typing.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(TAG, String.format("Search text submitted: %s", query));
        loadQuery(query);
        return true;
    }

    public void focusOnSearch() {
        if (getView() != null) {
            getView().findViewById(R.id.lb_search_bar).requestFocus();
        }
    }

    /**
     * Needs both tests, since the "no results" placeholder makes the adapter non-empty while
     * mResultsFound stays false.
     */
    public boolean hasResults() {
        return mRowsAdapter.size() > 0 && mResultsFound;
    }

    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }

    private void loadQuery(String query) {
        // Empty queries and the literal "nil" are ignored.
        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            // A query equal to the last one ignoring case does not rerun; "Pasta" after "pasta" is
            // skipped.
            if (mQuery == null || !mQuery.equalsIgnoreCase(query)) {
                mQuery = query;
                SearchListener listener = new SearchListener() {

                    @Override
                    public void onSearchFinished(Object result) {
                        showSearchResults(result);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Forgetting the query lets the user resubmit the same text after the
                        // error.
                        mQuery = null;
                        Utils.showErrorFragment(getActivity(), errorMessage, null, R.id.search_fragment);
                    }

                };
                // Product search URL-encodes the query; document search passes the file name minus
                // its last extension, so "issue.v2.pdf" becomes "issue.v2".
                if (TextUtils.isEmpty(mFilePath)){
                    // Falls back to the raw query if encoding throws; for example "red wine"
                    // encodes to "red+wine".
                    String encodedQuery = mQuery;
                    try{
                        encodedQuery = URLEncoder.encode(mQuery, "UTF-8");
                    }catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The thread-pool executor lets this run alongside other AsyncTasks instead of
                    // queueing behind them on the serial executor.
                    new SearchTask(getActivity(), listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, encodedQuery);
                }else
                {
                    // Document search takes the raw query in the constructor, the document's id
                    // (its file name without extension) and the listener as the task arguments.
                    new SearchPDFTask(getActivity(), query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, StringUtils.substringBeforeLast(new File(mFilePath).getName(), "."), listener);
                }
            }
        }
    }

    private void showSearchResults(Object result) {
        // Each result replaces all earlier rows.
        mRowsAdapter.clear();
        mResultsFound = false;

        if (TextUtils.isEmpty(mFilePath)) {
            // The result argument is not used in product mode; rows come from the shared list.
            if (DataHolder.mSearchProducts != null && DataHolder.mSearchProducts.size() > 0) {
                mResultsFound = true;
                loadResults();

            } else {
                // Placeholder row whose header names the query and whose card list is empty.
                HeaderItem headerItem = new HeaderItem(getString(R.string.no_search_results, mQuery));
                ArrayObjectAdapter cardsAdapter = new ArrayObjectAdapter(new CardPresenter(null));
                mRowsAdapter.add(new ListRow(headerItem, cardsAdapter));
            }
        }else{
            // Document mode expects the task result to be a Vector of PDFSearchResult.
            loadDocumentSearchResults((Vector<PDFSearchResult>)result);
        }
    }

    /**
     * Groups products into one row per run of equal categories; only neighbours merge, so
     * categories A, A, B, A give three rows: A with two cards, B with one, A with one.
     */
    private void loadResults() {
        if (DataHolder.mSearchProducts != null) {
            String title = "";
            ArrayObjectAdapter cardsAdapter = null;
            HeaderItem headerItem = null;

            for (Product p : DataHolder.mSearchProducts) {
                if (!p.getCategory().equals(title)) {
                    // A category change closes the row built so far before a new header starts.
                    if (cardsAdapter != null) {
                        ListRow row = new ListRow(headerItem, cardsAdapter);
                        mRowsAdapter.add(row);
                    }

                    title = p.getCategory();
                    headerItem = new HeaderItem(title);
                    cardsAdapter = new ArrayObjectAdapter(new CardPresenter(null));

                }
                if (cardsAdapter != null)
                    cardsAdapter.add(p);
            }
            // Adds the last row, which no category change closed.
            if (cardsAdapter != null) {
                ListRow row = new ListRow(headerItem, cardsAdapter);
                mRowsAdapter.add(row);
            }
        }
    }

    /**
     * Adds one card per page, keeping the first hit of each run of the same page, and splits cards
     * into rows of MAX_RESULTS_PER_ROW. Pages 3, 3, 4, 7, 7, 8, 9, 10 give a headed row with 3, 4,
     * 7, 8, 9 and a headerless row with 10; only adjacent repeats collapse.
     */
    private void loadDocumentSearchResults(Vector<PDFSearchResult> mSearchResults) {

        if (mSearchResults != null && mSearchResults.size() > 0) {
            mResultsFound = true;
            HeaderItem headerItem = new HeaderItem(getString(R.string.search_results, mQuery));
            ArrayObjectAdapter cardsAdapter = new ArrayObjectAdapter(
                    new PDFSearchResultPresenter(mFilePath));
            // Starts at -1 so the first result's page differs from it and is added.
            int previousPage = -1;
            for (PDFSearchResult result : mSearchResults){
                if (result.getPageNumber() != previousPage){
                    cardsAdapter.add(result);
                    if (cardsAdapter.size() == MAX_RESULTS_PER_ROW){
                        // Only the first row carries the header; later rows continue it.
                        ListRow row = mRowsAdapter.size() > 0 ? new ListRow(cardsAdapter) : new ListRow(headerItem, cardsAdapter);
                        mRowsAdapter.add(row);
                        cardsAdapter = new ArrayObjectAdapter(
                                new PDFSearchResultPresenter(mFilePath));
                    }
                    previousPage = result.getPageNumber();
                }
            }
            // Adds the partly filled last row, if any cards remain.
            if (cardsAdapter.size() > 0){
                ListRow row = mRowsAdapter.size() > 0 ? new ListRow(cardsAdapter) : new ListRow(headerItem, cardsAdapter);
                mRowsAdapter.add(row);
            }
        }
    }

    /**
     * onSearchFinished receives whatever the task produced; only document mode reads it.
     */
    public interface SearchListener {
        public void onSearchFinished(Object result);

        public void onError(String errorMessage);
    }

    /**
     * Hands a chosen document hit to Callbacks, then finishes the search activity; other items are
     * ignored.
     */
    private class SearchItemClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof PDFSearchResult) {
                Callbacks.onSearchResultItemSelected((PDFSearchResult)item);
                getActivity().finish();
            }
        }
    }
}
