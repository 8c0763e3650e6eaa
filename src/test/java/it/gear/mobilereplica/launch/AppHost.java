package it.gear.mobilereplica.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for {@link AppLauncher}: starts the activity that the manifest names as launcher, follows the
 * activities the app starts, and carries out the commands. Named so that Surefire never runs it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private String lastToast;
    private Bitmap frame;
    /** The last screen of another app that the app opened (a scanner), and who asked for it. */
    private Intent foreign;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the device's id, as a device has one (the app keys the stored password with it)
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f2b8c1d9e3a7046");
        // a barcode scanner app is installed: the app's scan requests reach it, and `scan TEXT` answers them
        it.gear.mobilereplica.AppTestSupport.scannerInstalled();
        // Bluetooth LE on, location on and allowed: `beacons ID1/ID2/RSSI ...` hands one ranging cycle to the app
        it.gear.mobilereplica.AppTestSupport.beaconDevice();
        // the product configuration: config.xml as shipped, with the flags -Dapp.flags=a,b turned on
        String flags = System.getProperty("app.flags", "");
        if (!flags.isEmpty()) it.gear.mobilereplica.Flags.on(flags.split(","));
        String qualifiers = System.getProperty("app.qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        Intent launch = qualifiers.contains("television")
                ? app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        settle(1);
        String commands = System.getProperty("app.commands", "dump");
        if (commands.trim().equals("-i")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("> ");
            for (String line; (line = in.readLine()) != null; ) {
                if (!execute(line.trim())) break;
                System.out.println("> ");
            }
        } else {
            for (String line : commands.split("\n")) {
                if (!execute(line.trim())) break;
            }
        }
    }

    private boolean execute(String line) throws Exception {
        if (line.isEmpty()) return true;
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        System.out.println("$ " + line);
        switch (parts[0]) {
            case "quit": return false;
            case "dump": dump(); return true;
            case "wait": settle(Double.parseDouble(arg)); return true;
            case "back":
                Dialog d = dialog();
                if (d != null) d.onBackPressed(); else current().onBackPressed();
                break;
            case "click": case "longclick": {
                View v = find(arg);
                if (v == null) { System.out.println("no view " + arg); return true; }
                View row = v;
                while (!row.isClickable() && !row.isLongClickable() && row.getParent() instanceof View
                        && !(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
                if (!row.isClickable() && row.getParent() instanceof android.widget.AdapterView && parts[0].equals("click")) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else if (parts[0].equals("click")) {
                    row.performClick();
                } else if (row.getParent() instanceof android.widget.AbsListView
                        && ((android.widget.AbsListView) row.getParent()).getChoiceMode() == android.widget.AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {
                    // a long press on a row of a list that selects: the row is checked and the selection mode starts
                    android.widget.AbsListView list = (android.widget.AbsListView) row.getParent();
                    list.setItemChecked(list.getPositionForView(row), true);
                } else {
                    row.performLongClick();
                }
                break;
            }
            case "type": {
                String[] t = arg.split("\\s+", 2);
                View v = find(t[0]);
                if (!(v instanceof TextView)) { System.out.println("no field " + t[0]); return true; }
                ((TextView) v).setText(t.length > 1 ? t[1] : "");
                break;
            }
            case "submit": {
                // the keyboard's action key (search, done) in the field ID
                View v = find(arg);
                if (!(v instanceof TextView)) { System.out.println("no field " + arg); return true; }
                ((TextView) v).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
                break;
            }
            case "swipe": {
                // a quick finger stroke across the middle of the screen, to the left or to the right
                View root = current().getWindow().getDecorView();
                float y = root.getHeight() / 2f, from = root.getWidth() * (arg.equals("left") ? 0.8f : 0.2f), to = root.getWidth() * (arg.equals("left") ? 0.2f : 0.8f);
                long t = android.os.SystemClock.uptimeMillis();
                current().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
                for (int i = 1; i <= 5; i++) {
                    current().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
                }
                current().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, to, y, 0));
                break;
            }
            case "scan":
                if (foreign == null) { System.out.println("no scan was asked for"); return true; }
                shadowOf(current()).receiveResult(foreign, Activity.RESULT_OK,
                        new Intent().putExtra("SCAN_RESULT", arg).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
                foreign = null;
                break;
            case "key": {
                // a key of the device or the TV remote, pressed and released: key SEARCH, key ENTER, key DPAD_DOWN
                int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
                if (code == android.view.KeyEvent.KEYCODE_SEARCH) {
                    // the system turns the search key into a search request to the activity on screen
                    current().onSearchRequested();
                    break;
                }
                current().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
                current().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
                break;
            }
            case "beacons":
                it.gear.mobilereplica.AppTestSupport.range(arg.split("\\s+"));
                break;
            case "menu":
                shadowOf(current()).clickMenuItem(id(arg));
                break;
            case "screenshot": {
                View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                return true;
            }
            default: System.out.println("commands: dump, click X, longclick X, type ID TEXT, submit ID, swipe left|right, menu ID, key NAME, scan TEXT, beacons ID1/ID2/RSSI ..., back, wait S, screenshot F, quit");
                return true;
        }
        settle(1);
        return true;
    }

    /**
     * Lets the app run for the given seconds of real time: the main looper, its delayed messages, new activities,
     * and the screen's frames (drawing is what moves animations such as the drawer's slide).
     */
    private void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            if (!stack.isEmpty()) {
                View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                }
                current().getWindow().getDecorView().draw(new Canvas(frame));
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + toast);
        lastToast = toast;
    }

    private void follow() throws Exception {
        for (int guard = 0; guard < 10; guard++) {
            Intent next = stack.isEmpty() ? null : shadowOf(current()).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                continue;
            }
            while (!stack.isEmpty() && (current().isFinishing() || current().isDestroyed())) {
                ActivityController<? extends Activity> done = stack.pop();
                if (!done.get().isDestroyed()) done.pause().stop().destroy();
                System.out.println("== finished " + done.get().getClass().getSimpleName());
                if (!stack.isEmpty() && !current().isFinishing()) stack.peek().resume();
            }
            return;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("another app's screen: " + intent);
                foreign = intent;
                return;
            }
            name = info.activityInfo.name;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("another app's screen: " + name + " (" + intent + ")");
            foreign = intent;
            return;
        }
        if (!stack.isEmpty() && !current().isFinishing()) stack.peek().pause();
        System.out.println("== " + cls.getSimpleName() + " " + (intent.getAction() != null ? intent.getAction() : ""));
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.push(c);
        c.setup();
    }

    private Activity current() {
        return stack.peek().get();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private View find(String key) {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        // a popup (a menu's list) is a window of its own, above the activity
        List<View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(current().getWindowManager())).getViews();
        if (!windows.isEmpty() && windows.get(windows.size() - 1).getClass().getName().endsWith("PopupDecorView")) roots.add(windows.get(windows.size() - 1));
        roots.add(current().getWindow().getDecorView());
        int id = id(key);
        for (View root : roots) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) v = byText(root, key);
            if (v != null) return v;
        }
        return null;
    }

    private View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return v;
        if (v.getContentDescription() != null && text.equalsIgnoreCase(v.getContentDescription().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void dump() {
        if (stack.isEmpty()) { System.out.println("(no activity)"); return; }
        System.out.println("activity " + current().getClass().getName() + " title=" + current().getTitle());
        print(current().getWindow().getDecorView(), "  ");
        if (dialog() != null) {
            System.out.println("dialog " + dialog().getClass().getName());
            print(dialog().getWindow().getDecorView(), "  ");
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            try {
                s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getContentDescription() != null) s.append(" [").append(v.getContentDescription()).append(']');
        if (v instanceof com.radaee.reader.PDFLayoutView) s.append(" page=").append(((com.radaee.reader.PDFLayoutView) v).PDFGetCurrPage() + 1);
        if (v instanceof android.webkit.WebView) s.append(" url=").append(((android.webkit.WebView) v).getUrl());
        if (v instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) v).getAdapter() != null) {
            s.append(" items=").append(((android.widget.AdapterView<?>) v).getAdapter().getCount());
        }
        s.append(" (").append(v.getLeft()).append(',').append(v.getTop()).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(')');
        System.out.println(s);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
