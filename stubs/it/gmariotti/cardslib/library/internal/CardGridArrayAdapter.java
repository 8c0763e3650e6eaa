/*
 * Stand-in for the cardslib library (not served): the adapter that shows cards in a grid.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CardGridArrayAdapter extends ArrayAdapter<Card> {
    public CardGridArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).buildView(parent);
    }
}
