/*
 * Stand-in for the cardslib library (not served): a card with an id, a title, a type, an optional header and
 * thumbnail, and click listeners; CardGridArrayAdapter builds its view.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Card {
    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    public interface OnLongCardClickListener {
        boolean onLongClick(Card card, View view);
    }

    protected final Context mContext;
    private String mId;
    private String mTitle;
    private int mType;
    private CardHeader mHeader;
    protected CardThumbnail mThumbnail;
    private OnCardClickListener mClickListener;
    private OnLongCardClickListener mLongClickListener;
    private boolean mLongClickable;

    public Card(Context context) {
        mContext = context;
    }

    public void addCardHeader(CardHeader header) {
        mHeader = header;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setOnClickListener(OnCardClickListener listener) {
        mClickListener = listener;
    }

    public void setLongClickable(boolean longClickable) {
        mLongClickable = longClickable;
    }

    /**
     * Setting a listener here does not make the card long-clickable, unlike cardslib, where a
     * non-null listener turns long clicks on; buildView attaches the long-click handler only after
     * setLongClickable(true).
     */
    public void setOnLongClickListener(OnLongCardClickListener listener) {
        mLongClickListener = listener;
    }

    public CardThumbnail getCardThumbnail() {
        return mThumbnail;
    }

    protected String getSubTitle() {
        return null;
    }

    protected int getSupplementalActionsLayout() {
        return 0;
    }

    /** The card's view: header, thumbnail, title and subtitle, supplemental actions, in a column. */
    View buildView(ViewGroup parent) {
        Context ctx = parent.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(8, 8, 8, 8);
        if (mHeader != null) root.addView(mHeader.buildView(root));
        if (mThumbnail != null) {
            ImageView image = new ImageView(ctx);
            image.setAdjustViewBounds(true);
            root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mThumbnail.setupInnerViewElements(root, image);
        }
        root.addView(text(ctx, "card_main_inner_simple_title", mHeader == null ? mTitle : null));
        root.addView(text(ctx, "card_main_inner_simple_subtitle", getSubTitle()));
        if (getSupplementalActionsLayout() != 0) {
            View.inflate(ctx, getSupplementalActionsLayout(), root);
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) mClickListener.onClick(Card.this, v);
            }
        });
        if (mLongClickable) {
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mLongClickListener != null && mLongClickListener.onLongClick(Card.this, v);
                }
            });
        }
        return root;
    }

    private static TextView text(Context ctx, String idName, String text) {
        TextView t = new TextView(ctx);
        t.setId(ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName()));
        t.setText(text);
        return t;
    }
}
