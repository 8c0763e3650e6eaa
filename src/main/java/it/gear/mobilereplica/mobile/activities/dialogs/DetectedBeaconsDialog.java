/*
 * Lists the beacons passed in the launching intent, nearest first, and lets the user pick one to
 * associate. onCreate reads the parcelable Beacon list, sorts it by estimated distance, and shows
 * it in a ListView bound by ListAdapter, which shows each beacon's id and distance. Tapping a row
 * builds the same id string, passes it to BeaconsAssociation.finalizeBeaconAssociation, and
 * finishes the activity.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.beacon.BeaconsAssociation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class DetectedBeaconsDialog extends Activity {

    /**
     * The caller must put a parcelable ArrayList of Beacon under this key.
     */
    public static final String BEACONS_LIST_KEY = "BEACONS_LIST";

    @Override
    public void setTheme(int resId) {
        // Ignores the requested resId and always applies Theme_MobileReplica.
        super.setTheme(R.style.Theme_MobileReplica);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            Intent intent = getIntent();
            // If the extra is missing the list is null and the sort throws; the catch below logs
            // it and the activity shows no list.
            ArrayList<Beacon> beaconsList = intent.getParcelableArrayListExtra(BEACONS_LIST_KEY);
            Collections.sort(beaconsList, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon b1, Beacon b2){
                    // Ascending distance, so the closest beacon is at the top.
                    return Double.compare(b1.getDistance(), b2.getDistance());
                }
            });

            ListView listView = new ListView(this);
            int[] colors = {0, ContextCompat.getColor(this, R.color.ceruleo), 0};
            listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
            listView.setDividerHeight(2);
            listView.setAdapter(new ListAdapter(this, R.layout.search_result_list_item, R.id.line_snippet,
                    beaconsList));
            listView.setTextFilterEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Beacon selectedBeacon = (Beacon) ((ListView) parent).getAdapter().getItem(position);
                    if(selectedBeacon != null) {

                        // The id is id1's and id2's strings joined, with every "0x" removed and
                        // then uppercased; the adapter builds the displayed id the same way, so
                        // the user picks exactly the string that is submitted.
                        String beaconId = (selectedBeacon.getId1().toString()+selectedBeacon.getId2().toString())
                                .replace("0x", "").toUpperCase();
                        BeaconsAssociation.finalizeBeaconAssociation(DetectedBeaconsDialog.this, beaconId);
                        finish();
                    }
                }
            });
            setContentView(listView);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private class ListAdapter extends ArrayAdapter<Beacon> {

        ListAdapter(Context context, int resource, int textViewResourceId, List<Beacon> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @NonNull
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            Beacon item = getItem(position);
            ViewHolder holder;

            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) DetectedBeaconsDialog.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Reuses the search result row layout: the page_num view shows the distance and
                // line_snippet shows the beacon id.
                convertView = inflater.inflate(R.layout.search_result_list_item, parent, false);
                holder = new ViewHolder();
                holder.mDistance = convertView.findViewById(R.id.page_num);
                holder.mBeaconId = convertView.findViewById(R.id.line_snippet);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(item != null) {
                String beaconId = (item.getId1().toString()+item.getId2().toString()).replace("0x", "").toUpperCase();
                holder.mBeaconId.setText(beaconId);
                // Three decimals with a point forced, because a comma-decimal locale would format
                // it with a comma; for example 1.23456 becomes "1.235".
                holder.mDistance.setText(getString(R.string.distance, new DecimalFormat("#0.000").format(item.getDistance()).replace(",", ".")));
            }

            return convertView;
        }

        private class ViewHolder {

            TextView mBeaconId = null;
            TextView mDistance = null;
        }
    }
}
