/*
 * Stand-in for the getbase floating action button (the app calls members of a fork that no registry serves): a
 * round coloured image button with a label view that shows its content description.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

public class FloatingActionButton extends ImageButton {
    private TextView mLabel;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorNormal(0xFFFF6F00);
    }

    public void setColorNormal(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
    }

    /** A hidden button hides its label with it. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mLabel != null) mLabel.setVisibility(visibility);
    }

    /** The label shown beside the button in an expanded menu. */
    public TextView getLabelView() {
        if (mLabel == null) {
            mLabel = new TextView(getContext());
            mLabel.setVisibility(getVisibility());
            mLabel.setText(getContentDescription());
            mLabel.setBackgroundColor(0xCC000000);
            mLabel.setTextColor(0xFFFFFFFF);
            mLabel.setPadding(12, 6, 12, 6);
        }
        return mLabel;
    }
}
