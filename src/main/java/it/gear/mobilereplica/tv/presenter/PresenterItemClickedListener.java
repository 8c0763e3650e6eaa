package it.gear.mobilereplica.tv.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v4.app.ActivityOptionsCompat;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel2Task;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.activities.AuthenticationActivity;
import it.gear.mobilereplica.tv.activities.TVDetailViewActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.Locale;

/**
 * It defines the action to be performed when someone clicks an item on the main interface
 * of the application.
 * <p>
 * It checks if the clicked item is valid and acts on it.
 */
public class PresenterItemClickedListener implements OnItemViewClickedListener {

    /**
     * Must be an Activity, because the transition bundles cast it to Activity before each
     * startActivity.
     */
    private Context mContext;

    /**
     * May be null; the refresh action then does nothing.
     */
    private RefreshContentListener mRefreshContentListener;

    public PresenterItemClickedListener(Context context, RefreshContentListener refreshContentListener) {
        this.mContext = context;
        this.mRefreshContentListener = refreshContentListener;
    }

    /**
     * Checks if the current issue has related issues
     *
     * @param productCode the issue product code
     * @return the related product if there are related issues, otherwise null
     */
    public Product hasRelatedProduct(String productCode) {
        // Walks the whole list and returns the first product with a matching code and more than
        // one issue, so a single-issue match does not stop the search. The list must already be
        // filled, since a null DataHolder.mEdicolaProducts throws here.
        for (Product product : DataHolder.mEdicolaProducts) {
            if (product.getProductCode().equals(productCode)) {
                if (product.getIssuesCount() > 1) {
                    return product;
                }
            }
        }

        // Null both when no code matches and when every match has at most one issue.
        return null;
    }


    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Product) {
            Product product = (Product) item;
            // Multi-issue products do not open a detail view here; the level-2 task loads their
            // issues on the shared thread pool, so several clicks can run loads in parallel.
            if (product.getIssuesCount() > 1) {
                // many issues - need to load more...
                new LoadEdicolaLevel2Task(mContext, product, null, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (product.isDownloaded()) { // already downloaded
                    // When issues come from the first level, the downloaded product's details
                    // already hold the Issue, and only a missing cover is filled in from the
                    // product. This path assumes getProductDetails() is non-null.
                    if (mContext.getResources().getBoolean(R.bool.load_issue_first_level)) {
                        if (product.getProductDetails().getCover() == null) {
                            product.getProductDetails().setCover(product.getCover());
                        }
                    }
                    goToDetailView(itemViewHolder, product.getProductDetails(), true, null);
                } else { // product not downloaded
                    // The fresh Issue is replaced by the product's own details when the
                    // first-level flag is set and details exist. In that case the cover is always
                    // overwritten with the product cover.
                    Issue issue = new Issue();
                    if (mContext.getResources().getBoolean(R.bool.load_issue_first_level) && product.getProductDetails() != null) {
                        issue = product.getProductDetails();
                        issue.setCover(product.getCover());
                    } else {
                        // build the issue from the product data
                        issue.setAlreadyDownloaded(false);
                        issue.setProdTitle(product.getProductTitle());
                        issue.setCover(product.getCover());
                        issue.setBackgroundUrl(product.getBackgroundUrl());
                        issue.setRenderStyle(product.getRenderStyle());
                        issue.setDescription(product.getDescription());
                        issue.setProdCode(product.getProductCode());
                        issue.setCategory(product.getCategory());
                        issue.setProdCRC(product.getCrc());
                    }

                    // Passes the product's issues URL so the detail view can fetch the issue list;
                    // the downloaded branch passes null instead.
                    goToDetailView(itemViewHolder, issue, true, product.getIssuesUrl());
                }
            }
        } else if (item instanceof Issue) {
            // Issue items pass subscribe=false, so DataHolder.relatedProduct keeps whatever an
            // earlier product click left there.
            goToDetailView(itemViewHolder, (Issue) item, false, null);
        } else if (item instanceof ConfigCard) {
            String title = ((ConfigCard) item).getTitle();
            // Actions are told apart only by card title, which must equal the TVMainActivity
            // constants exactly; a null title throws here.
            if (title.equals(TVMainActivity.LOGIN_ACTION) || title.equals(TVMainActivity.LOGOUT_ACTION)) {
                Intent intent = new Intent(mContext, AuthenticationActivity.class);
                // Extra "Logout" is true only for the logout card, and the same screen handles
                // both actions.
                intent.putExtra("Logout", title.equals(TVMainActivity.LOGOUT_ACTION));

                // Scene transition with no shared element, since config cards have no image to
                // carry over.
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (Activity) mContext).toBundle();

                if (Build.VERSION.SDK_INT >= 16) {
                    mContext.startActivity(intent, bundle);
                } else {
                    mContext.startActivity(intent);
                }
            } else if (title.equals(TVMainActivity.REFRESH_ACTION)) {
                if (mRefreshContentListener != null) mRefreshContentListener.onRefreshContent();
            } else if (title.equals(TVMainActivity.INFORMATION_ACTION)) {
                String url;
                // TV-direct builds get the _TV page variants. Either way the Italian page is
                // chosen only when the default locale language is "it", and English otherwise.
                if (!Common.isDirectToTV(mContext)) {
                    url = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? MRConstants.ABOUT_US_IT : MRConstants.ABOUT_US_EN;
                } else {
                    url = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? MRConstants.ABOUT_US_IT_TV : MRConstants.ABOUT_US_EN_TV;
                }
                Utils.showWebView(mContext, url, mContext.getString(R.string.about));
            } else if (title.equals(TVMainActivity.COPYRIGHT_ACTION)) {
                // Same two-level choice as the information page: TV-direct first, then Italian or
                // English by locale language.
                String url = !Common.isDirectToTV(mContext) ? Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? MRConstants.LICENSE_IT : MRConstants.LICENSE_EN : Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? MRConstants.LICENSE_IT_TV : MRConstants.LICENSE_EN_TV;
                Utils.showWebView(mContext, url, mContext.getString(R.string.app_name));
            } else if (title.equals(TVMainActivity.INFORMATION_ACTION)) {
                String url = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? MRConstants.ABOUT_US_IT : MRConstants.ABOUT_US_EN;
                Utils.showWebView(mContext, url, mContext.getString(R.string.about));
            } else if (title.equals(TVMainActivity.COPYRIGHT_ACTION)) {
                String url = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? MRConstants.LICENSE_IT : MRConstants.LICENSE_EN;
                Utils.showWebView(mContext, url, mContext.getString(R.string.about));
            }
        }
    }

    /**
     * Redirects the user to the detail view of the corresponding Issue Object, passing it through
     * the intent options as a parcelable
     *
     * @param label     the ImageView label.
     * @param issue     the issue chosen by the user.
     * @param subscribe flag to know if the item is a Product or an Issue
     * @param issuesUrl the url of the product issues
     */
    private void goToDetailView(Presenter.ViewHolder label, Issue issue, boolean subscribe, String issuesUrl) {
        // The receiver reads the extras "Issue", "Source" and "IssuesUrl"; issuesUrl may be null.
        // The Issue must be Parcelable for the cast to succeed.
        Intent intent = new Intent(mContext, TVDetailViewActivity.class);
        intent.putExtra("Issue", (Parcelable) issue);
        intent.putExtra("Source", subscribe);
        intent.putExtra("IssuesUrl", issuesUrl);

        // Only product clicks recompute the related product, and a null result clears any earlier
        // one. "Load_related_issues" is added only when the product has more than one issue.
        if (subscribe) { // update variables for the related issues
            DataHolder.relatedProduct = hasRelatedProduct(issue.getProdCode());

            if (DataHolder.relatedProduct != null) {
                intent.putExtra("Load_related_issues", true);
            }
        }

        // The card's main image becomes the shared element named "Issue_shared_element", so
        // label.view must be an ImageCardView.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                (Activity) mContext,
                ((ImageCardView) label.view).getMainImageView(),
                "Issue_shared_element"
        ).toBundle();

        // Fire TV devices and API levels below 16 start the activity without the shared-element
        // bundle.
        if (Build.VERSION.SDK_INT >= 16 && !Common.isFireTV(mContext)) {
            mContext.startActivity(intent, bundle);
        } else {
            mContext.startActivity(intent);
        }
    }

    /**
     * Implemented by the host screen to reload its content when the refresh card is clicked.
     */
    public interface RefreshContentListener {
        void onRefreshContent();
    }
}
