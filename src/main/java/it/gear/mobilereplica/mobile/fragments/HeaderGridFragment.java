/*
 * Shows a grid of issue covers, one cell per entry, built by the inner adapter from
 * caller-supplied bitmaps and titles and from the static riviste array at the same index. Callers
 * push data through setImagesToShow, setImagesTitles, setGridItemChecked and the package-visible
 * downloadProgressInfo, then trigger a redraw. The adapter only reads the inner vector at
 * positionInList, which is always 0 here. initLayout builds the views in onCreateView and builds
 * them again on a configuration change. onStart records the parent container that the rebuild
 * swaps the layout into. Covers can get a ribbon bitmap and a rotated label drawn onto a copy, and
 * scroll position and direction are passed on to the activity.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.widgets.TextProgressBar;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class HeaderGridFragment extends Fragment {

  /**
   * Selects first-level or second-level cell binding in getView. Being static, one value is shared
   * by every instance. Title caps and size are applied only when a cell is inflated, so a recycled
   * cell keeps the title style from the value it was inflated under.
   */
  static boolean sFirstLevel = true;

  GridView mScaffaleGrid;
  private ImageAdapter mGridAdapter;

  /**
   * The outer index is the adapter's positionInList and the inner index is the grid position.
   * getCount returns the size of the selected inner vector.
   */
  private Vector<Vector<Bitmap>> imagesToShow;
  /**
   * Runs parallel to imagesToShow. An entry may hold a "\n" that separates the title from the text
   * shown in the numYear line.
   */
  private Vector<Vector<String>> imagesTitles;
  /**
   * One flag per grid position: true draws a border around the cell. Positions beyond the array's
   * length are drawn with no border.
   */
  private boolean[] itemsCheckedState;
  /**
   * Screen diagonal in inches, computed from pixels and densityDpi in resetFragmentVariables. Only
   * the phone cover-margin bands in getView use it.
   */
  private double diagonalInch;
  /**
   * Static and indexed by grid position, so getView needs it to be at least as long as the bitmap
   * vector. Every entry it reads must be non-null.
   */
  protected static Issue[] riviste;
  /**
   * Starts as true. onCreateView reads it before onStart has called Common.isTablet, so the first
   * view creation always sees true.
   */
  private boolean isTablet = true;
  /**
   * Ribbon image overlaid on the top-right corner of a cover by addBitmapEffects.
   */
  private Bitmap mPadgeBitmap;
  private FrameLayout mParentLayout;
  private ImageView mBackgroundView;
  /**
   * Set only in onStart. onConfigurationChanged skips the rebuild while it is still null.
   */
  private ViewGroup fragmentView;

  /**
   * Entries are matched to cells by product code. A matching entry is handed the cell's ViewHolder
   * so its progress can be shown in that cell.
   */
  Vector<DownloadProgressInfo> downloadProgressInfo;

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Must run first, because it assigns mScaffaleGrid and mParentLayout, which the lines below
    // use.
    initLayout(inflater);
    if (isTablet) {
      mPadgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ribbon);
    } else {
      mPadgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ribbon);
    }
    mScaffaleGrid.setBackgroundColor(
        ContextCompat.getColor(getActivity(), R.color.library_bg_color)
    );
    // Returns the layout inflated without a parent. The fragment framework attaches it to the
    // container.
    return mParentLayout;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The fragment's view is mParentLayout, so its parent is the container the fragment was placed
    // in. The cast requires that container to be a FrameLayout.
    if (getView() != null && getView().getParent() != null) {
      fragmentView = (FrameLayout) getView().getParent();
    }

    // Runs on every onStart. It installs a new adapter, which reads the current data fields, so
    // the shown content is kept. It also refreshes isTablet and diagonalInch before cells are
    // inflated.
    resetFragmentVariables();
  }

  /**
   * With both a view and a bitmap, the image is shown and the grid is made transparent so the
   * image shows through. In every other case, including a null bitmap, the solid library colour is
   * restored.
   */
  protected void updateBackgroundImage(Bitmap bitmap) {
    if(mBackgroundView != null && bitmap != null) {
      mBackgroundView.setImageBitmap(bitmap);
      mScaffaleGrid.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
    } else if(mScaffaleGrid != null) {
      mScaffaleGrid.setBackgroundColor(
          ContextCompat.getColor(getContext(), R.color.library_bg_color)
      );
    }
  }

  private void resetFragmentVariables() {
    mGridAdapter = new ImageAdapter(getActivity(), 0);
    mScaffaleGrid.setAdapter(mGridAdapter);
    mScaffaleGrid.setColumnWidth(this.getResources().getDimensionPixelSize(R.dimen.level_1_column_width));

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    isTablet = Common.isTablet(getActivity());

    // Pixel diagonal divided by dpi. Example: 1080x1920 at 480 dpi gives sqrt(1166400 + 3686400) ≈
    // 2202.9 px, / 480 ≈ 4.59 inches, which falls in the 3.7–6.95 band in getView.
    diagonalInch = Math.sqrt(metrics.widthPixels * metrics.widthPixels +
                             metrics.heightPixels * metrics.heightPixels);
    diagonalInch /= metrics.densityDpi;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Removes the old layout, inflates a new one so configuration-qualified resources apply, then
    // re-adds it with a fresh adapter. The grid colour and any background bitmap set earlier are
    // not applied to the new views here.
    if(fragmentView != null) {
      fragmentView.removeAllViews();
      initLayout(getActivity().getLayoutInflater());
      mGridAdapter = new ImageAdapter(getActivity(), 0);
      mScaffaleGrid.setAdapter(mGridAdapter);
      fragmentView.addView(mParentLayout);
    }
  }

  /**
   * invalidateViews makes the grid call getView again for each visible cell. This is needed after
   * data changes that leave the item count the same.
   */
  void invalidateGridView() {
    if (mScaffaleGrid != null) {
      mScaffaleGrid.invalidateViews();
    }
  }

  /**
   * With both vectors null, the new adapter's getCount returns 0, so the grid empties.
   */
  void resetGrids() {
    imagesToShow = null;
    imagesTitles = null;
    mGridAdapter = new ImageAdapter(getActivity(), 0);
    mScaffaleGrid.setAdapter(mGridAdapter);
  }

  /**
   * The array is kept by reference, so later changes the caller makes to it appear on the next
   * redraw.
   */
  void setGridItemChecked(boolean[] items){
    itemsCheckedState = items;
    invalidateGridView();
  }

  /**
   * No redraw is triggered here. Visible cells show the new titles only when the grid next rebinds
   * them.
   */
  void setImagesTitles(Vector<Vector<String>> imagesTitles) {
    this.imagesTitles = null;
    this.imagesTitles = imagesTitles;
  }

  /**
   * notifyDataSetChanged makes the grid re-read getCount from the new vector and rebind its cells.
   */
  void setImagesToShow(Vector<Vector<Bitmap>> imagesToShow) {
    this.imagesToShow = null;
    this.imagesToShow = imagesToShow;
    if (mScaffaleGrid != null && mGridAdapter != null) {
      mGridAdapter.notifyDataSetChanged();
    }
  }

  @SuppressLint("InflateParams")
  private void initLayout(LayoutInflater inflater) {
    // With a null root, the root element's layout_* attributes are not resolved here. The
    // FrameLayout is returned unattached.
    mParentLayout = (FrameLayout) inflater.inflate(R.layout.grid_view_with_background, null);
    mScaffaleGrid = (GridView) mParentLayout.findViewById(R.id.grid_view);
    mBackgroundView = (ImageView) mParentLayout.findViewById(R.id.background_image);
    // Repeated here because onConfigurationChanged re-inflates the grid without going through
    // resetFragmentVariables.
    mScaffaleGrid.setColumnWidth(this.getResources().getDimensionPixelSize(R.dimen.level_1_column_width));

    mScaffaleGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
      // A first visible index below this value, meaning only index 0, counts as being at the top.
      final static int ITEMS_THRESHOLD = 1;
      int lastFvi = 0;

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState){
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // onTop is 0 at the top and MAX_VALUE otherwise. direction is MIN_VALUE when the first
        // visible index fell, 0 when it is unchanged and MAX_VALUE when it rose. Example: lastFvi
        // 6 and firstVisibleItem 4 give 6 − 4 = 2 > 0, so MIN_VALUE.
        int onTop = (firstVisibleItem < ITEMS_THRESHOLD) ? 0 : Integer.MAX_VALUE;
        int direction = (lastFvi - firstVisibleItem > 0) ? Integer.MIN_VALUE : ((lastFvi == firstVisibleItem) ? 0 : Integer.MAX_VALUE);

        MobileReplicaActivity.onMainContentScrolled(onTop, direction);

        // Stored so that the next callback can compare against it.
        lastFvi = firstVisibleItem;
      }
    });

    TypedValue tv = new TypedValue();
    DisplayMetrics metrics = this.getResources().getDisplayMetrics();

    // Top padding equals the action bar height plus 17dp, and bottom padding is 10dp. Example: a
    // 56dp bar at density 3 gives 168 + 51 = 219 px top and 30 px bottom. If the attribute does
    // not resolve, no padding is set.
    if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      int actionBarHeight = (int)(TypedValue.complexToDimensionPixelSize(tv.data, metrics) + 17 * metrics.density);

      mScaffaleGrid.setPadding(0, actionBarHeight, 0, (int)(10 * metrics.density));
    }
  }

  /**
   * Reads the enclosing fragment's fields on every call, so newly assigned vectors, flags and
   * riviste are picked up without a new adapter. positionInList chooses which inner vector of the
   * nested vectors is used.
   */
  private class ImageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int positionInList = 0;

    ImageAdapter(Context context, int listPosition) {
      this.positionInList = listPosition;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
      // When imagesToShow is non-null, the outer vector must have an element at positionInList,
      // otherwise get throws.
      if (imagesToShow != null && imagesToShow.get(positionInList) != null) {
        return imagesToShow.get(positionInList).size();
      } else {
        return 0;
      }
    }

    /**
     * Cell data is looked up by position in the fragment's fields, not through getItem or
     * getItemId.
     */
    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    /**
     * A recycled view reuses the ViewHolder stored in its tag. A new view is inflated and its
     * fixed sizing and listeners are set once. Every call then rebinds the per-position content.
     */
    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    public View getView(final int position, View convertView, final ViewGroup parent) {
      View vi = convertView;
      ViewHolder viewHolder;
      try {
        if (convertView != null) {
          vi = convertView;
          viewHolder = (ViewHolder) vi.getTag();
        } else {
          viewHolder = new ViewHolder();
          // The integer resource edicola_layout picks the cell layout: 2 selects edicola_layout_2,
          // and any other value selects image_edicola.
          if (getResources().getInteger(R.integer.edicola_layout) == 2) {
            vi = inflater.inflate(R.layout.edicola_layout_2, null);
          } else {
            vi = inflater.inflate(R.layout.image_edicola, null);
          }

          RelativeLayout imageHolder = (RelativeLayout)vi.findViewById(R.id.images_holder);
          // Keeps child views, including the open button, from taking focus away from the cell
          // itself.
          imageHolder.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

          viewHolder.background      = vi.findViewById(R.id.background);
          viewHolder.price           = (TextView)vi.findViewById(R.id.price);
          viewHolder.cover           = (ImageView)vi.findViewById(R.id.cover);
          viewHolder.country         = (ImageView)vi.findViewById(R.id.country);
          viewHolder.title           = (TextView)vi.findViewById(R.id.image_title);
          viewHolder.category        = (TextView)vi.findViewById(R.id.category);
          viewHolder.numYear         = (TextView)vi.findViewById(R.id.number_year);
          viewHolder.openButton      = (Button)vi.findViewById(R.id.button_open);
          viewHolder.issueInfo       = (RelativeLayout)vi.findViewById(R.id.details_holder);
          viewHolder.progressBar     = (TextProgressBar)vi.findViewById(R.id.download_progressBar);

          // Non-tablet margins in raw pixels depend on the diagonal. Below 3.7 nothing changes,
          // from 3.7 up to 6.95 there is a 2 px left margin, and from 6.95 up there is a 17 px top
          // margin.
          FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)viewHolder.cover.getLayoutParams();
          // set cover margins
          if (!isTablet) {
            if (diagonalInch >= 3.7 && diagonalInch < 6.95){
              params.setMargins(2,0,0,0);
            } else if (diagonalInch >= 6.95) {
              params.setMargins(0,17,0,0);
            }
          }
          viewHolder.cover.setLayoutParams(params);

          //set progressBar width
          ViewGroup.LayoutParams progressBarParams = viewHolder.progressBar.getLayoutParams();
          // Uses the cover's layout-param width, so it assumes a fixed pixel width in XML. Integer
          // division example: 210 − 210/7 = 210 − 30 = 180.
          progressBarParams.width = params.width - (params.width / 7);
          viewHolder.progressBar.setLayoutParams(progressBarParams);

          //Set the detail holder to cover whole layout
          ViewGroup.LayoutParams detailsParams = viewHolder.issueInfo.getLayoutParams();
          detailsParams.height = params.height;
          viewHolder.issueInfo.setLayoutParams(detailsParams);

          //Set the background height same as cover
          RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams)viewHolder.background.getLayoutParams();
          backgroundParams.height = params.height;

          DisplayMetrics metrics = getResources().getDisplayMetrics();

          // When shadow_mode is above 0, the background matches the details width and is 7dp
          // shorter than the cover. Example: a 300 px cover at density 2 gives 300 − 14 = 286 px.
          // The title is allowed up to 4 lines.
          if (getResources().getInteger(R.integer.shadow_mode) > 0) {
            backgroundParams.width = detailsParams.width;
            backgroundParams.height = (int)(params.height - metrics.density * 7);
            viewHolder.title.setMaxLines(4);
          }

          // Mode 2 also draws the shadow drawable behind the cover, padded 4dp on each side inside
          // it.
          if (getResources().getInteger(R.integer.shadow_mode) == 2) {
            viewHolder.cover.setBackgroundResource(R.drawable.shadow);
            int margin = (int)(metrics.density * 4);
            viewHolder.cover.setPadding(margin, margin, margin, margin);
            viewHolder.title.setTextColor(getResources().getColor(R.color.title_color));
          }
          viewHolder.background.setLayoutParams(backgroundParams);

          //Click Listener associated to button
          viewHolder.openButton.setTag(position);
          // Attached only at inflation, so it reads the position from the button tag when clicked.
          // That is why the tag is reset on every bind. It passes the button's grandparent as the
          // cell view and −1 as the id, and does nothing while the activity reports the main case
          // view shown.
          viewHolder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
                return;

              if (mScaffaleGrid != null && mScaffaleGrid.getOnItemClickListener() != null) {
                mScaffaleGrid.getOnItemClickListener().onItemClick((AdapterView<?>)parent, (View)v.getParent().getParent(), (Integer) v.getTag(), -1);
              }
            }
          });
          if (getResources().getBoolean(R.bool.show_document_version_number)){
            viewHolder.price.setTextColor(getResources().getColor(R.color.price_color));
          }

          // Applied only at inflation, so it depends on sFirstLevel at the time the cell was
          // created.
          if (!sFirstLevel) {
            viewHolder.title.setAllCaps(false);
            viewHolder.title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.edicola_2nd_title_text_size)
            );
          }

          vi.setTag(viewHolder);
        }

        // Hides a progress bar left over from another position. A new holder starts at position 0,
        // so a new cell bound to position 0 skips this step. The bar is shown again below if a
        // download entry matches.
        if (viewHolder.position != position) {
          viewHolder.progressBar.setVisibility(View.GONE);
        }

        viewHolder.position = position;
        viewHolder.cover.setTag(position);
        viewHolder.openButton.setTag(position);

        MRConstants.RenderStyle renderStyle;

        // Sets the button label from the render style: WEBAPP gives start, a stream mode or VIDEO
        // gives play, and anything else gives read. At the first level, non-books then override
        // this with open.
        if (riviste[position] != null) {
          renderStyle = riviste[position].getRenderStyle();

          if (renderStyle == MRConstants.RenderStyle.WEBAPP) {
            viewHolder.openButton.setText(R.string.start);
          } else if (MRConstants.STREAM_MODE.contains(renderStyle) || renderStyle == MRConstants.RenderStyle.VIDEO) {
            viewHolder.openButton.setText(R.string.play);
          } else {
            viewHolder.openButton.setText(R.string.read);
          }
        }

        // If imagesToShow is null or too short, the exception thrown here is caught at the end of
        // the method, and the view is returned as bound so far.
        Bitmap tempBitma = imagesToShow.get(positionInList).get(position);
        viewHolder.cover.setImageBitmap(tempBitma);
        // Reset on each bind because the first-level document branch may have recoloured this
        // button on a recycled cell.
        viewHolder.openButton.setBackgroundColor(
            ContextCompat.getColor(getContext(), R.color.edicola_button_color)
        );
        // Defaults for each bind, which the branches below may change.
        viewHolder.numYear.setVisibility(View.VISIBLE);
        viewHolder.category.setVisibility(View.GONE);

        boolean isIndustrialDevice = DeviceStatController.isIndustrialDevice(getActivity());

        if(sFirstLevel) {
          // Color.parseColor throws on an unrecognised colour string. The catch at the end of the
          // method stops the binding at that point.
          if (getContext().getResources().getBoolean(R.bool.show_category_first_level_scaffale)) {
            viewHolder.category.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(riviste[position].getCategoryColor())) {
              viewHolder.category.setBackgroundColor(Color.parseColor(riviste[position].getCategoryColor()));
            }
            viewHolder.category.setText(riviste[position].getCategory());
          }
          if(riviste[position].isBook()){
            if (riviste[position] != null) {
              renderStyle = riviste[position].getRenderStyle();

              if (renderStyle == MRConstants.RenderStyle.WEBAPP) {
                viewHolder.openButton.setText(R.string.start);
              } else if (MRConstants.STREAM_MODE.contains(renderStyle) || renderStyle == MRConstants.RenderStyle.VIDEO) {
                viewHolder.openButton.setText(R.string.play);
              } else {
                viewHolder.openButton.setText(R.string.read);
              }
            }
          } else {
            viewHolder.openButton.setText(R.string.open);
            if (getResources().getBoolean(R.bool.special_handle_docs_2_levels)) {
              viewHolder.openButton.setBackgroundColor(
                  ContextCompat.getColor(getActivity(), R.color.documents_button_color)
              );
            }
          }

          // At the first level, books always show their category, whatever
          // show_category_first_level_scaffale says.
          if(riviste[position].isBook()){
            viewHolder.category.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(riviste[position].getCategoryColor())) {
              viewHolder.category.setBackgroundColor(Color.parseColor(riviste[position].getCategoryColor()));
            }
            viewHolder.category.setText(riviste[position].getCategory());
          }

          // Ribbons are drawn on a copy of tempBitma each time, so they never stack across
          // rebinds. A book whose last issue hash is in the updated set gets "updated". A non-book
          // with children gets "updated" if any child hash is in the set, otherwise it may get a
          // new-issue badge.
          if(riviste[position].isBook() && DataHolder.mUpdatedIssues != null && DataHolder.mUpdatedIssues.contains(riviste[position].getLastIssueHash())){
            Bitmap updatedBitmap = addBitmapEffects(tempBitma, mPadgeBitmap, getString(R.string.updated));
            viewHolder.cover.setImageBitmap(updatedBitmap);
          } else if (!riviste[position].isBook() && DataHolder.mUpdatedIssues != null && riviste[position].getHashChildren() != null) {
            boolean hasUpdatedChild = false;
            for (String childHash : riviste[position].getHashChildren()) {
              if (DataHolder.mUpdatedIssues.contains(childHash)) {
                Bitmap updatedBitmap = addBitmapEffects(tempBitma, mPadgeBitmap, getString(R.string.updated));
                viewHolder.cover.setImageBitmap(updatedBitmap);
                hasUpdatedChild = true;
                break;
              }
            }
            if (!hasUpdatedChild && getResources().getBoolean(R.bool.show_new_document_badge) && !isIndustrialDevice) {
                // Unopened count 1 gives the singular label, above 1 the plural label, and 0 gives
                // no badge.
                int count = IssuesController.countProductUnopenedIssues(getActivity(), riviste[position].getProdCode());
              if (count == 1) {
                Bitmap updatedBitmap = addBitmapEffects(
                    tempBitma,
                    mPadgeBitmap,
                    getString(R.string.new_issue),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y)
                );
                viewHolder.cover.setImageBitmap(updatedBitmap);
              } else if (count > 1) {
                Bitmap updatedBitmap = addBitmapEffects(
                    tempBitma,
                    mPadgeBitmap,
                    getString(R.string.new_issues),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y)
                );
                viewHolder.cover.setImageBitmap(updatedBitmap);
              }
            }
          } else {
            // Reached when the updated set is null, when a book is not in it, or when a non-book
            // has no child hashes. Only books whose last-opened date has the year 1970 get the new
            // badge.
            if (getResources().getBoolean(R.bool.show_new_document_badge) && !isIndustrialDevice) {
              Date openingDate = IssuesController.getLastOpenedDate(getActivity(), riviste[position].getId());
              if (riviste[position].isBook() && openingDate != null && Common.getYearFromDate(openingDate) == 1970) {
                Bitmap updatedBitmap = addBitmapEffects(
                    tempBitma,
                    mPadgeBitmap,
                    getString(R.string.new_issue),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x),
                    getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y)
                );
                viewHolder.cover.setImageBitmap(updatedBitmap);
              }
            }
          }
        } else {
          // Hidden explicitly here, because the category view may have been shown when this cell
          // was last bound.
          if (getContext().getResources().getBoolean(R.bool.show_category_second_level_scaffale)) {
            viewHolder.category.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(riviste[position].getCategoryColor())) {
              viewHolder.category.setBackgroundColor(Color.parseColor(riviste[position].getCategoryColor()));
            }
            viewHolder.category.setText(riviste[position].getCategory());
          } else {
            viewHolder.category.setVisibility(View.GONE);
          }

          if (getResources().getBoolean(R.bool.special_handle_docs_2_levels)) {
            viewHolder.numYear.setVisibility(View.GONE);
          }
          // At the second level, every item is checked, not only books. "updated" takes
          // precedence, then the new badge for a last-opened year of 1970.
          if (DataHolder.mUpdatedIssues != null && DataHolder.mUpdatedIssues.contains(riviste[position].getLastIssueHash())) {
            Bitmap updatedBitmap = addBitmapEffects(tempBitma, mPadgeBitmap, getString(R.string.updated));
            viewHolder.cover.setImageBitmap(updatedBitmap);
          } else if (getResources().getBoolean(R.bool.show_new_document_badge) && !isIndustrialDevice) {
            Date openingDate = IssuesController.getLastOpenedDate(getActivity(), riviste[position].getId());
            if (openingDate != null && Common.getYearFromDate(openingDate) == 1970) {
              Bitmap updatedBitmap = addBitmapEffects(
                  tempBitma,
                  mPadgeBitmap,
                  getString(R.string.new_issue),
                  getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size),
                  getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x),
                  getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y)
              );
              viewHolder.cover.setImageBitmap(updatedBitmap);
            }
          }
        }

        // Needs both the date flag and an issue date. The version text is used when the render
        // style is one of the first three declared RenderStyle constants and a version is present.
        // Otherwise the formatted issue date is used.
        if (getResources().getBoolean(R.bool.show_date_edicola_libreria) && riviste[position].getIssueDate() != null) {
          viewHolder.price.setVisibility(View.VISIBLE);

          if (riviste[position].getRenderStyle().ordinal() < 3 && StringUtils.isNotEmpty(riviste[position].getIssueVersion())) {
            viewHolder.price.setText(getString(R.string.version_number, riviste[position].getIssueVersionToShow()));
          } else {
            viewHolder.price.setText(
                Common.getStringFromDate(riviste[position].getIssueDate())
            );
          }
        } else if (getResources().getBoolean(R.bool.show_document_version_number) && StringUtils.isNotEmpty(riviste[position].getIssueVersion())) {
          viewHolder.price.setVisibility(View.VISIBLE);
          viewHolder.price.setText(getString(R.string.version_number, riviste[position].getIssueVersionToShow()));

        } else {
          viewHolder.price.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.support_multi_language_docs) && StringUtils.isNotEmpty(riviste[position].getIssueCountry())) {
          String country = riviste[position].getIssueCountry();
          // The flag image is loaded from a file path. A null Drawable, for example when the file
          // cannot be decoded, hides the flag.
          Drawable languageDrawable = Drawable.createFromPath(LanguageController.getLangImageName(getActivity(), country, false));
          if (languageDrawable != null) {
            viewHolder.country.setVisibility(View.VISIBLE);
            viewHolder.country.setImageDrawable(languageDrawable);
          } else {
            viewHolder.country.setVisibility(View.GONE);
          }
        } else {
          viewHolder.country.setVisibility(View.GONE);
        }

        // For first-level non-books in two-level mode, the price text is replaced with the
        // available-documents count, overriding the date or version text set above.
        if(sFirstLevel && getResources().getBoolean(R.bool.special_handle_docs_2_levels) && !riviste[position].isBook()) {
          viewHolder.numYear.setVisibility(View.GONE);
          viewHolder.country.setVisibility(View.GONE);
          viewHolder.price.setText(
              getString(R.string.available_documents, riviste[position].getBooksCount())
          );
        }

        // Clears the holder background on every bind before the checked-state border may be set.
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
          vi.findViewById(R.id.images_holder).setBackgroundDrawable(null);
        } else {
          vi.findViewById(R.id.images_holder).setBackground(null);
        }

        // Sets the title only when the inner title vector reaches this position. Shorter vectors
        // leave the recycled title text in place.
        if (imagesTitles != null && imagesTitles.get(positionInList).size() > position) {
          String title = imagesTitles.get(positionInList).get(position);
          imagesTitles.get(positionInList).setElementAt(title, position);
          viewHolder.title.setText(imagesTitles.get(positionInList).get(position));
        }

        // Splits at the first "\n". Example: "Spring\nNo. 4" gives title "Spring" and numYear "No.
        // 4". numYear is made visible again only when show_issue_title_in_archive is set at the
        // first level.
        if (imagesTitles != null && imagesTitles.get(positionInList).get(position).contains("\n")) {
          String text = imagesTitles.get(positionInList).get(position).substring(0, imagesTitles.get(positionInList).get(position).indexOf("\n"));
          String number = imagesTitles.get(positionInList).get(position).substring(imagesTitles.get(positionInList).get(position).indexOf("\n") + 1, imagesTitles.get(positionInList).get(position).length());
          viewHolder.title.setText(text);
          viewHolder.numYear.setText(number);
          if (getResources().getBoolean(R.bool.show_issue_title_in_archive) && sFirstLevel) {
            viewHolder.numYear.setVisibility(View.VISIBLE);
          }
        }
        // The numYear line is hidden when its text is exactly the same as the title text.
        if (viewHolder.title.getText().toString().equals(viewHolder.numYear.getText().toString())) {
          // This also covers the case where both texts are empty.
          viewHolder.numYear.setVisibility(View.GONE);
        }

        // Unchecked positions and positions beyond the array's length end up with no background,
        // because of the clearing above.
        if(itemsCheckedState != null &&  itemsCheckedState.length > position) {
          if(itemsCheckedState[position]){
            vi.findViewById(R.id.images_holder).setBackgroundDrawable(getResources().getDrawable(R.drawable.grid_cell_border));
          } else {
            vi.findViewById(R.id.images_holder).setBackgroundDrawable(null);
          }
        }

        // Each entry whose code matches this item shows the bar at its last progress and takes
        // this holder. Holders are recycled, so an entry keeps the holder it was last bound to.
        for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++) {
          if (downloadProgressInfo.get(i).getCode().equals(riviste[position].getProdCode())) {
            viewHolder.progressBar.setTag("");
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setProgress(downloadProgressInfo.get(i).getLastProgress());
            downloadProgressInfo.get(i).setLibraryViewHolder(viewHolder);
          }
        }
      } catch (Exception e) {
        e.getMessage();
      }
      return vi;
    }

    /**
     * Draws onto a new ARGB_8888 bitmap the size of the cover and leaves the cover itself
     * unchanged. The ribbon goes into the rect (w − rw + 3, −3) to (w + 5, rh), which is 2 px
     * wider and 3 px taller than the ribbon. Example: a 300 px cover with a 100x100 ribbon gives
     * (203, −3)–(305, 100), clipped at the edges. If either bitmap is null, the cover is returned
     * as is.
     */
    private Bitmap addBitmapEffects(Bitmap firstBitmap, Bitmap secondBitmap, String text) {
      Bitmap finalBitmap = null;
      if(firstBitmap != null && secondBitmap != null) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        finalBitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(firstBitmap, new Rect(0,0,firstBitmap.getWidth(),firstBitmap.getHeight()), new Rect(0,0,firstBitmap.getWidth(),firstBitmap.getHeight()), paint);
        canvas.drawBitmap(secondBitmap, new Rect(0,0,secondBitmap.getWidth(),secondBitmap.getHeight()), new Rect(firstBitmap.getWidth() - secondBitmap.getWidth() + 3, -3,firstBitmap.getWidth() + 5,secondBitmap.getHeight()), paint);

        if (!TextUtils.isEmpty(text)) {
          Paint textPaint = new Paint();
          textPaint.setAntiAlias(true);
          textPaint.setStyle(Paint.Style.FILL);
          textPaint.setTextSize(24);
          textPaint.setColor(Color.WHITE);

          textPaint.setStrokeWidth(3f);
          // Text is drawn at size 24, 100 px in from the right and 17 px down, rotated 45° about
          // that point. For Italian locales it is drawn at size 20 with y = 10.
          int x = firstBitmap.getWidth() - 100;
          int y = 17;
          Locale current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale;
          if (current.getLanguage().equalsIgnoreCase("it")) {
            textPaint.setTextSize(20);
            y = 10;
          }
          canvas.save();
          canvas.rotate(45, x, y);
          canvas.drawText(text, x, y, textPaint);
          canvas.restore();
        }
      } else {
        finalBitmap = firstBitmap;
      }
      return finalBitmap ;
    }

    /**
     * Same composition, except that text size and position come from the caller, with x measured
     * from the right edge. Example: a 300 px cover and x = 80 give textX = 220.
     */
    private Bitmap addBitmapEffects(Bitmap firstBitmap, Bitmap secondBitmap, String text, int textSize, int x, int y) {
      Bitmap finalBitmap = null;
      if(firstBitmap != null && secondBitmap != null) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        finalBitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(firstBitmap, new Rect(0,0,firstBitmap.getWidth(),firstBitmap.getHeight()), new Rect(0,0,firstBitmap.getWidth(),firstBitmap.getHeight()), paint);
        canvas.drawBitmap(secondBitmap, new Rect(0,0,secondBitmap.getWidth(),secondBitmap.getHeight()), new Rect(firstBitmap.getWidth() - secondBitmap.getWidth() + 3, -3,firstBitmap.getWidth() + 5,secondBitmap.getHeight()), paint);
        if (!TextUtils.isEmpty(text)) {
          Paint textPaint = new Paint();
          textPaint.setAntiAlias(true);
          textPaint.setStyle(Paint.Style.FILL);
          textPaint.setTextSize(textSize);
          textPaint.setColor(Color.WHITE);
          textPaint.setStrokeWidth(3f);

          // x is measured from the right edge of the cover
          int textX = firstBitmap.getWidth() - x;
          canvas.save();
          canvas.rotate(45, textX, y);
          canvas.drawText(text, textX, y, textPaint);
          canvas.restore();
        }
      } else {
        finalBitmap = firstBitmap;
      }
      return finalBitmap ;
    }
  }

  /**
   * Public static so that DownloadProgressInfo can hold a cell's holder. position is the grid
   * position this holder was last bound to, and getView uses it to hide stale progress bars.
   */
  public static class ViewHolder {
    ImageView    cover;
    ImageView    country;
    TextView     title;
    TextView     category;
    TextView     price;
    TextView     numYear;
    Button       openButton;
    View         background;
    RelativeLayout issueInfo;
    TextProgressBar progressBar;
    int          position;
  }
}
