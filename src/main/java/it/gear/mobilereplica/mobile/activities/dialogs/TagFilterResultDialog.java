/*
 * Shows a list of full-text index hits received in the intent and opens the chosen one in the
 * reader. onCreate reads the parcelled FTS list, builds a ListView with a thin gradient divider
 * and an adapter that fills each row from one FTS, then makes the list the whole content. A tap
 * sets a static PDFUtils flag, hands the row's document and FTS to IssuesController.OpenPDF and
 * closes this activity. On phones the activity always uses the app theme, whatever theme the
 * system asks for.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;

import java.util.ArrayList;

/**
 * Lists the places that a scanned tag (QR alarm code) points to in the documents; tapping one opens the
 * document there.
 */
public class TagFilterResultDialog extends Activity {

    @Override
    public void setTheme(int resId) {
        // Only tablets keep the requested theme; every other device is forced to
        // Theme_MobileReplica.
        super.setTheme((!Common.isTablet(this)) ? R.style.Theme_MobileReplica : resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list arrives parcelled through FTS.CREATOR; a missing extra gives null, which the
        // adapter below replaces with an empty list.
        ArrayList<FTS> results = getIntent().getParcelableArrayListExtra("RESULT_LIST");
        ListView listView = new ListView(this);
        // Transparent at both ends and the cerulean colour in the middle, so each divider fades
        // out toward the sides.
        int[] colors = {0, ContextCompat.getColor(this, R.color.ceruleo), 0};
        listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        listView.setDividerHeight(2);
        listView.setAdapter(new ArrayAdapter<FTS>(this, R.layout.global_search_list_item, R.id.document_title,
                results != null ? results : new ArrayList<FTS>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass inflates or recycles the row and puts the item's toString into
                // document_title; the next lines overwrite that text with the real title.
                View row = super.getView(position, convertView, parent);
                // The page is shown 1-based: pageIndex 0 is displayed as page 1.
                FTS item = getItem(position);
                ((TextView) row.findViewById(R.id.document_title)).setText(item.getDocumentTitle());
                ((TextView) row.findViewById(R.id.first_page)).setText(getString(R.string.search_first_page, item.getPageIndex() + 1));
                ((TextView) row.findViewById(R.id.snippet)).setText(item.getText());
                // Rows reuse the global search layout; its occurrence count and thumbnail are
                // hidden because these results do not fill them.
                row.findViewById(R.id.occurrences).setVisibility(View.GONE);
                row.findViewById(R.id.list_thumbnail).setVisibility(View.GONE);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FTS f = (FTS) parent.getAdapter().getItem(position);
                // The flag is static and set before OpenPDF, so it is already true while the
                // reader is being opened.
                PDFUtils.sJumpOpenQRValidation = true;
                IssuesController.OpenPDF(TagFilterResultDialog.this, f.getDocument(), f, null);
                // Finishing after the call removes this list from the back stack.
                finish();
            }
        });
        setContentView(listView);
    }
}
