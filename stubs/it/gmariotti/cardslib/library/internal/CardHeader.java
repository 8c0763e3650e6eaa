/*
 * Stand-in for the cardslib library (not served): a card's header, a title above an inner layout.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardHeader {
    private final Context mContext;
    private final int mInnerLayout;
    private String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the inner view; subclasses add their own views. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    View buildView(ViewGroup parent) {
        LinearLayout header = new LinearLayout(mContext);
        header.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(mContext);
        title.setText(mTitle);
        title.setTextSize(18);
        header.addView(title);
        View inner = View.inflate(mContext, mInnerLayout, null);
        header.addView(inner);
        setupInnerViewElements(header, inner);
        return header;
    }
}
