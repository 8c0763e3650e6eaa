/*
 * Shows each PDFSearchResult of one PDF file as an image card. The title is the page number
 * formatted through the text_page string, the content is the matching line snippet, and the image
 * is a page thumbnail from PDFController. The file path is fixed at construction and reused for
 * every card. As in CardPresenter, the selection colors are loaded in onCreateViewHolder and
 * applied through a setSelected override on the card.
 */
package it.gear.mobilereplica.tv.presenter;

import android.graphics.Color;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PDFSearchResult;

import java.io.File;

/**
 * This PDFSearchResultPresenter is used to generate Views and bind Objects to them on demand. 
 * It contains an Image CardView
 */
public class PDFSearchResultPresenter extends Presenter {
    private int mDefaultBackgroundColor = -1;
    private int mSelectedBackgroundColor = -1;

    /**
     * Path of the searched PDF. Only the part from its last separator onward is passed to the
     * thumbnail call.
     */
    private String mFilePath;
    
    /**
     * Constructor
     * 
     * @param filePath
     */
    public PDFSearchResultPresenter(String filePath) {
        mFilePath = filePath;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mDefaultBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.tv_card_default_background);
        mSelectedBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.tv_card_selected_background);

        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);

                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        updateCardBackgroundColor(cardView, false);
        
        return new ViewHolder(cardView);
    }
    
    
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        
        // Items of any other type are ignored, and the card keeps whatever it showed before.
        if ( item instanceof PDFSearchResult ) {
        	
        	PDFSearchResult pdfSearchResultItem = (PDFSearchResult)item;
        	
        	cardView.setTitleText(cardView.getContext().getString(R.string.text_page, pdfSearchResultItem.getPageNumber()));
        	cardView.setContentText(pdfSearchResultItem.getLineSnippet());
        	cardView.getMainImageView().setBackgroundColor(Color.WHITE);
        	// The substring keeps the last separator, so "/docs/a.pdf" yields "/a.pdf". The
        	// thumbnail is returned directly, so it is produced on the thread doing the binding.
        	cardView.getMainImageView().setImageBitmap(PDFController.getInstance().getPageThumbnailBitmap(cardView.getContext(),
        			mFilePath.substring(mFilePath.lastIndexOf(File.separator)),
        			pdfSearchResultItem.getPageNumber(),
        			null));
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
     * Uses the colors read in the most recent onCreateViewHolder.
     */
    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Both background colors should be set because the view's
        // background is temporarily visible during animations.
        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }
}
