/*
 * Stores per-page bookmarks, notes and video flags for each PDF in one SQLite table, and reads
 * them back for display, search and sync. The three addUpdate methods share one upsert pattern:
 * find the first row matching the PDF name and page, update only their own value and date if
 * found, or insert a full row with the PDF metadata. Readers either return raw rows or merge
 * several rows of one page into a single PageAttachments. Readers return null rather than an empty
 * collection when nothing matches. addMissingColumns must run on an existing table before any
 * query names the later-added columns.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

final class AttachmentsTable {

    static String TABLE_NAME = "Attachments";

    private static final String INTEGER = " INTEGER";
    private static final String DATE = " DATE";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * These column names are also spelled out literally in the raw SQL of getAttachmentsToSync, so
     * renaming one here means changing that string too.
     */
    private static final String ATTACHMENTS_ID = "id";
    private static final String ATTACHMENTS_PAGE_NUM = "PageNum";
    private static final String ATTACHMENTS_NOTE = "Note";
    private static final String ATTACHMENTS_IS_BOOKMARKED = "IsBookmarked";
    private static final String ATTACHMENTS_PDF_TITLE = "PdfTitle";
    private static final String ATTACHMENTS_PDF_NUM_YEAR = "PdfnumYear";
    private static final String ATTACHMENTS_PDF_NAME = "PdfName";
    private static final String ATTACHMENTS_DATE = "AttachmentDate";
    private static final String ATTACHMENTS_PDF_CODE = "PdfCode";
    private static final String ATTACHMENTS_CUTS_JSON = "AttachmentCutsJson";
    private static final String ATTACHMENTS_NOTE_DATE = "NoteDate";
    private static final String ATTACHMENTS_VIDEO_DATE = "VideoDate";
    private static final String ATTACHMENTS_VIDEO = "Video";

    /**
     * Adds each of four later columns the cursor does not expose; getColumnIndex returns -1 for a
     * column absent from the cursor's projection. The cursor is closed here, so the caller must
     * not use it afterwards, and a null cursor does nothing.
     */
    static void addMissingColumns(SQLiteDatabase db, Cursor cur) {
        if (cur != null) {
            if (cur.getColumnIndex(ATTACHMENTS_CUTS_JSON) == -1) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_CUTS_JSON + TEXT_TYPE);
            }
            if (cur.getColumnIndex(ATTACHMENTS_VIDEO) == -1) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_VIDEO + INTEGER);
            }
            if (cur.getColumnIndex(ATTACHMENTS_NOTE_DATE) == -1) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_NOTE_DATE + DATE);
            }
            if (cur.getColumnIndex(ATTACHMENTS_VIDEO_DATE) == -1) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_VIDEO_DATE + DATE);
            }
            cur.close();
        }
    }

    /**
     * Upsert for the bookmark flag: an existing row for the page keeps its note and video values
     * and only gets the flag and date, so one row can carry all three attachments. Any exception
     * is printed and swallowed, so a failed write is not visible to the caller.
     */
    static void addUpdateBookmark(SQLiteDatabase db, int page, String pdfName, String pdfTitle, String pdfnumYear, String pdfCode, boolean status, long date) {

        try {
            int rowID = -1;
            // The name is matched with "=", as the readers do, so they find the same rows.
            Cursor cur = db.query(TABLE_NAME,
                    new String[]{ATTACHMENTS_ID},
                    ATTACHMENTS_PDF_NAME + " = ? AND " + ATTACHMENTS_PAGE_NUM + " = ?",
                    new String[]{pdfName, page + ""},
                    null, null, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    rowID = cur.getInt(cur.getColumnIndex(ATTACHMENTS_ID));
                }
                cur.close();
            }

            ContentValues values = new ContentValues();

            // A row id of 0 or less, including the -1 left when no row matched, is treated as "no
            // row", which leads to an insert.
            if (rowID > 0) {
                // ContentValues stores the boolean, which SQLite keeps as 1 or 0, matching the ">
                // 0" tests in the readers.
                values.put(ATTACHMENTS_IS_BOOKMARKED, status);
                values.put(ATTACHMENTS_DATE, date);
                db.update(
                        TABLE_NAME,
                        values,
                        ATTACHMENTS_ID + " = ?",
                        new String[]{rowID + ""}
                );
            } else {
                values.put(ATTACHMENTS_IS_BOOKMARKED, status);
                values.put(ATTACHMENTS_DATE, date);
                values.put(ATTACHMENTS_PAGE_NUM, page);
                values.put(ATTACHMENTS_PDF_NAME, pdfName);
                values.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
                values.put(ATTACHMENTS_PDF_NUM_YEAR, pdfnumYear);
                values.put(ATTACHMENTS_PDF_CODE, pdfCode);
                db.insert(
                        TABLE_NAME,
                        null,
                        values);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one row for this page and name has a positive bookmark flag; the page is
     * inlined as an integer and the name is quoted with sqlEscapeString.
     */
    static boolean doesBookmarkExists(SQLiteDatabase db, int page, String pdfName) {
        boolean ret = false;
        Cursor cur = db.query(TABLE_NAME,
                new String[]{ATTACHMENTS_PAGE_NUM},
                ATTACHMENTS_PAGE_NUM + " = " + page + " AND " + ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(pdfName) + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0",
                null, null, null, null);
        if (cur != null) {
            if (cur.getCount() > 0) {
                ret = true;
            }
            cur.close();
        }
        return ret;
    }

    /**
     * Returns only page numbers, one per bookmarked row, in the order SQLite yields them, or null
     * when there are none.
     */
    static PageAttachments[] getAllBookmarks(SQLiteDatabase db, String pdfName) {
        PageAttachments bookmarks[] = null;
        Cursor cur = db.query(TABLE_NAME,
                new String[]{ATTACHMENTS_PAGE_NUM},
                ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(pdfName) + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0",
                null, null, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                bookmarks = new PageAttachments[cur.getCount()];
                for (int i = 0; i < cur.getCount(); i++) {
                    bookmarks[i] = new PageAttachments();
                    bookmarks[i].setPageNum(cur.getInt(cur.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
                    cur.moveToNext();
                }
            }
            cur.close();
        }
        return bookmarks;
    }

    /**
     * Same upsert as addUpdateBookmark, but it writes only Note and NoteDate on an existing row,
     * leaving the bookmark and video values alone.
     */
    static void addUpdateNote(SQLiteDatabase db, int page, String note, String pdfName, String pdfTitle, String pdfnumYear, String pdfCode, long date) {

        try {
            int rowID = -1;
            Cursor cur = db.query(TABLE_NAME,
                    new String[]{ATTACHMENTS_ID},
                    ATTACHMENTS_PDF_NAME + " = ? AND " + ATTACHMENTS_PAGE_NUM + " = ?",
                    new String[]{pdfName, page + ""},
                    null, null, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    rowID = cur.getInt(cur.getColumnIndex(ATTACHMENTS_ID));
                }
                cur.close();
            }

            ContentValues values = new ContentValues();

            if (rowID > 0) {
                values.put(ATTACHMENTS_NOTE, note);
                values.put(ATTACHMENTS_NOTE_DATE, date);
                db.update(
                        TABLE_NAME,
                        values,
                        ATTACHMENTS_ID + " = ?",
                        new String[]{rowID + ""});
            } else {
                values.put(ATTACHMENTS_NOTE, note);
                values.put(ATTACHMENTS_NOTE_DATE, date);
                values.put(ATTACHMENTS_PAGE_NUM, page);
                values.put(ATTACHMENTS_PDF_NAME, pdfName);
                values.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
                values.put(ATTACHMENTS_PDF_NUM_YEAR, pdfnumYear);
                values.put(ATTACHMENTS_PDF_CODE, pdfCode);
                db.insert(
                        TABLE_NAME,
                        null,
                        values);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first non-null note for the page, or "" when none exists; if several rows match,
     * which one comes first is left to SQLite.
     */
    static String getPageNote(SQLiteDatabase db, String pdfName, int pageNum) {
        Cursor cur = db.query(
                TABLE_NAME,
                new String[]{ATTACHMENTS_NOTE},
                ATTACHMENTS_PAGE_NUM + " = " + pageNum + " AND " +
                        ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(pdfName) + " AND " +
                        ATTACHMENTS_NOTE + " IS NOT NULL",
                null, null, null, null
        );

        String note = "";
        if (cur != null) {
            if (cur.moveToFirst()) {
                note = cur.getString(cur.getColumnIndex(ATTACHMENTS_NOTE));
            }
            cur.close();
        }
        return note;
    }

    /**
     * Rows come sorted by page, and rows sharing a page are folded into one entry. For example,
     * page 3 with one row bookmarked and another holding note "x" yields one entry with both.
     * Returns null when nothing matches.
     */
    static Vector<PageAttachments> getNotesAndBookmarks(SQLiteDatabase db, String pdfName) {
        Cursor cur = db.query(
                TABLE_NAME,
                new String[]{ATTACHMENTS_PAGE_NUM, ATTACHMENTS_IS_BOOKMARKED, ATTACHMENTS_NOTE, ATTACHMENTS_VIDEO},
                ATTACHMENTS_PDF_NAME + " = ? AND (" +
                        ATTACHMENTS_NOTE + " IS NOT NULL OR " + ATTACHMENTS_IS_BOOKMARKED + " > 0 OR " + ATTACHMENTS_VIDEO + " == 1)",
                new String[]{pdfName}, null, null, ATTACHMENTS_PAGE_NUM);

        boolean inserted;
        int number;
        Vector<PageAttachments> notesAndBookmarks = null;

        if (cur != null) {
            if (cur.moveToFirst()) {
                notesAndBookmarks = new Vector<>();
                for (int i = 0; i < cur.getCount(); i++) {
                    inserted = false;
                    number = cur.getInt(cur.getColumnIndex(ATTACHMENTS_PAGE_NUM));
                    // Linear scan of the entries built so far; at most one entry per page exists,
                    // because a match sets inserted and stops a second entry from being added.
                    for (int j = 0; j < notesAndBookmarks.size(); j++) {
                        if (notesAndBookmarks.get(j).getPageNum() == number) {
                            String note = cur.getString(cur.getColumnIndex(ATTACHMENTS_NOTE));
                            // A later empty or null note never overwrites one already merged, and
                            // the flags are only ever raised, never cleared.
                            if (note != null && !note.equals("")) {
                                notesAndBookmarks.get(j).setNote(note);
                            }
                            if (cur.getInt(cur.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0) {
                                notesAndBookmarks.get(j).setBookmarked(true);
                            }
                            if (cur.getInt(cur.getColumnIndex(ATTACHMENTS_VIDEO)) == 1) {
                                notesAndBookmarks.get(j).setVideoState(1);
                            }
                            inserted = true;
                        }
                    }
                    if (!inserted) {
                        // The first row of a page is copied as is, so its note may be null and its
                        // video state is the raw column value.
                        PageAttachments na = new PageAttachments();
                        na.setPageNum(number);
                        na.setNote(cur.getString(cur.getColumnIndex(ATTACHMENTS_NOTE)));
                        na.setBookmarked(cur.getInt(cur.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
                        na.setVideoState(cur.getInt(cur.getColumnIndex(ATTACHMENTS_VIDEO)));
                        notesAndBookmarks.add(na);
                    }
                    cur.moveToNext();
                }
            }
            cur.close();
        }
        return notesAndBookmarks;
    }

    /**
     * Groups by PDF name and page, so each result is one page of one PDF. group_concat joins the
     * values of the grouped rows with commas and skips NULLs: notes "a" and "b" on two rows come
     * back as "a,b". Plain columns such as the date come from one row of the group, chosen by
     * SQLite. Results are ordered by name, then newest date first. Returns null when empty.
     */
    static PageAttachments[] getAllNotesAndBookmarks(SQLiteDatabase db) {

        PageAttachments notesAndBookmarks[] = null;

        Cursor cur = db.query(
                TABLE_NAME,
                new String[]{ATTACHMENTS_PDF_NAME, ATTACHMENTS_PDF_TITLE, ATTACHMENTS_PDF_NUM_YEAR, ATTACHMENTS_PAGE_NUM, ATTACHMENTS_PDF_CODE,
                        "group_concat(" + ATTACHMENTS_IS_BOOKMARKED + ") AS " + ATTACHMENTS_IS_BOOKMARKED, "group_concat(" + ATTACHMENTS_NOTE + ") AS " + ATTACHMENTS_NOTE,
                        ATTACHMENTS_DATE,
                        "group_concat(" + ATTACHMENTS_VIDEO + ") AS " + ATTACHMENTS_VIDEO},
                ATTACHMENTS_NOTE + " IS NOT NULL OR " + ATTACHMENTS_IS_BOOKMARKED + " > 0 OR " + ATTACHMENTS_VIDEO + " == 1",
                null, ATTACHMENTS_PDF_NAME + ", " + ATTACHMENTS_PAGE_NUM, null,
                ATTACHMENTS_PDF_NAME + " ASC, " + ATTACHMENTS_DATE + " DESC");

        if (cur != null) {
            if (cur.moveToFirst()) {
                notesAndBookmarks = new PageAttachments[cur.getCount()];
                for (int i = 0; i < cur.getCount(); i++) {
                    notesAndBookmarks[i] = new PageAttachments();
                    notesAndBookmarks[i].setPageNum(cur.getInt(cur.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
                    notesAndBookmarks[i].setNote(cur.getString(cur.getColumnIndex(ATTACHMENTS_NOTE)));
                    notesAndBookmarks[i].setBookmarked(cur.getInt(cur.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
                    notesAndBookmarks[i].setPdfName(cur.getString(cur.getColumnIndex(ATTACHMENTS_PDF_NAME)));
                    notesAndBookmarks[i].setPdfTitle(cur.getString(cur.getColumnIndex(ATTACHMENTS_PDF_TITLE)));
                    notesAndBookmarks[i].setBookmarkDate(cur.getLong(cur.getColumnIndex(ATTACHMENTS_DATE)));
                    notesAndBookmarks[i].setVideoState(cur.getInt(cur.getColumnIndex(ATTACHMENTS_VIDEO)));
                    cur.moveToNext();
                }
            }
            cur.close();
        }
        return notesAndBookmarks;
    }

    /**
     * Same grouping and mapping as getAllNotesAndBookmarks, filtered by a case-insensitive (for
     * ASCII) LIKE on title, number/year or note. sqlEscapeString wraps the term in quotes and
     * doubles inner quotes, then every single quote is stripped, so the term fits inside the
     * '%...%' literal: "l'anno" searches for "lanno". A % or _ in the term still acts as a
     * wildcard.
     */
    static PageAttachments[] searchNotesAndBookmarks(SQLiteDatabase db, String search) {

        PageAttachments notesAndBookmarks[] = null;

        Cursor cur = db.query(
                TABLE_NAME,
                new String[]{ATTACHMENTS_PDF_NAME, ATTACHMENTS_PDF_TITLE, ATTACHMENTS_PDF_NUM_YEAR, ATTACHMENTS_PAGE_NUM, ATTACHMENTS_PDF_CODE,
                        "group_concat(" + ATTACHMENTS_IS_BOOKMARKED + ") AS " + ATTACHMENTS_IS_BOOKMARKED, "group_concat(" + ATTACHMENTS_NOTE + ") AS " + ATTACHMENTS_NOTE,
                        ATTACHMENTS_DATE,
                        "group_concat(" + ATTACHMENTS_VIDEO + ") AS " + ATTACHMENTS_VIDEO},
                "(" + ATTACHMENTS_NOTE + " IS NOT NULL OR " + ATTACHMENTS_IS_BOOKMARKED + " > 0 OR " + ATTACHMENTS_VIDEO + " == 1) " +
                        "AND (" + ATTACHMENTS_PDF_TITLE + " LIKE " + "'%" + DatabaseUtils.sqlEscapeString(search).replace("'", "") + "%' OR " +
                        ATTACHMENTS_PDF_NUM_YEAR + " LIKE " + "'%" + DatabaseUtils.sqlEscapeString(search).replace("'", "") + "%' OR " +
                        ATTACHMENTS_NOTE + " LIKE " + "'%" + DatabaseUtils.sqlEscapeString(search).replace("'", "") + "%')",
                null, ATTACHMENTS_PDF_NAME + ", " + ATTACHMENTS_PAGE_NUM, null,
                ATTACHMENTS_PDF_NAME + " ASC, " + ATTACHMENTS_DATE + " DESC");

        if (cur != null) {
            if (cur.moveToFirst()) {
                notesAndBookmarks = new PageAttachments[cur.getCount()];
                for (int i = 0; i < cur.getCount(); i++) {
                    notesAndBookmarks[i] = new PageAttachments();
                    notesAndBookmarks[i].setPageNum(cur.getInt(cur.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
                    notesAndBookmarks[i].setNote(cur.getString(cur.getColumnIndex(ATTACHMENTS_NOTE)));
                    notesAndBookmarks[i].setBookmarked(cur.getInt(cur.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
                    notesAndBookmarks[i].setPdfName(cur.getString(cur.getColumnIndex(ATTACHMENTS_PDF_NAME)));
                    notesAndBookmarks[i].setPdfTitle(cur.getString(cur.getColumnIndex(ATTACHMENTS_PDF_TITLE)));
                    notesAndBookmarks[i].setBookmarkDate(cur.getLong(cur.getColumnIndex(ATTACHMENTS_DATE)));
                    notesAndBookmarks[i].setVideoState(cur.getInt(cur.getColumnIndex(ATTACHMENTS_VIDEO)));
                    cur.moveToNext();
                }
            }
            cur.close();
        }

        return notesAndBookmarks;

    }

    /**
     * Removes every row whose PdfName equals the given code, whatever it holds.
     */
    static void deleteFromAttachments(SQLiteDatabase db, String magCode) {
        db.delete(TABLE_NAME, ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(magCode), null);
    }

    /**
     * Same upsert as the others, writing Video and VideoDate. The lookup orders matches by Video,
     * then date, descending, so when a page has several rows the one already flagged for video, or
     * else the most recent, is updated.
     */
    static void addUpdateAttachmentVideo(SQLiteDatabase db, String pdfName, int page, String pdfTitle, String pdfnumYear, String pdfCode, int videoStatus, long date) {

        try {
            int rowID = -1;
            Cursor cur = db.query(TABLE_NAME,
                    new String[]{ATTACHMENTS_ID},
                    ATTACHMENTS_PDF_NAME + " = ? AND " + ATTACHMENTS_PAGE_NUM + " = ?",
                    new String[]{pdfName, page + ""},
                    null, null, ATTACHMENTS_VIDEO + " DESC, " + ATTACHMENTS_DATE + " DESC");

            if (cur != null) {
                if (cur.moveToFirst()) {
                    rowID = cur.getInt(cur.getColumnIndex(ATTACHMENTS_ID));
                }
                cur.close();
            }

            ContentValues values = new ContentValues();

            if (rowID > 0) {
                values.put(ATTACHMENTS_VIDEO, videoStatus);
                values.put(ATTACHMENTS_VIDEO_DATE, date);
                db.update(
                        TABLE_NAME,
                        values,
                        ATTACHMENTS_ID + " = ?",
                        new String[]{rowID + ""}
                );
            } else {
                values.put(ATTACHMENTS_VIDEO, videoStatus);
                values.put(ATTACHMENTS_VIDEO_DATE, date);
                values.put(ATTACHMENTS_PAGE_NUM, page);
                values.put(ATTACHMENTS_PDF_NAME, pdfName);
                values.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
                values.put(ATTACHMENTS_PDF_NUM_YEAR, pdfnumYear);
                values.put(ATTACHMENTS_PDF_CODE, pdfCode);
                db.insert(
                        TABLE_NAME,
                        null,
                        values);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True if any row for this page and name has Video exactly 1.
     */
    static boolean doesVideoExist(SQLiteDatabase db, String pdfName, int pageNum) {
        boolean exists = false;
        Cursor cur = db.query(
                TABLE_NAME,
                new String[]{ATTACHMENTS_VIDEO},
                ATTACHMENTS_PAGE_NUM + " = " + pageNum + " AND " +
                        ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(pdfName) + " AND " +
                        ATTACHMENTS_VIDEO + " = 1",
                null, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                exists = true;
            }
            cur.close();
        }
        return exists;
    }

    /**
     * Picks rows whose PDF has an issue row (joined on NomePdf) that has never been synced, or
     * whose bookmark, note or video date is later than LastSyncDate. A NULL attachment date makes
     * its comparison NULL, so it does not select the row on its own. Rows of one PDF and page are
     * merged into one entry carrying its Issue. The result is ordered by issue hash, then page, or
     * is null when empty.
     */
    static List<PageAttachments> getAttachmentsToSync(SQLiteDatabase db) {
        String qry = "SELECT PageNum,PdfName,IsBookmarked,AttachmentDate,Note,NoteDate,Video,VideoDate,LastIssueHash,LastSyncDate,Titolo FROM " +
                TABLE_NAME + " INNER JOIN " + IssuesTable.TABLE_NAME + " ON " +
                "NomePdf = " + ATTACHMENTS_PDF_NAME + " AND " +
                "(LastSyncDate IS NULL OR " +
                "(LastSyncDate < " + ATTACHMENTS_DATE + " OR " +
                "LastSyncDate < " + ATTACHMENTS_NOTE_DATE + " OR " +
                "LastSyncDate < " + ATTACHMENTS_VIDEO_DATE + ")) " +
                "ORDER BY LastIssueHash," + ATTACHMENTS_PAGE_NUM;
        Cursor cur = db.rawQuery(qry, null);

        List<PageAttachments> attachsToSync = null;
        if (cur != null) {
            if (cur.moveToFirst()) {
                attachsToSync = new ArrayList<>();
                for (int i = 0; i < cur.getCount(); i++) {
                    boolean inserted = false;
                    int number = cur.getInt(cur.getColumnIndex(ATTACHMENTS_PAGE_NUM));
                    for (int j = 0; j < attachsToSync.size(); j++) {
                        // Entries store the page already lowered by one, so the current row's page
                        // is lowered the same way before comparing: two rows for stored page 4
                        // both map to entry page 3 of the same PDF.
                        if (attachsToSync.get(j).getPageNum() == number - 1
                                && attachsToSync.get(j).getPdfName().equals(cur.getString(cur.getColumnIndex(ATTACHMENTS_PDF_NAME)))
                                ) {
                            String note = cur.getString(cur.getColumnIndex(ATTACHMENTS_NOTE));
                            // Each value is merged together with its own date, and only when
                            // present, so a later row without a note keeps the earlier note and
                            // its date.
                            if (StringUtils.isNotEmpty(note)) {
                                attachsToSync.get(j).setNote(note);
                                attachsToSync.get(j).setNoteDate(cur.getLong(cur.getColumnIndex(ATTACHMENTS_NOTE_DATE)));
                            }
                            if (cur.getInt(cur.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0) {
                                attachsToSync.get(j).setBookmarked(true);
                                attachsToSync.get(j).setBookmarkDate(cur.getLong(cur.getColumnIndex(ATTACHMENTS_DATE)));
                            }
                            // A non-zero video value counts here, while the other readers test for
                            // exactly 1.
                            if (cur.getInt(cur.getColumnIndex(ATTACHMENTS_VIDEO)) != 0) {
                                attachsToSync.get(j).setVideoState(1);
                                attachsToSync.get(j).setVideoDate(cur.getLong(cur.getColumnIndex(ATTACHMENTS_VIDEO_DATE)));
                            }
                            inserted = true;
                        }
                    }
                    if (!inserted) {
                        PageAttachments na = new PageAttachments();
                        // stored page numbers are shifted down by one for syncing
                        na.setPageNum(cur.getInt(cur.getColumnIndex(ATTACHMENTS_PAGE_NUM)) - 1);
                        na.setPdfName(cur.getString(cur.getColumnIndex(ATTACHMENTS_PDF_NAME)));
                        na.setBookmarked(cur.getInt(cur.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
                        na.setBookmarkDate(cur.getLong(cur.getColumnIndex(ATTACHMENTS_DATE)));
                        na.setNote(cur.getString(cur.getColumnIndex(ATTACHMENTS_NOTE)));
                        na.setNoteDate(cur.getLong(cur.getColumnIndex(ATTACHMENTS_NOTE_DATE)));
                        na.setVideoState(cur.getInt(cur.getColumnIndex(ATTACHMENTS_VIDEO)));
                        na.setVideoDate(cur.getLong(cur.getColumnIndex(ATTACHMENTS_VIDEO_DATE)));

                        // Only the first row of a page builds the Issue; merged rows for the same
                        // page share it.
                        Issue issue = new Issue();
                        issue.setLastIssueHash(cur.getString(cur.getColumnIndex("LastIssueHash")));
                        long lastSyncDate = cur.getLong(cur.getColumnIndex("LastSyncDate"));
                        // getLong returns 0 for a NULL LastSyncDate, so a never-synced issue gets
                        // a null Date instead of the epoch.
                        issue.setLastSyncDate(lastSyncDate > 0 ? new Date(lastSyncDate) : null);
                        issue.setIssueTitle(cur.getString(cur.getColumnIndex("Titolo")));
                        na.setIssue(issue);

                        attachsToSync.add(na);
                    }
                    cur.moveToNext();
                }
            }
            cur.close();
        }

        return attachsToSync;
    }

}
