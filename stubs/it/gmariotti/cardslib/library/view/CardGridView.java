/*
 * Stand-in for the cardslib library (not served): a grid of cards.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;

public class CardGridView extends GridView {
    public CardGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(CardGridArrayAdapter adapter) {
        super.setAdapter(adapter);
    }
}
