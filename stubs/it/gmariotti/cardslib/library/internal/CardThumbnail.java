/*
 * Stand-in for the cardslib library (not served): a card's image, filled by the code that owns the card.
 */
package it.gmariotti.cardslib.library.internal;

import android.view.View;
import android.view.ViewGroup;

public abstract class CardThumbnail {
    public abstract void setupInnerViewElements(ViewGroup parent, View imageView);
}
