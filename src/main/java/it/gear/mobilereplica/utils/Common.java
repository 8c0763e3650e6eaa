package it.gear.mobilereplica.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.util.Patterns;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.zxing.integration.android.IntentIntegrator;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.videoplayer.YoutubeWebViewPlayer;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.PdfOptimizationTask;
import it.gear.mobilereplica.tv.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers shared by the whole app: device, files and folders, dates, encryption, server error codes, and the
 * dispatchers that open an issue in the reader or a player.
 */
public final class Common {

    /** Server error codes (err_code) that have a local text. */
    private static final int ERROR_WRONG_CREDENTIALS = 2;
    private static final int ERROR_USER_DISABLED = 3;
    private static final int ERROR_SESSION_EXPIRED = 4;

    private Common() {
    }

    // region Device

    /** A TV build, or the app running on a television (the television resource qualifier sets R.bool.tv). */
    public static boolean isTV(Context context) {
        return context.getResources().getBoolean(R.bool.tv);
    }

    /** A TV with no browser: links can't be opened outside the app. */
    public static boolean isDirectToTV(Context context) {
        return isTV(context) && context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/")), 0).isEmpty();
    }

    public static boolean isFireTV(Context context) {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("AFT");
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /** The device's id as the server knows it (ANDROID_ID, or the package name where there is none). */
    public static String getDeviceUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : context.getPackageName();
    }

    public static void requestAudioFocus(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }

    // endregion

    // region Text, dates, codes

    /** Lower-case hex MD5 of the text. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getStringFromDate(Date date) {
        return date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "";
    }

    public static int getYearFromDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * The local text for a server error code, or -1 when the server's own description is to be shown. A wrong
     * password, or a user disabled or deleted, is also recorded in DataHolder for the login flows.
     */
    public static int getErrorDescr(int errorCode) {
        switch (errorCode) {
            case ERROR_WRONG_CREDENTIALS:
                DataHolder.mWrongPasswordDetected = true;
                return R.string.wrong_credentials_message;
            case ERROR_USER_DISABLED:
                DataHolder.sUserDeletedDisabled = true;
                DataHolder.mWrongPasswordDetected = true;
                return R.string.pref_connection_state_login_failed;
            case ERROR_SESSION_EXPIRED:
                return R.string.renew_session_title;
            default:
                return -1;
        }
    }

    /** The index of the product whose last issue has this hash, or -1. */
    public static int getProductIndexFromHash(Vector<Product> products, String issueHash) {
        for (int i = 0; products != null && i < products.size(); i++) {
            Issue last = products.get(i).getLastIssue();
            if (last != null && issueHash != null && issueHash.equals(last.getLastIssueHash())) return i;
        }
        return -1;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map sortMapByValues(Map map) {
        List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry>() {
            @Override
            public int compare(Map.Entry a, Map.Entry b) {
                return ((Comparable) a.getValue()).compareTo(b.getValue());
            }
        });
        LinkedHashMap sorted = new LinkedHashMap();
        for (Map.Entry e : entries) sorted.put(e.getKey(), e.getValue());
        return sorted;
    }

    public static String getYouTubeId(String url) {
        Matcher m = Pattern.compile("(?:youtu\\.be/|v=|embed/|/v/)([A-Za-z0-9_-]{11})").matcher(url != null ? url : "");
        return m.find() ? m.group(1) : "";
    }

    // endregion

    // region Encryption

    /** The app's key for the values it keeps encrypted (base URL, purchases). */
    private static byte[] appKey() {
        return "it.gear.mobilerp".getBytes();
    }

    /** Deterministic (zero IV), so an encrypted value can be looked up. Null on failure. */
    public static String encryptAES(byte[] clear) {
        try {
            return AESCrypto.encrypt(appKey(), clear);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts what encryptAES made, given as the bytes of its text. */
    public static String decryptAES(byte[] encrypted) {
        try {
            return AESCrypto.decrypt(appKey(), new String(encrypted));
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts raw AES/CBC ciphertext with a key given as text (an MD5 hex string for the QR codes). */
    public static String decryptAES(byte[] cipher, String key) {
        try {
            return AESCrypto.decrypt(key.getBytes(), it.gear.inappmanager.Base64.encode(cipher));
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * The PDF passwords. The callers don't fix how they are made, so the plainest rule is taken, the one the
     * replacement server encrypts its documents with: the MD5 of the two values joined.
     */
    public static String getOnlyShopPassword(Context context, String sku, String signature) {
        return md5(sku + signature);
    }

    public static String getPdfPassword(String user, String packageName) {
        return md5(user + packageName);
    }

    // endregion

    // region Files and folders

    /** The app's files folder, ending with a separator. */
    public static String getAppFolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /** The database folder, ending with a separator. */
    public static String getDBFolderPath(Context context) {
        return context.getFilesDir().getParent() + File.separator + "databases" + File.separator;
    }

    public static void saveFile(Context context, InputStream in, String name) {
        File file = new File(context.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    public static void saveFile(Context context, Bitmap bitmap, String name) {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            bitmap.compress(name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadBitmap(Context context, String name) {
        File f = new File(context.getFilesDir(), name);
        return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }

    /** A cached file that can be used: present and not empty. */
    public static boolean isValid(Context context, String name) {
        File f = new File(context.getFilesDir(), name);
        return f.exists() && f.length() > 0;
    }

    public static byte[] convertBitmapToByteArray(Context context, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The CRC32 of a file, 0 when it can't be read. */
    public static long checksumBufferedInputStream(String path) {
        CRC32 crc = new CRC32();
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) crc.update(buf, 0, r);
        } catch (IOException e) {
            return 0;
        }
        return crc.getValue();
    }

    /**
     * With cover CRCs on, a product whose cover CRC differs from the one recorded for its cover file has that
     * file and its record deleted, so the cover is downloaded again.
     */
    public static void handleCoverCrc(Context context, Product product) {
        if (!context.getResources().getBoolean(R.bool.handle_cover_with_crc) || product.getCoverFileName() == null) return;
        String stored = MobileReplicaController.getNewInstance().getCoverCrc(context, product.getCoverFileName());
        if (product.getCoverCrc() != null && stored != null && !product.getCoverCrc().equals(stored)) {
            new File(context.getFilesDir(), product.getCoverFileName()).delete();
            MobileReplicaController.getNewInstance().deleteCover(context, product.getCoverFileName());
        }
    }

    public static String readFileAsString(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static void copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean checkAndSaveFile(InputStream in, String fullPath) throws IOException {
        if (in == null) return false;
        File f = new File(fullPath);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            copy(in, out);
        }
        return f.length() > 0;
    }

    /** Extracts the ZIP dir+zipName into dir; with deleteZip the ZIP is removed afterwards. */
    public static void unzip(String dir, String zipName, boolean deleteZip) throws IOException {
        File target = new File(dir);
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(dir + zipName))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                File out = new File(target, e.getName());
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath())) continue;
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        copy(zin, os);
                    }
                }
            }
        }
        if (deleteZip) new File(dir + zipName).delete();
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) deleteRecursive(children[i]);
        file.delete();
    }

    public static void removeDirectory(File dir) {
        deleteRecursive(dir);
    }

    /** Drops the library cache that the shelf keeps of the issues. */
    public static void deleteCache(Context context) {
        removeDirectory(new File(context.getCacheDir(), "Issues"));
    }

    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1) : "";
    }

    private static final String[] IMAGE_EXTENSIONS = {"png", "jpg", "jpeg", "gif", "webp"};

    /** The path of folder+baseName with the image extension that exists there, or "" if none. */
    public static String checkFileExtension(String folder, String baseName) {
        for (String ext : IMAGE_EXTENSIONS) {
            if (new File(folder + baseName + "." + ext).exists()) return folder + baseName + "." + ext;
        }
        return "";
    }

    /** The image extension of the popup image at pathNoExt that exists, or "png". */
    public static String getPopExtension(String pathNoExt) {
        for (String ext : IMAGE_EXTENSIONS) {
            if (new File(pathNoExt + "." + ext).exists()) return ext;
        }
        return "png";
    }

    public static String getRichMediaName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getMimeType(String fileName) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(fileName).toLowerCase());
        if (type == null && getFileExtension(fileName).toLowerCase().matches("mp4|m4v|3gp|webm|mkv|mov")) type = "video/" + getFileExtension(fileName).toLowerCase();
        return type;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
    }

    // endregion

    // region Bitmaps

    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) width), Math.max(1, (int) height), true);
    }

    /** Fits the bitmap into ratio of the screen, keeping its proportions. */
    public static Bitmap scaleBitmapFullScreen(Context context, Bitmap bitmap, float ratio) {
        float w = context.getResources().getDisplayMetrics().widthPixels * ratio;
        float h = context.getResources().getDisplayMetrics().heightPixels * ratio;
        float scale = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
        return scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
    }

    // endregion

    // region Opening content

    /** Opens an issue by its render style: the reader for documents, the web app, or a player. */
    public static void processProduct(Context context, Issue issue, String pdfPath, int page, boolean previewMode, FTS fts) {
        MRConstants.RenderStyle style = issue.getRenderStyle() != null ? issue.getRenderStyle() : MRConstants.RenderStyle.SINGLE_PAGE;
        switch (style) {
            case WEBAPP:
                PDFController.getInstance().openWebView(context, issue.getUri());
                break;
            case YOUTUBE:
                goToYouTube(context, issue.getUri());
                break;
            case VIDEO:
            case VIMEO:
            case FACEBOOK_VIDEO:
            case STREAMING_MODE:
                if (isTV(context)) Utils.playVideo(context, issue);
                else goToVideoPlayer(context, issue.getUri(), null);
                break;
            default:
                new PdfOptimizationTask(context).execute(issue, page, pdfPath, fts);
        }
    }

    /** Opens the reader on a page (or where the issue was left when page is negative), marking a search hit. */
    public static void goToPdfViewer(Context context, String pdfPath, int page, Issue issue, FTS fts) {
        DataHolder.mIssueToView = issue;
        Intent intent = new Intent(context, PDFViewerActivity.class);
        intent.putExtra(PDFViewerActivity.EXTRA_PDF_PATH, pdfPath);
        intent.putExtra(PDFViewerActivity.EXTRA_PAGE, page);
        intent.putExtra(PDFViewerActivity.EXTRA_FTS, fts);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void goToYouTube(Context context, String url) {
        Intent intent = new Intent(context, YoutubeWebViewPlayer.class);
        intent.putExtra("YOUTUBEURL", url);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Plays a video file or stream in the device's player. */
    public static void goToVideoPlayer(Context context, String path, String title) {
        // A local file reaches the player as a content URI of the app's file provider, which it may read.
        Uri uri = path.startsWith("/") ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path)) : Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Asks the barcode scanner app for a QR code; the result comes to onActivityResult. */
    public static void launchQRScanner(Activity activity, String prompt) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.addExtra("PROMPT_MESSAGE", prompt);
        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    // endregion
}
