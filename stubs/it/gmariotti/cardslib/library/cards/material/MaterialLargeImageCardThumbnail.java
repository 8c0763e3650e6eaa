/*
 * Stand-in for the cardslib library (not served): the large image of a MaterialLargeImageCard.
 */
package it.gmariotti.cardslib.library.cards.material;

import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.CardThumbnail;

public class MaterialLargeImageCardThumbnail extends CardThumbnail {
    private MaterialLargeImageCard.DrawableExternal mExternal;

    public void setExternalCardThumbnail(MaterialLargeImageCard.DrawableExternal external) {
        mExternal = external;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View imageView) {
        if (mExternal != null) mExternal.setupInnerViewElements(parent, imageView);
    }
}
