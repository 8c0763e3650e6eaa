/*
 * Keeps the stack trace of each uncaught exception as a file in the app's files folder, then hands
 * the crash on to the handler that was installed before. register installs that handler once per
 * process, looks for trace files left by earlier runs and posts each one as a form to the given
 * URL on a background thread. Only files the server answers with HTTP 200 are deleted, so a failed
 * post leaves its trace on disk to be tried again at the next register call.
 */
package it.gear.mobilereplica.utils.exceptionhandler;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Crash reporting: an uncaught exception's trace is kept in a file before the app ends, and the traces kept
 * are posted to the report URL at the next registration.
 */
public final class ExceptionHandler {
    private static final String SUFFIX = ".stacktrace";

    private ExceptionHandler() {
    }

    /** Installs the handler (once) and sends the traces kept from earlier crashes; true when any were found. */
    public static boolean register(Context context, final String url) {
        final File dir = context.getFilesDir();
        final String app = context.getPackageName();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check stops repeated register calls from wrapping the handler in itself,
        // which would write each trace more than once.
        if (!(previous instanceof Handler)) {
            Thread.setDefaultUncaughtExceptionHandler(new Handler(dir, previous));
        }
        // Only files with the suffix are taken; listFiles gives null when the folder can't be
        // listed, and that counts as no traces. True is returned when traces were found, not when
        // they were sent.
        final File[] traces = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
        if (traces == null || traces.length == 0) return false;
        // The posts run off the caller's thread because Android forbids network I/O on the main
        // thread.
        new Thread(() -> {
            for (File trace : traces) {
                if (post(url, app, trace)) trace.delete();
            }
        }).start();
        return true;
    }

    private static boolean post(String url, String app, File trace) {
        try {
            // Each value is URL-encoded so an & or = inside a trace can't split the form fields;
            // the whole trace file is read into memory first.
            String body = "package_name=" + URLEncoder.encode(app, "utf-8") + "&android_version=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8")
                    + "&phone_model=" + URLEncoder.encode(Build.MODEL, "utf-8") + "&stacktrace="
                    + URLEncoder.encode(new String(java.nio.file.Files.readAllBytes(trace.toPath()), "utf-8"), "utf-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("utf-8"));
            }
            // Any code other than 200, or any exception, yields false, and the trace file is kept.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {
        private final File mDir;
        private final Thread.UncaughtExceptionHandler mPrevious;

        Handler(File dir, Thread.UncaughtExceptionHandler previous) {
            mDir = dir;
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            // The file is named after the millisecond clock plus the suffix, so that register can
            // find it by the suffix and successive crashes get separate files.
            try (FileWriter w = new FileWriter(new File(mDir, System.currentTimeMillis() + SUFFIX))) {
                w.write(trace.toString());
            } catch (Exception ignored) {
                // the trace is lost if it can't be written; the app ends all the same
            }
            // Passing the crash on keeps the system's own crash behaviour; with no previous
            // handler the thread simply ends here.
            if (mPrevious != null) mPrevious.uncaughtException(thread, e);
        }
    }
}
