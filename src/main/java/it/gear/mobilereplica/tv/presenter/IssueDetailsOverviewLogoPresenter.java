/*
 * Shows the details overview row's image as a fixed-size, center-cropped logo on a white
 * background. The nested ViewHolder returns the parent presenter and parent view holder kept by
 * the base class. onBindViewHolder uses them to tell the parent presenter that the logo is bound,
 * once isBoundToImage accepts the pair.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.gear.mobilereplica.base.R;

/**
 * Custom DetailsOverviewLogoPresenter
 */
public class IssueDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {
	
	/**
	 * Overrides the two parent getters to return the base holder's fields; onBindViewHolder
	 * depends on them.
	 */
	static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
		
        public ViewHolder(View view) {
			super(view);
		}
        
        @Override
        public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
        	return this.mParentPresenter;
        }
        
        @Override
        public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }
    }
	
    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);
        
        Resources res = parent.getResources();
        int width = res.getDimensionPixelSize(R.dimen.detail_thumb_width);
        int height = res.getDimensionPixelSize(R.dimen.detail_thumb_height);
        
        imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
        // CENTER_CROP fills the whole detail_thumb box and cuts off whichever side of the image
        // overflows it.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.WHITE);
        
        return new ViewHolder(imageView);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        // The item must be a DetailsOverviewRow and the holder must come from this class's
        // onCreateViewHolder, or the casts fail.
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ((ImageView) vh.view).setImageDrawable(row.getImageDrawable());
        ViewHolder ovh = (ViewHolder) vh;
        
        // The parent presenter gets notifyOnBindLogo only when isBoundToImage accepts this holder
        // and row.
        if (isBoundToImage(ovh, row)) {
        	ovh.getParentPresenter().notifyOnBindLogo(ovh.getParentViewHolder());
        }
    }

}
