/*
 * Lists PDF search results in a dialog pinned near the top end of the screen and passes the chosen
 * result to Callbacks before finishing. A boolean resource picks the source. With full-text search
 * on, results come from a static vector in IssuesController and their snippets are rendered as
 * HTML. Otherwise they come from PDFController, and the QUERY extra is bolded where it first
 * appears in each snippet. The activity registers itself with PDFController as a close callback;
 * tapping, cancelling and closing all dismiss the dialog and finish.
 */
package it.gear.mobilereplica.mobile.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.utils.Callbacks;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class PDFSearchResultActivity extends ListActivity implements Callbacks.ICloseActivityCallback {
	private AlertDialog dialog;
    /**
     * The adapter reads this vector each time it counts rows or binds one.
     */
    private Vector<PDFSearchResult> listData;
    /**
     * Set only when full-text search is off; it stays null otherwise, and a null query turns
     * bolding off.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstance){
    	super.onCreate(savedInstance);

		if(getResources().getBoolean(R.bool.enable_fts_search_in_pdf)){
			listData = IssuesController.sSearchResultsVector;
		}else{
			listData = PDFController.getInstance().getSearchResultsVector();
			query = getIntent().getStringExtra("QUERY");
		}
        
        ListView uiSearchResultList = new ListView(PDFSearchResultActivity.this);
        
        // Transparent at both ends and ceruleo in the middle, so each 2-pixel divider fades toward
        // the edges.
        int[] colors = {0, ContextCompat.getColor(this, R.color.ceruleo), 0};
        
        uiSearchResultList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        uiSearchResultList.setDividerHeight(2);
        
        uiSearchResultList.setAdapter(new SearchListAdapter());
        
        uiSearchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	
					// The selected result goes to Callbacks before the dialog closes and the
					// activity finishes.
					Callbacks.onSearchResultItemSelected(listData.get(position));
					
					if(dialog != null)
						dialog.dismiss();
					
					PDFSearchResultActivity.this.finish();	
				}
			}
			);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(PDFSearchResultActivity.this);
        builder.setView(uiSearchResultList);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog){
				// This parameter shadows the field, so the dialog dismissed here is the one being
				// cancelled.
				if(dialog != null)
					dialog.dismiss();
				PDFSearchResultActivity.this.finish();
			}
		});
        dialog = builder.create();
        if(dialog.getWindow() != null){
        	WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        	// Anchors the dialog at the top end corner, 100 pixels down from the top.
        	params.gravity = Gravity.TOP | Gravity.END;
        	params.y = 100;
        	dialog.getWindow().setAttributes(params);
        }
        dialog.show();

        // Registered after the dialog is created, so a close request from the controller finds the
        // dialog to dismiss.
        PDFController.getInstance().setCloseActivityCallback(this);
    }
    
    /**
     * Adapter over listData in which observer registration does nothing, so the list is never told
     * of changes and reads the vector whenever it binds a row.
     */
    private class SearchListAdapter implements ListAdapter {
    	
        @SuppressLint("InflateParams")
		@Override
        public View getView(int pos, View convertView, ViewGroup parent) {
        	PDFSearchResult item = (PDFSearchResult) getItem(pos);
            View curView = convertView;
            // Rows are inflated once and then recycled; the ViewHolder tag keeps the row's text
            // views for reuse.
            if(curView == null) {
                LayoutInflater vi =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                curView = vi.inflate(R.layout.search_result_list_item, null);
                curView.setTag(new ViewHolder(curView));
            }
            ViewHolder holder = (ViewHolder) curView.getTag();
            try {
                holder.getPageNumber().setText(Integer.toString(item.getPageNumber()));
                TextView lineSnippetTextView = holder.getLineSnippet();
            	String lineSnippetString = item.getLineSnippet();

                // Full-text snippets carry HTML markup; the fromHtml overload that takes a mode is
                // used from Android N up, and the older one below that.
                if(getResources().getBoolean(R.bool.enable_fts_search_in_pdf)){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        lineSnippetTextView.setText(Html.fromHtml(lineSnippetString,Html.FROM_HTML_MODE_LEGACY));
                    else
                        lineSnippetTextView.setText(Html.fromHtml(lineSnippetString));
                }else{                  

                    SpannableString spanString = new SpannableString(lineSnippetString == null ? "" : lineSnippetString);
                    // indexOfIgnoreCase returns -1 for a null snippet, so no span is set then.
                    // Only the first match is bolded: snippet The Annual Report with query report
                    // gives 11, which bolds characters 11 to 17.
                    int matchStart = query == null ? -1 : StringUtils.indexOfIgnoreCase(lineSnippetString, query);
                    if(matchStart >= 0)
                    	spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), matchStart, matchStart+query.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    lineSnippetTextView.setText(spanString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return curView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {}

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {}

        @Override
        public int getCount() {
            // A null vector counts as no rows instead of failing.
            return listData==null ? 0 : listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return listData==null || listData.size()==0;
        }

        /**
         * Looks up each text view on the first request and keeps it, so a recycled row needs no
         * second findViewById.
         */
        private class ViewHolder {
            private TextView  pageNumber  = null;
            private TextView  lineSnippet    = null;
            private View mRow;

            ViewHolder(View row){
                mRow = row;
            }

            TextView getPageNumber(){
                if(pageNumber == null)
                	pageNumber = (TextView) mRow.findViewById(R.id.page_num);
                return pageNumber;
            }

            TextView getLineSnippet(){
                if(lineSnippet == null)
                	lineSnippet = (TextView) mRow.findViewById(R.id.line_snippet);
                return lineSnippet;
            }
        }
        
    }

	/**
	 * Reached through the callback registered with PDFController. It closes the dialog and the
	 * activity as a tap does, but reports no result.
	 */
	@Override
	public void onCloseActivity(){
		if(dialog != null)
			dialog.dismiss();
		PDFSearchResultActivity.this.finish();
	}

	@Override
	protected void onDestroy(){
		// Dismissing here keeps Android from reporting a leaked window if the activity is
		// destroyed while the dialog is still showing.
		if(dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}
}
