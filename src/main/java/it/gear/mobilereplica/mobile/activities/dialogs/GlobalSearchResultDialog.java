/*
 * Shows full-text search results held in FTSController.sFtsResult, one row per document, and opens
 * the tapped document through IssuesController.OpenPDF. On phones the theme is forced to
 * Theme_MobileReplica. On tablets the requested theme is kept and the window is moved to the top
 * end corner once it is attached. The adapter fills each row with the document title, first
 * matching page, occurrence count, HTML snippet and cover thumbnail.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.utils.Common;

import java.util.List;

public class GlobalSearchResultDialog extends Activity {

    @Override
    public void setTheme(int resId) {
        // Phones get the fixed theme; tablets keep the theme resId the system asks for.
        super.setTheme((!Common.isTablet(this)) ? R.style.Theme_MobileReplica : resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            ListView listView = new ListView(this);
            int[] colors = {0, ContextCompat.getColor(this, R.color.ceruleo), 0};
            listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
            listView.setDividerHeight(2);
            // The adapter wraps the static result list directly, so it must be filled before this
            // activity starts.
            listView.setAdapter(new ListAdapter(this, R.layout.global_search_list_item, R.id.list_page_info,
                    FTSController.sFtsResult));
            listView.setTextFilterEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FTS f = (FTS) ((ListView) parent).getAdapter().getItem(position);
                    if(f != null) {
                        // Only the document is passed; the result's page index is not, and the
                        // activity stays open after the call.
                        IssuesController.OpenPDF(GlobalSearchResultDialog.this, f.getDocument(), null, null);
                    }
                }
            });
            setContentView(listView);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The decor view's layout params are only available once it is attached to the window, so
     * tablet placement is done here rather than in onCreate.
     */
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        if(Common.isTablet(this)) {
            View window = getWindow().getDecorView();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.END;
            // Positions the window 100 pixels below the top and applies it through
            // updateViewLayout.
            params.y = 100;
            getWindowManager().updateViewLayout(window, params);
        }
    }

    private class ListAdapter extends ArrayAdapter<FTS> {

        ListAdapter(Context context, int resource, int textViewResourceId, List<FTS> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @NonNull
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            FTS item = getItem(position);
            ViewHolder holder;

            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) GlobalSearchResultDialog.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.global_search_list_item, null);
                holder = new ViewHolder();
                holder.mSnippet = convertView.findViewById(R.id.snippet);
                holder.mTitle = convertView.findViewById(R.id.document_title);
                holder.mFirstPage = convertView.findViewById(R.id.first_page);
                holder.mOccurrences = convertView.findViewById(R.id.occurrences);
                holder.mThumbnail = convertView.findViewById(R.id.list_thumbnail);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(item != null) {
                holder.mTitle.setText(item.getDocumentTitle());
                // The page index is zero-based and is shown one-based; index 4 reads as page 5.
                holder.mFirstPage.setText(getString(R.string.search_first_page,(item.getPageIndex() + 1)));
                holder.mOccurrences.setText(getString(R.string.search_occurrences,item.getOccurrences()));
                // From API 24 the mode-taking overload is used; older versions fall back to the
                // deprecated single-argument form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.mSnippet.setText(Html.fromHtml(item.getSnippet(), Html.FROM_HTML_MODE_LEGACY));
                }
                else {
                    @SuppressWarnings("deprecation") Spanned spanned = Html.fromHtml(item.getSnippet());
                    holder.mSnippet.setText(spanned);
                }

                // A missing cover shows the error_cover drawable, so a recycled row never keeps
                // the previous document's thumbnail.
                if(item.getDocumentCover() != null) {
                    holder.mThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(
                          item.getDocumentCover(), 0, item.getDocumentCover().length));
                }
                else {
                    holder.mThumbnail.setImageResource(R.drawable.error_cover);
                }
            }

            // A null item leaves a recycled row showing its earlier contents.
            return convertView;
        }

        private class ViewHolder {

            TextView mTitle = null;
            TextView mSnippet = null;
            TextView mFirstPage = null;
            TextView mOccurrences = null;
            ImageView mThumbnail = null;
        }
    }
}
