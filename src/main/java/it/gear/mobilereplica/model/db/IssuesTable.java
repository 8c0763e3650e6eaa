/*
 * Maps Issue objects to and from the Issues SQLite table. toValues and fromCursor convert in each
 * direction, query runs a filtered, newest-first select through fromCursor, and the static helpers
 * build on these three for inserts, updates, lookups, counts and the shelf listings. COLUMNS
 * drives both the CREATE statement and addMissingColumns, so a column added there is created in
 * new tables and appended to old ones. Every method works on a SQLiteDatabase that the caller has
 * already opened, and the class keeps no state of its own.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per downloaded issue, keyed by ID (the PDF file name without its extension). Dates are stored as
 * milliseconds; a LastOpenedDate of 0 means the issue was never opened.
 */
public class IssuesTable {

    /**
     * Package-visible and used by every statement here, so other database code can refer to the
     * same table name.
     */
    static String TABLE_NAME = "Issues";

    /**
     * These strings are the stored SQL column names, several of them Italian; renaming one makes
     * reads miss the existing column, and str and num then return null or 0.
     */
    private static final String ID = "ID";
    private static final String TITLE = "Titolo";
    private static final String COVER = "Copertina";
    private static final String PDF_NAME = "NomePdf";
    private static final String LAST_ISSUE_HASH = "LastIssueHash";
    private static final String LAST_SYNC_DATE = "LastSyncDate";
    private static final String PROD_CODE = "ProdCode";
    private static final String PROD_TITLE = "ProdTitle";
    private static final String PROD_CRC = "ProdCrc";
    private static final String PROD_HASH = "ProdHash";
    private static final String ISSUE_VERSION = "IssueVersion";
    private static final String LAST_OPENED_DATE = "LastOpenedDate";
    private static final String LAST_OPENED_PAGE = "LastOpenedPage";
    private static final String ISSUE_END_DATE = "IssueEndDate";
    private static final String ISSUE_DATE = "IssueDate";
    private static final String ISSUE_COUNTRY = "IssueCountry";
    private static final String CATEGORY = "Category";
    private static final String CATEGORY_CODE = "CategoryCode";
    private static final String CATEGORY_COLOR = "CategoryColor";
    private static final String CATEGORY_ID = "CategoryId";
    private static final String AREA_ID = "AreaId";
    private static final String URI = "Uri";

    /** Every column after ID with its SQL type, in table order. */
    private static final String[][] COLUMNS = {
            {TITLE, "TEXT"}, {COVER, "BLOB"}, {PDF_NAME, "TEXT"}, {LAST_ISSUE_HASH, "TEXT"}, {LAST_SYNC_DATE, "INTEGER"},
            {PROD_CODE, "TEXT"}, {PROD_TITLE, "TEXT"}, {PROD_CRC, "TEXT"}, {PROD_HASH, "TEXT"}, {"Sku", "TEXT"},
            {"Signature", "TEXT"}, {"AsyncKeyData", "INTEGER"}, {"OnlyShop", "INTEGER"}, {"Reserved", "INTEGER"},
            {"PdfUrl", "TEXT"}, {"PdfSize", "INTEGER"}, {"ImageUrl", "TEXT"}, {"CoverFileName", "TEXT"}, {"CoverCrc", "TEXT"},
            {ISSUE_DATE, "INTEGER"}, {ISSUE_END_DATE, "INTEGER"}, {"DownloadDate", "INTEGER"}, {LAST_OPENED_DATE, "INTEGER"},
            {LAST_OPENED_PAGE, "INTEGER"}, {ISSUE_VERSION, "TEXT"}, {"IssueVersionToShow", "TEXT"}, {ISSUE_COUNTRY, "TEXT"},
            {CATEGORY, "TEXT"}, {CATEGORY_CODE, "TEXT"}, {CATEGORY_COLOR, "TEXT"}, {CATEGORY_ID, "INTEGER"}, {"Area", "TEXT"},
            {AREA_ID, "INTEGER"}, {"RenderStyle", "INTEGER"}, {URI, "TEXT"}, {"Commands", "TEXT"}, {"Description", "TEXT"},
            {"BackgroundUrl", "TEXT"}, {"Share", "INTEGER"}, {"Is360", "INTEGER"}, {"HasAttachments", "INTEGER"},
            {"FrontCoverCount", "INTEGER"}, {"SamplePages", "INTEGER"}, {"SortOrder", "INTEGER"}, {"IssueOrder", "TEXT"},
            {"IssueNumber", "TEXT"}, {"IssueYear", "TEXT"}, {"IssueTitleSuffix", "TEXT"}};

    /**
     * Built once from COLUMNS: ID first as the text primary key, then every COLUMNS entry in
     * order.
     */
    static final String ISSUES_CREATE_ENTRIES;

    static {
        // Static initializers run in textual order, so COLUMNS must stay declared above this block
        // or it would still be null here.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID + " TEXT PRIMARY KEY");
        // Produces "CREATE TABLE IF NOT EXISTS Issues (ID TEXT PRIMARY KEY, Titolo TEXT, Copertina
        // BLOB, ...)".
        for (String[] c : COLUMNS) sql.append(", ").append(c[0]).append(' ').append(c[1]);
        ISSUES_CREATE_ENTRIES = sql.append(")").toString();
    }

    /** Adds the columns that an older table lacks, then closes the cursor. */
    static void addMissingColumns(SQLiteDatabase db, Cursor cur) {
        // With no cursor nothing is altered and there is nothing to close.
        if (cur == null) return;
        for (String[] c : COLUMNS) {
            // The check only sees the columns the cursor selected, so the cursor has to come from
            // a query that returns every column of the table.
            if (cur.getColumnIndex(c[0]) == -1) {
                // SQLite appends the new column at the end and fills it with NULL in existing
                // rows, which the read helpers turn into null, 0 or false.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + c[0] + " " + c[1]);
            }
        }
        cur.close();
    }

    /** Copies the rows of the old Fascicoli table (same key, title, cover and file name columns). */
    static void migrateFromOldVersion(SQLiteDatabase db) {
        // rawQuery throws if Fascicoli does not exist, so this must only run when the old table is
        // present.
        Cursor cur = db.rawQuery("SELECT * FROM Fascicoli", null);
        if (cur == null) return;
        while (cur.moveToNext()) {
            ContentValues values = new ContentValues();
            // Only these five columns carry over; any of them absent from the old table is
            // skipped.
            for (String column : new String[]{ID, TITLE, COVER, PDF_NAME, LAST_ISSUE_HASH}) {
                int index = cur.getColumnIndex(column);
                if (index == -1) continue;
                // Blobs keep their bytes so the cover image survives; every other type is copied
                // as a string.
                if (cur.getType(index) == Cursor.FIELD_TYPE_BLOB) values.put(column, cur.getBlob(index));
                else values.put(column, cur.getString(index));
            }
            // 0 marks the migrated rows as never opened, which countProductUnopenedIssues counts.
            values.put(LAST_OPENED_DATE, 0);
            // A plain insert: a row whose ID already exists is not added, and insert returns -1
            // instead of throwing.
            db.insert(TABLE_NAME, null, values);
        }
        cur.close();
    }

    /**
     * Writes a value for every column, including NULL for null getters, so a REPLACE or update
     * built from it overwrites all of them.
     */
    private static ContentValues toValues(Issue i) {
        ContentValues v = new ContentValues();
        v.put(ID, i.getId());
        v.put(TITLE, i.getIssueTitle());
        v.put(COVER, i.getCover());
        v.put(PDF_NAME, i.getPdfFileName());
        v.put(LAST_ISSUE_HASH, i.getLastIssueHash());
        // time turns a null Date into a SQL NULL rather than 0.
        v.put(LAST_SYNC_DATE, time(i.getLastSyncDate()));
        v.put(PROD_CODE, i.getProdCode());
        v.put(PROD_TITLE, i.getProdTitle());
        v.put(PROD_CRC, i.getProdCRC());
        v.put(PROD_HASH, i.getProdHash());
        v.put("Sku", i.getSku());
        v.put("Signature", i.getSignature());
        v.put("AsyncKeyData", i.getAsyncKeyData());
        // Booleans are stored as 1 or 0 and read back by fromCursor through num(...) > 0.
        v.put("OnlyShop", i.isOnlyShop());
        v.put("Reserved", i.isReserved());
        v.put("PdfUrl", i.getPdfUrl());
        v.put("PdfSize", i.getPdfSize());
        v.put("ImageUrl", i.getImageUrl());
        v.put("CoverFileName", i.getCoverFileName());
        v.put("CoverCrc", i.getCoverCrc());
        v.put(ISSUE_DATE, time(i.getIssueDate()));
        v.put(ISSUE_END_DATE, time(i.getIssueEndDate()));
        v.put("DownloadDate", time(i.getDownloadDate()));
        // Unlike the other dates, a null last-opened date is stored as 0, the value that means
        // never opened.
        v.put(LAST_OPENED_DATE, i.getLastOpenedDate() != null ? i.getLastOpenedDate().getTime() : 0);
        v.put(LAST_OPENED_PAGE, i.getLastOpenedPage());
        v.put(ISSUE_VERSION, i.getIssueVersion());
        v.put("IssueVersionToShow", i.getIssueVersionToShow());
        v.put(ISSUE_COUNTRY, i.getIssueCountry());
        v.put(CATEGORY, i.getCategory());
        v.put(CATEGORY_CODE, i.getCategoryCode());
        v.put(CATEGORY_COLOR, i.getCategoryColor());
        v.put(CATEGORY_ID, i.getCategoryId());
        v.put("Area", i.getArea());
        v.put(AREA_ID, i.getAreaId());
        // Stored as the enum ordinal, and fromCursor maps it back with values()[n], so the order
        // of RenderStyle's constants must never change.
        v.put("RenderStyle", i.getRenderStyle() != null ? i.getRenderStyle().ordinal() : null);
        v.put(URI, i.getUri());
        v.put("Commands", i.getCommands());
        v.put("Description", i.getDescription());
        v.put("BackgroundUrl", i.getBackgroundUrl());
        v.put("Share", i.isShare());
        v.put("Is360", i.is360());
        v.put("HasAttachments", i.isHasAttachments());
        v.put("FrontCoverCount", i.getFrontCoverCount());
        v.put("SamplePages", i.getSamplePages());
        v.put("SortOrder", i.getOrder());
        v.put("IssueOrder", i.getIssueOrder());
        v.put("IssueNumber", i.getIssueNumber());
        v.put("IssueYear", i.getIssueYear());
        v.put("IssueTitleSuffix", i.getIssueTitleSuffix());
        return v;
    }

    /**
     * Milliseconds since the epoch, or null so that ContentValues stores NULL.
     */
    private static Long time(Date d) {
        return d != null ? d.getTime() : null;
    }

    /**
     * A column absent from the cursor and a NULL value both yield null.
     */
    private static Date date(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index == -1 || c.isNull(index) ? null : new Date(c.getLong(index));
    }

    /**
     * A missing column gives null; a NULL value also comes back as null from getString.
     */
    private static String str(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index == -1 ? null : c.getString(index);
    }

    /**
     * Missing and NULL both become 0, which also makes the boolean columns read as false.
     */
    private static int num(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index == -1 || c.isNull(index) ? 0 : c.getInt(index);
    }

    private static Issue fromCursor(Cursor c) {
        Issue i = new Issue();
        i.setId(str(c, ID));
        i.setIssueTitle(str(c, TITLE));
        // Read directly because the cover is a blob; a missing column gives null.
        i.setCover(c.getColumnIndex(COVER) == -1 ? null : c.getBlob(c.getColumnIndex(COVER)));
        i.setPdfFileName(str(c, PDF_NAME));
        i.setLastIssueHash(str(c, LAST_ISSUE_HASH));
        i.setLastSyncDate(date(c, LAST_SYNC_DATE));
        i.setProdCode(str(c, PROD_CODE));
        i.setProdTitle(str(c, PROD_TITLE));
        i.setProdCRC(str(c, PROD_CRC));
        i.setProdHash(str(c, PROD_HASH));
        i.setSku(str(c, "Sku"));
        i.setSignature(str(c, "Signature"));
        // Read as a long rather than through num, which returns an int.
        i.setAsyncKeyData(c.getColumnIndex("AsyncKeyData") == -1 ? 0 : c.getLong(c.getColumnIndex("AsyncKeyData")));
        i.setOnlyShop(num(c, "OnlyShop") > 0);
        i.setReserved(num(c, "Reserved") > 0);
        i.setPdfUrl(str(c, "PdfUrl"));
        i.setPdfSize(num(c, "PdfSize"));
        i.setImageUrl(str(c, "ImageUrl"));
        i.setCoverFileName(str(c, "CoverFileName"));
        i.setCoverCrc(str(c, "CoverCrc"));
        i.setIssueDate(date(c, ISSUE_DATE));
        i.setIssueEndDate(date(c, ISSUE_END_DATE));
        i.setDownloadDate(date(c, "DownloadDate"));
        Date opened = date(c, LAST_OPENED_DATE);
        // Never-opened rows get the epoch instead of null, so an issue loaded here always has a
        // last-opened date.
        i.setLastOpenedDate(opened != null ? opened : new Date(0));
        i.setLastOpenedPage(num(c, LAST_OPENED_PAGE));
        i.setIssueVersion(str(c, ISSUE_VERSION));
        i.setIssueVersionToShow(str(c, "IssueVersionToShow"));
        i.setIssueCountry(str(c, ISSUE_COUNTRY));
        i.setCategory(str(c, CATEGORY));
        i.setCategoryCode(str(c, CATEGORY_CODE));
        i.setCategoryColor(str(c, CATEGORY_COLOR));
        i.setCategoryId(num(c, CATEGORY_ID));
        i.setArea(str(c, "Area"));
        i.setAreaId(num(c, AREA_ID));
        int style = c.getColumnIndex("RenderStyle");
        // A NULL or absent style leaves the Issue's own default untouched.
        if (style != -1 && !c.isNull(style)) i.setRenderStyle(MRConstants.RenderStyle.values()[c.getInt(style)]);
        i.setUri(str(c, URI));
        i.setCommands(str(c, "Commands"));
        i.setDescription(str(c, "Description"));
        i.setBackgroundUrl(str(c, "BackgroundUrl"));
        i.setShare(num(c, "Share") > 0);
        i.setIs360(num(c, "Is360") > 0);
        i.setHasAttachments(num(c, "HasAttachments") > 0);
        i.setFrontCoverCount(num(c, "FrontCoverCount"));
        i.setSamplePages(num(c, "SamplePages"));
        i.setOrder(num(c, "SortOrder"));
        i.setIssueOrder(str(c, "IssueOrder"));
        i.setIssueNumber(str(c, "IssueNumber"));
        i.setIssueYear(str(c, "IssueYear"));
        i.setIssueTitleSuffix(str(c, "IssueTitleSuffix"));
        // Every row loaded from this table counts as downloaded and as a book; groupByProduct may
        // later turn the book flag off.
        i.setAlreadyDownloaded(true);
        i.setBook(true);
        return i;
    }

    /** The issues of a query, newest first; an empty array when none. */
    private static Issue[] query(SQLiteDatabase db, String where, String[] args) {
        List<Issue> issues = new ArrayList<Issue>();
        // A null projection selects every column; in DESC order SQLite puts rows with a NULL
        // IssueDate last, since NULL sorts lowest.
        Cursor c = db.query(TABLE_NAME, null, where, args, null, null, ISSUE_DATE + " DESC");
        if (c != null) {
            while (c.moveToNext()) issues.add(fromCursor(c));
            c.close();
        }
        // No rows, or a null cursor, gives an empty array rather than null.
        return issues.toArray(new Issue[0]);
    }

    /**
     * Because query sorts newest first, this is the newest match, or null when nothing matched.
     */
    private static Issue first(Issue[] issues) {
        return issues.length > 0 ? issues[0] : null;
    }

    static void insertIssue(SQLiteDatabase db, Issue issue) {
        ContentValues values = toValues(issue);
        // The download date is always set to now. CONFLICT_REPLACE swaps out any existing row with
        // the same ID entirely, so its old last-opened date is lost unless the Issue still carries
        // it.
        values.put("DownloadDate", System.currentTimeMillis());
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Rewrites the row, keeping when it was downloaded and last opened. */
    static void updateIssue(SQLiteDatabase db, Issue issue) {
        ContentValues values = toValues(issue);
        // Removed so that an update never moves the original download date.
        values.remove("DownloadDate");
        // Without this, toValues would write 0 and mark an opened issue as never opened; removing
        // the key keeps the stored date.
        if (issue.getLastOpenedDate() == null) values.remove(LAST_OPENED_DATE);
        // An ID with no row updates nothing; this never inserts.
        db.update(TABLE_NAME, values, ID + " = ?", new String[]{issue.getId()});
    }

    static Issue getIssue(SQLiteDatabase db, String id) {
        return first(query(db, ID + " = ?", new String[]{id}));
    }

    static Issue getIssueByHash(SQLiteDatabase db, String hash) {
        return first(query(db, LAST_ISSUE_HASH + " = ?", new String[]{hash}));
    }

    /** The issue whose id is the beacon's uuid without dashes, in any case. */
    static Issue getIssueBeacon(SQLiteDatabase db, String beaconId) {
        // Both sides are lowercased, so "ABC" and "abc" find the same row.
        return first(query(db, "LOWER(" + ID + ") = LOWER(?)", new String[]{beaconId}));
    }

    static ArrayList<String> getIssueId(SQLiteDatabase db) {
        ArrayList<String> ids = new ArrayList<String>();
        // Only the ID column is selected; rows come in no specified order.
        Cursor c = db.query(TABLE_NAME, new String[]{ID}, null, null, null, null, null);
        while (c.moveToNext()) ids.add(c.getString(0));
        c.close();
        return ids;
    }

    static Issue[] getProductIssues(SQLiteDatabase db, String prodCode) {
        return query(db, PROD_CODE + " = ?", new String[]{prodCode});
    }

    /** The issues of a product within the area, category and language filters ("-1": no filter). */
    static Issue[] getProductIssues(SQLiteDatabase db, String prodCode, String area, String category, String language) {
        List<String> args = new ArrayList<String>();
        args.add(prodCode);
        // Example: area "3", category "-1", language "it" gives "ProdCode = ? AND AreaId = ? AND
        // IssueCountry = ?" with arguments [prodCode, "3", "it"].
        String where = PROD_CODE + " = ?" + filters(args, area, category, language);
        return query(db, where, args.toArray(new String[0]));
    }

    /**
     * Appends each value to args in the same order as its placeholder, so args must already hold
     * the values of any earlier placeholders; returns "" when no filter applies.
     */
    private static String filters(List<String> args, String area, String category, String language) {
        StringBuilder where = new StringBuilder();
        String[][] filters = {{AREA_ID, area}, {CATEGORY_ID, category}, {ISSUE_COUNTRY, language}};
        for (String[] f : filters) {
            // Null and "-1" both mean "no filter" for that field.
            if (f[1] != null && !"-1".equals(f[1])) {
                where.append(" AND ").append(f[0]).append(" = ?");
                args.add(f[1]);
            }
        }
        return where.toString();
    }

    static Issue[] getExpiredIssues(SQLiteDatabase db) {
        // Rows with no end date never count as expired; the current time in milliseconds is passed
        // as a bound argument.
        return query(db, ISSUE_END_DATE + " IS NOT NULL AND " + ISSUE_END_DATE + " < ?", new String[]{String.valueOf(System.currentTimeMillis())});
    }

    static void deleteIssue(SQLiteDatabase db, String id) {
        // An ID with no row deletes nothing.
        db.delete(TABLE_NAME, ID + " = ?", new String[]{id});
    }

    /**
     * Picks the ContentValues.put overload from the value's runtime type; anything that is not a
     * Long or an Integer is cast to String, so another type throws ClassCastException, while null
     * writes NULL.
     */
    private static void set(SQLiteDatabase db, String column, Object value, String where, String... args) {
        ContentValues values = new ContentValues();
        if (value instanceof Long) values.put(column, (Long) value);
        else if (value instanceof Integer) values.put(column, (Integer) value);
        else values.put(column, (String) value);
        db.update(TABLE_NAME, values, where, args);
    }

    /**
     * date.getTime() boxes to a Long, so the Long branch of set is used; a null date throws before
     * anything is written.
     */
    static void updateLastOpenedDate(SQLiteDatabase db, String id, Date date) {
        set(db, LAST_OPENED_DATE, date.getTime(), ID + " = ?", id);
    }

    static void updateLastOpenedPage(SQLiteDatabase db, String id, int page) {
        set(db, LAST_OPENED_PAGE, page, ID + " = ?", id);
    }

    /**
     * Returns 0 both for an unknown ID and for a stored page of 0.
     */
    static int getLastOpenedPage(SQLiteDatabase db, String id) {
        Issue issue = getIssue(db, id);
        return issue != null ? issue.getLastOpenedPage() : 0;
    }

    /** When the issue was last opened (the epoch if never), or null if there is no such issue. */
    public static Date getLastOpenedDate(SQLiteDatabase db, String id) {
        // fromCursor has already turned a NULL date into the epoch, so only a missing issue gives
        // null.
        Issue issue = getIssue(db, id);
        return issue != null ? issue.getLastOpenedDate() : null;
    }

    public static int countProductUnopenedIssues(SQLiteDatabase db, String prodCode) {
        // NULL and 0 both count as unopened, covering rows added by ALTER TABLE and rows written
        // with the 0 marker.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + PROD_CODE + " = ? AND (" + LAST_OPENED_DATE
                + " IS NULL OR " + LAST_OPENED_DATE + " = 0)", new String[]{prodCode});
        // COUNT always returns one row; the moveToFirst check only guards the read.
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    /** Records the last sync of the attachments of an issue, known by its hash. */
    static void updateLastSyncDate(SQLiteDatabase db, String issueHash, long date) {
        set(db, LAST_SYNC_DATE, date, LAST_ISSUE_HASH + " = ?", issueHash);
    }

    static HashMap<String, Long> getIssuesSyncDate(SQLiteDatabase db) {
        HashMap<String, Long> dates = new HashMap<String, Long>();
        Cursor c = db.query(TABLE_NAME, new String[]{LAST_ISSUE_HASH, LAST_SYNC_DATE}, null, null, null, null, null);
        while (c.moveToNext()) dates.put(c.getString(0), c.isNull(1) ? 0L : c.getLong(1));
        c.close();
        return dates;
    }

    static long getMaxLastSyncDate(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT MAX(" + LAST_SYNC_DATE + ") FROM " + TABLE_NAME, null);
        // MAX returns NULL on an empty table or when every value is NULL, and that becomes 0.
        long max = c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        c.close();
        return max;
    }

    /**
     * Updates every issue of the product at once.
     */
    static void updateIssuesProductTitle(SQLiteDatabase db, String prodCode, String title) {
        set(db, PROD_TITLE, title, PROD_CODE + " = ?", prodCode);
    }

    static void updateIssuesProductInfo(SQLiteDatabase db, String prodCode, String title, String crc, String category, String categoryCode, String categoryColor) {
        ContentValues values = new ContentValues();
        values.put(PROD_TITLE, title);
        values.put(PROD_CRC, crc);
        values.put(CATEGORY, category);
        values.put(CATEGORY_CODE, categoryCode);
        values.put(CATEGORY_COLOR, categoryColor);
        // One update rewrites all five columns on every row of the product; null arguments store
        // NULL.
        db.update(TABLE_NAME, values, PROD_CODE + " = ?", new String[]{prodCode});
    }

    static String getProductCRC(SQLiteDatabase db, String prodCode) {
        // Takes the CRC stored on the product's newest issue; null when the product has no issues.
        Issue issue = first(getProductIssues(db, prodCode));
        return issue != null ? issue.getProdCRC() : null;
    }

    /** True when every stored issue of the product knows the product's hash. */
    static boolean isProductHashHandled(SQLiteDatabase db, String prodCode) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + PROD_CODE + " = ? AND (" + PROD_HASH
                + " IS NULL OR " + PROD_HASH + " = '')", new String[]{prodCode});
        // A product with no stored issues also counts 0 and is reported as handled.
        boolean handled = c.moveToFirst() && c.getInt(0) == 0;
        c.close();
        return handled;
    }

    static void updateIssuesProductHash(SQLiteDatabase db, String prodHash, String prodCode) {
        set(db, PROD_HASH, prodHash, PROD_CODE + " = ?", prodCode);
    }

    static byte[] getIssueCover(SQLiteDatabase db, String id) {
        Cursor c = db.query(TABLE_NAME, new String[]{COVER}, ID + " = ?", new String[]{id}, null, null, null);
        // Null when no row has that ID.
        byte[] cover = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        return cover;
    }

    static boolean doesUriExist(SQLiteDatabase db, String uri) {
        // Builds a full Issue for every match only to test whether any exists.
        return query(db, URI + " = ?", new String[]{uri}).length > 0;
    }

    /** All issues, or null when there are none; locked (reserved) ones only when asked. */
    static Issue[] getAllIssues(SQLiteDatabase db, boolean showLocked) {
        // A NULL Reserved value counts as not locked.
        Issue[] issues = showLocked ? query(db, null, null) : query(db, "Reserved IS NULL OR Reserved = 0", null);
        // Returns null instead of an empty array, so callers must check for null.
        return issues.length > 0 ? issues : null;
    }

    /** The shelf's first level for the products in a quoted list ('A','B'), as from a beacon's filters. */
    static Issue[] getLibraryLevel1Issues(SQLiteDatabase db, int level, String filterList) {
        List<String> codes = new ArrayList<String>();
        StringBuilder marks = new StringBuilder();
        // Example: "'A', 'B'" splits into "'A'" and " 'B'", which become A and B, with
        // placeholders "?,?". An empty list still yields one empty code.
        for (String code : filterList.split(",")) {
            codes.add(code.trim().replaceAll("^'|'$", ""));
            marks.append(marks.length() > 0 ? ",?" : "?");
        }
        // The codes are bound as arguments, not pasted into the SQL; only the question marks are
        // built from the input.
        return groupByProduct(level, query(db, PROD_CODE + " IN (" + marks + ")", codes.toArray(new String[0])));
    }

    /** The shelf's first level within the area, category and language filters ("-1": no filter). */
    static Issue[] getLibraryLevel1Issues(SQLiteDatabase db, int level, String area, String category, String language) {
        List<String> args = new ArrayList<String>();
        String where = filters(args, area, category, language);
        // filters begins its output with " AND ", which is cut off here. When no filter applies
        // the where clause is null and every row is returned.
        return groupByProduct(level, query(db, where.isEmpty() ? null : where.substring(" AND ".length()), args.toArray(new String[0])));
    }

    /**
     * With one library level every issue is a book; otherwise a product with several issues stands as one entry
     * (its newest issue, not a book) that counts them.
     */
    private static Issue[] groupByProduct(int level, Issue[] issues) {
        // With one level each row stays as it is, already marked as a book by fromCursor.
        if (level == 1) return issues;
        // LinkedHashMap keeps first-seen order. Since query lists the newest issues first, get(0)
        // is each product's newest issue, and products keep the order of their newest issues.
        Map<String, List<Issue>> byProduct = new LinkedHashMap<String, List<Issue>>();
        for (Issue issue : issues) {
            // Issues without a product code are keyed by their own ID, so each one stays a
            // separate entry.
            String key = issue.getProdCode() != null ? issue.getProdCode() : issue.getId();
            if (!byProduct.containsKey(key)) byProduct.put(key, new ArrayList<Issue>());
            byProduct.get(key).add(issue);
        }
        List<Issue> out = new ArrayList<Issue>();
        for (List<Issue> product : byProduct.values()) {
            Issue entry = product.get(0);
            // Example: a product with three issues becomes one entry, its newest issue, with book
            // false and a count of 3; a product with one issue stays a book.
            if (product.size() > 1) {
                // This changes the Issue objects returned by query, which are created fresh on
                // every call.
                entry.setBook(false);
                entry.setBooksCount(product.size());
            }
            out.add(entry);
        }
        return out.toArray(new Issue[0]);
    }

    static HashMap<String, String> getIssuesVersion(SQLiteDatabase db) {
        HashMap<String, String> versions = new HashMap<String, String>();
        Cursor c = db.query(TABLE_NAME, new String[]{LAST_ISSUE_HASH, ISSUE_VERSION}, null, null, null, null, null);
        while (c.moveToNext()) versions.put(c.getString(0), c.getString(1));
        c.close();
        return versions;
    }

    static List<String> getIssuesCategories(SQLiteDatabase db) {
        List<String> categories = new ArrayList<String>();
        // Distinct non-null categories, sorted by Category.
        Cursor c = db.query(true, TABLE_NAME, new String[]{CATEGORY}, CATEGORY + " IS NOT NULL", null, null, null, CATEGORY, null);
        while (c.moveToNext()) categories.add(c.getString(0));
        c.close();
        return categories;
    }
}
