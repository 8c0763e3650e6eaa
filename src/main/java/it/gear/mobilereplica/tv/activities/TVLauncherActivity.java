package it.gear.mobilereplica.tv.activities;

import it.gear.mobilereplica.mobile.activities.SplashActivity;

/**
 * The TV start (LEANBACK_LAUNCHER): the same splash and loading as the phone, ending on the TV browse screen.
 */
public class TVLauncherActivity extends SplashActivity {
}
