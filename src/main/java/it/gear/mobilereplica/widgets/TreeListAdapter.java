/*
 * Flattens the tree of index entries into one list when it is built, in depth-first order, and
 * keeps a parallel list of depths. Each row is a plain TextView indented by its entry's depth.
 * Each row is tagged with the entry's page, so the shared click listener can read the page from
 * the tapped view.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.gear.mobilereplica.model.PDFIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents as a list: each entry indented by its depth, tagged with its page; a tap goes to the
 * listener.
 */
public class TreeListAdapter extends BaseAdapter {
    private final Context mContext;
    private final View.OnClickListener mListener;
    private final List<PDFIndex> mRows = new ArrayList<PDFIndex>();
    /**
     * mDepths.get(i) is the nesting level of mRows.get(i); both lists are filled together and
     * never change afterwards.
     */
    private final List<Integer> mDepths = new ArrayList<Integer>();

    public TreeListAdapter(Context context, List<PDFIndex> entries, View.OnClickListener listener) {
        mContext = context;
        mListener = listener;
        add(entries, 0);
    }

    /**
     * Each entry is added before its children, which come one level deeper, so a parent always
     * directly precedes its whole subtree.
     */
    private void add(List<PDFIndex> entries, int depth) {
        for (PDFIndex e : entries) {
            mRows.add(e);
            mDepths.add(depth);
            add(e.getFigli(), depth + 1);
        }
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; this holds because the rows never change after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; padding, text, tag and listener
        // are all set again below, so nothing from its previous entry remains.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        float dp = mContext.getResources().getDisplayMetrics().density;
        // The left padding grows by 16dp per level: a depth-2 entry starts at (16 + 16*2) = 48dp.
        row.setPadding((int) ((16 + 16 * mDepths.get(position)) * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        row.setText(mRows.get(position).getTitle());
        row.setTag(mRows.get(position).getPage());
        row.setOnClickListener(mListener);
        return row;
    }
}
