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
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for {@link AppLauncher}: starts the activity that the manifest names as launcher, follows the
 * activities the app starts, and carries out the commands. Named so that Surefire never runs it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private String lastToast;
    private long clock = System.currentTimeMillis();
    private android.speech.tts.TextToSpeech speech;
    private int spoken;
    private Bitmap frame;
    /** The last screen of another app that the app opened (a scanner), and who asked for it. */
    private Intent foreign;
    /** For each activity started for a result: the activity that asked and its request, to hand the result back. */
    private final java.util.Map<Activity, Object[]> requests = new java.util.HashMap<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the graphics library is ready before the app runs, as a device's system preloads it (with native graphics, its
        // first use on one of the app's worker threads can fail to find the JDK's buffer classes and abort)
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // view animations run on the frames that the host draws, as a device's window draws them (their end reaches the view)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // the device's id, as a device has one (the app keys the stored password with it)
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f2b8c1d9e3a7046");
        // the process starts: the system creates the app's content providers
        it.gear.mobilereplica.AppTestSupport.contentProviders();
        // a barcode scanner app is installed: the app's scan requests reach it, and `scan TEXT` answers them
        it.gear.mobilereplica.AppTestSupport.scannerInstalled();
        // Bluetooth LE on, location on and allowed: `beacons ID1/ID2/RSSI ...` hands one ranging cycle to the app
        it.gear.mobilereplica.AppTestSupport.beaconDevice();
        // the device's media player opens a video it can read (its length from the file), and fails on any other source
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String address = ReflectionHelpers.getField(source, "dataSource");
            try (java.io.InputStream in = address.startsWith("/") ? new java.io.FileInputStream(address) : new java.net.URL(address).openStream()) {
                byte[] video = in.readAllBytes();
                for (int i = 4; i + 24 < video.length; i++) {
                    if (video[i] == 'm' && video[i + 1] == 'v' && video[i + 2] == 'h' && video[i + 3] == 'd') {
                        // the movie header: version and flags, two dates, then the time scale and the duration
                        int scale = java.nio.ByteBuffer.wrap(video).getInt(i + 16), duration = java.nio.ByteBuffer.wrap(video).getInt(i + 20);
                        return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(scale > 0 ? (int) (duration * 1000L / scale) : 0, 0);
                    }
                }
            } catch (java.io.IOException e) {
                System.out.println("the media player can't open " + address + ": " + e);
            }
            return null;
        });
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
                if (foreign != null) {
                    System.out.println("== back from another app's screen");
                    fromForeign();
                } else {
                    // Back is a key: the focused view takes it first (the reader leaves its zoom), then the window
                    android.view.Window.Callback window = d != null ? d : current();
                    window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                }
                break;
            case "click": case "longclick": {
                View v = find(arg);
                if (v == null && parts[0].equals("click") && openNotification(arg)) break;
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
                View v = t[0].equals("focused") ? (dialog() != null ? dialog().getCurrentFocus() : current().getCurrentFocus()) : find(t[0]);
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
                // a quick finger stroke across the middle of the screen, to the left or to the right, or down from the top
                View root = current().getWindow().getDecorView();
                boolean down = arg.equals("down");
                float y = root.getHeight() / 2f, from = root.getWidth() * (arg.equals("left") ? 0.8f : 0.2f), to = root.getWidth() * (arg.equals("left") ? 0.2f : 0.8f);
                if (down) { from = root.getHeight() * 0.2f; to = root.getHeight() * 0.8f; y = root.getWidth() / 2f; }
                long t = android.os.SystemClock.uptimeMillis();
                current().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, down ? y : from, down ? from : y, 0));
                for (int i = 1; i <= 5; i++) {
                    float at = from + (to - from) * i / 5;
                    current().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, down ? y : at, down ? at : y, 0));
                }
                current().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, down ? y : to, down ? to : y, 0));
                break;
            }
            case "tap": case "doubletap": case "longtap": {
                // a finger on a point of the screen: once, twice in quick succession, or held
                String[] xy = arg.split("\\s+");
                float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                for (int n = parts[0].equals("doubletap") ? 2 : 1; n > 0; n--) {
                    long t = android.os.SystemClock.uptimeMillis();
                    touch(t, android.view.MotionEvent.ACTION_DOWN, x, y);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(parts[0].equals("longtap") ? android.view.ViewConfiguration.getLongPressTimeout() + 100 : 50));
                    touch(t, android.view.MotionEvent.ACTION_UP, x, y);
                    if (n > 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                break;
            }
            case "power": {
                // the charger plugged in or out: the battery state the system reports, then its broadcast
                boolean on = arg.equals("on");
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, on ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0)
                        .putExtra(android.os.BatteryManager.EXTRA_STATUS, on ? android.os.BatteryManager.BATTERY_STATUS_CHARGING : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
                shadowOf((android.os.BatteryManager) app.getSystemService(android.content.Context.BATTERY_SERVICE)).setIsCharging(on);
                app.sendBroadcast(new Intent(on ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
                break;
            }
            case "push": {
                // the push service hands a message (TITLE|TEXT) to the app's messaging service
                String[] m = arg.split("\\|", 2);
                android.os.Bundle data = new android.os.Bundle();
                data.putString("gcm.n.e", "1");
                data.putString("gcm.n.title", m[0]);
                data.putString("gcm.n.body", m.length > 1 ? m[1] : "");
                Robolectric.buildService(it.gear.mobilereplica.services.PushingMessageService.class).create().get()
                        .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
                break;
            }
            case "web":
                // the browser's part of the web view on screen: it loads its address, or sends its page's form
                browse(arg);
                break;
            case "scan":
                if (foreign == null) { System.out.println("no scan was asked for"); return true; }
                shadowOf(current()).receiveResult(foreign, Activity.RESULT_OK,
                        new Intent().putExtra("SCAN_RESULT", arg).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
                fromForeign();
                break;
            case "key": {
                // a key of the device or the TV remote, pressed and released: key SEARCH, key ENTER, key DPAD_DOWN
                int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
                if (code == android.view.KeyEvent.KEYCODE_SEARCH) {
                    // the system turns the search key into a search request to the activity on screen
                    current().onSearchRequested();
                    break;
                }
                android.view.Window.Callback window = dialog() != null ? dialog() : current();
                View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
                // a direction that no view takes moves the focus, as the window does
                if (!window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))) moveFocus(root, code);
                window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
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
            default: System.out.println("commands: dump, click X, longclick X, type ID|focused TEXT, submit ID, swipe left|right|down, tap|doubletap|longtap X Y, menu ID, key NAME, scan TEXT, beacons ID1/ID2/RSSI ..., power on|off, push TITLE|TEXT, web [FIELDS], back, wait S, screenshot F, quit");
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
            // the app's clock follows the real one (a video plays as long as it lasts)
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, Math.min(100, now - clock))));
            clock = now;
            follow();
            if (!stack.isEmpty()) {
                View root = current().getWindow().getDecorView();
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                }
                // the frame's time, which view animations (the pull-to-refresh spinner) run on, as the window sets it
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", android.os.SystemClock.uptimeMillis());
                root.draw(new Canvas(frame));
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + toast);
        lastToast = toast;
        // what the device's speech engine says
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != speech) {
            // a new speaker: the engine is ready
            spoken = 0;
            if (tts != null && shadowOf(tts).getOnInitListener() != null) shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        }
        speech = tts;
        for (List<String> said = tts != null ? shadowOf(tts).getSpokenTextList() : new ArrayList<String>(); spoken < said.size(); spoken++) {
            System.out.println("spoken: " + said.get(spoken));
        }
    }

    private void follow() throws Exception {
        for (int guard = 0; guard < 10; guard++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // each start is also listed with its request code (-1 when no result is asked for)
                org.robolectric.shadows.ShadowActivity.IntentForResult request = stack.isEmpty() ? null : shadowOf(current()).getNextStartedActivityForResult();
                Activity asker = stack.isEmpty() ? null : current();
                start(next);
                if (request != null && request.requestCode >= 0 && !stack.isEmpty() && current() != asker) requests.put(current(), new Object[] {asker, next});
                continue;
            }
            while (!stack.isEmpty() && (current().isFinishing() || current().isDestroyed())) {
                ActivityController<? extends Activity> done = stack.pop();
                if (!done.get().isDestroyed()) done.pause().stop().destroy();
                System.out.println("== finished " + done.get().getClass().getSimpleName());
                // the result goes back to the activity that asked for it, before it resumes
                Object[] request = requests.remove(done.get());
                if (request != null && !((Activity) request[0]).isDestroyed()) {
                    shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                }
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
                // a chooser shows what is sent: its subject and text
                Intent sent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (sent != null) System.out.println("  sends " + sent.getType() + " \"" + sent.getStringExtra(Intent.EXTRA_SUBJECT)
                        + "\" \"" + sent.getCharSequenceExtra(Intent.EXTRA_TEXT) + "\"");
                toForeign(intent);
                return;
            }
            name = info.activityInfo.name;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("another app's screen: " + name + " (" + intent + ")");
            toForeign(intent);
            return;
        }
        if (foreign == null && !stack.isEmpty() && !current().isFinishing()) stack.peek().pause();
        foreign = null;
        System.out.println("== " + cls.getSimpleName() + " " + (intent.getAction() != null ? intent.getAction() : ""));
        // a copy: the host sets its component, while the one the app asked with stays as it was for the result
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent));
        stack.push(c);
        c.setup();
    }

    /** Another app's screen comes on top: the app's screen pauses until Back, or the other app's answer, returns to it. */
    private void toForeign(Intent intent) {
        if (foreign == null && !stack.isEmpty() && !current().isFinishing()) stack.peek().pause();
        foreign = intent;
    }

    private void fromForeign() {
        foreign = null;
        if (!stack.isEmpty() && !current().isFinishing()) stack.peek().resume();
    }

    private Activity current() {
        return stack.peek().get();
    }

    /** The latest dialog on screen that belongs to the activity on screen. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (d.isShowing() && !stack.isEmpty() && (c == current() || !(c instanceof Activity))) return d;
        }
        return null;
    }

    private void touch(long downTime, int action, float x, float y) {
        android.view.MotionEvent e = android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        if (dialog() != null) dialog().dispatchTouchEvent(e); else current().dispatchTouchEvent(e);
        e.recycle();
    }

    /** What the window does with a direction key that no view took: the focus moves to the next view that way. */
    private static void moveFocus(View root, int code) {
        int direction = code == android.view.KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (direction == 0) return;
        View focused = root.findFocus();
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View v = focused.focusSearch(direction);
        if (v != null && v != focused) {
            android.graphics.Rect r = new android.graphics.Rect();
            focused.getFocusedRect(r);
            ((ViewGroup) root).offsetDescendantRectToMyCoords(focused, r);
            ((ViewGroup) root).offsetRectIntoDescendantCoords(v, r);
            if (v.requestFocus(direction, r)) return;
        }
        root.dispatchUnhandledMove(focused, direction);
    }

    /** A click on a notification's title or text sends its intent, as the notification shade does. */
    private boolean openNotification(String text) throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            android.os.Bundle extras = n.getNotification().extras;
            if (!text.equals(String.valueOf(extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))
                    && !text.equals(String.valueOf(extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) continue;
            if ((n.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(n.getTag(), n.getId());
            n.getNotification().contentIntent.send();
            return true;
        }
        return false;
    }

    /**
     * The browser's part, which Robolectric's WebView lacks: loads the web view's address from the server (following
     * redirects), or with fields (a=1&b=2) sends its page's form; the page that comes back is handed to the web view's
     * client with its address and title.
     */
    private void browse(String fields) throws Exception {
        android.webkit.WebView web = webView(dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView());
        if (web == null) { System.out.println("no web page"); return; }
        String url = shadowOf(web).getLastLoadedUrl();
        String form = null;
        if (!fields.isEmpty()) {
            String page = fetch(web, url, null, false)[1];
            String action = page.replaceAll("(?is).*<form[^>]*action=['\"]([^'\"]*)['\"].*", "$1");
            url = new java.net.URL(new java.net.URL(url), action.equals(page) ? "" : action).toString();
            form = fields;
        }
        String[] page = fetch(web, url, form, true);
        String title = page[1].matches("(?is).*<title>.*</title>.*") ? page[1].replaceAll("(?is).*<title>(.*?)</title>.*", "$1") : page[0];
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", page[0]);
        // Robolectric's WebView answers getTitle() with this field
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", title);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null) {
            client.onPageStarted(web, page[0], null);
            client.onPageFinished(web, page[0]);
        }
    }

    /** Fetches an address, GET or a form's POST, following redirects; each redirect is offered to the client. */
    private static String[] fetch(android.webkit.WebView web, String url, String form, boolean offer) throws Exception {
        for (int hop = 0; hop < 10; hop++) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (form != null) {
                c.setDoOutput(true);
                try (java.io.OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            String location = c.getHeaderField("Location");
            if (c.getResponseCode() / 100 == 3 && location != null) {
                final String next = new java.net.URL(new java.net.URL(url), location).toString();
                url = next;
                form = null;
                android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
                if (offer && client != null && client.shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
                    public android.net.Uri getUrl() { return android.net.Uri.parse(next); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return true; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
                })) return new String[] {url, ""};
                continue;
            }
            java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new String[] {url, in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)};
        }
        return new String[] {url, ""};
    }

    private static android.webkit.WebView webView(View v) {
        if (v instanceof android.webkit.WebView && v.getVisibility() == View.VISIBLE) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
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
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            android.os.Bundle extras = n.getNotification().extras;
            System.out.println("notification \"" + extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "\" \"" + extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\"");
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
        if (v.isFocused()) s.append(" focused");
        if (v instanceof android.support.v4.widget.SwipeRefreshLayout && ((android.support.v4.widget.SwipeRefreshLayout) v).isRefreshing()) s.append(" refreshing");
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            Bitmap picture = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
            if (picture != null) s.append(" picture=").append(picture.getWidth()).append('x').append(picture.getHeight());
        }
        if (v instanceof com.radaee.reader.PDFLayoutView) s.append(" page=").append(((com.radaee.reader.PDFLayoutView) v).PDFGetCurrPage() + 1)
                .append('/').append(((com.radaee.reader.PDFLayoutView) v).PDFGetDoc() != null ? ((com.radaee.reader.PDFLayoutView) v).PDFGetDoc().GetPageCount() : 0);
        if (v instanceof android.webkit.WebView) s.append(" url=").append(shadowOf((android.webkit.WebView) v).getLastLoadedUrl()).append(" title=").append(((android.webkit.WebView) v).getTitle());
        if (v instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) v).getAdapter() != null) {
            s.append(" items=").append(((android.widget.AdapterView<?>) v).getAdapter().getCount());
        }
        // bounds in the window's coordinates, those that tap takes
        int[] at = new int[2];
        v.getLocationInWindow(at);
        s.append(" (").append(at[0]).append(',').append(at[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(')');
        System.out.println(s);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
