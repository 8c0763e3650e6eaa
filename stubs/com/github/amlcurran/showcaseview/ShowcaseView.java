/*
 * Stand-in for ShowcaseView (the served versions lack the members the app calls): a guided-tour overlay over the
 * activity with a title, a text and a button, pointing at a target. A tour built with singleShot(id) shows once.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * Building adds the overlay to the activity's decor view unless its singleShot id is already
 * marked seen in private preferences; hiding marks it seen, removes it and tells the listener
 * before and after removal. The highlight is a text marker near the target's point, not the
 * library's drawn showcase.
 */
public class ShowcaseView extends RelativeLayout {
    private static final String PREFS = "showcase_internal";
    private final Activity mActivity;
    private final TextView mTitle;
    private final TextView mText;
    private final Button mButton;
    private final TextView mMarker;
    private OnShowcaseEventListener mListener;
    private long mShotId = -1;
    private boolean mShowing;

    ShowcaseView(Activity activity) {
        super(activity);
        mActivity = activity;
        setBackgroundColor(0xB0000000);
        setClickable(true);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        mTitle = new TextView(activity);
        mTitle.setTextColor(0xFFFFFFFF);
        mTitle.setTextSize(22);
        mText = new TextView(activity);
        mText.setTextColor(0xFFFFFFFF);
        box.addView(mTitle);
        box.addView(mText);
        LayoutParams boxParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.addRule(CENTER_VERTICAL);
        addView(box, boxParams);
        mButton = new Button(activity);
        mButton.setText(android.R.string.ok);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(ALIGN_PARENT_END);
        buttonParams.setMargins(32, 32, 32, 32);
        addView(mButton, buttonParams);
        mMarker = new TextView(activity);
        mMarker.setText("\u25CE");
        mMarker.setTextColor(0xFFFFFF00);
        mMarker.setTextSize(36);
        mMarker.setGravity(Gravity.CENTER);
        addView(mMarker, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Button getButton() {
        return mButton;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * The animate flag is ignored here and the marker jumps straight to the target, unlike the
     * library, which animates the move when it is true.
     */
    public void setShowcase(Target target, boolean animate) {
        Point p = target.getPoint();
        mMarker.setX(p.x - 40);
        mMarker.setY(p.y - 40);
        mMarker.setVisibility(target == Target.NONE ? GONE : VISIBLE);
    }

    public void setContentTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setContentText(CharSequence text) {
        mText.setText(text);
    }

    public void setButtonText(CharSequence text) {
        mButton.setText(text);
    }

    void show() {
        if (mShotId >= 0 && prefs().getBoolean("hasShot" + mShotId, false)) return;
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mShowing = true;
        if (mListener != null) mListener.onShowcaseViewShow(this);
    }

    public void hide() {
        if (!mShowing) return;
        mShowing = false;
        if (mShotId >= 0) prefs().edit().putBoolean("hasShot" + mShotId, true).apply();
        if (mListener != null) mListener.onShowcaseViewHide(this);
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (mListener != null) mListener.onShowcaseViewDidHide(this);
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Builder {
        private final ShowcaseView mView;
        private Target mTarget = Target.NONE;

        public Builder(Activity activity) {
            mView = new ShowcaseView(activity);
        }

        /**
         * The theme is ignored in this stub, so the overlay keeps its fixed colours, unlike the
         * library, which applies the given style.
         */
        public Builder setStyle(int theme) {
            return this;
        }

        public Builder setTarget(Target target) {
            mTarget = target;
            return this;
        }

        public Builder setContentTitle(int resId) {
            mView.setContentTitle(mView.getContext().getString(resId));
            return this;
        }

        public Builder setContentText(int resId) {
            mView.setContentText(mView.getContext().getString(resId));
            return this;
        }

        /** Shows the tour only if the tour of this id has not been seen. */
        public Builder singleShot(long shotId) {
            mView.mShotId = shotId;
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            mView.mListener = listener;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            mView.mButton.setOnClickListener(listener);
            return this;
        }

        public ShowcaseView build() {
            mView.show();
            mView.setShowcase(mTarget, false);
            return mView;
        }
    }
}
