package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.Locale;

/**
 * The settings and information screen (drawer "Information"): beacons, the industrial device's sync and server
 * address, and the information pages.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.info);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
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
