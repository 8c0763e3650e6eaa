/*
 * Manages downloaded issues: their folder under files/Issues/<name>/, their rows and bookmarks
 * through MRDBAdapter, and the server calls that download them, check their version, renew their
 * signature and fetch share links. Every database call goes through db, which opens an adapter,
 * runs one unit of work and closes it, returning a fallback when the database cannot be opened.
 * Documents are opened through open, which hands the issue's credentials to FTSController. The
 * single instance, from getInstance, also keeps the reader's state between screens: the last
 * search results, the bookmarks and notes list and two callbacks that are stored here for other
 * classes to read.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.WebViewActivity;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.DownloadNewIssueVersionTask;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.EmailHandler;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.Zipper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The downloaded issues: their files and folders, their rows in the Issues table, their download, version and
 * signature checks with the server, their bookmarks and notes, search inside a document, and what the reader
 * shares, mails and opens.
 */
public final class PDFController {

    /**
     * Created lazily by getInstance; the reader state below lives as long as the process.
     */
    private static PDFController sInstance;

    /**
     * Set and read by others through setNotesBookmarks and getNotesBookmarks; this class does not
     * fill it.
     */
    private Vector<PageAttachments> mNotesBookmarks;
    /**
     * Replaced by every searchPDF call, with an empty vector when nothing was found.
     */
    private Vector<PDFSearchResult> mSearchResults;
    private Callbacks.IBookmarksNotesCallback mBookmarksNotesCallback;
    private Callbacks.ICloseActivityCallback mCloseActivityCallback;

    private PDFController() {
    }

    public static synchronized PDFController getInstance() {
        if (sInstance == null) sInstance = new PDFController();
        return sInstance;
    }

    // region Folders

    /** The folder of a document and of what it carries (popups, slides), ending with a separator. */
    public String getAppPdfFolderPath(Context context, String pdfFileName) {
        // The extension is dropped and only the last path segment kept, so "abc123.pdf" and
        // "dir/abc123.pdf" both map to files/Issues/abc123/.
        String name = pdfFileName.contains(".") ? pdfFileName.substring(0, pdfFileName.lastIndexOf('.')) : pdfFileName;
        File folder = new File(context.getFilesDir(), "Issues" + File.separator + new File(name).getName());
        // Created on every call, so callers may write into the returned path without checking it
        // exists.
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }

    /** The folder of a document's media (page videos, rich media), ending with a separator. */
    public String getDocumentMediaPath(Context context, String pdfFileName) {
        File folder = new File(getAppPdfFolderPath(context, pdfFileName), "media");
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }

    /** A folder other apps may read (print, share, e-mail), ending with a separator. */
    public String createAttachmentPublicPath(Context context) {
        File base = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable (getExternalFilesDir
        // returned null).
        File folder = new File(base != null ? base : context.getFilesDir(), "attachments");
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }

    public boolean doesMediaFileExist(Context context, String pdfFileName, String mediaName) {
        return new File(getDocumentMediaPath(context, pdfFileName) + mediaName).exists();
    }

    /** True when the file is already on disk with the size the server gives. */
    public boolean checkPreviewFile(Context context, String pdfFileName, int pdfSize) {
        File f = new File(getAppPdfFolderPath(context, pdfFileName) + pdfFileName);
        // A file of any other size counts as missing, so an incomplete or stale file is fetched
        // again.
        return f.exists() && f.length() == pdfSize;
    }

    /** True when the web app that the reader's commands go to has no files here. */
    public boolean isWebappMissing(Context context, String commandBaseUrl) {
        if (StringUtils.isEmpty(commandBaseUrl)) return true;
        if (!commandBaseUrl.startsWith("file://")) return false;
        return !new File(filePath(commandBaseUrl)).exists();
    }

    private static String filePath(String fileUrl) {
        String path = fileUrl.substring("file://".length());
        return path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
    }

    // endregion

    // region Issues table

    private interface DbWork<T> {
        /**
         * One unit of database work done on an already opened adapter.
         */
        T run(MRDBAdapter adapter);
    }

    /**
     * Runs work on a freshly opened adapter and closes it in finally, even when work throws; when
     * the database cannot be opened work never runs and fallback is returned.
     */
    private static <T> T db(Context context, T fallback, DbWork<T> work) {
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null) return fallback;
        try {
            return work.run(adapter);
        } finally {
            adapter.close();
        }
    }

    public Issue getIssueInfo(Context context, final String issueId) {
        return db(context, null, new DbWork<Issue>() {
            public Issue run(MRDBAdapter a) {
                return a.getIssueInfo(issueId);
            }
        });
    }

    public Issue getIssueByHash(Context context, final String hash) {
        return db(context, null, new DbWork<Issue>() {
            public Issue run(MRDBAdapter a) {
                return a.getIssueByHash(hash);
            }
        });
    }

    public Issue getIssueInfoBeacon(Context context, final String beaconId) {
        return db(context, null, new DbWork<Issue>() {
            public Issue run(MRDBAdapter a) {
                return a.getIssueInfoBeacon(beaconId);
            }
        });
    }

    public byte[] getIssueCover(Context context, final String issueId) {
        return db(context, null, new DbWork<byte[]>() {
            public byte[] run(MRDBAdapter a) {
                return a.getIssueCover(issueId);
            }
        });
    }

    public byte[] getProductCover(Context context, final String prodCode) {
        return db(context, null, new DbWork<byte[]>() {
            public byte[] run(MRDBAdapter a) {
                return a.getProductCover(prodCode);
            }
        });
    }

    public Issue[] getAllIssues(Context context) {
        return db(context, null, new DbWork<Issue[]>() {
            public Issue[] run(MRDBAdapter a) {
                return a.getAllIssues(true);
            }
        });
    }

    /** A product's issues within the category, area and language filters ("-1", or "all" for the language: none). */
    public Issue[] getProductIssues(Context context, final String prodCode, final String category, final String area, String language) {
        // "-1" disables the language filter, chosen when the caller passes "all" or when
        // R.bool.category_filter is false.
        final String lang = "all".equals(language) || !context.getResources().getBoolean(R.bool.category_filter) ? "-1" : language;
        return db(context, null, new DbWork<Issue[]>() {
            public Issue[] run(MRDBAdapter a) {
                // The adapter takes area before category, the reverse of this method's parameters.
                return a.getProductIssues(prodCode, area, category, lang);
            }
        });
    }

    @SuppressWarnings("rawtypes")
    public HashMap getDocumentsVersion(Context context) {
        // An empty map, not null, when the database is unavailable.
        return db(context, new HashMap(), new DbWork<HashMap>() {
            public HashMap run(MRDBAdapter a) {
                return a.getDocumentsVersion();
            }
        });
    }

    public void insertIssue(Context context, final Issue issue) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.insertIssue(issue);
                return null;
            }
        });
    }

    public void updateIssue(Context context, final Issue issue) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.updateIssue(issue);
                return null;
            }
        });
    }

    public void updateIssuesProductTitle(Context context, final String title, final String prodCode) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.updateIssuesProductTitle(prodCode, title);
                return null;
            }
        });
    }

    /**
     * Deletes a document: its folder, its row, its bookmarks and notes and its full-text rows. fromServer tells a
     * deletion the server or the TV asked for from one the user made on the shelf; both remove the same things.
     */
    public void deletePdf(Context context, final String pdfFileName, final String issueId, boolean fromServer) {
        // Files go first, then the Issues and attachment rows in one database session, then the
        // full-text rows and the cache.
        Common.deleteRecursive(new File(getAppPdfFolderPath(context, pdfFileName)));
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.deleteIssue(issueId);
                a.deleteFromAttachments(pdfFileName);
                return null;
            }
        });
        FTSController.deleteFromFTS(context, issueId);
        Common.deleteCache(context);
    }

    public void deleteExpiredIssues(Context context) {
        // The empty-array fallback makes the loop below a no-op when the database cannot be
        // opened.
        Issue[] expired = db(context, new Issue[0], new DbWork<Issue[]>() {
            public Issue[] run(MRDBAdapter a) {
                return a.getExpiredIssues();
            }
        });
        // Each expired issue goes through the same full deletion as a user delete.
        for (Issue issue : expired) deletePdf(context, issue.getPdfFileName(), issue.getId(), true);
    }

    /** Deletes every downloaded document; with reset the bookmarks and notes of documents no longer there go too. */
    public void deleteAll(Context context, boolean reset) {
        Issue[] issues = getAllIssues(context);
        for (int i = 0; issues != null && i < issues.length; i++) {
            deletePdf(context, issues[i].getPdfFileName(), issues[i].getId(), reset);
        }
        // Removes the whole Issues folder afterwards, including folders that had no row in the
        // table.
        Common.deleteRecursive(new File(context.getFilesDir(), "Issues"));
    }

    /** Extracts what the document carries besides its pages (popup and slide images, mr_popup.json) into its folder. */
    public void manageDocumentsAttachments(Context context, Issue issue) {
        if (!issue.isHasAttachments()) return;
        String folder = getAppPdfFolderPath(context, issue.getPdfFileName());
        Document doc = open(context, issue, folder + issue.getPdfFileName());
        // Embedded file names are reduced to their last segment, so each one lands directly in the
        // document folder; names containing "fts.json" are left inside the PDF.
        for (int i = 0; i < doc.GetEmbedFilesCount(); i++) {
            String name = new File(doc.GetEmbedFileName(i)).getName();
            if (!name.contains("fts.json")) doc.GetEmbedFileData(i, folder + name);
        }
        doc.Close();
    }

    /** Opens a downloaded document with its password, as the full-text index does. */
    private Document open(Context context, Issue issue, String path) {
        Document doc = new Document();
        // The PDF library is initialised before a document is opened.
        Global.Init(context);
        // The SKU and signature are passed for unlocking; the last flag is true for shop-only or
        // reserved issues, and all three fall back to null/false when no issue is given.
        FTSController.openDocument(context, doc, path, issue != null ? issue.getSku() : null,
                issue != null ? issue.getSignature() : null, false, issue != null && (issue.isOnlyShop() || issue.isReserved()));
        return doc;
    }

    public void startPdfOptimization(Context context, Issue issue) {
        // Only the last-opened date is recorded.
        updateLastOpened(context, issue);
    }

    public void updateLastOpenedPage(Context context, final String issueId, final int page) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.updateLastOpenedPage(issueId, page);
                return null;
            }
        });
    }

    private void updateLastOpened(Context context, final Issue issue) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.updateLastOpenedDate(issue.getId(), new Date());
                return null;
            }
        });
    }

    /** Keeps the web-app address and the commands of an issue for the reader's links (commands_webApp.txt in its folder). */
    public void saveUrlAndCommands(Context context, Issue issue) {
        String folder = getAppPdfFolderPath(context, issue.getPdfFileName());
        // The web-app address becomes global state even when the issue has no commands to write.
        DataHolder.mCommandBaseUrl = issue.getUri();
        if (StringUtils.isNotEmpty(issue.getCommands())) {
            // The commands file is written only when there are commands; a failed write is logged
            // and otherwise ignored.
            try (FileWriter w = new FileWriter(folder + MRConstants.COMMAND_FILE)) {
                w.write(issue.getCommands());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // endregion

    // region Server: download, version, signature, share

    private static String sessionTail() throws Exception {
        // The literal "null" is sent when there is no session key, otherwise the key URL-encoded.
        return "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));
    }

    public String downloadPDF(Context context, String url, String pdfFileName, int pdfSize, Callbacks.TaskUpdateListener listener) {
        return download(context, url, pdfFileName, pdfSize, listener, null, null);
    }

    public String downloadPDF(Context context, String url, String pdfFileName, int pdfSize, DownloadPdfTask pdfTask, DownloadNewIssueVersionTask versionTask) {
        return download(context, url, pdfFileName, pdfSize, null, pdfTask, versionTask);
    }

    /** "DONE" when the whole file is saved; "" on failure or when the download was stopped. */
    private String download(Context context, String url, String pdfFileName, int pdfSize, Callbacks.TaskUpdateListener listener,
                            DownloadPdfTask pdfTask, DownloadNewIssueVersionTask versionTask) {
        // Data is written to a ".part" file beside the target and renamed only when complete, so
        // the target never holds a partial file.
        File target = new File(getAppPdfFolderPath(context, pdfFileName) + pdfFileName);
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url + sessionTail()).openConnection();
            conn.setConnectTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            // The server-given size wins; when it is 0 or less the Content-Length header is used,
            // and -1 there leaves progress at 0.
            int total = pdfSize > 0 ? pdfSize : conn.getContentLength();
            int done = 0, lastPercent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                for (int r; (r = in.read(buf)) > 0; ) {
                    out.write(buf, 0, r);
                    done += r;
                    // Progress in whole percent, computed in long to avoid overflow: 500,000 of
                    // 2,000,000 bytes gives 25.
                    int percent = total > 0 ? Math.min(100, (int) (done * 100L / total)) : 0;
                    // Listeners and tasks are told only when the percent changes, about 101 times
                    // per download rather than once per 16 KB.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // A listener returning true stops the download; the finally block then
                        // removes the partial file.
                        if (listener != null && listener.onProgressUpdate(percent, done)) return "";
                        if (pdfTask != null) {
                            if (pdfTask.isCancelled()) return "";
                            pdfTask.updateProgressbar(percent);
                            pdfTask.updateNotificationProgress(percent);
                        }
                        if (versionTask != null) {
                            if (versionTask.isCancelled()) return "";
                            versionTask.updateProgressbar(percent);
                        }
                    }
                }
            }
            // A known size that does not match the bytes received fails the download.
            if (pdfSize > 0 && done != pdfSize) return "";
            // Any old copy is removed so the rename does not meet an existing file.
            target.delete();
            return part.renameTo(target) ? "DONE" : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs on every path; after a successful rename there is no ".part" left, so this only
            // cleans failed or stopped downloads.
            part.delete();
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Asks the server whether the issue has a newer version. Null when nothing can be said; 13 entries with the
     * issue's current metadata when there is none; 19 entries describing the new version when there is one.
     */
    public String[] checkForIssueVersionUpdate(Context context, String prodCode, String sku, String issueHash, String issueVersion) {
        try {
            // A missing local version is sent as "0".
            String version = StringUtils.isEmpty(issueVersion) ? "0" : issueVersion;
            JSONObject res = WebserviceController.getNewInstance().callWebService(DataHolder.mBaseUrl + context.getString(
                    R.string.check_issue_version, enc(prodCode), enc(sku), enc(issueHash), enc(version)) + sessionTail(), true);
            if (res == null || res.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) != 0) return null;
            JSONObject i = res.getJSONObject("issue");
            // Fields shared by both answers, in a fixed order: country, render style, issue title,
            // product title, front cover count, share, vr, end date, category color, category,
            // category id, product code, product hash.
            String[] tail = {i.optString("issue_country"), i.optString("render_style", "0"), i.optString("issue_title"),
                    i.optString("prod_title"), i.optString("front_cover_count", "0"), i.optString("share", "0"), i.optString("vr", "0"),
                    i.optString("pub_end", ""), i.optString("category_color"), i.optString("category"), i.optString("category_id", "0"),
                    i.optString("prod_code"), i.optString("prod_hash")};
            // With an update the array is download URL, cover URL, hash, size, file name and
            // version, followed by the 13 shared fields: 6 + 13 = 19 entries.
            if (res.optInt("update") == 1) {
                String[] head = {i.optString("download_url"), i.optString("cover_url"), i.optString("issue_hash"),
                        i.optString("download_size"), i.optString("download_filename"), i.optString("issue_version")};
                String[] out = new String[19];
                System.arraycopy(head, 0, out, 0, head.length);
                System.arraycopy(tail, 0, out, head.length, tail.length);
                return out;
            }
            // Without an update the same fields are reordered and the issue URI added: render
            // style, share, issue title, URI, vr, end date, product title, country, category
            // color, category, category id, product code, product hash.
            return new String[]{tail[1], tail[5], tail[2], i.optString("issue_uri"), tail[6], tail[7], tail[3], tail[0],
                    tail[8], tail[9], tail[10], tail[11], tail[12]};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Renews the signature of a shop-only or reserved issue: {signature, expiry ms, margin ms}, or null. */
    public String[] updateIssueSignature(Context context, String sku) {
        try {
            JSONObject res = WebserviceController.getNewInstance().callWebService(DataHolder.mBaseUrl
                    + context.getString(R.string.issue_signature, enc(sku)) + sessionTail(), true);
            if (res == null || res.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) != 0) return null;
            // getString and getLong throw when a field is missing, which the catch turns into
            // null.
            return new String[]{res.getString("signature"), String.valueOf(res.getLong("signature_end")), String.valueOf(res.getLong("signature_half"))};
        } catch (Exception e) {
            return null;
        }
    }

    /** A link to share the document by; "" when the server gives none. */
    public String retrieveShareLink(Context context, String issueHash, String prodCode, String title) {
        try {
            JSONObject res = WebserviceController.getNewInstance().callWebService(DataHolder.mBaseUrl
                    + context.getString(R.string.share_link, enc(issueHash)) + sessionTail(), true);
            if (res == null || res.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) != 0) return "";
            // optString yields "" when the server gives no url.
            return res.optString("url");
        } catch (Exception e) {
            return "";
        }
    }

    private static String enc(String s) throws Exception {
        // Null is encoded as an empty string, so an absent argument leaves an empty URL segment.
        return URLEncoder.encode(s == null ? "" : s, "utf-8");
    }

    // endregion

    // region Reader: web view, bookmarks, notes, thumbnails, search, mail

    public void openWebView(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("urlToOpen", url);
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean doesBookmarkExists(Context context, final String pdfName, final int page) {
        // False when the database cannot be opened.
        return db(context, false, new DbWork<Boolean>() {
            public Boolean run(MRDBAdapter a) {
                return a.doesBookmarkExists(page, pdfName);
            }
        });
    }

    public void insertBookmark(Context context, final String pdfName, final int page, final String prodTitle, final String issueTitle,
                               final String prodCode, final boolean bookmarked, final long date) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.insertBookmark(page, pdfName, prodTitle, issueTitle, prodCode, bookmarked, date);
                return null;
            }
        });
    }

    public void deleteBookmark(Context context, final String pdfName, final int page) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.deleteBookmark(page, pdfName);
                return null;
            }
        });
    }

    public void insertNote(Context context, final String pdfName, final int page, final String note, final String prodTitle,
                           final String issueTitle, final String prodCode) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                // The note is stamped with the current time.
                a.insertNote(page, note, pdfName, prodTitle, issueTitle, prodCode, System.currentTimeMillis());
                return null;
            }
        });
    }

    public void deleteNote(Context context, final String pdfName, final int page) {
        db(context, null, new DbWork<Void>() {
            public Void run(MRDBAdapter a) {
                a.deleteNote(pdfName, page);
                return null;
            }
        });
    }

    /** The note of a page, "" when there is none. */
    public String getPageNote(Context context, final String pdfName, final int page) {
        String note = db(context, "", new DbWork<String>() {
            public String run(MRDBAdapter a) {
                return a.getPageNote(pdfName, page);
            }
        });
        // The adapter's null and an unavailable database both become "".
        return note != null ? note : "";
    }

    /** The bookmarks and notes of a document with a thumbnail of each page, or null when there are none. */
    public Vector<PageAttachments> getNotesAndBookmarks(Context context, final String pdfName, Document doc) {
        Vector<PageAttachments> list = db(context, null, new DbWork<Vector<PageAttachments>>() {
            public Vector<PageAttachments> run(MRDBAdapter a) {
                return a.getNotesAndBookmarks(pdfName);
            }
        });
        // Null, not an empty vector, when there is nothing to show.
        if (list == null || list.isEmpty()) return null;
        for (PageAttachments p : list) {
            // The same doc is reused for every page; when doc is null each thumbnail opens and
            // closes the document itself.
            Bitmap thumb = getPageThumbnailBitmap(context, pdfName, p.getPageNum(), doc);
            if (thumb != null) p.setThumbnail(Common.convertBitmapToByteArray(context, thumb));
        }
        return list;
    }

    public void setNotesBookmarks(Vector<PageAttachments> notesBookmarks) {
        mNotesBookmarks = notesBookmarks;
    }

    public Vector<PageAttachments> getNotesBookmarks() {
        return mNotesBookmarks;
    }

    public PageAttachments[] getAllNotesAndBookmarks(Context context) {
        return withIssues(context, db(context, null, new DbWork<PageAttachments[]>() {
            public PageAttachments[] run(MRDBAdapter a) {
                return a.getAllNotesAndBookmarks();
            }
        }));
    }

    public PageAttachments[] searchNotesAndBookmarks(Context context, final String query) {
        return withIssues(context, db(context, null, new DbWork<PageAttachments[]>() {
            public PageAttachments[] run(MRDBAdapter a) {
                return a.searchNotesAndBookmarks(query);
            }
        }));
    }

    /** Joins each bookmark or note to its issue, found by the PDF's name. */
    private PageAttachments[] withIssues(Context context, PageAttachments[] pages) {
        for (int i = 0; pages != null && i < pages.length; i++) {
            String name = pages[i].getPdfName();
            // The issue id is the PDF name without extension, e.g. "abc123.pdf" looks up "abc123".
            if (name != null) pages[i].setIssue(getIssueInfo(context, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name));
        }
        return pages;
    }

    public Bitmap getPageThumbnailBitmap(Context context, String pdfName, int page, Document doc) {
        return getPageThumbnailBitmap(context, pdfName, page, doc, 1);
    }

    /** A picture of a page (1-based) about 200 px wide times scale; the document is opened here when none is given. */
    public Bitmap getPageThumbnailBitmap(Context context, String pdfName, int page, Document doc, float scale) {
        String name = new File(pdfName).getName();
        Document d = doc;
        if (d == null) {
            // Without a document, the issue is looked up to get the credentials that open.
            Issue issue = getIssueInfo(context, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            d = open(context, issue, getAppPdfFolderPath(context, name) + name);
        }
        try {
            // Null for a document that failed to open or a page outside 1..page count.
            if (!d.IsOpened() || page < 1 || page > d.GetPageCount()) return null;
            int w = Math.max(1, (int) (200 * scale));
            // Height keeps the page's aspect ratio: a 595x842 page at scale 1 is 200 wide and
            // int(200*842/595) = 283 high; both sides are at least 1.
            int h = Math.max(1, (int) (w * d.GetPageHeight(page - 1) / d.GetPageWidth(page - 1)));
            int[] pixels = d.RenderPage(page - 1, w, h);
            return pixels != null ? Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888) : null;
        } finally {
            // Only a document opened here is closed; a caller's document stays open.
            if (doc == null) d.Close();
        }
    }

    public void setBookmarksNotesCallback(Callbacks.IBookmarksNotesCallback callback) {
        mBookmarksNotesCallback = callback;
    }

    public Callbacks.IBookmarksNotesCallback getBookmarksNotesCallback() {
        return mBookmarksNotesCallback;
    }

    public void setCloseActivityCallback(Callbacks.ICloseActivityCallback callback) {
        mCloseActivityCallback = callback;
    }

    public Callbacks.ICloseActivityCallback getCloseActivityCallback() {
        return mCloseActivityCallback;
    }

    /** Every place the text occurs in the document, ignoring case, with the line around it; null when none. */
    public Vector<PDFSearchResult> searchPDF(Context context, Document doc, String query, String filePath) {
        Vector<PDFSearchResult> results = new Vector<PDFSearchResult>();
        // Query and page text are both lowercased with the default locale, so matching ignores
        // case.
        String q = query.toLowerCase(Locale.getDefault());
        for (int p = 0; p < doc.GetPageCount(); p++) {
            Page page = doc.GetPage(p);
            page.ObjsStart();
            String text = page.ObjsGetString(0, page.ObjsGetCharCount());
            // The next search starts after the end of the previous match, so matches never
            // overlap: "aa" in "aaaa" is found at 0 and 2; an empty query finds nothing.
            for (int at = text.toLowerCase(Locale.getDefault()).indexOf(q); q.length() > 0 && at >= 0;
                 at = text.toLowerCase(Locale.getDefault()).indexOf(q, at + q.length())) {
                float[] first = new float[4], last = new float[4];
                // The hit's rectangle spans from the first character's left to the last
                // character's right, taking the lower bottom and higher top of the two so a match
                // split across heights is still covered.
                page.ObjsGetCharRect(at, first);
                page.ObjsGetCharRect(at + q.length() - 1, last);
                FTS hit = new FTS();
                hit.setPageIndex(p);
                // The text comes from the page itself, so it keeps the page's own case.
                hit.setText(text.substring(at, at + q.length()));
                hit.setRectLeft(first[0]);
                hit.setRectBottom(Math.min(first[1], last[1]));
                hit.setRectRight(last[2]);
                hit.setRectTop(Math.max(first[3], last[3]));
                // The snippet runs from just after the previous newline to the next one, or to the
                // end of the page text.
                int lineStart = text.lastIndexOf('\n', at) + 1;
                int lineEnd = text.indexOf('\n', at);
                PDFSearchResult r = new PDFSearchResult();
                // The result's page number is 1-based while the FTS page index stays 0-based.
                r.setPageNumber(p + 1);
                r.setLineSnippet(text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd).trim());
                r.setFts(hit);
                results.add(r);
            }
            page.Close();
        }
        // Stored before the null check, so getSearchResultsVector returns an empty vector after a
        // search with no hits.
        mSearchResults = results;
        return results.isEmpty() ? null : results;
    }

    public Vector<PDFSearchResult> getSearchResultsVector() {
        return mSearchResults;
    }

    /**
     * Prepares an e-mail: option 0 sends the bookmarks and notes of the document with a picture of each page, any
     * other option sends the share link. "" when there is nothing to send.
     */
    public String sendByMail(final Context context, String pdfName, final String subject, int option, Handler handler, final String shareLink) {
        final List<String> paths = new ArrayList<String>();
        final StringBuilder body = new StringBuilder();
        if (option == 0) {
            Vector<PageAttachments> pages = getNotesAndBookmarks(context, pdfName, null);
            // Nothing is sent when the document has no bookmarks or notes.
            if (pages == null) return "";
            String folder = createAttachmentPublicPath(context);
            List<String> pictures = new ArrayList<String>();
            for (PageAttachments p : pages) {
                // Each page adds a line like "Page 3: note<br/>", the note part only when the note
                // is not empty.
                body.append(context.getString(R.string.text_page, p.getPageNum()));
                if (StringUtils.isNotEmpty(p.getNote())) body.append(": ").append(p.getNote());
                body.append("<br/>");
                if (p.getThumbnail() != null) {
                    // Thumbnails are written as page_<n>.png in the shared attachments folder,
                    // overwriting files of earlier mails.
                    String picture = folder + "page_" + p.getPageNum() + ".png";
                    try (OutputStream out = new FileOutputStream(picture)) {
                        out.write(p.getThumbnail());
                        pictures.add(picture);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!pictures.isEmpty()) {
                String zip = folder + "pages.zip";
                // The pictures go out as a single pages.zip, attached only when zipping succeeds.
                if (new Zipper(pictures.toArray(new String[0]), zip).zip()) paths.add(zip);
            }
        } else {
            if (StringUtils.isEmpty(shareLink)) return "";
            body.append(shareLink);
        }
        // The mail screen is opened through the handler, so it runs on the handler's thread, after
        // this method has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The type is application/zip when a zip is attached, otherwise text/html.
                EmailHandler.sendEmail(context, "", "", subject, body.toString(), paths.isEmpty() ? "text/html" : "application/zip", paths);
            }
        });
        return "DONE";
    }

    // endregion
}
