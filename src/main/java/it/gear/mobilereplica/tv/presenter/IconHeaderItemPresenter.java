/*
 * Renders Leanback row headers as an icon plus a label, both taken from the row's IconHeaderItem.
 * The icon comes from an image file path when the file decodes, otherwise from a drawable resource
 * id, and both are tinted with the same filter color. Sub-items get an indent and a smaller icon.
 * The header's alpha rises from a resource-defined unselected value to 1 as its select level
 * grows; that value is loaded in onCreateViewHolder, which must therefore run before any selection
 * change.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.SectionRow;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;

public class IconHeaderItemPresenter extends RowHeaderPresenter {
    /**
     * Read in onCreateViewHolder, then used as the initial alpha and as the base value in
     * onSelectLevelChanged.
     */
    private float mUnselectedAlpha;
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mUnselectedAlpha = parent.getResources()
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the XML root's layout attributes are not turned into
        // layout params here.
        View rootView = inflater.inflate(R.layout.icon_header_item, null);
        rootView.setAlpha(mUnselectedAlpha);
        
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
    	
    	IconHeaderItem iconHeaderItem;    	
    	
        if (item instanceof SectionRow) {
        	// Both row kinds must carry an IconHeaderItem, or the cast fails. Any item that is not
        	// a SectionRow is assumed to be a ListRow.
        	iconHeaderItem = (IconHeaderItem) ((SectionRow) item).getHeaderItem();
        } else {
        	iconHeaderItem = (IconHeaderItem) ((ListRow) item).getHeaderItem();
        }
        
        View rootView = viewHolder.view;
        // Only non-section headers are set focusable here; focusability is not reset when the item
        // is a SectionRow.
        if (!(item instanceof SectionRow)) {
            rootView.setFocusable(true);
        }
        
        ImageView iconView = (ImageView) rootView.findViewById(R.id.header_icon);
        
        int iconResId = iconHeaderItem.getIconResId();
        String iconPath = iconHeaderItem.getIconPath();
        
        // A file icon is tried first. When the file can't be decoded, decodeFile returns null and
        // the resource id is used instead, if one is set.
        if ( iconPath != null && !iconPath.isEmpty() && !iconPath.equals("") ) {
        	Bitmap bmp = BitmapFactory.decodeFile(iconPath);
        	
        	if ( bmp != null ) {
        		iconView.setImageBitmap(bmp);
        		iconView.setColorFilter(ContextCompat.getColor(rootView.getContext(), R.color.settings_card_icon_color_filter), PorterDuff.Mode.SRC_IN);
        	} else if (iconResId != IconHeaderItem.ICON_NONE) {
        		setIconRes(rootView.getContext(), iconResId, iconView);
        	}
        	
        } else if (iconResId != IconHeaderItem.ICON_NONE) {
        	setIconRes(rootView.getContext(), iconResId, iconView);
        }
        
        // Sub-items get a start indent and a square icon, both sized from resources. The params
        // object is edited in place and then set back on the view.
        if ( iconHeaderItem.isSubItem() ) {
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        	
        	// setMarginStart is available from API 17; older versions set leftMargin instead.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        		layoutParams.setMarginStart(rootView.getResources().getDimensionPixelSize(R.dimen.sub_header_start_margin));
    		} else {
    			layoutParams.leftMargin = rootView.getResources().getDimensionPixelSize(R.dimen.sub_header_start_margin);
    		}
        	
        	layoutParams.width = rootView.getResources().getDimensionPixelSize(R.dimen.sub_header_icon_size);
        	layoutParams.height = rootView.getResources().getDimensionPixelSize(R.dimen.sub_header_icon_size);
        	iconView.setLayoutParams(layoutParams);
        		
        }

        TextView label = (TextView) rootView.findViewById(R.id.header_label);
        label.setText(iconHeaderItem.getName());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // no op
    }

    @Override
    protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
        // The alpha is a linear blend: mUnselectedAlpha at select level 0 and 1.0 at level 1. For
        // example, with 0.5 unselected, level 0.5 gives 0.5 + 0.5 × 0.5 = 0.75.
        holder.view.setAlpha(mUnselectedAlpha + holder.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }
    
    /**
     * Tints the drawable with SRC_IN, so only its shape shows, in the filter color.
     */
    private void setIconRes(Context context, int iconResId, ImageView iconView) {
    	Drawable icon = ContextCompat.getDrawable(context, iconResId);
        icon.setColorFilter(ContextCompat.getColor(context, R.color.settings_card_icon_color_filter), PorterDuff.Mode.SRC_IN);
        iconView.setImageDrawable(icon);
    }
}
