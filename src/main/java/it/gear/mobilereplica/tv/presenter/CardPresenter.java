/*
 * Builds Leanback image cards for Product and Issue items and fills in their title, content text
 * and cover image. onCreateViewHolder makes a card whose setSelected override switches between two
 * background colors read from resources. loadCard picks a cover source in this order: the cover
 * bytes already on the item, then a bitmap cached under the item's last-issue hash, then a new
 * DownloadCoverTask. loadCardOK and the five-argument loadCard take a fetched bitmap, store it
 * back on the item as cover bytes and show it. An optional DownloadTaskListener hears when a task
 * is created and when one is finished.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.DownloadCoverTask;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.glidetransformations.FillSpaceTransformation;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand. 
 * It contains an Image CardView
 */
public class CardPresenter extends Presenter {
	
	/**
	 * Receives each DownloadCoverTask that loadCard starts, and the same task again when the
	 * five-argument loadCard has applied its bitmap.
	 */
	public interface DownloadTaskListener {
		
		/**
		 * Called right after execute, so the task is already running when the listener gets it.
		 */
		void onDownloadTaskCreated(DownloadCoverTask downloadTask);
		
		/**
		 * Called only from the five-argument loadCard, after the cover bytes are stored and the
		 * bitmap is handed to Glide; loadCardOK does not call it.
		 */
		void onDownloadTaskFinished(DownloadCoverTask downloadTask);
	}
	
    /**
     * Both colors stay -1 until onCreateViewHolder reads them, and that happens before the first
     * updateCardBackgroundColor call on any card.
     */
    private int mDefaultBackgroundColor = -1;
    private int mSelectedBackgroundColor = -1;
    
    /**
     * Null when the constructor gets null; both uses check for null first.
     */
    private DownloadTaskListener mListener = null;
    
    /**
     * Constructor
     * 
     * @param listener 
     */
    public CardPresenter(@Nullable DownloadTaskListener listener) {
    	mListener = listener;
	}

	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Re-read on every holder creation, so all cards of this presenter share the colors from
        // the most recent parent context.
        mDefaultBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.tv_card_default_background);
        mSelectedBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.tv_card_selected_background);

        // The anonymous subclass recolors the card before the framework applies the selected
        // state, so focus changes switch between the default and selected backgrounds.
        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);

                super.setSelected(selected);
            }
        };
        
		// Reaches into the card's second child to let the title wrap onto two lines with a minimum
		// height. This depends on ImageCardView's internal layout, so any failure (too few
		// children, a missing id, a failed cast) is caught and printed, and the card keeps its
		// default title.
		try {
			if (cardView.getChildCount() > 1) {
				if (cardView.getChildAt(1) != null) {
					TextView titleTextView = (TextView)cardView.getChildAt(1)
														.findViewById(R.id.info_field)
														.findViewById(R.id.title_text);
					
					if ( titleTextView != null ) {
						titleTextView.setMinimumHeight(parent.getResources().getDimensionPixelSize(R.dimen.card_title_text_min_height));
						titleTextView.setSingleLine(false);
						titleTextView.setMaxLines(2);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Paints the unselected colors up front, so a new card is colored before it is ever
        // selected.
        updateCardBackgroundColor(cardView, false);
        
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Binding is just the two-argument loadCard, which callers can also invoke directly on an
        // existing holder.
        loadCard(viewHolder, item);
    }

    /**
     * Fills one card from a Product or an Issue. Any other item type keeps the placeholder image
     * and whatever title and content text the card already had. Every exception is caught and
     * printed, so a bad item can leave the card partly filled without failing the row.
     */
    public void loadCard(ViewHolder viewHolder, Object item) {
        
    	try {
    		
    		byte[] coverImage = null;
    		String imageUrl = null;
    		String coverCrc = null;
    		// Stays "-1" for a Product with no last issue, and is then passed to Common.loadBitmap
    		// and isValid like any other key.
    		String cacheIdentifier = "-1";
    		
        	ImageCardView cardView = (ImageCardView) viewHolder.view;
            // Reset first because the card may be recycled and still show the previous item's
            // cover.
            cardView.getMainImageView().setImageResource(R.drawable.place_holder);
            
            // A Product takes its cover, URL and CRC from itself but its cache key from its last
            // issue, so products with the same last-issue hash share one cached cover.
            if ( item instanceof Product ) {
            	coverImage = ((Product)item).getCover();
            	imageUrl = ((Product)item).getImageUrl();
            	coverCrc = ((Product)item).getCoverCrc();
            	
            	if ( ((Product)item).getLastIssue() != null ) {
            		cacheIdentifier = ((Product)item).getLastIssue().getLastIssueHash();	
                } else {
                	cacheIdentifier = "-1";
                }
            	
            	//Single Level Document
                if ( cardView.getResources().getBoolean(R.bool.load_issue_first_level) && ((Product)item).getIssuesCount() == 1 && ((Product)item).getProductDetails() != null) {
                	// With load_issue_first_level on, a product with exactly one issue shows that
                	// issue's title. Without product details it falls back to the product title.
                	cardView.setTitleText( ((Product)item).getProductDetails().getIssueTitle() );
                } else {
                	cardView.setTitleText( ((Product)item).getProductTitle() );
                }
            	
                updateProductCardContentText(cardView, (Product)item);
                
            } else if ( item instanceof Issue ) {
            	// An Issue supplies the cover, CRC, URL and cache key from itself.
            	coverImage = ((Issue)item).getCover();
            	coverCrc = ((Issue)item).getCoverCrc();
            	imageUrl = ((Issue)item).getImageUrl();
            	cacheIdentifier = ((Issue)item).getLastIssueHash();
            	
            	String titleText = ((Issue)item).getIssueTitle();
            	
            	// The suffix goes in parentheses: title "Report" with suffix "EN" becomes "Report
            	// (EN)". A null or empty suffix adds nothing.
            	if ( StringUtils.isNotEmpty( ((Issue)item).getIssueTitleSuffix() ) ) {
            		titleText = titleText + " (" + ((Issue)item).getIssueTitleSuffix() + ")";
            	}
            	
            	cardView.setTitleText( titleText );
                
                //search for  pdfSizeToDownload and doc version number
                updateIssueCardContentText(cardView, (Issue)item);
                
            }
            
            // White behind the image, so transparent or smaller covers are shown on white.
            cardView.getMainImageView().setBackgroundColor(Color.WHITE);
            
            // Set card size from resources
            Resources resources = cardView.getResources();
            // Every card gets the same image size from resources, whatever the cover's own size.
            int width = resources.getDimensionPixelSize(R.dimen.tv_card_width);
            int height = resources.getDimensionPixelSize(R.dimen.tv_card_height);
            
            cardView.setMainImageDimensions(width, height);

            // Glide's disk cache is off, so covers persist only through this class's own cache
            // (Common.saveFile and loadBitmap). The same options object is also passed to
            // DownloadCoverTask.
            RequestOptions options = new RequestOptions().transform(new FillSpaceTransformation(imageUrl))
                    .placeholder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.HIGH);
            
            
            // Cover bytes already on the item come first, so a cover obtained once is not looked
            // up or downloaded again while the item keeps it.
            if ( coverImage != null ) {
            	
            	Glide.with(cardView.getContext())
            			.load(coverImage)
            			.apply(options)
            			.into(cardView.getMainImageView());
            	
            } else {
            	
            	// DataHolder.loadCard gates both the cache lookup and the download. When it is
            	// false, a card without cover bytes keeps the placeholder.
            	if (DataHolder.loadCard) {
					
            		// The bitmap is decoded before the validity check, so it is loaded even when
            		// isValid then rejects the key.
            		Bitmap bitmap = Common.loadBitmap(cardView.getContext(), cacheIdentifier);
					
					// A cached bitmap is used only if Common.isValid accepts the key. It is also
					// converted to bytes and stored on an item that has no cover yet, so the next
					// bind of that item takes the coverImage branch.
					if ( Common.isValid(cardView.getContext(), cacheIdentifier) && bitmap != null ) {
						
						if ( item instanceof Product ) {
							// Set cover
		                	if ( ((Product)item).getCover() == null ) {
								((Product)item).setCover( Common.convertBitmapToByteArray(cardView.getContext(), bitmap) );
							}
		                	
						} else if ( item instanceof Issue ) {
							// Set cover
		                	if ( ((Issue)item).getCover() == null ) {
								((Issue)item).setCover( Common.convertBitmapToByteArray(cardView.getContext(), bitmap) );
							}
						}
                		
                		Glide.with(cardView.getContext())
                				.load(bitmap)
                				.apply(options)
                				.into(cardView.getMainImageView());
                	} else {
	                	// Otherwise a new task is started with the URL, this presenter, the card,
	                	// the item, the Glide options and the cover CRC.
	                	DownloadCoverTask downloadCoverTask = new DownloadCoverTask();
	                	downloadCoverTask.execute(imageUrl, CardPresenter.this, cardView, item, options, coverCrc);
	                	
	                	if ( mListener != null ) {
	                		mListener.onDownloadTaskCreated(downloadCoverTask);
	                	}
                	}
                	
            	}
            	
            } 
            
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Takes a fetched bitmap and encodes it as PNG into the item's cover bytes, and for a Product
     * also into its last issue's. It shows the bitmap directly and writes it to the file cache
     * under the hash key that loadCard reads. It does not notify the listener.
     */
    public void loadCardOK(ImageCardView cardView, Object item, Bitmap bitmap) {
    	// Left empty unless the item is an Issue or a Product with a last issue, and passed to
    	// Common.saveFile as it is.
    	String cacheIdentifier = "";
		
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		
		if ( item instanceof Product ) {
    		// Set cover
			((Product)item).setCover( byteArray );
        	// Load cached image
        	if ( ((Product)item).getLastIssue() != null ) {
        		cacheIdentifier = ((Product)item).getLastIssue().getLastIssueHash();
        	}
        	if ( ((Product)item).getLastIssue() != null ) {
        		// Set cover
        		((Product)item).getLastIssue().setCover( byteArray );
        	}
        	
		} else if ( item instanceof Issue ) {
    		// Set cover
			((Issue)item).setCover( byteArray );
			// Load cached image
        	cacheIdentifier = ((Issue)item).getLastIssueHash();
		}
		
		// Set straight on the image view, so the Glide options and FillSpaceTransformation are not
		// applied on this path.
		cardView.getMainImageView().setImageBitmap(bitmap);
		
		Common.saveFile(cardView.getContext(), bitmap, cacheIdentifier);
    }
    
    
    /**
     * Does the same job as loadCardOK, with three differences: it converts the bitmap through
     * Common.convertBitmapToByteArray, it shows the bitmap through Glide with the options prepared
     * in loadCard, and it saves nothing to the file cache. It ends by telling the listener that
     * the task is finished.
     */
    public void loadCard(ImageCardView cardView, Object item, RequestOptions options, Bitmap bitmap, DownloadCoverTask downloadCoverTask) {
		byte[] byteArrayImage = Common.convertBitmapToByteArray(cardView.getContext(), bitmap) ;
		
		if ( item instanceof Product ) {
    		// Set cover
			((Product)item).setCover( byteArrayImage );
        	
        	if ( ((Product)item).getLastIssue() != null ) {
        		// Set cover
        		((Product)item).getLastIssue().setCover( byteArrayImage );
        	}
        	
		} else if ( item instanceof Issue ) {
    		// Set cover
			((Issue)item).setCover( byteArrayImage );
		}
    	
        Glide.with(cardView.getContext())
				.load(bitmap)
				.apply(options)
				.into(cardView.getMainImageView());
        
        
        if ( mListener != null ) {
        	mListener.onDownloadTaskFinished(downloadCoverTask);
    	}
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Remove references to images so that the garbage collector can free up memory
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }

    /**
     * Called at creation and from the card's setSelected override, with the colors read in the
     * latest onCreateViewHolder.
     */
    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Both background colors should be set because the view's
        // background is temporarily visible during animations.
        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }
    
	/**
	 * Builds the line under a product's title from resource flags. The first part is either a
	 * document count or archive label, or the last issue's version or date. Size and version parts
	 * can then follow, but only for single-issue products.
	 */
	private void updateProductCardContentText(ImageCardView cardView, Product productItem ) {
		//Product::contentText
		String contentText = "";
		
		// Document count or archive link for products with several issues
		if ( cardView.getContext().getResources().getBoolean(R.bool.special_handle_docs_2_levels) && productItem.getIssuesCount() > 1 ) {
			// Only products with more than one issue reach here, so the count shown is at least 2.
			if ( cardView.getContext().getResources().getBoolean(R.bool.show_doc_num) ) {
				contentText = cardView.getContext().getString(R.string.available_documents, productItem.getIssuesCount());
			} else {
				contentText = cardView.getContext().getString(R.string.show_archive);
			}
		} else {
			//Show the date. If render style is 3+ or version number is empty
			if ( cardView.getContext().getResources().getBoolean(R.bool.show_date_first_level) && productItem.getLastIssue() != null ) {
				// The version is shown when the last issue's render style ordinal is below 3 and
				// it has a version; otherwise its date is shown. contentText is still empty here,
				// so the version gets no " - " prefix.
				if ( productItem.getLastIssue() != null && 
						productItem.getLastIssue().getRenderStyle().ordinal() < 3 && 
						StringUtils.isNotEmpty( productItem.getLastIssue().getIssueVersion() ) ) {
					//Show version number
					contentText += (contentText.length() == 0 ? cardView.getContext().getString(R.string.version_number, productItem.getLastIssue().getIssueVersionToShow()) : " - " + cardView.getContext().getString(R.string.version_number, productItem.getLastIssue().getIssueVersionToShow()));
				} else {
					//Echo issue date
					contentText = Common.getStringFromDate( productItem.getLastIssue().getIssueDate() );
				}
			}
		}
		
		// For example, with a date already present and both flags on, a single-issue product gets
		// the size text appended, then " - " and the version text.
		if ( cardView.getContext().getResources().getBoolean(R.bool.show_size_version) ) {
			if ( productItem.getDownloadSize() > 0 && productItem.getIssuesCount() == 1 ) {
				String fileSize = Common.formatFileSize(cardView.getContext(), productItem.getDownloadSize());
				
				if ( StringUtils.isNotEmpty( fileSize ) ) {
					// The download_size string carries a § placeholder, which is replaced by the
					// formatted size. The result is appended with no separator, so any spacing
					// must come from the string resource.
					contentText += cardView.getContext().getString(R.string.download_size).replace("§", "" + fileSize);
				}
			}
			
			if ( cardView.getContext().getResources().getBoolean(R.bool.show_document_version_number) && 
					productItem.getLastIssue() != null && 
					StringUtils.isNotEmpty( productItem.getLastIssue().getIssueVersion() ) && productItem.getIssuesCount() == 1 ) {
				
				contentText += (contentText.length() == 0 ? cardView.getContext().getString(R.string.version_number, productItem.getLastIssue().getIssueVersionToShow()) : " - " + cardView.getContext().getString(R.string.version_number, productItem.getLastIssue().getIssueVersionToShow()));
			}
		}
		
		cardView.setContentText(contentText);
	}
	
	/**
	 * Builds an issue's subtitle from three parts, each controlled by a flag: the PDF size, the
	 * version, and a final version-or-date part.
	 */
	private void updateIssueCardContentText(ImageCardView cardView, Issue issueItem) {
		//Issue::contentText
		String contentText = "";
		
		// A PDF size of zero or less adds no size text.
		if ( cardView.getContext().getResources().getBoolean(R.bool.show_download_size_second_level) && issueItem.getPdfSize() > 0 ) {
			
			String pdfSizeToDownload = Common.formatFileSize(cardView.getContext(), issueItem.getPdfSize());
			
			if ( StringUtils.isNotEmpty( pdfSizeToDownload ) ) {
				contentText += cardView.getContext().getString(R.string.download_size).replace("§", "" + pdfSizeToDownload);
			}
		}
		
		if ( cardView.getContext().getResources().getBoolean(R.bool.show_document_version_number) && 
				StringUtils.isNotEmpty( issueItem.getIssueVersion() ) ) {
			
			contentText += ((contentText.length() == 0 ? cardView.getContext().getString(R.string.version_number, issueItem.getIssueVersionToShow()) : " - " + cardView.getContext().getString(R.string.version_number, issueItem.getIssueVersionToShow())));
		}
		
		// Here the date branch replaces everything built so far, while the version branch appends
		// with " - " when text already exists.
		if ( cardView.getContext().getResources().getBoolean(R.bool.show_date_second_level) ) {
			if ( issueItem.getRenderStyle().ordinal() < 3 && 
					StringUtils.isNotEmpty( issueItem.getIssueVersion() ) ) {
				//Show version number
				contentText += (contentText.length() == 0 ? cardView.getContext().getString(R.string.version_number, issueItem.getIssueVersionToShow()) : " - " + cardView.getContext().getString(R.string.version_number, issueItem.getIssueVersionToShow()));
			} else {
				//Echo issue date
				contentText = Common.getStringFromDate( issueItem.getIssueDate() );
			}
		}
		
		cardView.setContentText(contentText);
	}
}
