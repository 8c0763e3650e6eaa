package it.gear.mobilereplica.controller;

import android.content.Context;

import it.gear.inappmanager.Base64;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sends the bookmarks, notes and page videos of the downloaded issues to the server (industrial sync).
 */
public final class AttachmentsController {

    private AttachmentsController() {
    }

    /** The pages whose attachments changed since their issue was last synced, or null. */
    public static List<PageAttachments> getAttachmentsToSync(Context context) {
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null) return null;
        List<PageAttachments> list = adapter.getAttachmentsToSync();
        adapter.close();
        return list;
    }

    /**
     * The JSON of one page (bookmark, note, video, with their dates). A page video is uploaded first; if that
     * fails the listener hears -2 and null is returned.
     */
    public static JSONObject processAttachment(Context context, PageAttachments entry, Callbacks.AutomaticDownloadListener listener) {
        try {
            JSONObject page = new JSONObject();
            page.put("bookmark", entry.isBookmarked() ? 1 : 0);
            page.put("bookmark_date", entry.getBookmarkDate());
            page.put("note", entry.getNote() != null ? entry.getNote() : "");
            page.put("note_date", entry.getNoteDate());
            page.put("video", entry.getVideoState());
            page.put("video_date", entry.getVideoDate());
            if (entry.getVideoState() == 1) {
                String pdf = entry.getPdfName();
                File video = new File(PDFController.getInstance().getDocumentMediaPath(context, pdf)
                        + pdf.substring(0, pdf.lastIndexOf('.')) + "_" + entry.getPageNum() + ".mp4");
                JSONObject res = video.exists() ? WebserviceController.getNewInstance().uploadFile(DataHolder.mBaseUrl
                        + context.getString(R.string.upload_attachment, URLEncoder.encode(entry.getIssue().getLastIssueHash(), "utf-8"), entry.getPageNum()), video) : null;
                if (res == null || res.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) != 0) {
                    listener.onProgressUpdate(0, -2);
                    return null;
                }
                page.put("video_url", res.optString("url"));
            }
            return page;
        } catch (Exception e) {
            listener.onProgressUpdate(0, -2);
            return null;
        }
    }

    /** Sends {issue hash: {page: attachment}} and, when the server takes it, marks those issues synced. */
    public static void synchronizeAttachments(Context context, JSONObject postParams) {
        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("data", Base64.encode(postParams.toString().getBytes()));
            JSONObject res = WebserviceController.getNewInstance().callWebService(DataHolder.mBaseUrl
                    + context.getString(R.string.sync_attachments), true, args);
            if (res == null || res.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) != 0) return;
            long syncDate = res.optLong("sync_date", System.currentTimeMillis());
            for (Iterator<String> hashes = postParams.keys(); hashes.hasNext(); ) {
                IssuesController.updateLastSyncDate(context, hashes.next(), syncDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Records a page video (videoStatus 1) or its deletion (-1). */
    public static void addUpdateAttachmentVideo(Context context, String pdfName, int page, String prodTitle, String issueTitle,
                                                String prodCode, int videoStatus, long date) {
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null) return;
        adapter.addUpdateAttachmentVideo(pdfName, page, prodTitle, issueTitle, prodCode, videoStatus, date);
        adapter.close();
    }
}
