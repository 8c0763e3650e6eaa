package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.beacon.BeaconsAssociation;
import it.gear.mobilereplica.utils.beacon.BeaconsManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collection;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;

/**
 * The settings and information screen (drawer "Information"): beacons, the industrial device's sync and server
 * address, and the information pages. With the beacon filter it also starts the association of a beacon with a
 * filter: the filter's QR code is scanned, then the beacons nearby, and the one picked in the list is stored.
 */
public class SettingsActivity extends Activity implements BeaconConsumer, BeaconsManager.BeaconsManagerListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.info);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            Callbacks.onQRCodeDetected(result.getContents());
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        BeaconsManager.onBeaconServiceConnect();
    }

    @Override
    public void onBeaconsDetected(final Collection<Beacon> detectedBeacons) {
        BeaconsManager.stopScan();
        BeaconsManager.sBeaconManager.unbind(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (detectedBeacons != null && detectedBeacons.size() > 0) {
                    BeaconsAssociation.onBeaconsDetected(SettingsActivity.this, detectedBeacons);
                } else {
                    new MobileReplicaDialog(SettingsActivity.this, getString(R.string.beacon_not_found)).show();
                }
            }
        });
    }

    @Override
    public void onLaunchEnableBluetoothRequest() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    @Override
    public boolean onCheckCoarseLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        return false;
    }

    @Override
    public boolean onCheckLocationProviderEnabled() {
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (service.isProviderEnabled(LocationManager.GPS_PROVIDER) || service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return true;
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return false;
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            PreferenceScreen screen = getPreferenceScreen();
            boolean industrial = DeviceStatController.isIndustrialDevice(getActivity());
            if (!getResources().getBoolean(R.bool.ibeacon)) screen.removePreference(findPreference(getString(R.string.enable_ibeacon)));
            if (!industrial) screen.removePreference(findPreference(getString(R.string.enable_wifisync)));
            if (!industrial || !getResources().getBoolean(R.bool.enable_server_address_config)) {
                screen.removePreference(findPreference(getString(R.string.pref_ip_address)));
            }
            Preference beacons = findPreference(getString(R.string.enable_ibeacon));
            if (beacons != null) {
                beacons.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        BeaconController.enableBeacon = (Boolean) newValue;
                        getActivity().sendBroadcast(new Intent("SETTINGS_BEACON_STATE_CHANGED_EVENT"));
                        return true;
                    }
                });
            }
            Preference association = findPreference("beacon_association");
            if (!getResources().getBoolean(R.bool.support_beacon_filter)) {
                screen.removePreference(association);
            }
            association.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    BeaconsAssociation.startBeaconAssociation(activity, activity, activity);
                    return true;
                }
            });
            Preference wifi = findPreference(getString(R.string.enable_wifisync));
            if (wifi != null) {
                wifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        MobileReplicaController.enableWiFiSync = (Boolean) newValue;
                        return true;
                    }
                });
            }
            boolean italian = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
            page("faq", italian ? MRConstants.FAQ_IT : MRConstants.FAQ_EN);
            page("privacy", italian ? MRConstants.PRIVACY_IT : MRConstants.PRIVACY_EN);
            page("license", italian ? MRConstants.LICENSE_IT : MRConstants.LICENSE_EN);
            page("notices", italian ? MRConstants.PDF_IT : MRConstants.PDF_EN);
            page("contact", italian ? MRConstants.CONTACT_US_IT : MRConstants.CONTACT_US_EN);
        }

        private void page(String key, String url) {
            Preference p = findPreference(key);
            Intent intent = new Intent(getString(R.string.html_activity_action));
            intent.putExtra("ContentUrl", url);
            intent.putExtra("Title", p.getTitle().toString());
            p.setIntent(intent);
        }
    }
}
