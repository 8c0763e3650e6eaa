/*
 * Shows the table of contents from DataHolder.getIndexData() as a list inside a dialog anchored at
 * the top right, and returns the chosen entry. Tapping a row puts that view's Integer tag in
 * "INDEX" and finishes with RESULT_OK. Cancelling the dialog, including by touching outside it,
 * just finishes. When there is no index data, no dialog is shown and the activity is not finished.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.widgets.TreeListAdapter;

public class TocActivity extends AppCompatActivity {
    private AlertDialog mDialog;
    private AlertDialog.Builder mTocDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView mListView = new ListView(this);
        // Transparent at both ends with the accent colour in the middle, so each 2-pixel divider
        // fades out toward the list edges.
        int[] colors = new int[]{Color.TRANSPARENT, getResources().getColor(R.color.ceruleo), Color.TRANSPARENT};
        mListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        mListView.setDividerHeight(2);
        if (DataHolder.getIndexData() != null) {
            mListView.setAdapter(new TreeListAdapter(this, DataHolder.getIndexData().getFigli(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent();
                    // Each clicked view's tag must be an Integer; any other non-null tag makes
                    // this cast throw ClassCastException.
                    mIntent.putExtra("INDEX", (Integer) v.getTag());
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }));
            mTocDialog = new AlertDialog.Builder(this);
            mTocDialog.setView(mListView);
            mTocDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mDialog = mTocDialog.create();
            WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            // Together with TOP gravity, this moves the dialog 100 pixels down from the top edge.
            lp.y = 100;
            mDialog.getWindow().setAttributes(lp);
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.show();
        }
    }
}
