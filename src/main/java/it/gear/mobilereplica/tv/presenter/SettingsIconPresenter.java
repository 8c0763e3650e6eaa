/*
 * Renders ConfigCard items of the settings row as ImageCardViews. onCreateViewHolder builds each
 * themed card and attaches a focus listener that swaps the card background between two colors,
 * starting with the unfocused one. onBindViewHolder fills in the title, a fixed image size and a
 * local icon loaded with Glide and tinted once loaded. setImageBackground is the one place colors
 * are resolved.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.gear.mobilereplica.base.R;

/**
 * Presenter to manage the icons on the settings slide
 */
public class SettingsIconPresenter extends Presenter {

    /**
     * Used for Glide requests and color lookups, so it must outlive the bound cards.
     */
    private Context mContext;

    public SettingsIconPresenter(Context context) {
        this.mContext = context;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Wrapping the parent context applies IconCardTheme to the card without changing the
        // parent's theme.
        final ImageCardView imageCardView = new ImageCardView(new ContextThemeWrapper(parent.getContext(), R.style.IconCardTheme));
        imageCardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Background is repainted on every focus change, so the highlighted card is
                    // the focused one.
                    setImageBackground(imageCardView, R.color.settings_card_background_focussed);
                } else {
                    setImageBackground(imageCardView, R.color.settings_card_background_not_focussed);
                }
            }
        });

        // Sets the unfocused color up front, since the listener only fires on a later focus
        // change.
        setImageBackground(imageCardView, R.color.settings_card_background_not_focussed);
        return new Presenter.ViewHolder(imageCardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Any other item type leaves the card as it was, including content from an earlier bind of
        // a recycled view.
        if (item instanceof ConfigCard) {
            final ConfigCard configCard = (ConfigCard) item;

            // The tag lets code holding only the view get back the bound ConfigCard.
            cardView.setTag(configCard);
            cardView.setTitleText(configCard.getTitle());
            Resources resources = cardView.getResources();
            // set image card default size
            cardView.setMainImageDimensions(resources.getDimensionPixelSize(R.dimen.settings_card_width),
                    resources.getDimensionPixelSize(R.dimen.settings_card_height));

            // A resource id of 0 or less skips loading, so a recycled card keeps its previous
            // image.
            if (configCard.getLocalImageResource() > 0) {
                Glide.with(mContext).load(configCard.getLocalImageResource()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default behavior.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // SRC_IN replaces every visible pixel's color with the filter color and
                        // keeps the icon's alpha, so any icon shape comes out in one tint.
                        // Returning false lets Glide still place the drawable into the image view.
                        resource.setColorFilter(ContextCompat.getColor(mContext, R.color.settings_card_icon_color_filter), PorterDuff.Mode.SRC_IN);
                        return false;
                    }
                }).into(cardView.getMainImageView());
            }
        }
    }

    /**
     * Nothing is released on unbind, and a Glide load in flight is not cancelled here.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    /**
     * Sets the background color for the settings card icons
     *
     * @param imageCardView the ImageCardView that represents the card where the background should be applied
     * @param colorId       the background color id
     */
    private void setImageBackground(ImageCardView imageCardView, int colorId) {
        // Resolves the color resource against mContext's theme before applying it as the card
        // background.
        int color = ContextCompat.getColor(mContext, colorId);
        imageCardView.setBackgroundColor(color);
    }
}
