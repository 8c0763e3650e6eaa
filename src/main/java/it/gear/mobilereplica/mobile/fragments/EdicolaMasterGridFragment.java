/*
 * Shows a grid of issue covers whose cells are bound from parallel per-position data that a caller
 * or subclass supplies through the setters: issues, titles, file names, cover bitmaps, URLs,
 * hashes and icon flags. onCreateView builds the layout, adapter and scroll listener through
 * initLayout. resetFragmentVariables measures the screen, may rebuild the layout, and starts the
 * first EdicolaDetailsImageLoaderTask. Further loader tasks start when scrolling stops or when
 * startNewDownloadTask is called, and finished images come back through
 * ImageAdapter.handleImageDownloaded. The static noMoreImagedownload flag is shared by every
 * instance and stops new tasks once a subclass reports that no images remain.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.EdicolaDetailsImageLoaderTask;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.widgets.TextProgressBar;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Suppresses lint warnings about inflating layouts with a null parent and about calls newer than
 * the minimum API level, such as executeOnExecutor, setAllCaps and getContext.
 */
@SuppressLint({ "InflateParams", "NewApi" })
public class EdicolaMasterGridFragment extends Fragment
{

	/**
	 * Classe rappresentante il ViewHolder degli elementi
	 * che compongono l'adapter.
	 */
	public static class Level2ViewHolder
	{
		TextProgressBar progressBar;
		Button openButton;
		TextView numYear;
		/**
		 * Starts at 0; getView compares it with the position being bound to tell when a recycled
		 * cell now shows a different issue.
		 */
		int position;
		ImageView cover;
		ImageView spinner;
		ImageView status;
		ImageView country;
		TextView description;
		TextView price;
		TextView title;
		TextView category;
		RelativeLayout details;
		View background;
	}

	// Holds every loader task this fragment starts; cancelImageLoadingTasks cancels and empties
	// it, and removeDownloadTask drops one finished task.
	private Vector<EdicolaDetailsImageLoaderTask> runningImageLoaderTasks;
	// Static, so it is shared across all instances and subclasses; once handleImageDownloaded sets
	// it to true, the start-up load, scroll-idle loads and startNewDownloadTask start no more
	// tasks, and nothing here sets it back to false.
	protected static boolean noMoreImagedownload = false;
	private ImageAdapter mAdapter;
	protected String mBackgroundColor;
	private Bitmap mBackgroundImage;
	private DisplayMetrics dm;
	// The number of cells the adapter reports; getView raises it in steps of gridVisibleThreshold
	// as the last cell is drawn, up to the number of titles.
	private int itemsCount = 0;
	private boolean isTablet = true;
	// Read by grid position in getView for version, date, size, country, category and render
	// style; a missing entry throws inside getView, where the exception is caught and the cell
	// stays partly bound.
	protected Issue[] issues;
	// Indexed by grid position; handleImageDownloaded overwrites the entry with "NoLoad" on
	// success or "NoLoad--Error" on failure, and the same array is handed to every loader task.
	private String[] imageUrls;
	private String[] hash;
	private Vector<String> imagesTitles;
	private Vector<String> fileNames;
	// Cover bitmaps by position; getView shows the entry for each cell and handleImageDownloaded
	// replaces it with the downloaded image.
	private Vector<Bitmap> imagesToShow;
	// Scanned in getView for entries whose position matches the cell; entries that are not on hold
	// get the holder attached so their progress can reach that cell.
	protected Vector<DownloadProgressInfo> mLvl2DownloadProgressInfo;
	// Controls three sizes: the growth step of itemsCount (12), the first load of one and a half
	// times the value (18) and the half-size batch of startNewDownloadTask (6).
	protected int gridVisibleThreshold = 12;

	private Vector<Boolean> showIcon;
	private Vector<Boolean> showDownloadIcon;
	private boolean activateSpinner;
	// Approximate screen diagonal in inches: pixel diagonal divided by dpi; for example, 1080x1920
	// at 480 dpi gives sqrt(4852800) ≈ 2202.9 / 480 ≈ 4.59.
	private double diagonalInch;

	private AbsListView.OnScrollListener onScrollListener;
	private ImageView mBackgroundView;
	protected FrameLayout fragmentLayout;
	private GridView gridView;

	// False by default, so handleImageDownloaded ignores every result unless a subclass sets it to
	// true.
	protected boolean handleLoadTask = false;

	/**
	 * Metodo da usare in subclasse su override per gestire il completamento del caricamento di un'immagine
	 *
	 * @param outerIndex Indice esterno
	 * @param index Indice della risorsa completata
	 * @param icon Immagine scaricata
	 * @param position stringa associata all'immagine
	 * @return  true: se non ci sono altre immagini da scaricare
	 */
	protected boolean onImageLoadingComplete(int outerIndex, int index, Bitmap icon, String position)
	{
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// A new layout, adapter and scroll listener are built every time the view is created.
		initLayout();
		return mParentLayout;
	}
	
	
	/**
	 * Resetta le variabili del fragment durante l'attivazione ottenendo le dimensioni del dispositivo 
	 */
	protected void resetFragmentVariables()
	{
		try{
			// These metrics are also used by initLayout for the grid padding, so this method must
			// have run before a rebuild for that padding to apply.
			dm = getResources().getDisplayMetrics();
			isTablet = Common.isTablet(getActivity());
			diagonalInch = Math
					.sqrt((dm.widthPixels * dm.widthPixels) + (dm.heightPixels * dm.heightPixels))
					/ dm.densityDpi;

			// Because && binds tighter than ||, the layout is rebuilt when the container exists
			// and either is empty or holds a SwipeRefreshLayout as its first child; a new
			// ImageAdapter replaces the old one.
			if (fragmentLayout != null
					&& (fragmentLayout.getChildCount() > 0 && fragmentLayout
							.getChildAt(0) instanceof SwipeRefreshLayout
					|| fragmentLayout.getChildCount() == 0)) {
				fragmentLayout.removeAllViews();
				initLayout();
				fragmentLayout.addView(mParentLayout);
			}

			// Created lazily here; the scroll listener and startNewDownloadTask add to it without
			// a null check, so this method must run before the first scroll stop.
			if (runningImageLoaderTasks == null) {
				runningImageLoaderTasks = new Vector<EdicolaDetailsImageLoaderTask>();
			}

			// avvio il caricamento delle prime immagini
			if (EdicolaMasterGridFragment.noMoreImagedownload == false) {
				// carico una volta e mezza il threshold visibile
				int numMaxImage = gridVisibleThreshold + gridVisibleThreshold / 2;
				EdicolaDetailsImageLoaderTask task = new EdicolaDetailsImageLoaderTask(getActivity(),
						numMaxImage, imageUrls, hash, mAdapter, 0);
				// THREAD_POOL_EXECUTOR lets this first batch run in parallel, whereas the
				// scroll-driven tasks use execute(), which runs them one after another on the
				// serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				runningImageLoaderTasks.add(task);
			}

			// A stored bitmap takes priority over the color; the color is applied only when there
			// is no image or no background view.
			if (mBackgroundView != null && mBackgroundImage != null) {
				mBackgroundView.setImageBitmap(mBackgroundImage);
			} else if (StringUtils.isNotEmpty(mBackgroundColor)) {
				// Ho solo il colore di background da dover cambiare
				gridView.setBackgroundColor(Color.parseColor(mBackgroundColor));
			}
		}
			catch(Exception e){
				e.printStackTrace();
			}
	
	}

	/**
	 * Imposta il numero di elementi da dover visualizzare nella griglia
	 * 
	 * @param itemsCount the itemsCount to set
	 */
	public void setItemsCount(int itemsCount)
	{

		// Unlike the adapter's own setItemsCount, this notifies only when the grid already exists;
		// the field is stored either way and read by getCount later.
		this.itemsCount = itemsCount;
		if (gridView != null) {
			ImageAdapter lAdapter = (ImageAdapter) gridView.getAdapter();
			lAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Notifica alla GridView di cambiare i dati.
	 */
	protected void invalidateGridView()
	{
		if (gridView != null) {
			// Rebinds every visible cell through getView without changing the item count.
			gridView.invalidateViews();
		}
	}

	/**
	 * Imposta il listener di scroll della griglia.
	 * 
	 * @param lOnScrollListener - OnScrollListener utilizzato nella classe
	 */
	protected void setGridLoadOnScrollListener(AbsListView.OnScrollListener lOnScrollListener)
	{
		// initLayout assigns its own listener to the same field and the grid, so this must be
		// called after the view is created to take effect.
		this.onScrollListener = lOnScrollListener;
		if (gridView != null) {
			gridView.setOnScrollListener(lOnScrollListener);
		}
	}

	/**
	 * Imposta l'immagine di sfondo
	 * 
	 * @param pImage - Bitmap dell'immagine di sfondo
	 */
	protected void updateBackgroundImage(Bitmap pImage)
	{
		// Clearing the color makes resetFragmentVariables choose the image; nothing is shown until
		// that method runs again.
		mBackgroundImage = null;
		mBackgroundColor = null;
		mBackgroundImage = pImage;
	}

	/**
	 * Imposta i titoli delle miniature
	 * 
	 * @param imagesTitles - Vector di titolo delle miniature
	 */
	public void setImagesTitles(Vector<String> imagesTitles)
	{
		// Keeps the caller's Vector itself, so later changes the caller makes are seen by getView.
		this.imagesTitles = null;
		this.imagesTitles = imagesTitles;
	}

	/**
	 * Imposta il nome le miniature
	 * 
	 * @param fileNames - Vector di nome delle miniature
	 */
	public void setFileNames(Vector<String> fileNames)
	{
		this.fileNames = null;
		this.fileNames = fileNames;
	}

	/**
	 * Imposta le immagini da mostrare
	 * 
	 * @param imagesToShow - Imposta le immagini per le miniature delle riviste
	 */
	public void setImagesToShow(Vector<Bitmap> imagesToShow)
	{
		// Passing null recycles every current bitmap and clears the old vector before dropping it;
		// passing a new vector replaces the old one without recycling anything.
		if (imagesToShow == null && this.imagesToShow != null) {
			for (Bitmap bitmap : this.imagesToShow) {
				bitmap.recycle();
			}
			this.imagesToShow.clear();
		}
		this.imagesToShow = null;
		this.imagesToShow = imagesToShow;
	}

	/**
	 * Cambia l'immagine nella posizione fornita
	 * 
	 * @param pPosition - Position nel Vector
	 * @param pNewImage - Nuova immagine
	 */
	public void changeImageAt(int pPosition, Bitmap pNewImage)
	{
		// Positions at or beyond the vector size are ignored, so a missing vector or a short one
		// leaves the grid unchanged.
		if (imagesToShow != null && imagesToShow.size() > pPosition) {
			imagesToShow.set(pPosition, pNewImage);
		}
	}

	/**
	 * Imposta la lista degli elementi da mostrare l'icona.
	 *
	 * @param showIcon
	 *            - Vector contenente i valori per attivare l'icona
	 */
	public void setShowIcon(Vector<Boolean> showIcon)
	{
		this.showIcon = null;
		this.showIcon = showIcon;
	}

	/**
	 * Imposta la lista degli elementi da mostrare l'icona di download.
	 *
	 * @param showDownloadIcon
	 *            - Vector contenente i valori per attivare l'icona di download
	 */
	public void setShowDownloadIcon(Vector<Boolean> showDownloadIcon)
	{
		this.showDownloadIcon = showDownloadIcon;
	}

	/**
	 * Abilita l'uso dello spinner.
	 */
	public void startAnimatedSpinner()
	{
		// Only read in getView, so the change appears when cells are next bound.
		activateSpinner = true;
	}

	/**
	 * Disabilita l'uso dello spinner.
	 */
	public void stopAnimatedSpinner()
	{
		activateSpinner = false;
	}

	/**
	 * Imposta l'array di url delle immagini da scricare
	 * 
	 * @param imageUrls - Array di url delle immagini
	 */
	public void setImageUrls(String[] imageUrls)
	{
		// This array is changed in place by handleImageDownloaded and shared with every loader
		// task started afterwards.
		this.imageUrls = imageUrls;
	}

	/**
	 * Recupera l'array di url delle immagini
	 * 
	 * @return - String array contenente gli indirizzi di riferimento delle immagini 
	 */
	public String[] getImageUrls()
	{
		return imageUrls;
	}

	/**
	 * Cancella tutti i background tasks di caricamento immagini.
	 */
	protected void cancelImageLoadingTasks()
	{
		// Removing at i and then decrementing keeps the loop on index 0, so every task is
		// cancelled with interruption and the vector ends empty.
		for (int i = 0; runningImageLoaderTasks != null && i < runningImageLoaderTasks.size(); i++) {
			runningImageLoaderTasks.get(i).cancel(true);
			runningImageLoaderTasks.remove(i);
			i--;
		}
	}

	/**
	 * @return the hash
	 */
	public String[] getHash()
	{
		return hash;
	}

	/**
	 * @param hash - the hash to set to get
	 */
	public void setHash(String[] hash)
	{
		// Passed together with imageUrls to every loader task.
		this.hash = hash;
	}

	/**
	 * Classe derivata da BaseAdapter per l'utilizzo da parte della GridView
	 *
	 */
	public class ImageAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		/**
		 * Costruttore
		 * 
		 * @param pContext applicazione che genera l'adapter
		 */
		ImageAdapter(Context pContext)
		{
			inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// Reports itemsCount rather than the title count, so the grid shows its cells in pages
			// that getView extends.
			return itemsCount;
		}

		@Override
		public Object getItem(int pIndex)
		{
			// No item objects or stable ids are offered; clicks find their cell through the
			// position tag set on the cover, background and open button.
			return null;
		}

		@Override
		public long getItemId(int pIndex)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup pParent)
		{
			try {
				// When the last reported cell is drawn and more titles exist, the count grows by
				// 12, capped at the title count; with 30 titles, drawing position 11 raises 12 to
				// 24, and drawing position 23 raises 24 to 30 instead of 36.
				if (position == getCount() - 1 && imagesTitles != null
						&& itemsCount < imagesTitles.size()) {
					int newItemsCount = itemsCount + gridVisibleThreshold;
					if (newItemsCount > imagesTitles.size()) {
						newItemsCount = imagesTitles.size();
					}
					setItemsCount(newItemsCount);
				}
				Level2ViewHolder vh;
				if (convertView == null) {
					// The resource value 2 selects the alternate cell layout; any other value uses
					// the default one.
					if (getResources().getInteger(R.integer.edicola_layout) == 2) {
						convertView = inflater.inflate(R.layout.edicola_layout_2, null);
					}
					else {
						convertView = inflater.inflate(R.layout.image_edicola, null);
					}
					vh = new Level2ViewHolder();
					vh.background = (View) convertView.findViewById(R.id.background);
					vh.price = (TextView) convertView.findViewById(R.id.price);
					vh.cover = (ImageView) convertView.findViewById(R.id.cover);
					vh.status = (ImageView) convertView.findViewById(R.id.status);
					vh.country = (ImageView) convertView.findViewById(R.id.country);
					vh.description = (TextView) convertView.findViewById(R.id.descr);
					vh.title = (TextView) convertView.findViewById(R.id.image_title);
					vh.category = (TextView) convertView.findViewById(R.id.category);
					vh.numYear = (TextView) convertView.findViewById(R.id.number_year);
					vh.openButton = (Button) convertView.findViewById(R.id.button_open);
					vh.spinner = (ImageView) convertView.findViewById(R.id.spinner_icon);
					vh.details = (RelativeLayout) convertView.findViewById(R.id.details_holder);
					vh.progressBar = (TextProgressBar) convertView
							.findViewById(R.id.download_progressBar);

					// Phones from 3.7 to under 6.95 inches get a 2 px left margin, larger phones a
					// 17 px top margin; tablets and smaller phones keep the layout margins. These
					// values are raw pixels.
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vh.cover
							.getLayoutParams();
					if (!isTablet) {
						if (diagonalInch >= 3.7 && diagonalInch < 6.95) {
							params.setMargins(2, 0, 0, 0);
						} else if (diagonalInch >= 6.95) {
							params.setMargins(0, 17, 0, 0);
						}
					}
					vh.cover.setLayoutParams(params);

					ViewGroup.LayoutParams lParams = vh.progressBar.getLayoutParams();
					// The progress bar is one seventh narrower than the cover; a 140 px cover
					// gives 140 - 20 = 120 px.
					lParams.width = params.width - params.width / 7;
					vh.progressBar.setLayoutParams(lParams);

					// The click handlers pass mask 0, the position read from the tag and an
					// ancestor view: two levels up for the cover and the open button, one level up
					// for the background. Any exception, such as a missing tag, is discarded.
					vh.cover.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view)
						{
							try {
								handleItemClickAction(0, (Integer) view.getTag(), (View) view
										.getParent().getParent());
							} catch (Exception lException) {
								lException.getMessage();
							}
						}
					});

					vh.background.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view)
						{
							try {
								handleItemClickAction(0, (Integer) view.getTag(),
										(View) view.getParent());
							} catch (Exception lException) {
								lException.getMessage();
							}
						}
					});

					vh.openButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view)
						{
							try {
								handleItemClickAction(0, (Integer) view.getTag(), (View) view
										.getParent().getParent());
							} catch (Exception lException) {
								lException.getMessage();
							}
						}
					});
					// These settings do not depend on position, so they are applied only once,
					// when the holder is created.
					if (getResources().getBoolean(R.bool.hide_status_icon)) {
						vh.status.setVisibility(View.GONE);

					} else {
						vh.status.setVisibility(View.VISIBLE);
					}
					if (getResources().getBoolean(R.bool.show_document_version_number)) {
						vh.price.setTextColor(getResources().getColor(R.color.price_color));
					} else {
						vh.price.setTextColor(getResources().getColor(R.color.red));

					}

					// The details panel and the background take the cover height so the three stay
					// aligned.
					ViewGroup.LayoutParams detailsParams = vh.details.getLayoutParams();
					detailsParams.height = params.height;
					vh.details.setLayoutParams(detailsParams);

					ViewGroup.LayoutParams backgroundParams = vh.background.getLayoutParams();
					backgroundParams.height = params.height;

					DisplayMetrics metrics = getResources().getDisplayMetrics();
					// check shadow mode
					if (getResources().getInteger(R.integer.shadow_mode) > 0) {
						backgroundParams.width = detailsParams.width;
						backgroundParams.height = (int) (params.height - 7 * metrics.density);
						vh.title.setMaxLines(4);
					}
					vh.background.setLayoutParams(backgroundParams);
					// Mode 2 draws the shadow drawable behind the cover and insets the cover by 4
					// dp on each side.
					if (getResources().getInteger(R.integer.shadow_mode) == 2) {
						vh.cover.setBackgroundResource(R.drawable.shadow);
						int padding = (int) (4 * metrics.density);
						vh.cover.setPadding(padding, padding, padding, padding);
						vh.title.setTextColor(getResources().getColor(R.color.title_color));
					}
					vh.title.setAllCaps(false);
					// getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX keeps the
					// size from being scaled a second time.
					float dimen = getResources().getDimensionPixelSize(
							R.dimen.edicola_2nd_title_text_size);
					vh.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);

					convertView.setTag(vh);
				} else {
					vh = (Level2ViewHolder) convertView.getTag();
				}
				// A recycled cell moving to a new position loses its old progress bar; the
				// progress loop at the end shows it again if this position has an active download.
				if (vh.position != position) {
					vh.progressBar.setVisibility(View.GONE);
				}
				vh.position = position;
				// The click listeners read these tags to know which position was tapped.
				vh.cover.setTag(position);
				vh.background.setTag(position);
				vh.openButton.setTag(position);

				if (imagesTitles != null && imagesTitles.size() > position) {
					String lTitle = imagesTitles.get(position).trim();
					// A title of the form "name\nsuffix" is split: the first line goes to the
					// title and the rest to numYear. A title without a newline goes whole to the
					// title and numYear is cleared.
					if (lTitle.contains("\n")) {
						lTitle = lTitle.substring(0, lTitle.indexOf("\n"));
						// For example, "Rivista\nN. 5" puts "Rivista" in the title and "N. 5" in
						// numYear.
						String numbers = imagesTitles.get(position).trim();
						String number = numbers.substring(numbers.indexOf("\n") + 1 , numbers.length());
						vh.title.setText(lTitle);
						vh.numYear.setText(number);
					} else {
						vh.title.setText(lTitle);
						vh.numYear.setText("");
					}
				}
				// Hidden first so a recycled cell keeps no stale text. The date block runs after
				// the version block, so its text wins when both flags are set.
				vh.price.setVisibility(View.GONE);
				vh.description.setVisibility(View.GONE);
				if (getResources().getBoolean(R.bool.show_document_version_number)
						&& StringUtils.isNotEmpty(issues[position].getIssueVersion())) {
					vh.price.setVisibility(View.VISIBLE);
					vh.price.setText(getString(R.string.version_number,
							issues[position].getIssueVersionToShow()));
				}
				if (getResources().getBoolean(R.bool.show_date_edicola_libreria)
						&& issues[position].getIssueDate() != null) {
					vh.price.setVisibility(View.VISIBLE);
					// Render styles whose ordinal is below 3 show the version even when the date
					// flag is on, provided a version exists.
					if (issues[position].getRenderStyle().ordinal() < 3
							&& StringUtils.isNotEmpty(issues[position].getIssueVersion())) {
						vh.price.setText(getString(R.string.version_number,
								issues[position].getIssueVersionToShow()));
					} else {
						vh.price.setText(Common.getStringFromDate(issues[position].getIssueDate()));
					}
				}

				if (getResources().getBoolean(R.bool.show_download_size_second_level)
						&& issues[position].getPdfSize() > 0) {
					String pdfSize = Common
							.formatFileSize(getActivity(), issues[position].getPdfSize());
					if (StringUtils.isNotEmpty(pdfSize)) {
						vh.description.setVisibility(View.VISIBLE);
						// The "§" placeholder in the localized string is replaced by the formatted
						// PDF size.
						vh.description.setText(getString(R.string.download_size).replace("§",
								"" + pdfSize));
					}
				}

				if (getResources().getBoolean(R.bool.support_multi_language_docs)
						&& StringUtils.isNotEmpty(issues[position].getIssueCountry())) {
					String country = issues[position].getIssueCountry();
					// The flag image is loaded from a file path; if no drawable can be created,
					// the flag is hidden.
					Drawable langImage = Drawable.createFromPath(LanguageController
							.getLangImageName(getActivity(), country, false));
					if (langImage != null) {
						vh.country.setVisibility(View.VISIBLE);
						vh.country.setImageDrawable(langImage);
					} else {
						vh.country.setVisibility(View.GONE);

					}
				} else {
					vh.country.setVisibility(View.GONE);
				}

				// Needs imagesToShow to have an entry for this position; otherwise the exception
				// is caught and the rest of the binding is skipped.
				vh.cover.setImageBitmap(imagesToShow.get(position));

				if (getResources().getBoolean(R.bool.show_category_second_level_libreria)) {
					vh.category.setVisibility(View.VISIBLE);
					vh.category.setBackgroundColor(Color.parseColor(issues[position]
							.getCategoryColor()));
					vh.category.setText(issues[position].getCategory());
				}

				if (showIcon != null && position < showIcon.size()) {
					// A true flag shows the download status icon and, when enabled, a rotating
					// spinner sized for tablet or phone; false stops and hides the spinner.
					if (showIcon.get(position)) {
						// scarico miniatura
						if (imagesTitles != null) {
							vh.status.setImageResource(R.drawable.download);
						}
						if (activateSpinner) {
							if (isTablet) {
								vh.spinner.setImageDrawable(getResources().getDrawable(
										R.drawable.icn_spin));
							} else {
								vh.spinner.setImageDrawable(getResources().getDrawable(
										R.drawable.icn_spin_small));
							}

							vh.spinner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
							vh.spinner.setVisibility(View.VISIBLE);
						}
					} else {
						vh.spinner.clearAnimation();
						vh.spinner.setVisibility(View.GONE);
					}
				}
				// Runs after the title split, so numYear is hidden even when it received text.
				if (getResources().getBoolean(R.bool.special_handle_docs_2_levels)) {
					vh.numYear.setVisibility(View.GONE);
				}
				// The status icon and button label are chosen from three cases: a pending
				// download, which depends on render style; a pdf or web file, which is ready to
				// read or start; and anything else, which plays as video.
				if (showDownloadIcon != null && position < showDownloadIcon.size()
						&& showDownloadIcon.get(position)) {
					if (MRConstants.STREAM_MODE.contains(issues[position].getRenderStyle())) {
						vh.openButton.setText(R.string.play);
						vh.status.setImageResource(R.drawable.video);
						if (getResources().getBoolean(R.bool.icon_color_from_the_button)) {
							vh.status.setColorFilter(getContext().getResources().getColor(
									R.color.documents_button_color), PorterDuff.Mode.SRC_IN);
						}
					} else {
						if (issues[position].getRenderStyle() == MRConstants.RenderStyle.WEBAPP) {
							vh.openButton.setText(R.string.start);
							vh.status.setImageResource(R.drawable.issue_detail_view);
						} else {
							vh.openButton.setText(R.string.download);
							vh.status.setImageResource(R.drawable.download);
						}
					}
				}
				else if (fileNames != null && ((Common.getFileExtension((fileNames.get(position)))).equalsIgnoreCase("pdf") || 
						(Common.getFileExtension((fileNames.get(position)))).equalsIgnoreCase("web"))) {
					if (issues[position].getRenderStyle() == MRConstants.RenderStyle.WEBAPP) {
						vh.openButton.setText(R.string.start);
					} else {
						vh.openButton.setText(R.string.read);
					}
					vh.status.setImageResource(R.drawable.issue_detail_view);
				}
				else {
					vh.openButton.setText(R.string.play);
					vh.status.setImageResource(R.drawable.video);
					if (getResources().getBoolean(R.bool.icon_color_from_the_button)) {
						// The one-argument setColorFilter uses SRC_ATOP, unlike the SRC_IN mode
						// passed explicitly in the download branch.
						vh.status.setColorFilter(getContext().getResources().getColor(
								R.color.documents_button_color));
					}
				}

				// Every matching entry that is not on hold shows the bar at its last progress and
				// takes this holder, so later progress updates reach the cell now showing the
				// position.
				for (int j = 0; mLvl2DownloadProgressInfo != null
						&& j < mLvl2DownloadProgressInfo.size(); j++) {
					if (mLvl2DownloadProgressInfo.get(j).getPosition() == position) {
						if (mLvl2DownloadProgressInfo.get(j).isOnHold() == false) {
							vh.progressBar.setTag("");
							vh.progressBar.setVisibility(View.VISIBLE);
							vh.progressBar.setProgress(mLvl2DownloadProgressInfo.get(j)
									.getLastProgress());
							mLvl2DownloadProgressInfo.get(j).setViewHolder(vh);
						}
					}
				}
			} catch (Exception exception) {
				// The view is returned even when binding fails part-way.
				exception.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Modifica il numero di elementi all'interno della griglia
		 * 
		 * @param pItemCount - Numero di elementi ritornati
		 */
		void setItemsCount(int pItemCount)
		{
			// Called from getView while a cell is being bound; notifyDataSetChanged makes the grid
			// ask getCount again.
			itemsCount = pItemCount;
			notifyDataSetChanged();
		}

		/**
		 * Finalizza la visualizzazione dell'immagine scaricata
		 *
		 * @param position - coordinata dell'immagine interessata
		 * @param pBitmap  - Immagine da visualizzare
		 */
		public void handleImageDownloaded(int position, Bitmap pBitmap, String title )
		{
			// Returns without effect unless a subclass has enabled handleLoadTask.
			if (handleLoadTask == false) {
				return;
			}

			// A failed download is replaced by the error cover, and its URL entry is marked so the
			// two outcomes stay distinguishable.
			if (pBitmap == null) {
				pBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover);
				imageUrls[position] = "NoLoad--Error";
			} else {
				imageUrls[position] = "NoLoad";
			}

			if (!isTablet && diagonalInch < 6.5) {
				if(onImageLoadingComplete(0, position, pBitmap, title)){
					EdicolaMasterGridFragment.noMoreImagedownload = true;
				}
				if (imagesToShow != null) {
					imagesToShow.set(position, pBitmap);
				}
			}
			else {
				if(onImageLoadingComplete(0, position, pBitmap, title)){
					EdicolaMasterGridFragment.noMoreImagedownload = true;
				}
				if (imagesToShow != null) {
					imagesToShow.set(position, pBitmap);
				}
			}
			
			// The refresh is posted with runOnUiThread, which also lets a caller on a worker
			// thread use this method.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run()
				{
					if (gridView != null) {
						gridView.invalidateViews();
					}
					
				}
			});
			
			// Clears the download flag for this position, so the spinner is hidden the next time
			// the cell is bound.
			showIcon.set(position, false);
		}

		/**
		 * Fa partire nuovo task per il download
		 *
		 * @param pScrollState posizione di riferimento nella griglia
		 */
		public void startNewDownloadTask(int pScrollState)
		{
			// Loads half a threshold (6) of images ending at the given position; 20 starts at 14,
			// while 6 or less starts no task.
			int lNewScrollPosition = gridVisibleThreshold / 2;
			pScrollState -= lNewScrollPosition;
			if (pScrollState > 0) {
				if (noMoreImagedownload == false) {
					EdicolaDetailsImageLoaderTask task = new EdicolaDetailsImageLoaderTask(
							getActivity(), lNewScrollPosition, imageUrls, hash, mAdapter,
							pScrollState);
					task.execute();
					runningImageLoaderTasks.add(task);
				}
			}
		}

		/**
		 * Cancella il task dai tasks correnti
		 */
		public void removeDownloadTask(EdicolaDetailsImageLoaderTask pTask)
		{
			// Compares by identity and removes only the first match.
			for (int i = 0; i < runningImageLoaderTasks.size(); i++) {
				if (runningImageLoaderTasks.get(i) == pTask) {
					runningImageLoaderTasks.remove(i);
					break;
				}
			}
		}
	}

	// Root view returned by onCreateView and re-added to fragmentLayout by resetFragmentVariables.
	private FrameLayout mParentLayout;

	/**
	 * Inizializza i parametri per il corretto funzionamento della classe
	 */
	private void initLayout()
	{
		// Initialize content

		try {
			// onScroll records the first visible cell and the visible count; when scrolling stops,
			// a task loads that many images starting at that cell. This listener replaces one set
			// earlier through setGridLoadOnScrollListener.
			onScrollListener = new AbsListView.OnScrollListener() {
				private int firstVisibleItem;
				private int visibleItemCount;
				int lastFvi = 0;
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState)
					{
						// handle download at scroll stop
						if (scrollState == SCROLL_STATE_IDLE && noMoreImagedownload == false) {
							EdicolaDetailsImageLoaderTask task = new EdicolaDetailsImageLoaderTask(
									getActivity(), visibleItemCount, imageUrls, hash,
									mAdapter, firstVisibleItem);
							task.execute();
							runningImageLoaderTasks.add(task);
						}
					}

					/**
					 * Impleneta le operaioni da eseguirsi durante lo scroll del gird View
					 * @param view the view whose scroll state is being reported
					 * @param firstVisibleItem the index of the first visible cell.
					 * @param visibleItemCount the number of visible cells
					 * @param totalItemCount the number of items in teh adapter
					 */
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						int LIST_ANIM_MASK = 0;
						final int ITEMS_THRESHOLD = 1;
						// The first argument is 0 near the top (first visible cell at most 1),
						// otherwise MAX_VALUE; the second is MIN_VALUE when moving toward earlier
						// cells, 0 when unchanged and MAX_VALUE otherwise. For example, going from
						// 5 to 3 gives MIN_VALUE.
						MobileReplicaActivity.onMainContentScrolled( firstVisibleItem <= ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE,
								lastFvi - firstVisibleItem > 0 ? Integer.MIN_VALUE :
										(lastFvi == firstVisibleItem ? LIST_ANIM_MASK : Integer.MAX_VALUE));
						this.firstVisibleItem = firstVisibleItem;
						this.visibleItemCount = visibleItemCount;
						lastFvi = firstVisibleItem;
					}
				};

			LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			mParentLayout = (FrameLayout) mInflater.inflate(R.layout.grid_view_with_background,
					null);
			gridView = (GridView) mParentLayout.findViewById(R.id.grid_view);
			mBackgroundView = (ImageView) mParentLayout.findViewById(R.id.background_image);
			// Each rebuild creates a new adapter; tasks started earlier keep the adapter they were
			// given.
			mAdapter = new ImageAdapter(getActivity());
			gridView.setAdapter(mAdapter);
			gridView.setTag(0);
			gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			
			// add load scroll listener
			gridView.setOnScrollListener(onScrollListener);

			TypedValue tv = new TypedValue();
			if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				// Top padding is the action bar height plus 17 dp and bottom padding is 10 dp; a
				// 56 dp bar at density 2 gives 112 + 34 = 146 px. Without dm set, this step throws
				// and the grid keeps its default padding.
				int actionBarHeight = (int) (TypedValue.complexToDimensionPixelSize(tv.data, dm) + 17 * dm.density);
				gridView.setPadding(0, actionBarHeight, 0, (int) (10 * dm.density));
			}
		} catch (Exception exception) {
			// Any failure here leaves the layout as far as it was built.
			exception.getMessage();
		}
	}

	/**
	 * Da ridefinire in subclasse per gestire il click su un elemento della griglia
	 */
	protected void handleItemClickAction(int pMask,int pPosition,View pParent){}
	
}
