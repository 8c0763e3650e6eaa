/*
 * Shows each item as a plain fixed-size text tile. onCreateViewHolder builds a focusable TextView
 * with centered white text on a colored background, sized from resources. onBindViewHolder casts
 * the item to String and sets it as the text.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import androidx.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;

public class GridItemPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        Resources res = parent.getResources();
        int width = res.getDimensionPixelSize(R.dimen.grid_item_width);
        int height = res.getDimensionPixelSize(R.dimen.grid_item_height);
        // Fixed pixel size from resources, so every tile in the grid has the same dimensions.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.edicola_button_color));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return new ViewHolder(view);
    }

    /**
     * Items must be Strings; any other type fails the cast with a ClassCastException.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText((String) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    	// nothing to do
    }
}
