package it.gear.mobilereplica.controller;

import android.content.Context;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.Common;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FTS controller class.
 */
public class FTSController {

    public static String sQuery;
    public static List<FTS> sFtsResult;
    public static final String ALARM_TYPE = "ALARM";

    /**
     * Extract and load FTS json file.
     *
     * @param context      : current context.
     * @param name         : document name.
     * @param language     : document language.
     * @param user         : selected user.
     * @param groupId      : selected item group id.
     * @param isOldVersion : indicate also type = X but old version.
     * @param isOnlyShop   : indicate if type = X but only shop view.
     */
    public static void extractIssueFTS(final Context context, final String name, final String language, String user, String groupId, boolean isOldVersion, boolean isOnlyShop) {
        String magazine_path = PDFController.getInstance().getAppPdfFolderPath(context, name);
        Document doc = new Document();
        try {
            Global.Init(context);
            openDocument(context, doc, magazine_path + name, user, groupId, isOldVersion, isOnlyShop);

            int count = doc.GetEmbedFilesCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    String fname = doc.GetEmbedFileName(i);
                    String fdest = context.getCacheDir() + File.separator + fname;
                    if (!isInsideFolder(context.getCacheDir(), new File(fdest)))
                        continue;
                    boolean ret = doc.GetEmbedFileData(i, fdest);
                    if (ret && fname.contains("fts.json")) {
                        if (doc.IsOpened())
                            doc.Close();
                        parseFTSJson(context, fdest, name.substring(0, name.lastIndexOf('.')), language);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (doc.IsOpened())
                doc.Close();
        }
    }

    /**
     * Check that a file resolves to a location inside the given folder.
     *
     * @param folder : base folder.
     * @param file   : file to check.
     * @return true if the file is inside the folder, else false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Use to decrypt pdf
     *
     * @param context      : current context
     * @param doc          : Document will be load
     * @param path         : document path
     * @param user         : selected user.
     * @param groupId      : selected item group id.
     * @param isOldVersion : indicate also type = X but old version.
     * @param isOnlyShop   : indicate if type = X but only shop view.
     */
    public static void openDocument(Context context, Document doc, String path, String user, String groupId, boolean isOldVersion, boolean isOnlyShop) {
        // Open PDF
        int ret = doc.Open(path, "");

        // Update cache
        String global_cache = String.format("%s/temp%08x.dat", Global.tmp_path, 1);
        doc.SetCache(global_cache);

        // Apply decryption
        if (ret == -1 && StringUtils.isNotEmpty(user)) { // If file not was been decrypted yet
            if (isOldVersion || isOnlyShop) { // If this document has old password
                doc.Close();
                doc.Open(path, Common.getOnlyShopPassword(context, user, groupId));
            } else { // has new password
                if (user.length() % 2 != 0)
                    user = user.substring(0, user.length() - 1);
                doc.Close();
                doc.Open(path, Common.getPdfPassword(user, context.getPackageName()));
            }
        }
    }

    /**
     * Utility used to parse fts json file and save all info in DB.
     *
     * @param context  : current context (use to create or open db)
     * @param path     : fts json file path.
     * @param document : document name.
     * @param language : document language.
     */
    private static void parseFTSJson(Context context, String path, String document, String language) {
        try {
            // Read Json
            if (!doesFTSDocumentExist(context, document)) {
                String ftsFileJson = Common.readFileAsString(path);
                if (StringUtils.isEmpty(ftsFileJson))
                    return;

                ftsFileJson = ftsFileJson.replace("}{", "},{");
                JSONObject obj = new JSONObject(ftsFileJson);
                JSONArray pagesArray = obj.getJSONArray("pages");
                for (int x = 0; x < pagesArray.length(); x++) {
                    JSONObject jsonPage = null;
                    try {
                        jsonPage = (JSONObject) pagesArray.get(x);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonPage != null) {
                        int pageIndex = jsonPage.getInt("page");
                        JSONArray blocks = jsonPage.getJSONArray("blocks");

                        for (int i = 0; i < blocks.length(); i++) {
                            JSONObject block = (JSONObject) blocks.get(i);
                            FTS fts = new FTS();
                            fts.setDocument(document);
                            fts.setLanguage(language);
                            fts.setPageIndex(pageIndex);
                            fts.setText(block.getString("text"));
                            String type = StringUtils.isEmpty(block.optString("type")) ? null : block.optString("type");
                            fts.setType(type);
                            fts.setRectTop(block.getDouble("rect_t"));
                            fts.setRectLeft(block.getDouble("rect_l"));
                            fts.setRectRight(block.getDouble("rect_r"));
                            fts.setRectBottom(block.getDouble("rect_b"));
                            insertIntoFTS(context, fts);
                        }
                    }
                }
            }

            // Delete json file
            File f = new File(path);
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
            deleteFromFTS(context, document);
        }
    }

    /**
     * Utility used to create and insert an element in FTS tbl
     *
     * @param context : current context (use to create or open db)
     * @param fts     : element will be save.
     */
    private static void insertIntoFTS(Context context, FTS fts) {
        // Open db
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null)
            return;

        // Insert element
        adapter.insertIntoFTS(fts);

        // Close db
        adapter.close();
    }

    /**
     * Delete record from FTS by document name.
     *
     * @param context  : current context (use to create or open db)
     * @param document : document name.
     */
    public static void deleteFromFTS(Context context, String document) {
        // Open db
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null)
            return;

        // Delete element
        adapter.deleteFromFTS(document);

        // Close db
        adapter.close();
    }

    /**
     * Used to search inside document.
     *
     * @param context  : current context
     * @param document : document name
     * @param query    : query to search
     * @return a FTS list compatible with search (NULL if the DB can't be opened).
     */
    public static List<FTS> searchInDocument(Context context, String document, String query) {
        // Open db
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null)
            return null;

        // Query to search inside document
        List<FTS> results = adapter.searchInDocument(document, query);

        // Close db
        adapter.close();

        return results;
    }

    /**
     * Used to search in all document.
     *
     * @param context  : current context
     * @param language : language type
     * @param query    : query to search
     * @return a FTS list compatible with search (NULL if the DB can't be opened).
     */
    public static List<FTS> searchAllDocument(Context context, String language, String query) {
        String tmpLanguage = language;
        // Open db
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null)
            return null;

        sQuery = query;

        // Query to search inside document
        List<FTS> results = adapter.searchAllDocument(tmpLanguage, query);

        // Close db
        adapter.close();

        return results;
    }

    /**
     * Check if DB FTS contains json of current document.
     *
     * @return true if exist, else false.
     */
    private static boolean doesFTSDocumentExist(Context context, String document) {
        // Open db
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null)
            return true;

        // Query to check if document exist in fts
        boolean result = adapter.doesFTSDocumentExist(document);

        // Close db
        adapter.close();

        return result;
    }

    /**
     * Used to check if will be upgraded FTS table.
     *
     * @param context : current context
     * @return true if necessary upgrade FTS table, else false.
     */
    public static boolean upgradeFTSTableNeeded(Context context) {
        // Open db
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null)
            return true;

        // Query to check if must be be upgraded
        boolean result = adapter.upgradeFTSTableNeeded();

        // Close db
        adapter.close();

        return result;
    }

    /**
     * Used to upgrade FTS table.
     *
     * @param context : current context
     */
    public static void upgradeFTSTable(Context context) {
        // Open db
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null)
            return;

        // Alter table
        adapter.upgradeFTSTable();

        // Close db
        adapter.close();
    }

    public static List<FTS> searchWithType(Context context, String query, String type) {
        // Open db
        MRDBAdapter adapter = new MRDBAdapter();
        if (adapter.createOrOpenDB(context) == null)
            return null;

        sQuery = query;

        // Query to search by type
        List<FTS> results = adapter.searchFTSWithType(query, type);

        // Close db
        adapter.close();

        return results;
    }
}
