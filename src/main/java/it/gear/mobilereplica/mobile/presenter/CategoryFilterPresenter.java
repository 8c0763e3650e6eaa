/*
 * Shows a popup menu of categories beside an anchor view and reports the chosen one to the
 * caller's listener. Each map entry becomes a checkable item with the key, parsed as an integer,
 * as its id and the value as its title. The item whose key equals the selected category starts
 * checked.
 */
package it.gear.mobilereplica.mobile.presenter;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CategoryFilterPresenter {

    public static void loadCategoryFilters(Context context, View anchor, HashMap<String, String> categories, String selectedCategory, OnCategoryItemClickListener listener) {
        try {
            // Ciclo gli items e li aggiungo
            PopupMenu popup = new PopupMenu(context, anchor);
            // Items all share order 0, so the HashMap's iteration order sets their order in the
            // menu.
            Iterator<Map.Entry<String, String>> it = categories.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
                // A non-numeric key makes Integer.valueOf throw, which the catch below absorbs, so
                // no popup is shown; a key such as "07" reaches the listener as "7", because the
                // id is turned back into a string.
                popup.getMenu().add(0, Integer.valueOf(pairs.getKey()), 0, pairs.getValue())
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (listener != null)
                                    listener.onCategoryItemClick(Integer.toString(item.getItemId()));
                                return true;
                            }
                        })
                        .setCheckable(true)
                        .setChecked(pairs.getKey().equals(selectedCategory));
            }

            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnCategoryItemClickListener {
        void onCategoryItemClick(String category);
    }
}
