/*
 * Stand-in for the getbase floating actions menu (the app calls members of a fork that no registry serves): a
 * main button that expands and collapses the buttons declared inside the menu, each in a row with its label.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * On inflation the menu moves each child button into a hidden row beside its label and puts its
 * own main button last; expanding shows those rows and gives the main button the pressed colour at
 * once, with no animation, unlike the library, which animates the buttons in and out.
 */
public class FloatingActionsMenu extends LinearLayout {
    private final FloatingActionButton mMainButton;
    private final List<View> mRows = new ArrayList<View>();
    private boolean mExpanded;
    private boolean mToggles = true;
    private OnClickListener mClickListener;
    private int mColorNormal = 0xFFFF6F00;
    private int mColorPressed = 0xFFE65100;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mMainButton = new FloatingActionButton(context);
        setIcon(0);
        mMainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mToggles) toggle();
                else if (mClickListener != null) mClickListener.onClick(FloatingActionsMenu.this);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        List<FloatingActionButton> buttons = new ArrayList<FloatingActionButton>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof FloatingActionButton) buttons.add((FloatingActionButton) getChildAt(i));
        }
        removeAllViews();
        for (FloatingActionButton b : buttons) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            row.addView(b.getLabelView());
            row.addView(b);
            row.setVisibility(GONE);
            mRows.add(row);
            addView(row);
        }
        addView(mMainButton);
    }

    public void setColorNormal(int color) {
        mColorNormal = color;
        mMainButton.setColorNormal(mExpanded ? mColorPressed : color);
    }

    public void setColorPressed(int color) {
        mColorPressed = color;
        mMainButton.setColorNormal(mExpanded ? color : mColorNormal);
    }

    /** The main button's icon; 0 is the default plus sign. */
    public void setIcon(int resId) {
        mMainButton.setImageResource(resId == 0 ? android.R.drawable.ic_input_add : resId);
    }

    /** false: the main button no longer expands the menu and its click goes to the menu's listener. */
    public void handleToggle(boolean toggles) {
        mToggles = toggles;
        if (!toggles) collapse();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mClickListener = l;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggle() {
        setExpanded(!mExpanded);
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        mExpanded = expanded;
        mMainButton.setColorNormal(expanded ? mColorPressed : mColorNormal);
        for (View row : mRows) row.setVisibility(expanded ? VISIBLE : GONE);
    }
}
