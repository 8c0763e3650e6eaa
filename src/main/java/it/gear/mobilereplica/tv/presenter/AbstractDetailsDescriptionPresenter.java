/*
 * Inflates the details_description layout and finds its views once in the ViewHolder, so
 * subclasses bind through the getters without looking views up again. Creating and binding are
 * final: every holder this presenter creates is its own ViewHolder type, which makes the cast in
 * onBindViewHolder hold. Subclasses fill the views in onBindDescription. Unbinding does nothing,
 * so whatever a bind sets stays on a recycled view until the next bind overwrites it.
 */
package it.gear.mobilereplica.tv.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import it.gear.mobilereplica.base.R;

/**
 * The text part of an issue's details on TV: title, subtitle and description, and a download row (progress,
 * percentage and size) that shows while the issue downloads. Subclasses fill it in onBindDescription.
 */
public abstract class AbstractDetailsDescriptionPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        private final TextView mTitle;
        private final TextView mSubtitle;
        private final TextView mBody;
        /**
         * The container for the progress bar, percentage and size, so the whole download row can
         * be shown or hidden at once.
         */
        private final View mDownloadInfo;
        private final ProgressBar mProgressBar;
        private final TextView mPercent;
        private final TextView mSize;

        public ViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.details_title);
            mSubtitle = (TextView) view.findViewById(R.id.details_subtitle);
            mBody = (TextView) view.findViewById(R.id.details_body);
            mDownloadInfo = view.findViewById(R.id.details_download_info);
            mProgressBar = (ProgressBar) view.findViewById(R.id.details_progress);
            mPercent = (TextView) view.findViewById(R.id.details_percent);
            mSize = (TextView) view.findViewById(R.id.details_size);
        }

        public TextView getTitle() {
            return mTitle;
        }

        public TextView getSubtitle() {
            return mSubtitle;
        }

        public TextView getBody() {
            return mBody;
        }

        public View getDownloadInfo() {
            return mDownloadInfo;
        }

        public ProgressBar getProgressBar() {
            return mProgressBar;
        }

        public TextView getPercent() {
            return mPercent;
        }

        public TextView getSize() {
            return mSize;
        }
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflating with attachToRoot false leaves adding the view to the parent to leanback.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.details_description, parent, false));
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The cast holds only because onCreateViewHolder creates this ViewHolder type and cannot
        // be overridden.
        onBindDescription((ViewHolder) viewHolder, item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    /**
     * Called on every bind, including for recycled holders, so a subclass must set every view it
     * uses, download row included.
     */
    protected abstract void onBindDescription(ViewHolder viewHolder, Object item);
}
