/*
 * Keeps the beacon-to-filter relations in the local Beacons table in step with the server, and
 * links beacons to the newsstand's issues. syncBeaconRelation first uploads the relations waiting
 * in preferences, then replaces the whole table with the server's list. The other static methods
 * each open the database, make one BeaconsTable call and close it. Static fields hold shared
 * state: allPdfId is rebuilt from DataHolder.mEdicolaProducts by updateAllPdfId, and
 * justOpenedPdfID is set by openIssue; the instance methods are reached through getNewInstance.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import it.gear.inappmanager.Base64;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.BeaconRelation;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.db.BeaconsTable;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Beacons: the relations between a beacon and a filter (kept here and on the server), the documents a beacon
 * opens, and whether beacons are in use.
 */
public final class BeaconController {

    public static boolean enableBeacon;
    public static boolean isPdfOpenViaBeacon;
    /**
     * Set by openIssue to the id of the issue just opened, before the reader starts.
     */
    public static String justOpenedPdfID;
    /** The ids (PDF names without extension) of the newsstand's last issues. */
    public static ArrayList<String> allPdfId = new ArrayList<String>();

    private static BeaconController sInstance;

    private BeaconController() {
    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards;
     * synchronized so two first calls cannot build two.
     */
    public static synchronized BeaconController getNewInstance() {
        if (sInstance == null) sInstance = new BeaconController();
        return sInstance;
    }

    /**
     * Sends the relations made on this device (pref CREATE_BEACONS_RELATIONS), then stores the server's whole
     * list unless its MD5 is the one already stored.
     */
    public static void syncBeaconRelation(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String pending = prefs.getString("CREATE_BEACONS_RELATIONS", "");
            // The pending preference holds JSON array text; an empty string becomes an empty
            // array, so the request always carries a "create" key, e.g. {"create":[]}.
            JSONObject data = new JSONObject().put("create", pending.isEmpty() ? new JSONArray() : new JSONArray(pending));
            Map<String, String> args = new HashMap<String, String>();
            // The JSON text is sent Base64-encoded in the single "data" form field.
            args.put("data", Base64.encode(data.toString().getBytes()));
            JSONObject res = WebserviceController.getNewInstance().callWebService(DataHolder.mBaseUrl
                    + context.getString(R.string.beacon_relations) + "/sessionKey/" + DataHolder.mSessionKey, true, args);
            // A missing error code counts as -1, a failure; returning here keeps the pending
            // relations so they are sent again on the next sync.
            if (res == null || res.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) != 0) return;
            // Pending relations are cleared only once the server has accepted them.
            prefs.edit().remove("CREATE_BEACONS_RELATIONS").commit();
            String md5 = res.optString("md5");
            // An unchanged MD5 means the server list matches what is stored, so the table is left
            // untouched.
            if (md5.equals(prefs.getString("MD5_BEACONS_RELATIONS", null))) return;
            JSONArray relations = res.optJSONArray("relations");
            MRDBAdapter adapter = new MRDBAdapter();
            SQLiteDatabase db = adapter.createOrOpenDB(context);
            // Without a database the MD5 is not saved, so the next sync rebuilds the table.
            if (db == null) return;
            // The table is wiped before inserting, so afterwards it holds exactly the server's
            // list; a missing "relations" array leaves it empty.
            BeaconsTable.resetBeacons(db);
            for (int i = 0; relations != null && i < relations.length(); i++) {
                JSONObject r = relations.getJSONObject(i);
                BeaconsTable.insertBeacon(db, new BeaconRelation(r.getString("beacon_id"), r.getString("filter_code")));
            }
            adapter.close();
            // The MD5 is stored only after every row is inserted, so a failure part way keeps the
            // old hash and forces a rebuild next time.
            prefs.edit().putString("MD5_BEACONS_RELATIONS", md5).commit();
        } catch (Exception e) {
            // Any JSON or network error abandons the sync quietly; callers get no result either
            // way.
            e.printStackTrace();
        }
    }

    public static void resetBeacons(Context context) {
        MRDBAdapter adapter = new MRDBAdapter();
        SQLiteDatabase db = adapter.createOrOpenDB(context);
        if (db == null) return;
        BeaconsTable.resetBeacons(db);
        adapter.close();
    }

    public static void insertBeacon(Context context, BeaconRelation relation) {
        MRDBAdapter adapter = new MRDBAdapter();
        SQLiteDatabase db = adapter.createOrOpenDB(context);
        if (db == null) return;
        BeaconsTable.insertBeacon(db, relation);
        adapter.close();
    }

    public static List<BeaconRelation> getBeaconRelations(Context context, String beaconId) {
        MRDBAdapter adapter = new MRDBAdapter();
        SQLiteDatabase db = adapter.createOrOpenDB(context);
        // Null tells "database unavailable" apart from an empty list.
        if (db == null) return null;
        List<BeaconRelation> relations = BeaconsTable.getBeaconRelations(db, beaconId);
        adapter.close();
        return relations;
    }

    /** Rebuilds allPdfId from the newsstand's products. */
    public void updateAllPdfId() {
        ArrayList<String> ids = new ArrayList<String>();
        // A null product list yields an empty allPdfId.
        for (int i = 0; DataHolder.mEdicolaProducts != null && i < DataHolder.mEdicolaProducts.size(); i++) {
            Issue last = DataHolder.mEdicolaProducts.get(i).getLastIssue();
            // Products with no last issue, or whose last issue has no id, are skipped.
            if (last != null && last.getId() != null) ids.add(last.getId());
        }
        // The field is replaced by a new list rather than cleared and refilled.
        allPdfId = ids;
    }

    public ArrayList<String> getDownloadPdfId(Context context) {
        MRDBAdapter adapter = new MRDBAdapter();
        // An empty list, not null, when the database cannot be opened.
        if (adapter.createOrOpenDB(context) == null) return new ArrayList<String>();
        ArrayList<String> ids = adapter.getIssueId();
        adapter.close();
        return ids;
    }

    /** The newsstand product whose last issue has this id, or null. */
    public Product getProductFromId(String id) {
        int index = getEdicolaProductId(id);
        // A negative index from getEdicolaProductId (no match) gives null.
        return index >= 0 ? DataHolder.mEdicolaProducts.get(index) : null;
    }

    public int getEdicolaProductId(String issueId) {
        for (int i = 0; DataHolder.mEdicolaProducts != null && i < DataHolder.mEdicolaProducts.size(); i++) {
            Issue last = DataHolder.mEdicolaProducts.get(i).getLastIssue();
            // The first product whose last-issue id matches ignoring case wins; a null id never
            // matches, giving -1.
            if (last != null && issueId != null && issueId.equalsIgnoreCase(last.getId())) return i;
        }
        return -1;
    }

    /** Opens an issue found through a beacon, as a tap on it would. */
    public void openIssue(Context context, Issue issue) {
        // Recorded before opening so it is set while the reader starts.
        justOpenedPdfID = issue.getId();
        IssuesController.OpenPDF(context, issue.getId(), null, issue);
    }
}
