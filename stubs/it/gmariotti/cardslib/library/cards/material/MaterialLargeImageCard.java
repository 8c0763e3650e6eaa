/*
 * Stand-in for the cardslib library (not served): a card with a large image above its title and subtitle, made
 * with a builder.
 */
package it.gmariotti.cardslib.library.cards.material;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;

public class MaterialLargeImageCard extends Card {
    public interface DrawableExternal {
        void setupInnerViewElements(ViewGroup parent, View viewImage);
    }

    private String mSubTitle;
    private int mSupplementalActions;

    private MaterialLargeImageCard(Context context) {
        super(context);
        mThumbnail = new MaterialLargeImageCardThumbnail();
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    @Override
    protected String getSubTitle() {
        return mSubTitle;
    }

    @Override
    protected int getSupplementalActionsLayout() {
        return mSupplementalActions;
    }

    public static class Builder {
        private final MaterialLargeImageCard mCard;

        Builder(Context context) {
            mCard = new MaterialLargeImageCard(context);
        }

        public Builder setTitle(String title) {
            mCard.setTitle(title);
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            mCard.mSubTitle = subTitle;
            return this;
        }

        public Builder useDrawableExternal(DrawableExternal drawable) {
            ((MaterialLargeImageCardThumbnail) mCard.getCardThumbnail()).setExternalCardThumbnail(drawable);
            return this;
        }

        /**
         * The actions list is ignored here, and only the layout is inflated by buildView; in
         * cardslib each action in the list is bound to a view in that layout, so tapping it calls
         * the action's listener.
         */
        public Builder setupSupplementalActions(int layout, List<?> actions) {
            mCard.mSupplementalActions = layout;
            return this;
        }

        public MaterialLargeImageCard build() {
            return mCard;
        }
    }
}
