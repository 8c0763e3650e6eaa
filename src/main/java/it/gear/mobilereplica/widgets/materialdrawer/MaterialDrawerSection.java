/*
 * Builds a drawer row in code as a horizontal layout of an icon, a title that takes the free width
 * and an optional check mark, and keeps its selection, tint and target. select and unSelect
 * restyle the row, and showIcon picks and tints the drawable, so every setter that affects the
 * icon calls showIcon. Taps do nothing while the row is not touchable. Otherwise the shared
 * listener runs first, and the target listener runs after it only for TARGET_LISTENER rows.
 * Fragment and intent targets are only stored, for a caller to read through the getters.
 */
package it.gear.mobilereplica.widgets.materialdrawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the navigation drawer: an icon (or a flag), a title and, for filter rows, a check mark. A tap goes to
 * the shared listener and then to the row's own target, which is a fragment, an intent or a listener.
 */
public class MaterialDrawerSection {
    public static final int TARGET_FRAGMENT = 0;
    public static final int TARGET_ACTIVITY = 1;
    public static final int TARGET_LISTENER = 2;
    /**
     * ICON_CHECK hides the icon and adds the check mark; ICON_FLAG_CHECK keeps the icon and adds
     * the mark; any other value shows only the icon.
     */
    private static final int ICON_CHECK = 3;
    private static final int ICON_FLAG_CHECK = 4;

    public interface MaterialSectionListener {
        void onClick(MaterialDrawerSection section);
    }

    private final LinearLayout mView;
    private final ImageView mIcon;
    private final TextView mTitle;
    private final TextView mCheck;
    /**
     * Fixed at construction; it decides whether a tap reaches mTargetListener.
     */
    private final int mTarget;
    private Drawable mIconNormal;
    private Drawable mIconSelected;
    /**
     * True leaves the drawable's own colours; false tints it with mIconColor.
     */
    private boolean mRealColor = true;
    private int mIconColor;
    private boolean mTouchable = true;
    private boolean mSelected;
    private int mPosition;
    private MaterialSectionListener mListener;
    private Object mTargetFragment;
    private Intent mTargetIntent;
    private MaterialSectionListener mTargetListener;

    public MaterialDrawerSection(Context context, int iconType, boolean ripple, int target) {
        mTarget = target;
        float dp = context.getResources().getDisplayMetrics().density;
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
        mIcon = new ImageView(context);
        mView.addView(mIcon, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));
        mIcon.setVisibility(iconType == ICON_CHECK ? View.GONE : View.VISIBLE);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setTextSize(14);
        // Zero width with weight 1 makes the title take all the space the icon and check mark
        // leave, which pushes the check to the right end.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = (int) (32 * dp);
        mView.addView(mTitle, titleParams);
        mCheck = new TextView(context);
        mCheck.setText("\u2713");
        mCheck.setTextColor(Color.BLACK);
        // INVISIBLE rather than GONE keeps the check's space, so the title does not shift when the
        // mark toggles.
        mCheck.setVisibility(View.INVISIBLE);
        // For other icon types the check view is created but never attached, so
        // changeCheckBoxState shows nothing.
        if (iconType == ICON_CHECK || iconType == ICON_FLAG_CHECK) mView.addView(mCheck);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mTouchable) return;
                if (mListener != null) mListener.onClick(MaterialDrawerSection.this);
                if (mTarget == TARGET_LISTENER && mTargetListener != null) mTargetListener.onClick(MaterialDrawerSection.this);
            }
        });
    }

    public void setOnClickListener(MaterialSectionListener listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    /** The icon, and the one shown while the row is selected. */
    public void setIcon(Drawable normal, Drawable selected) {
        mIconNormal = normal;
        mIconSelected = selected;
        showIcon();
    }

    /**
     * Sets the bitmap directly, without showIcon; a later select, unSelect or colour change puts
     * mIconNormal back when one has been set.
     */
    public void setIcon(Bitmap icon) {
        mIcon.setImageBitmap(icon);
    }

    public void useRealColor(boolean realColor) {
        mRealColor = realColor;
        showIcon();
    }

    public void setIconColor(int color) {
        mIconColor = color;
        showIcon();
    }

    private void showIcon() {
        // A selected row falls back to the normal icon when it has no selected one; with neither
        // icon set, the image is left as it is.
        Drawable d = mSelected && mIconSelected != null ? mIconSelected : mIconNormal;
        if (d == null) return;
        // mutate gives this drawable its own state, so the colour filter does not reach other
        // drawables loaded from the same resource.
        d = d.mutate();
        if (!mRealColor) d.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
        else d.clearColorFilter();
        mIcon.setImageDrawable(d);
    }

    public void setTarget(Fragment fragment) {
        mTargetFragment = fragment;
    }

    public void setTarget(Intent intent) {
        mTargetIntent = intent;
    }

    public void setTarget(MaterialSectionListener listener) {
        mTargetListener = listener;
    }

    public int getTarget() {
        return mTarget;
    }

    public Object getTargetFragment() {
        return mTargetFragment;
    }

    public Intent getTargetIntent() {
        return mTargetIntent;
    }

    public View getView() {
        return mView;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public void select() {
        mSelected = true;
        mView.setBackgroundColor(0x1F000000);
        mTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        showIcon();
    }

    public void unSelect() {
        mSelected = false;
        mView.setBackgroundColor(Color.TRANSPARENT);
        mTitle.setTypeface(null, android.graphics.Typeface.NORMAL);
        showIcon();
    }

    public void setTouchable(boolean touchable) {
        mTouchable = touchable;
    }

    public void changeCheckBoxState(boolean checked) {
        // This only shows or hides the mark; the row keeps no checked state of its own.
        mCheck.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
}
