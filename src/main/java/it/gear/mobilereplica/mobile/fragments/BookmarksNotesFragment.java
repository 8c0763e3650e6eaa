/*
 * Shows the user's bookmarked and annotated PDF pages as a grid of cards, loads their thumbnails
 * in the background, and lets the user search, open or delete the entries. prepareDataToShow fills
 * dataToShow from PDFController, with all entries or with the search result while mSearchActive is
 * set, and copies it into mPages. initCards then turns mPages into one card per entry, binds the
 * cards to a new grid adapter and starts the thumbnail chain. refreshContent repeats both steps;
 * search events call it, and so does onStart after a page was opened. CardThumbnailLoaderTask
 * works on copies of mPages and mCards, splits each batch between two threads by index parity, and
 * posts each decorated bitmap to the matching card on the UI thread.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gmariotti.cardslib.library.cards.material.MaterialLargeImageCard;
import it.gmariotti.cardslib.library.cards.material.MaterialLargeImageCardThumbnail;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Must be hosted by a MobileReplicaActivity: the card click listener casts getActivity() to it,
 * and scroll events go to its static onMainContentScrolled.
 */
public class BookmarksNotesFragment extends Fragment {


    /**
     * Cards built by initCards, one per entry of mPages at the same position; each rebuild
     * replaces this list with a new one.
     */
    private ArrayList<Card> mCards;
    /**
     * Grid adapter over mCards; each initCards run creates a new one, and prepareDataToShow
     * empties it in place when there is nothing to show.
     */
    private CardGridArrayAdapter mCardArrayAdapter;

    /**
     * Entries from PDFController: all notes and bookmarks, or the last search result while
     * mSearchActive is true, in which case prepareDataToShow keeps it instead of reloading.
     */
    private PageAttachments dataToShow[];
    /**
     * Editable copy of dataToShow that the cards are built from; it is null when nothing is shown,
     * which makes initCards return early.
     */
    private ArrayList<PageAttachments> mPages;
    private View mFragmentView;
    /**
     * Set by showPdf so that onStart reloads the list once when the fragment starts again after a
     * page was opened.
     */
    private boolean needToRefresh = false;
    /**
     * True while a submitted search result is shown; prepareDataToShow then leaves dataToShow
     * untouched.
     */
    private boolean mSearchActive;
    private ShowcaseView mCaseView;
    /**
     * Current link of the thumbnail loading chain; it is kept so that a rebuild can cancel it
     * before starting a new one.
     */
    private CardThumbnailLoaderTask mThumbsTask;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mSearchActive = false;
        setHasOptionsMenu(true);
        // This runs before the view exists, so only the data is loaded here; the cards are built
        // in onCreateView once mFragmentView is set.
        prepareDataToShow();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.bookmarks_notes_layout, container, false);
        initCards();
        // The tutorial overlay is offered only when there is at least one entry; steady=false
        // makes it a single-shot showcase.
        if (mPages != null  &&  mPages.size() > 0) {
            showCaseView(false);
        }
        return mFragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // showPdf sets needToRefresh, so the reload happens once after the opened page is left;
        // clearing the flag stops later starts from reloading again.
        if (needToRefresh) {
            refreshContent();
            needToRefresh = false;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // The cards are rebuilt so that the grid column width, the padding and the thumbnail scale
        // follow the new configuration.
        initCards();

        if (isShowCaseActive()){
            hideShowCase();
            // A visible showcase is hidden and rebuilt 150 ms later with steady=true, so it skips
            // the single-shot check and appears again even though it was already shown.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showCaseView(true);
                }
            }, 150);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The search widget is wired only when the feature flag is on, the menu contains
        // fav_search and the fragment is attached to an activity.
        if (getResources().getBoolean(R.bool.support_bookmarks_notes_search)  &&  menu.findItem(R.id.fav_search) != null  &&  getActivity() != null) {
            final SearchView searchView = (SearchView) menu.findItem(R.id.fav_search).getActionView();
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(getActivity().SEARCH_SERVICE);
            if (searchManager == null) {
                return;
            }
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setQueryHint(getString(R.string.search_fav));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {

                    // A non-empty query replaces dataToShow with the search result and sets
                    // mSearchActive, so the refreshContent that follows keeps that result. An
                    // empty query clears the flag, so refreshContent reloads all entries.
                    if (StringUtils.isNotEmpty(query)) {
                        mSearchActive = true;
                        dataToShow = PDFController.getInstance().searchNotesAndBookmarks(getContext(), query);
                        searchView.clearFocus();
                    }
                    else {
                        mSearchActive = false;
                    }

                    refreshContent();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Clearing the text restores the full list at once by submitting the empty
                    // query. Other edits return false and run no search until the query is
                    // submitted.
                    if (StringUtils.isEmpty(newText)) {
                        onQueryTextSubmit(newText);
                        return true;
                    }

                    return false;
                }

            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    // Closing the search view returns to the full list; returning false lets the
                    // view carry out its own close handling.
                    mSearchActive = false;
                    refreshContent();
                    return false;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opening the search field only resets the flag; the list stays as it is until
                    // a query is submitted or cleared.
                    mSearchActive = false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu must contain both fav_search and automatic_download, because both are looked up
        // here; automatic_download is hidden on this screen in every case.
        if (getResources().getBoolean(R.bool.support_bookmarks_notes_search)) {
            (menu.findItem(R.id.fav_search)).setVisible(true);
        }

        menu.findItem(R.id.automatic_download).setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empties the current page list in place, then rebuilds dataToShow, mPages and the cards;
     * while a search is active, dataToShow keeps the search result.
     */
    public void refreshContent () {
        if (mPages != null) {
            mPages.removeAll(mPages);
        }

        prepareDataToShow();
        initCards();
    }

    public void showCaseView(boolean steady) {
        // With no entries there is nothing to explain, so no overlay is built.
        if (mPages == null  ||  mPages.size() == 0) {
            return;
        }
        ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
        builder.setStyle(R.style.MRShowcaseTheme);
        builder.setTarget(Target.NONE);
        builder.setContentTitle(R.string.case_4_title);
        builder.setContentText(R.string.case_4_message);
        // Only non-steady calls register the single-shot id, so the overlay from onCreateView is
        // skipped once that id has been shown, while the one rebuilt after a configuration change
        // appears in every case.
        if (!steady) {
            builder.singleShot(45);
        }
        mCaseView = builder.build();
    }

    public boolean isShowCaseActive() {
        return mCaseView != null  &&  mCaseView.isShowing();
    }

    public void hideShowCase() {
        if (mCaseView != null ) {
            mCaseView.hide();
        }
    }

    /**
     * Clicks the visible showcase's button for the caller and returns true, or returns false when
     * no showcase with a button is showing, so the caller can fall back to its own handling.
     */
    public boolean performShowCaseClick() {

        if (isShowCaseActive()  &&  mCaseView.getButton() != null) {
            mCaseView.getButton().performClick();
            return true;
        }

        return false;
    }

    /**
     * Loads the entries and either shows the activity's empty message or fills mPages. It looks
     * views up through getActivity(), so it does nothing before the fragment is attached.
     */
    private void prepareDataToShow() {

        try {//throws NullPointerException

            if (getActivity() == null) {
                return;
            }

            // mPages is reset first, so on the empty path it stays null and the next initCards
            // leaves the emptied adapter on screen.
            mPages = null;

            if (!mSearchActive) {
                dataToShow = PDFController.getInstance().getAllNotesAndBookmarks(getActivity());
            }

            // Missing or empty data: the bold empty message is shown, the retry button is hidden,
            // and the current adapter is emptied from its last item down, so the grid shows no
            // stale cards.
            if (dataToShow == null  ||  dataToShow.length == 0) {
                TextView emptyTextView = (TextView) getActivity().findViewById(R.id.empty_message);
                String emptyText = getString(R.string.no_notes_bookmarks_message);
                SpannableString ss = new SpannableString(emptyText);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, emptyText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                emptyTextView.setText(ss);
                emptyTextView.setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
                if (mCardArrayAdapter != null) {
                    while (mCardArrayAdapter.getCount() > 0) {
                        mCardArrayAdapter.remove(mCardArrayAdapter.getItem(mCardArrayAdapter.getCount() - 1));
                    }
                    mCardArrayAdapter.notifyDataSetChanged();
                }
                return;
            }

            // Data exists: the empty message is hidden and the array is copied into a list from
            // which initCards can remove entries.
            getActivity().findViewById(R.id.empty_message).setVisibility(View.GONE);
            mPages = new ArrayList<>(Arrays.asList(dataToShow));
        }
        catch (Exception e){
            e.getMessage();
        }
    }


    /**
     * Builds one card per entry of mPages, creates a new adapter, configures the grid and starts
     * thumbnail loading; it does nothing while mPages is null.
     */
    @SuppressLint("StringFormatInvalid")
    private void initCards() {
        //init array of cards

        try {
            if (mPages == null) {
                return;
            }

            mCards= new ArrayList<>();
            for (int i = 0; i < mPages.size(); i++){
                final PageAttachments mCurrentCell = mPages.get(i);
                // An entry without an issue is removed from mPages and the index is stepped back,
                // so card i keeps matching mPages.get(i), which the thumbnail task relies on.
                if (mCurrentCell.getIssue() == null) {
                    mPages.remove(i--);
                    continue;
                }
                // Subtitle: pages that fall within the front cover count show the cover label, and
                // later pages are numbered again from 1. With frontCovCount 2, pageNum 1 and 2
                // show the cover label and pageNum 3 shows page 1.
                int frontCovCount = mCurrentCell.getIssue().getFrontCoverCount();

                //Create a Card
                final MaterialLargeImageCard card =
                        MaterialLargeImageCard.with(getActivity())
                                .setTitle(mCurrentCell.getIssue().getIssueTitle())
                                .setSubTitle(mCurrentCell.getPageNum() - 1 < frontCovCount ? getString(R.string.cover)
                                        : getString(R.string.text_page, mCurrentCell.getPageNum() - frontCovCount))
                                .useDrawableExternal(new MaterialLargeImageCard.DrawableExternal() {
                                    // Every card starts with the placeholder image; the thumbnail
                                    // task later swaps in a drawable that shows the rendered page.
                                    @Override
                                    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
                                        ((ImageView) viewImage).setImageResource(R.drawable.place_holder);
                                    }
                                })
                                .setupSupplementalActions(
                                        R.layout.bookmarks_notes_supplemental_actions, null)
                                .build();


                // A tap does not open the page while the activity's main showcase is displayed, so
                // it reaches only that overlay.
                card.setOnClickListener(new Card.OnCardClickListener() {
                    @Override
                    public void onClick(Card card, View view) {

                        if (getActivity() !=  null  &&  ((MobileReplicaActivity)getActivity()).isMainCaseViewShown()) {
                            return;
                        }

                        showPdf(mCurrentCell);
                    }
                });

                // A long press asks for confirmation and then deletes either the bookmark or the
                // note of that page; a bookmarked entry has only its bookmark deleted.
                card.setLongClickable(true);
                card.setOnLongClickListener(new Card.OnLongCardClickListener() {
                    @Override
                    public boolean onLongClick(final Card card, View view) {

                        if (getActivity() == null) {
                            return false;
                        }

                        String confirmMessage = mCurrentCell.isBookmarked() ?
                                getString(R.string.bookmark_deletion_confirm) : getString(R.string.note_deletion_confirm);

                        new MobileReplicaDialog(getActivity(), confirmMessage,
                                getString(R.string.button_continue), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (mCurrentCell.isBookmarked()) {
                                            PDFController.getInstance().deleteBookmark(getActivity(), mCurrentCell.getPdfName(), mCurrentCell.getPageNum());
                                        }
                                        else {
                                            PDFController.getInstance().deleteNote(getActivity(), mCurrentCell.getPdfName(), mCurrentCell.getPageNum());
                                        }
                                        // The entry and its card are dropped locally without a
                                        // full refresh. The running thumbnail task works on its
                                        // own copies, so its positions stay aligned with its card
                                        // list.
                                        mPages.remove(mCurrentCell);
                                        mCards.remove(card);
                                        mCardArrayAdapter.notifyDataSetChanged();
                                    }
                                },
                                getString(R.string.button_cancel), null
                        ).show();

                        return true;
                    }
                });
                
                mCards.add(card);
            }

            //Create an Array Adapter
            mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), mCards) {
                // Each row view is restyled on every bind: the subtitle padding is removed, the
                // title and subtitle are recolored, and the layout that holds ic1 is hidden.
                @NonNull
                @Override
                public View getView(int position, View arg1, ViewGroup parent) {

                    View v = super.getView(position, arg1, parent);

                    v.findViewById(R.id.card_main_inner_simple_subtitle).setPadding(0, 0, 0, 0);

                    ((TextView)v.findViewById(R.id.card_main_inner_simple_title)).setTextColor(
                            ContextCompat.getColor(getContext(), R.color.grid_card_text_color));
                    ((TextView)v.findViewById(R.id.card_main_inner_simple_subtitle)).setTextColor(
                            ContextCompat.getColor(getContext(), R.color.grid_card_text_color));

                    View mBookmarksNotesView =  v.findViewById(R.id.ic1);
                    mBookmarksNotesView = (LinearLayout)mBookmarksNotesView.getParent();
                    mBookmarksNotesView.setVisibility(View.GONE);
                    return v;
                }

            };

            // The grid is looked up in this fragment's view, so only a run after onCreateView
            // binds it; earlier runs prepare just the adapter and the thumbnails.
            CardGridView gridView = (CardGridView) mFragmentView.findViewById(R.id.bookmarks_notes_grid);
            if (gridView != null) {
                gridView.setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.material_card_width));
                gridView.setAdapter(mCardArrayAdapter);
                gridView.setOnScrollListener(new CardGridView.OnScrollListener() {
                    final static int ITEMS_THRESHOLD = 1;
                    int lastFvi = 0;

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {}

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Reports to the activity a minItem of 0 while the first visible position
                        // is below ITEMS_THRESHOLD and Integer.MAX_VALUE otherwise. The direction
                        // is Integer.MIN_VALUE when that position dropped, 0 when unchanged and
                        // Integer.MAX_VALUE when it grew. Scrolling from position 4 to 2 sends
                        // MAX_VALUE and MIN_VALUE.
                        int minItem = firstVisibleItem;
                        minItem = minItem < ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;

                        int sd = Integer.MAX_VALUE;
                        int scrollDirection = (lastFvi - firstVisibleItem) > 0 ? Integer.MIN_VALUE : ((lastFvi == firstVisibleItem) ? 0 : sd);
                        MobileReplicaActivity.onMainContentScrolled(minItem, scrollDirection);

                        // Remembered so that the next callback can tell the scroll direction.
                        lastFvi = firstVisibleItem;
                    }
                });

                //Add padding to compensate the action bar height
                TypedValue mTypedValue = new TypedValue();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The top padding is the theme's action bar height plus 17 dp and the bottom
                // padding is 10 dp. With a 56 dp bar at density 2 that is 112 + 34 = 146 px on top
                // and 20 px at the bottom. If the attribute does not resolve, the padding is left
                // as it is.
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, mTypedValue, true)) {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(mTypedValue.data, metrics);
                    gridView.setPadding(0, (int) (actionBarHeight + (17 * metrics.density)), 0, (int)(10 * metrics.density));
                }
            }


            // Thumbnails load only after the adapter exists, because the task's UI updates notify
            // mCardArrayAdapter.
            prepareCardsThumbs();
        }
        catch (Exception e){
            // If the exception comes before the adapter is created, the cards built so far are
            // never bound to the grid.
            e.printStackTrace();
        }
    }


    /**
     * Opens the entry's PDF at its page through CheckIssueVersionTask, unless the file name is
     * missing or the file is not in the app's PDF folder.
     */
    private void showPdf(PageAttachments currentCell) {

        if (currentCell.getPdfName() == null) {
            return;
        }

        // The path is the folder path followed directly by the file name, with nothing added in
        // between.
        String filePath = PDFController.getInstance().getAppPdfFolderPath(getActivity(), currentCell.getPdfName()) + currentCell.getPdfName();
        int startPage = -1;
        int endPage = -1;

        if (!new File(filePath).exists()) {
            return;
        }

        // For a reserved issue with an expired user, the method stops only when MSAD login is
        // enabled and webLogin_MSAD returns true; otherwise the page still opens.
        if (currentCell.getIssue().isReserved()
                &&  MobileReplicaController.isUserExpired(getContext())) {
            Log.d("TAG", "Session is expired");
            if (getResources().getBoolean(R.bool.use_msad_login) && MobileReplicaController.webLogin_MSAD(getContext(), 2967)) {
                return;
            }
        }

        currentCell.getIssue().setSamplePages(startPage);
        // The page is passed as pageNum - 1, and needToRefresh makes onStart reload the list when
        // the user comes back.
        new CheckIssueVersionTask(getActivity()).execute(currentCell.getIssue(), filePath, currentCell.getPageNum() - 1, -1, endPage, false, null, null);
        needToRefresh = true;
    }


    private void prepareCardsThumbs() {
        // The first batch covers positions 0 to 5; later batches, chained from onPostExecute,
        // cover two positions each.
        int firstPagesThreshold = 6;

        if (mThumbsTask != null) {
            // Cancelling without interruption only sets the flag that the workers check at each
            // position. A cancelled AsyncTask skips onPostExecute, so the old chain ends there.
            mThumbsTask.cancel(false);
        }
        // The copies keep positions stable while the fragment's own lists are edited or replaced.
        mThumbsTask = new CardThumbnailLoaderTask(new ArrayList<>(mPages), new ArrayList<>(mCards));
        mThumbsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPagesThreshold, 0);
    }


    /**
     * Loads thumbnails for one batch of mThreshold positions starting at mStartIndex, then starts
     * the next batch when it finishes.
     */
    private class CardThumbnailLoaderTask extends AsyncTask<Object, Void, Void> {

        private int mThreshold, mStartIndex;
        private final ArrayList<PageAttachments> mTaskPages;
        private final ArrayList<Card> mTaskCards;

        CardThumbnailLoaderTask(ArrayList<PageAttachments> pages, ArrayList<Card> cards) {
            mTaskPages = pages;
            mTaskCards = cards;
        }

        @Override
        protected Void doInBackground(Object... params) {

            // The params are the batch width and the start position as boxed Integers. They are
            // read here before the worker threads start, because both workers use them.
            mThreshold = (int)params[0];
            mStartIndex = (int)params[1];

            try {
                // The odd half runs on a separate thread and the even half runs on this background
                // thread, which splits one batch across two workers. The odd thread is joined, so
                // onPostExecute queues the next batch once both halves are done.
                DownloadHalfOddEven oddHalf = new DownloadHalfOddEven(true);
                oddHalf.start();

                DownloadHalfOddEven evenHalf = new DownloadHalfOddEven(false);
                evenHalf.run();
                oddHalf.join();
            }
            catch (Exception e){
                e.getMessage();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            // Chaining example: with 9 pages the first batch ends at 6, so a task for 6 and 7
            // starts, then one for 8, whose next index of 10 is past the end and stops the chain.
            int nextIndex = mThreshold + mStartIndex;

            if (mTaskPages != null && nextIndex > 0 && nextIndex < mTaskPages.size()) {
                // The new link is stored in mThumbsTask so that a later rebuild can cancel it, and
                // it reuses the same copied lists.
                mThumbsTask = new CardThumbnailLoaderTask(mTaskPages, mTaskCards);
                mThumbsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2, nextIndex);
            }
        }


        /**
         * Worker that walks the batch's positions and renders only those whose parity matches
         * mLoadOdd.
         */
        class DownloadHalfOddEven extends Thread {
            private boolean mLoadOdd;

            DownloadHalfOddEven(boolean loadOdd) {
                mLoadOdd = loadOdd;
            }

            @Override
            public void run() {
                try {
                    int mCurrent, index;

                    // Both workers walk the same positions; index counts the positions passed, so
                    // the loop stops after mThreshold of them or at the end of the list.
                    for (mCurrent = mStartIndex, index = 0; mTaskPages != null && mCurrent < mTaskPages.size() && (index < mThreshold); mCurrent++) {


                        if (CardThumbnailLoaderTask.this.isCancelled()){
                            return;
                        }

                        // Bit 0 of the position picks the worker: with start 0 and width 6, the
                        // odd worker renders 1, 3 and 5 and the even worker renders 0, 2 and 4.
                        if ((mLoadOdd && ((mCurrent & 1) != 0)) || (!mLoadOdd && ((mCurrent & 1) == 0))) {

                            final PageAttachments mCurrentCell = mTaskPages.get(mCurrent);

                            // An entry with no issue is skipped without being counted, so this
                            // worker's scan reaches one position further.
                            if (mCurrentCell.getIssue() == null ) {
                                continue;
                            }

                            // The shared DataHolder.mIssueToView is set to this entry's issue
                            // right before the thumbnail is rendered; both workers assign it.
                            DataHolder.mIssueToView = mCurrentCell.getIssue();

                            Bitmap mPgeThumb;
                            try {
                                // Renders the page at scale 1.0 and decorates it; a failure skips
                                // the entry but still counts its position.
                                mPgeThumb = PDFController.getInstance().getPageThumbnailBitmap(getActivity(), mCurrentCell.getPdfName(), mCurrentCell.getPageNum(), null, 1.0f);
                                mPgeThumb = addBookmarkNoteIndicator(mPgeThumb, mCurrentCell.isBookmarked(), mCurrentCell.getNote() != null, mCurrentCell.getVideoState());
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                index++;
                                continue;
                            }

                            // The card update is posted to the UI thread only while the fragment
                            // is attached; otherwise the bitmap is dropped.
                            if (getActivity() != null) {

                                final Bitmap mPageThumb = mPgeThumb;
                                final int mCurr = mCurrent;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            if (mCardArrayAdapter != null) {
                                                // mCurr indexes the task's card list with the same
                                                // position used in the task's page list.
                                                MaterialLargeImageCard dc = (MaterialLargeImageCard) mTaskCards.get(mCurr);
                                                // The card's thumbnail is replaced by one that draws
                                                // the rendered bitmap, and notifyDataSetChanged
                                                // rebinds the grid so that it appears.
                                                if (dc != null) {
                                                    ((MaterialLargeImageCardThumbnail) dc.getCardThumbnail()).setExternalCardThumbnail(new MaterialLargeImageCard.DrawableExternal() {
                                                        @Override
                                                        public void setupInnerViewElements(ViewGroup parent, View viewImage) {
                                                            ((ImageView) viewImage).setImageBitmap(mPageThumb);
                                                        }
                                                    });

                                                    mCardArrayAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                        catch (Exception e){
                                            e.getMessage();
                                        }
                                    }
                                });

                            }

                        }

                        index++;
                    }
                }
                catch (Exception e){
                    e.getMessage();
                }
            }
        }

    }


    /**
     * Draws the bookmark, note and video indicators on the top right corner of a thumbnail.
     *
     * @param dataBitmap the original bitmap
     * @param hasBookmark whether the bookmark indicator is drawn
     * @param hasNote whether the note indicator is drawn
     * @param videoState the video indicator is drawn when this is 1
     * @return the decorated bitmap, or the original one on failure
     */
    private Bitmap addBookmarkNoteIndicator(Bitmap dataBitmap, boolean hasBookmark, boolean hasNote, int videoState) {

        // A null dataBitmap throws on getWidth, and the catch below hands it back as null.
        Bitmap outputBM;

        try { //throws NullPointerException

            // The copy is drawn through a clamped BitmapShader with a 4 px corner radius, so the
            // output is the thumbnail with rounded corners and transparent corner pixels.
            outputBM = Bitmap.createBitmap(dataBitmap.getWidth(), dataBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(outputBM);
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setShader(new BitmapShader(dataBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            //Rounded borders
            mCanvas.drawRoundRect(new RectF(0, 0, dataBitmap.getWidth(), dataBitmap.getHeight()), 4, 4, mPaint);

            Paint scaledPaint = new Paint();
            scaledPaint.setDither(true);
            scaledPaint.setFilterBitmap(true);

            int outputBMWidth = outputBM.getWidth();

            Bitmap mNoteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.note_indicator);

            Bitmap mBookmarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_indicator);


            Bitmap mVideoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_indicator);
            // The video icon is drawn over a solid square of video_indicator_bg_color of the same
            // size, so its transparent areas show that color.
            Bitmap mVideoIcon = Bitmap.createBitmap(mVideoBitmap.getWidth(), mVideoBitmap.getHeight(), mVideoBitmap.getConfig());
            Canvas canvas1 = new Canvas(mVideoIcon);
            canvas1.drawColor(ContextCompat.getColor(getContext(), R.color.video_indicator_bg_color));
            canvas1.drawBitmap(mVideoBitmap, 0, 0, null);

            //Resize Bitmap according to screen density
            float scaleFactor = (outputBMWidth * getResources().getDisplayMetrics().density) /
                    getResources().getDimensionPixelSize(R.dimen.material_card_width);
            // The thumbnail width times density is compared with the card width in pixels and
            // snapped to a divisor: up to 1 gives 4, up to 2.5 gives 2, up to 6 gives 1, and above
            // 6 gives 0.5, which doubles the icons. Width 300 at density 2 against a 340 px card
            // gives 1.76, so the icons are drawn at half size.
            if (scaleFactor <= 1.0f){
                scaleFactor = 4;
            }
            else if (scaleFactor <= 2.5f){
                scaleFactor = 2;
            } else if (scaleFactor <= 6){
                scaleFactor = 1;
            }
            else {
                scaleFactor = 0.5f;
            }

            mNoteBitmap = Common.scaleBitmap(mNoteBitmap, mNoteBitmap.getWidth() / scaleFactor, mNoteBitmap.getHeight() / scaleFactor);
            mBookmarkBitmap = Common.scaleBitmap(mBookmarkBitmap, mBookmarkBitmap.getWidth() / scaleFactor, mBookmarkBitmap.getHeight() / scaleFactor);
            mVideoIcon = Common.scaleBitmap(mVideoIcon, mVideoIcon.getWidth() / scaleFactor, mVideoIcon.getHeight() / scaleFactor);

            // Icons are right-aligned 5 px from the top and right edges, in the order bookmark,
            // note, video from right to left, with 5 px gaps. With width 200 and 20 px icons, the
            // bookmark spans 175-195, the note 150-170 and the video 125-145.
            if (hasBookmark) {
                //Bookmark in right
                Rect mBookmarkRect = new Rect(
                        outputBMWidth - mBookmarkBitmap.getWidth() - 5,
                        5,
                        outputBMWidth - 5,
                        5 + mBookmarkBitmap.getHeight()
                );
                mCanvas.drawBitmap(mBookmarkBitmap, null, mBookmarkRect, scaledPaint);
            }

            // Only one branch of this chain runs, placing the note and the video relative to what
            // is already drawn; a bookmark with no note and no video needs no branch.
            if (hasNote && hasBookmark) {
                //Note left of Bookmark
                Rect mNoteRect = new Rect(
                        outputBMWidth - mNoteBitmap.getWidth() - mBookmarkBitmap.getWidth() - 5 - 5,
                        5,
                        outputBMWidth - mBookmarkBitmap.getWidth() - 5 - 5,
                        5 + mNoteBitmap.getHeight()
                );
                mCanvas.drawBitmap(mNoteBitmap, null, mNoteRect, scaledPaint);

                // The video sits left of the note: both icon widths plus 15 px of margins and gaps
                // from the right edge.
                if (videoState == 1) {
                    //Video left of Note
                    Rect mVideoRect = new Rect(
                            outputBMWidth - mVideoIcon.getWidth() - mNoteBitmap.getWidth() - mBookmarkBitmap.getWidth() - 5 - 10,
                            5,
                            outputBMWidth - mNoteBitmap.getWidth() - mBookmarkBitmap.getWidth() - 5 - 10,
                            5 + mVideoIcon.getHeight()
                    );
                    mCanvas.drawBitmap(mVideoIcon, null, mVideoRect, scaledPaint);
                }
            }else if (!hasBookmark && hasNote) {

                //Note one on right
                Rect mNoteRect = new Rect(
                        outputBMWidth - mNoteBitmap.getWidth() - 5,
                        5,
                        outputBMWidth - 5,
                        5 + mNoteBitmap.getHeight()
                );
                mCanvas.drawBitmap(mNoteBitmap, null, mNoteRect, scaledPaint);

                // The video sits left of the single note: the note width plus 10 px of margin and
                // gap from the right edge.
                if (videoState == 1) {
                    //Video left of note
                    Rect mVideoRect = new Rect(
                            outputBMWidth - mVideoIcon.getWidth() - mNoteBitmap.getWidth() - 5 - 5,
                            5,
                            outputBMWidth - mNoteBitmap.getWidth() - 5 - 5,
                            5 + mVideoIcon.getHeight()
                    );
                    mCanvas.drawBitmap(mVideoIcon, null, mVideoRect, scaledPaint);
                }
            }else if (hasBookmark && videoState == 1) {

                //Video left of bookmark
                Rect mVideoRect = new Rect(
                        outputBMWidth - mVideoIcon.getWidth() - mBookmarkBitmap.getWidth() - 5 - 5,
                        5,
                        outputBMWidth - mBookmarkBitmap.getWidth() - 5 - 5,
                        5 + mVideoIcon.getHeight()
                );
                mCanvas.drawBitmap(mVideoIcon, null, mVideoRect, scaledPaint);
            }
            else if (videoState == 1) {

                //Video on right
                Rect mVideoRect = new Rect(
                        outputBMWidth - mVideoIcon.getWidth() - 5,
                        5,
                        outputBMWidth - 5,
                        5 + mVideoIcon.getHeight()
                );
                // With no bookmark and no note, the video takes the rightmost slot.
                mCanvas.drawBitmap(mVideoIcon, null, mVideoRect, scaledPaint);
            }


            return  outputBM;
        }
        catch (Exception e){
            //On exception, return the original Thumbnail
            return dataBitmap;
        }

    }

}
