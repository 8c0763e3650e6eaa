package it.gear.mobilereplica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.tv.activities.TVLauncherActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the replacement web service on the port the app's settings name, started once for the
 * whole run, and a wait that lets the app's main looper and background tasks run.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Starts the stub server once per test run (the property survives Robolectric's class loaders), and clears what
     * a fresh process would not hold: the session and the lists of the previous test.
     */
    public static synchronized void server() throws Exception {
        if (System.getProperty("stub.server.port") == null) {
            sServer = StubServer.start(18080, new File("stubs/server/data"));
            System.setProperty("stub.server.port", String.valueOf(sServer.port()));
        }
        sScreen = null;
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f2b8c1d9e3a7046");
        DataHolder.mBaseUrl = null;
        DataHolder.sBaseExternalUrl = null;
        DataHolder.mSessionKey = "";
        DataHolder.mUser = "";
        DataHolder.mEdicolaProducts = null;
        DataHolder.mWrongPasswordDetected = false;
        contentProviders();
    }

    /**
     * The system's part at the process's start: it creates the app's content providers (the Facebook SDK starts in
     * its own). Robolectric makes each only when it is first used.
     */
    public static void contentProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            android.content.ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(p.authority);
            if (client != null) client.close();
        }
    }

    /** The app from its launcher to the newsstand, with the guided tour closed. */
    public static ActivityController<MobileReplicaActivity> newsstand() throws Exception {
        ActivityController<MobileReplicaActivity> c = start();
        until(() -> {
            GridView grid = c.get().findViewById(R.id.grid_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        }, 30);
        return c;
    }

    /** The app from its launcher to its main screen, with the guided tour closed. */
    public static ActivityController<MobileReplicaActivity> start() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("showcase_internal", 0).edit().putBoolean("hasShot42", true).putBoolean("hasShot45", true)
                .putBoolean("hasShot43", true).commit();
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        until(() -> org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null, 30);
        Intent main = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<MobileReplicaActivity> c = Robolectric.buildActivity(MobileReplicaActivity.class, main).setup();
        sScreen = c.get();
        return c;
    }

    /** The TV app from its leanback launcher to the browse screen. */
    public static TVMainActivity tvBrowse() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(TVLauncherActivity.class, app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())).setup();
        until(() -> shadowOf(app).peekNextStartedActivity() != null, 30);
        return Robolectric.buildActivity(TVMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The first visible view under root showing this text. */
    public static View byText(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText())) && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the first visible button with this text, once it shows. */
    public static void tap(android.app.Activity a, int text) throws Exception {
        View root = a.getWindow().getDecorView();
        org.junit.Assert.assertTrue(until(() -> byText(root, a.getString(text)) != null, 30));
        byText(root, a.getString(text)).performClick();
    }

    /** From the newsstand: opens the first collection and downloads its newest issue. */
    public static void downloadFromCollection(MobileReplicaActivity a) throws Exception {
        tap(a, R.string.open);
        tap(a, R.string.download);
        org.junit.Assert.assertTrue(until(() -> byText(a.getWindow().getDecorView(), a.getString(R.string.read)) != null, 30));
    }

    /** Taps Read and starts the reader the app asks for. */
    public static ActivityController<it.gear.mobilereplica.mobile.activities.PDFViewerActivity> read(MobileReplicaActivity a) throws Exception {
        tap(a, R.string.read);
        org.junit.Assert.assertTrue(until(() -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null, 30));
        Intent reader = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        org.junit.Assert.assertEquals(it.gear.mobilereplica.mobile.activities.PDFViewerActivity.class.getName(), reader.getComponent().getClassName());
        return Robolectric.buildActivity(it.gear.mobilereplica.mobile.activities.PDFViewerActivity.class, reader).setup();
    }

    /** Logs in through the drawer header's login dialog. */
    public static void login(MobileReplicaActivity activity, String user, String password) throws Exception {
        activity.findViewById(R.id.user_login).performClick();
        Dialog d = dialog();
        ((TextView) d.findViewById(R.id.username_edit)).setText(user);
        ((TextView) d.findViewById(R.id.password_edit)).setText(password);
        d.findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
    }

    /** A barcode scanner app is installed: the app's scan requests reach it. */
    public static void scannerInstalled() {
        android.content.pm.ResolveInfo scanner = new android.content.pm.ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    /** The scanner app answers the activity's last scan request with this text. */
    public static void scanned(android.app.Activity a, String text) {
        Intent request = shadowOf(a).getNextStartedActivity();
        org.junit.Assert.assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    /** The device's part for beacons: Bluetooth LE present and on, location on, and the app allowed to use it. */
    public static void beaconDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The beacon service's part: one ranging cycle that saw these beacons ("id1/id2/rssi", sent at -59 dBm at one
     * metre), handed to the app's range notifiers for each region it ranges, with distances from the signal.
     */
    public static void range(String... beacons) {
        org.altbeacon.beacon.Beacon.setDistanceCalculator(new org.altbeacon.beacon.distance.CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        java.util.List<org.altbeacon.beacon.Beacon> seen = new java.util.ArrayList<>();
        for (String b : beacons) {
            String[] f = b.split("/");
            seen.add(new org.altbeacon.beacon.Beacon.Builder().setId1(f[0]).setId2(f[1]).setRssi(Integer.parseInt(f[2])).setTxPower(-59).build());
        }
        org.altbeacon.beacon.BeaconManager manager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        for (org.altbeacon.beacon.Region region : new java.util.ArrayList<>(manager.getRangedRegions())) {
            for (org.altbeacon.beacon.RangeNotifier n : new java.util.ArrayList<>(manager.getRangingNotifiers())) n.didRangeBeaconsInRegion(seen, region);
        }
    }

    private static StubServer sServer;

    /** The replacement web service this test run started (what it has received). */
    public static StubServer stubServer() {
        return sServer;
    }

    /** The activity on screen, whose frames until() draws (drawing moves animations such as the drawer's). */
    private static android.app.Activity sScreen;

    /** Runs the main looper (and real time for background tasks) until the condition holds; false on time-out. */
    public static boolean until(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (sScreen != null && !sScreen.isDestroyed()) {
                View root = sScreen.getWindow().getDecorView();
                root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
            }
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
