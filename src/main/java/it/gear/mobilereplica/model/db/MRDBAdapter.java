/*
 * Stores and reads the app's local SQLite data through one shared SQLiteDatabase handle.
 * createOrOpenDB must run first: it copies a bundled database from assets when none exists, opens
 * it, and runs table creation and column migrations whenever the version saved in the default
 * shared preferences differs from DB_VERSION. Issue, attachment, product cover and FTS calls pass
 * the handle to their table helper classes. Users, Config, Purchases, SyncDevice, Social and
 * Covers are handled with inline SQL in this class. Purchase product ids and receipts are stored
 * as Common.encryptAES output, and lookups convert the given id the same way before matching.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.DeviceStatus;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.ProductCover;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MRDBAdapter
{
	/**
	 * Handle set by createOrOpenDB and used by every other method; close, vacuumDB and the
	 * unguarded inserts or queries need it set first.
	 */
	private SQLiteDatabase db;

	/**
	 * Compared with the "DB_VERSION" int in default shared preferences; changing it makes the next
	 * createOrOpenDB rerun every create and upgrade step once.
	 */
	private static final int DB_VERSION = 2;

	/**
	 * Column names of the Users table; KEY_CURRENT holds the boolean that marks the active user
	 * row.
	 */
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_URL = "url";
	private static final String KEY_CURRENT = "current";

	private static final String CONFIG_TABLE_NAME = "Config";
	private static final String KEY_CONFIG_NAME = "Name";
	private static final String KEY_CONFIG_VALUE = "Value";

	private static final String USERS_TABLE_NAME = "Users";

	private static final String PURCHASES_TABLE_NAME = "Purchases";
	private static final String PURCHASES_PRODUCT_ID = "ProductId";
	private static final String PURCHASES_RECEIPT = "Receipt";
	private static final String PURCHASES_ACTIVE = "Active";
	private static final String PURCHASES_SYNCD = "Syncd";
	private static final String PURCHASES_DATE = "PurchaseDate";
	private static final String PURCHASES_EXPIRE_DATE = "PurchaseExpireDate";
	private static final String PURCHASES_SUBS_DUR = "SubsDuration";

	private static final String SYNCDEVICE_TABLE_NAME = "SyncDevice";
	private static final String SYNCDEVICE_KEY = "Key";
	private static final String SYNCDEVICE_USER_ID = "UserId";
	private static final String SYNCDEVICE_ACTION = "Action";
	private static final String SYNCDEVICE_PLATFORM = "Platform";
	private static final String SYNCDEVICE_UUID = "Uuid";

	private static final String SOCIAL_TABLE_NAME = "Social";
	/**
	 * The Social table's id column is named ProductId, the same text as PURCHASES_PRODUCT_ID but
	 * in a different table.
	 */
	private static final String SOCIAL_ID = "ProductId";
	private static final String SOCIAL_DESCR = "Descr";
	private static final String SOCIAL_URL = "Url";
	private static final String SOCIAL_HTML = "Html";
	private static final String SOCIAL_TARGET = "Target";
	private static final String SOCIAL_WIDTH = "Width";
	private static final String SOCIAL_HEIGHT = "Height";
	private static final String SOCIAL_ICON_ID = "IconId";
	private static final String SOCIAL_NAME = "SocialName";
	private static final String SOCIAL_BACKGROUND_COLOR = "BackgroundColor";

	private static final String SEARCH_MANAGER_TABLE_NAME = "SearchManager";
	private static final String SEARCH_MANAGER_ID = "Id";
	private static final String SEARCH_MANAGER_SKU = "Sku";
	private static final String SEARCH_MANAGER_DATA = "Data";

	private static final String SEARCH_FIELDS_TABLE_NAME = "SearchFields";
	private static final String SEARCH_FIELDS_ID = "Id";
	private static final String SEARCH_FIELDS_FIELD = "Field";
	private static final String SEARCH_FIELDS_LABEL = "Label";

	private static final String COVER_TABLE_NAME = "Covers";
	private static final String COVER_HASH = "Hash";
	private static final String COVER_CRC = "Crc";

	/**
	 * Returns the open handle, or null when the file is locked by the calling thread or when any
	 * step throws. The exception is printed, not rethrown.
	 */
	public SQLiteDatabase createOrOpenDB(Context ctx)
	{
		try
		{
			String dbFolderPath = Common.getDBFolderPath(ctx);
			String dbPath = dbFolderPath + "DigitalReplica.db";
			// On first run the asset copy must finish before openDatabase, because the path is
			// opened read-write with no create flag.
			boolean exists = new File(dbPath).exists();
			if (!exists)
				copyDB(ctx, dbPath);

			// A handle already held by this thread's lock is left alone and the caller gets null
			// instead of a second open.
			if(db != null && db.isDbLockedByCurrentThread())
				return null;

			// Each successful open replaces the db field with a new handle; the earlier handle is
			// not closed here.
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			if(db.isDbLockedByCurrentThread()) return null;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// -1 when the key was never written, so a fresh install always differs from
			// DB_VERSION; for example -1 != 2 runs the block once, and later launches read 2 and
			// skip it.
			int dbOldVersion = prefs.getInt("DB_VERSION", -1);
			if(dbOldVersion != DB_VERSION)
			{
				// Purchases must exist before upgradeDB, which reads a row from it to see which
				// columns are missing.
				createPurchasesTable();
				upgradeDB();
				// Optional tables depend on resource flags read only inside this version check, so
				// turning a flag on later creates its table only after a version change.
				if(ctx.getResources().getBoolean(R.bool.sync_user_device))
					createSyncDeviceTable();
				if(ctx.getResources().getBoolean(R.bool.show_twitter))
					createSocialTable();
				if(ctx.getResources().getBoolean(R.bool.enable_search))
				{
					createSearchManagerTable();
					createSearchFieldsTable();
				}
				if(ctx.getResources().getBoolean(R.bool.handle_cover_with_crc))
					createCoversTable();

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
				// The new version is written only after every create step returns without
				// throwing; a failure before this line leaves the old value, and the block runs
				// again next time.
				editor.remove("DB_VERSION");
				editor.putInt("DB_VERSION", DB_VERSION);
				editor.commit();
			}

			return db;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public void close()
	{
		db.close();
	}

	/**
	 * Failures are not thrown back: the partial file is deleted and a dialog is shown, so the
	 * openDatabase that follows then fails and createOrOpenDB returns null.
	 */
	private void copyDB(Context ctx, String dbPath)
	{
		try
		{
			//Se non esiste la cartella, la crea
			File dbFolder = new File(Common.getDBFolderPath(ctx));
			// mkdir creates only the last folder of the path, so its parent must already exist.
			if(!dbFolder.exists())
				dbFolder.mkdir();

			//Crea il db locale
			try (InputStream istream = ctx.getAssets().open("digitalreplica.db");
					OutputStream ostream = new FileOutputStream(dbPath))
			{
				byte[] buffer = new byte[1024];
				int read;
				// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
				// bytes is written with its exact length.
				while ((read = istream.read(buffer)) > 0)
					ostream.write(buffer, 0, read);
			}
		}
		catch (Exception e)
		{
			new File(dbPath).delete();
			MobileReplicaDialog exceptionDialog = new MobileReplicaDialog(ctx, ctx.getString(R.string.unhandled_exception_message));
			exceptionDialog.show();
		}
	}

	public void vacuumDB()
	{
		db.execSQL("vacuum;");
	}

	/**
	 * Runs on every version change, so each step first checks the current schema. A legacy
	 * Fascicoli table is migrated into Issues; otherwise Issues only gets its missing columns.
	 */
	private void upgradeDB()
	{
		if(db != null)
		{
			// VERSIONE ISSUES IN TABELLA ISSUES
			if(existsFascicoli())
				migrateToIssuesTable();
			else
				IssuesTable.addMissingColumns(db, db.rawQuery("SELECT * FROM " + IssuesTable.TABLE_NAME + " LIMIT 0,1", null));

			//Aggiunge le colonne relative ai nuovi campi di Purchases
			Cursor curs = db.rawQuery("SELECT * FROM " + PURCHASES_TABLE_NAME + " LIMIT 0,1", null);
			if(curs != null)
			{
				if(curs.getColumnIndex(PURCHASES_DATE) == -1)
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME + " ADD COLUMN " + PURCHASES_DATE + " date");
				if(curs.getColumnIndex(PURCHASES_EXPIRE_DATE) == -1)
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME + " ADD COLUMN " + PURCHASES_EXPIRE_DATE + " date");
				if(curs.getColumnIndex(PURCHASES_SUBS_DUR) == -1)
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME + " ADD COLUMN " + PURCHASES_SUBS_DUR + " integer");
				curs.close();
			}

			//Taggati
			AttachmentsTable.addMissingColumns(db, db.rawQuery("SELECT * FROM " + AttachmentsTable.TABLE_NAME + " LIMIT 0,1", null));

			// These helper tables are created on every upgrade pass, after the column fixes above.
			ProductCoverTable.createTable(db);
			FTSTable.createTable(db);
			BeaconsTable.createTable(db);
		}
	}

	/**
	 * Device SQLite database access
	 */
	public void insertIssue(Issue issue)
	{
		IssuesTable.insertIssue(db, issue);
	}

	public Issue[] getProductIssues(String productId)
	{
		return IssuesTable.getProductIssues(db, productId);
	}

	public Issue[] getProductIssues(String productId, String level, String level1Filter, String level2Filter)
	{
		return IssuesTable.getProductIssues(db, productId, level, level1Filter, level2Filter);
	}

	public Issue[] getExpiredIssues()
	{
		return IssuesTable.getExpiredIssues(db);
	}

	public void updateIssue(Issue issue)
	{
		IssuesTable.updateIssue(db, issue);
	}

	public void deleteIssue(String issueId)
	{
		IssuesTable.deleteIssue(db, issueId);
	}

	public void updateLastOpenedDate(String issueId, Date date)
	{
		IssuesTable.updateLastOpenedDate(db, issueId, date);
	}

	public void updateLastSyncDate(String issueId, long date)
	{
		IssuesTable.updateLastSyncDate(db, issueId, date);
	}

	public void updateIssuesProductTitle(String pId, String pTitle)
	{
		IssuesTable.updateIssuesProductTitle(db, pId, pTitle);
	}

	public void updateIssuesProductInfo(String pId, String pTitle, String publisher, String parent, String distributor, String category)
	{
		IssuesTable.updateIssuesProductInfo(db, pId, pTitle, publisher, parent, distributor, category);
	}

	public String getProductCRC(String pId)
	{
		return IssuesTable.getProductCRC(db, pId);
	}

	public boolean isProductHashHandled(String pId)
	{
		return IssuesTable.isProductHashHandled(db, pId);
	}

	public void updateIssuesProductHash(String pId, String pHash)
	{
		IssuesTable.updateIssuesProductHash(db, pId, pHash);
	}

	public byte[] getIssueCover(String issueId)
	{
		return IssuesTable.getIssueCover(db, issueId);
	}

	public boolean doesUriExist(String uri)
	{
		return IssuesTable.doesUriExist(db, uri);
	}

	//LIBRERIA

	public Issue[] getAllIssues(boolean showLocked)
	{
		return IssuesTable.getAllIssues(db, showLocked);
	}

	public Issue[] getLibraryLevel1Issues(int level, String currentCategory)
	{
		return IssuesTable.getLibraryLevel1Issues(db, level, currentCategory);
	}

	public Issue[] getLibraryLevel1Issues(int level, String currentCategory, String filter1, String filter2)
	{
		return IssuesTable.getLibraryLevel1Issues(db, level, currentCategory, filter1, filter2);
	}

	public void updateLastOpenedPage(String issueId, int currentPage)
	{
		IssuesTable.updateLastOpenedPage(db, issueId, currentPage);
	}

	public Issue getIssueInfo(String issueId)
	{
		return IssuesTable.getIssue(db, issueId);
	}

	public Issue getIssueByHash(String issueHash)
	{
		return IssuesTable.getIssueByHash(db, issueHash);
	}

	public int getLastOpenedPage(String issueId)
	{
		return IssuesTable.getLastOpenedPage(db, issueId);
	}

	public Issue getIssueInfoBeacon(String beaconId)
	{
		return IssuesTable.getIssueBeacon(db, beaconId);
	}

	public ArrayList<String> getIssueId()
	{
		return IssuesTable.getIssueId(db);
	}

	/**
	 * Checks sqlite_master for the legacy table name; the cursor is closed on both the true and
	 * false paths.
	 */
	private boolean existsFascicoli()
	{
		if(db != null)
		{
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'Fascicoli'", null);
			if(cursor != null)
			{
				if (cursor.moveToFirst()){
					if(cursor.getString(0).equalsIgnoreCase("Fascicoli"))
					{
						cursor.close();
						return true;
					}
				}
				cursor.close();
			}
		}
		return false;
	}

	public HashMap getDocumentsVersion()
	{
		return IssuesTable.getIssuesVersion(db);
	}

	public HashMap<String,Long> getIssuesSyncDate()
	{
		return IssuesTable.getIssuesSyncDate(db);
	}

	public List<String> getDocumentsCategories()
	{
		return IssuesTable.getIssuesCategories(db);
	}

	/**
	 * Order matters here: the Issues table is created, rows are copied from the old table, and
	 * only then is Fascicoli dropped.
	 */
	private void migrateToIssuesTable()
	{
		if(db != null)
		{
			String create_table = IssuesTable.ISSUES_CREATE_ENTRIES;
			db.execSQL(create_table);
			IssuesTable.migrateFromOldVersion(db);
			db.execSQL("DROP TABLE IF EXISTS Fascicoli");
		}
	}

	public long getMaxLastSyncDate()
	{
		return IssuesTable.getMaxLastSyncDate(db);
	}

	/*Tabella Users*/
	public void insertIntoUsers(String username, String password, String url, boolean current)
	{
		deleteCurrentUser();
		ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_PASSWORD, password);
		values.put(KEY_URL, url);
		// ContentValues stores the boolean as 1 or 0, which is why the other Users queries test
		// current > 0.
		values.put(KEY_CURRENT, current);
		db.insert(USERS_TABLE_NAME, null, values);
	}

	/**
	 * Reads only the first row flagged current and returns null when there is none.
	 */
	public User getCurrentUser()
	{
		Cursor cursor = db.query(USERS_TABLE_NAME, new String[]{ KEY_USERNAME, KEY_PASSWORD, KEY_URL }, KEY_CURRENT + " > " + 0, null, null, null, null);
		if (cursor != null)
		{
			if ((cursor.moveToFirst()))
			{
				User user = new User();
				user.setUsername(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)));
				user.setPassword(cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
				user.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URL)));
				cursor.close();
				return user;
			}
			else
				cursor.close();
		}
		return null;
	}

	public void updateCurrentUser(String username, String password)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_PASSWORD, password);
		// Changes username and password on every row flagged current; url is left as it was.
		db.update(USERS_TABLE_NAME, values, KEY_CURRENT + " > " + 0 , null);
	}

	public void deleteCurrentUser()
	{
		try
		{
			// Failures are swallowed, so insertIntoUsers continues with its insert even if this
			// delete fails.
			db.delete(USERS_TABLE_NAME, KEY_CURRENT + " > " + 0, null);
		}
		catch (Exception e) {e.getMessage();}
	}

	// Tabella Taggati
	public void insertBookmark(int page, String pdfName, String pdfTitle, String pdfNumYear, String pdfCode, boolean status, long date)
	{
		AttachmentsTable.addUpdateBookmark(db, page, pdfName, pdfTitle, pdfNumYear, pdfCode, status, date);
	}

	public boolean doesBookmarkExists(int page, String issueId)
	{
		return AttachmentsTable.doesBookmarkExists(db, page, issueId);
	}

	public PageAttachments[] getAllBookmarks(String issueId)
	{
		return AttachmentsTable.getAllBookmarks(db, issueId);
	}

	/**
	 * A removal goes through the same upsert as insertBookmark, with empty title fields, status
	 * false and the current time, instead of deleting a row here.
	 */
	public void deleteBookmark(int page,String id)
	{
		AttachmentsTable.addUpdateBookmark(db, page, id, "", "", "", false, System.currentTimeMillis());
	}

	public void insertNote(int page, String note, String pdfName, String pdfTitle, String pdfNumYear, String pdfCode, long date)
	{
		AttachmentsTable.addUpdateNote(db, page, note, pdfName, pdfTitle, pdfNumYear, pdfCode, date);
	}

	public String getPageNote(String productID,  int page)
	{
		return AttachmentsTable.getPageNote(db, productID, page);
	}

	public void deleteNote(String id, int page)
	{
		// A removal is written as a note upsert with a null text and the current time.
		AttachmentsTable.addUpdateNote(db, page, null, id,"","","", System.currentTimeMillis());
	}

	public Vector<PageAttachments> getNotesAndBookmarks(String issueId)
	{
		return AttachmentsTable.getNotesAndBookmarks(db, issueId);
	}

	public PageAttachments[] getAllNotesAndBookmarks()
	{
		return AttachmentsTable.getAllNotesAndBookmarks(db);
	}

	public PageAttachments[] searchNotesAndBookmarks(String txtQuery)
	{
		return AttachmentsTable.searchNotesAndBookmarks(db, txtQuery);
	}

	public void deleteFromAttachments(String productId)
	{
		AttachmentsTable.deleteFromAttachments(db, productId);
	}

	public void addUpdateAttachmentVideo(String pdfName, int page, String pdfTitle, String pdfNumYear, String pdfCode, int videoStatus, long date)
	{
		AttachmentsTable.addUpdateAttachmentVideo(db, pdfName, page, pdfTitle, pdfNumYear, pdfCode, videoStatus, date);
	}

	public boolean doesVideoExist(String productId, int page)
	{
		return AttachmentsTable.doesVideoExist(db, productId, page);
	}

	public List<PageAttachments> getAttachmentsToSync()
	{
		return AttachmentsTable.getAttachmentsToSync(db);
	}

	// Tabella Config
	public String getBaseUrl()
	{
		try
		{
			String ret = null;
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + CONFIG_TABLE_NAME + "'", null);
			// getCount is 0 when sqlite_master has no Config entry; a null cursor also leads to
			// the CREATE branch.
			if(cursor != null && cursor.getCount() != 0)
				ret = getConfigValue("BaseUrl");
			else
				db.execSQL("CREATE TABLE " + CONFIG_TABLE_NAME + " (" + KEY_CONFIG_NAME + " text, " + KEY_CONFIG_VALUE + " text);");

			if(cursor != null)
				cursor.close();
			return ret;
		}
		catch (Exception e) {e.printStackTrace();}
		return null;
	}

	public void deleteBaseUrl(String url)
	{
		try
		{
			if(db != null)
				db.delete(CONFIG_TABLE_NAME, KEY_CONFIG_VALUE + " = " + sqlEscapeString(url), null);
		}
		catch (Exception e) {e.getMessage();}
	}

	/**
	 * Reads the first matching row; only the BaseUrl value is trimmed and passed through
	 * Common.decryptAES, other keys come back as stored, and any error returns the value read so
	 * far or null.
	 */
	private String getConfigValue(String key)
	{
		String value = null;

		try
		{
			if(db != null)
			{
				Cursor cursor = db.query(CONFIG_TABLE_NAME, new String[] { KEY_CONFIG_VALUE }, KEY_CONFIG_NAME + " = " + sqlEscapeString(key), null, null, null, null);
				if(cursor != null && cursor.moveToFirst())
				{
					value = cursor.getString(cursor.getColumnIndex(KEY_CONFIG_VALUE));

					if(StringUtils.isNotEmpty(value))
					{
						if(key.equals("BaseUrl"))
							value = Common.decryptAES(value.trim().getBytes());
					}
				}
				if(cursor != null)
					cursor.close();
			}
		}
		catch (Exception e) {e.getMessage();}

		return value;
	}

	/**
	 * Each call adds a new row; nothing replaces an existing key, and getConfigValue reads the
	 * first matching row the query returns. A BaseUrl stored here must be in the form
	 * Common.decryptAES reverses.
	 */
	public void insertConfigValue(String key, String value)
	{
		try
		{
			if(db != null)
			{
				ContentValues values = new ContentValues();
				values.put(KEY_CONFIG_NAME, key);
				if(value == null)
					values.putNull(KEY_CONFIG_VALUE);
				else
					values.put(KEY_CONFIG_VALUE, value);
				db.insert(CONFIG_TABLE_NAME, null, values);
			}
		}
		catch (Exception e) {e.getMessage();}
	}

	/*Tabella Purchases*/
	private void createPurchasesTable()
	{
		if(db != null)
		{
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + PURCHASES_TABLE_NAME + "'", null);
			if(cursor == null || cursor.getCount() == 0)
				db.execSQL("CREATE TABLE " + PURCHASES_TABLE_NAME + " (id integer PRIMARY KEY, " + PURCHASES_PRODUCT_ID + " text UNIQUE, " + PURCHASES_RECEIPT + " text, " + PURCHASES_ACTIVE + " boolean, " + PURCHASES_SYNCD + " boolean, " + PURCHASES_SUBS_DUR + " integer, " + PURCHASES_DATE + " date, " + PURCHASES_EXPIRE_DATE + " date);");
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * Inserts a row or updates the existing one for the product; any exception, for example a null
	 * date, is swallowed and nothing is written.
	 */
	public void insertUpdatePurchaseInfo(String productId, String receipt, Date purchaseDate, Date purchaseExpireDate, int subsDuration)
	{
		try
		{
			if(db != null)
			{
				String encryptedPid = "";
				ContentValues values = new ContentValues();
				// A null or empty product id is stored as given, and encryptedPid stays the empty
				// string used by the update below.
				if(StringUtils.isEmpty(productId))
					values.put(PURCHASES_PRODUCT_ID, productId);
				else
				{
					encryptedPid = Common.encryptAES(productId.getBytes());
					// When the conversion returns null the column is simply left out of the
					// values.
					if(encryptedPid != null)
						values.put(PURCHASES_PRODUCT_ID, encryptedPid);
				}

				// The string passed on is whatever testAddOrderId returns.
				receipt = testAddOrderId(receipt);

				if(StringUtils.isEmpty(receipt))
					values.put(PURCHASES_RECEIPT, receipt);
				else
				{
					String encryptedReceipt = Common.encryptAES(receipt.getBytes());
					if(encryptedReceipt != null)
						values.put(PURCHASES_RECEIPT, encryptedReceipt);
				}

				values.put(PURCHASES_SUBS_DUR, subsDuration);
				// Dates are stored as epoch milliseconds from getTime, which the getters turn back
				// into Date objects.
				values.put(PURCHASES_DATE, purchaseDate.getTime());
				values.put(PURCHASES_EXPIRE_DATE, purchaseExpireDate.getTime());
				// Active is set to true on both insert and update.
				values.put(PURCHASES_ACTIVE, true);

				// isProductInserted converts the plain id itself; the update then matches the
				// already converted id.
				if(isProductInserted(productId))
					db.update(PURCHASES_TABLE_NAME, values, PURCHASES_PRODUCT_ID + " = ?" , new String[] { encryptedPid });
				else
				{
					// Syncd is set only for new rows, so an update keeps the row's existing sync
					// flag.
					values.put(PURCHASES_SYNCD, false);
					db.insert(PURCHASES_TABLE_NAME, null, values);
				}
			}
		}
		catch (Exception e) {e.getMessage();}
	}

	/**
	 * WARNING: SOLO PER TEST !!!!!!!
	 *
	 * Se nella ricevuta JSON manca "orderId", lo imposta al valore di test 123456789
	 * sull'oggetto letto; la ricevuta restituita resta quella originale.
	 */
	private String testAddOrderId(String receipt)
	{
		try
		{
			// A receipt that is not a JSON object throws JSONException here; it is printed and the
			// method goes on.
			JSONObject objReceipt = new JSONObject(receipt);
			if(objReceipt.isNull("orderId"))
				objReceipt.put("orderId", "123456789");
		}
		catch (JSONException e) {e.printStackTrace();}
		return receipt;
	}

	/**
	 * Returns 0 when no row matches, when db is null or when anything throws, such as a null
	 * productId.
	 */
	public int getSubscriptionDuration(String productId)
	{
		try
		{
			if(db != null)
			{
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_SUBS_DUR }, PURCHASES_PRODUCT_ID + " = ?" , new String[] { Common.encryptAES(productId.getBytes()) }, null, null, null);
				if(cursor != null)
				{
					int subsDurValue = 0;
					if (cursor.moveToFirst())
						subsDurValue = cursor.getInt(cursor.getColumnIndex(PURCHASES_SUBS_DUR));
					cursor.close();
					return subsDurValue;
				}
			}
		}
		catch (Exception e) {e.getMessage();}
		return 0;
	}

	/**
	 * Returns null when no row matches or on error; the stored milliseconds become a Date.
	 */
	public Date getSubscriptionPurchaseDate(String productId)
	{
		try
		{
			if(db != null)
			{
				Date purchaseDate = null;
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_DATE }, PURCHASES_PRODUCT_ID + " = ?" , new String[] { Common.encryptAES(productId.getBytes()) }, null, null, null);
				if(cursor != null)
				{
					if (cursor.moveToFirst())
					{
						long time = cursor.getLong(cursor.getColumnIndex(PURCHASES_DATE));
						purchaseDate = new Date(time);
					}
					cursor.close();
				}
				return purchaseDate;
			}
		}
		catch(Exception e){e.getMessage();}
		return null;
	}

	public Date getSubscriptionExpireDate(String productId)
	{
		try
		{
			if(db != null)
			{
				Date expireDate = null;
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_EXPIRE_DATE }, PURCHASES_PRODUCT_ID + " = ?" , new String[] { Common.encryptAES(productId.getBytes()) }, null, null, null);
				if(cursor != null)
				{
					if (cursor.moveToFirst())
					{
						long time = cursor.getLong(cursor.getColumnIndex(PURCHASES_EXPIRE_DATE));
						expireDate = new Date(time);
					}
					cursor.close();
				}
				return expireDate;
			}
		}
		catch (Exception e){e.getMessage();}
		return null;
	}

	/**
	 * Sets Syncd on the row matching the converted id; an empty or null id is matched as given.
	 */
	public void FlagRecordAsSyncronized(String productId)
	{
		try
		{
			if(db != null)
			{
				ContentValues values = new ContentValues();
				values.put(PURCHASES_SYNCD, true);
				if(StringUtils.isNotEmpty(productId))
					productId = Common.encryptAES(productId.getBytes());
				db.update(PURCHASES_TABLE_NAME, values, PURCHASES_PRODUCT_ID + " = ?", new String[] { productId });
			}
		}
		catch (Exception e) {e.getMessage();}
	}

	/**
	 * Clears Active on every purchase row. insertUpdatePurchaseInfo sets it back to true for each
	 * product it records, and removeInactivePurchases deletes the rows still at 0.
	 */
	public void disactivatePurchaseInfo()
	{
		try
		{
			if(db != null)
			{
				ContentValues values = new ContentValues();
				values.put(PURCHASES_ACTIVE, false);
				db.update(PURCHASES_TABLE_NAME, values, null, null);
			}
		}
		catch (Exception e) {e.getMessage();}
	}

	public void removeInactivePurchases()
	{
		try
		{
			if(db != null)
				db.delete(PURCHASES_TABLE_NAME, PURCHASES_ACTIVE + " = " + 0, null);
		}
		catch (Exception e) {e.getMessage();}
	}

	/**
	 * Converts a non-empty id the same way insertUpdatePurchaseInfo stores it and reports whether
	 * any row matches; it returns false on error or when db is null.
	 */
	private boolean isProductInserted(String productId)
	{
		try
		{
			if(db != null)
			{
				boolean ret = false;
				if(StringUtils.isNotEmpty(productId))
					productId = Common.encryptAES(productId.getBytes());
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_PRODUCT_ID }, PURCHASES_PRODUCT_ID + " = ?", new String[] { productId }, null, null, null);
				//Controlla se ha recuperato qualcosa
				if(cursor != null)
				{
					ret = cursor.moveToFirst();
					cursor.close();
				}

				return ret;
			}
		}
		catch (Exception e) {e.getMessage();}
		return false;
	}

	/**
	 * Returns null when the table is empty, db is null or the first read throws. When syncdOnly is
	 * true only rows whose Syncd flag is 0 are kept; when false every row is kept.
	 */
	public List<PurchaseInfo> queryPurchaseInfo(boolean syncdOnly)
	{
		List<PurchaseInfo> list = null;

		try
		{
			if(db != null)
			{
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_PRODUCT_ID, PURCHASES_RECEIPT, PURCHASES_ACTIVE, PURCHASES_SYNCD, PURCHASES_DATE, PURCHASES_EXPIRE_DATE }, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					Cursor curs = cursor;
					list = new ArrayList<PurchaseInfo>();
					// The loop runs getCount times and advances with moveToNext. An exception
					// partway, such as a NULL ProductId or Receipt, returns the rows added so far.
					for(int i = 0; i < cursor.getCount(); i++)
					{
						PurchaseInfo pi = new PurchaseInfo();
						// Values are trimmed before Common.decryptAES, reversing the conversion
						// done at insert time.
						pi.setProductId(Common.decryptAES(curs.getString(curs.getColumnIndex(PURCHASES_PRODUCT_ID)).trim().getBytes()));
						pi.setPurchaseReceipt(Common.decryptAES(curs.getString(curs.getColumnIndex(PURCHASES_RECEIPT)).trim().getBytes()));
						pi.setActive(curs.getInt(curs.getColumnIndex(PURCHASES_ACTIVE)) > 0);
						pi.setSyncd(curs.getInt(curs.getColumnIndex(PURCHASES_SYNCD)) > 0);
						pi.setPurchaseDate(new Date(curs.getLong(curs.getColumnIndex(PURCHASES_DATE))));
						pi.setPurchaseExpireDate(new Date(curs.getLong(curs.getColumnIndex(PURCHASES_EXPIRE_DATE))));

						if(!syncdOnly || (syncdOnly && !pi.isSyncd()))
							list.add(pi);

						curs.moveToNext();
					}
					cursor.close();
				}
			}
		}
		catch (Exception e) {e.getMessage();}
		return list;
	}
	// Tabella Sincronizzazione
	private void createSyncDeviceTable()
	{
		try
		{
			if(db != null)
			{
				Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + SYNCDEVICE_TABLE_NAME + "'", null);
				if(cursor == null || cursor.getCount() == 0)
					db.execSQL("CREATE TABLE " + SYNCDEVICE_TABLE_NAME + " (" + SYNCDEVICE_KEY + " text PRIMARY KEY, " + SYNCDEVICE_USER_ID + " text, " + SYNCDEVICE_ACTION + " text, " + SYNCDEVICE_PLATFORM + " text, " + SYNCDEVICE_UUID +" text);");
				if(cursor != null)
					cursor.close();
			}
		}
		catch (Exception e) {e.getMessage();}
	}

	public void insertIntoSyncDeviceTable(Context ctx, String txtAction, String txtUtente)
	{
		ContentValues values = new ContentValues();
		// The key is the md5 of the current time in milliseconds; two inserts in the same
		// millisecond produce the same primary key, and db.insert then returns -1 without adding
		// the second row.
		values.put(SYNCDEVICE_KEY, Common.md5(String.valueOf(System.currentTimeMillis())));
		values.put(SYNCDEVICE_ACTION, txtAction);
		values.put(SYNCDEVICE_PLATFORM, "android");
		values.put(SYNCDEVICE_USER_ID, txtUtente);
		values.put(SYNCDEVICE_UUID, Common.getDeviceUniqueId(ctx));
		db.insert(SYNCDEVICE_TABLE_NAME, null, values);
	}

	/**
	 * Returns every row as a DeviceStatus, or null when the table is empty.
	 */
	public DeviceStatus[] getSyncDevice()
	{
		Cursor cursor = db.query(SYNCDEVICE_TABLE_NAME, new String[]
				{ SYNCDEVICE_KEY, SYNCDEVICE_ACTION, SYNCDEVICE_PLATFORM, SYNCDEVICE_USER_ID, SYNCDEVICE_UUID }, null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst())
		{
			DeviceStatus [] ds = new DeviceStatus [cursor.getCount()];
			for(int i = 0; i < ds.length; i++)
			{
				ds[i] = new DeviceStatus();
				ds[i].setAction(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_ACTION)));
				ds[i].setKey(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_KEY)));
				ds[i].setPlatform(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_PLATFORM)));
				ds[i].setUserId(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_USER_ID)));
				ds[i].setUuid(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_UUID)));
				cursor.moveToNext();
			}
			cursor.close();
			return ds;
		}
		if(cursor != null)
			cursor.close();
		return null;
	}

	public void deleteFromSyncDeviceTable(String txtKey)
	{
		// sqlEscapeString quotes the key, so the value can be placed directly in the WHERE clause.
		db.delete(SYNCDEVICE_TABLE_NAME, SYNCDEVICE_KEY + " = " + sqlEscapeString(txtKey), null);
	}

	//Tabella SOCIAL
	private void createSocialTable()
	{
		if(db != null)
		{
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + SOCIAL_TABLE_NAME + "'",
					null);
			if (cursor == null || cursor.getCount() == 0)
				db.execSQL("CREATE TABLE " + SOCIAL_TABLE_NAME + " (" + SOCIAL_ID
						+ " integer PRIMARY KEY, " + SOCIAL_DESCR + " text UNIQUE, " + SOCIAL_URL + " text, " + SOCIAL_HTML
						+ " text, " + SOCIAL_TARGET + " text, " + SOCIAL_WIDTH
						+ " text, " + SOCIAL_HEIGHT + " text, " + SOCIAL_ICON_ID + " text, " + SOCIAL_NAME + " text, " + SOCIAL_BACKGROUND_COLOR + " text);");

			if (cursor != null)
				cursor.close();
		}
	}

	public void insertIntoSocialTable(SocialItem sm, Context ctx)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(SOCIAL_ID, sm.getId());
			values.put(SOCIAL_DESCR, sm.getDescr());
			values.put(SOCIAL_URL, sm.getUrl());
			values.put(SOCIAL_HTML, sm.getHtml());
			values.put(SOCIAL_TARGET, sm.getTarget());
			values.put(SOCIAL_WIDTH, sm.getWidth());
			values.put(SOCIAL_HEIGHT, sm.getHeight());
			values.put(SOCIAL_ICON_ID, sm.getIcondId());
			values.put(SOCIAL_NAME, sm.getSocialName());
			values.put(SOCIAL_BACKGROUND_COLOR, sm.getBackgroundColor());
			db.insert(SOCIAL_TABLE_NAME, null, values);

			// The flag is written after db.insert returns, even when that insert was rejected and
			// returned -1 without throwing.
			SharedPreferences.Editor editor = ctx.getSharedPreferences(ctx.getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();
			editor.putBoolean("SocialTableExist", true);
			editor.commit();
		}
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Returns null when the table is empty, otherwise one SocialItem per row in cursor order.
	 */
	public SocialItem[] getSocial()
	{
		Cursor cursor = db.query(SOCIAL_TABLE_NAME, new String[]
				{SOCIAL_ID, SOCIAL_DESCR, SOCIAL_URL, SOCIAL_HTML, SOCIAL_TARGET,
					SOCIAL_WIDTH, SOCIAL_HEIGHT, SOCIAL_ICON_ID, SOCIAL_NAME, SOCIAL_BACKGROUND_COLOR}, null, null, null, null, null);
		if(cursor != null && cursor.moveToFirst())
		{
			SocialItem[] sm = new SocialItem[cursor.getCount()];

			for(int i = 0; i < sm.length; i++)
			{
				sm[i] = new SocialItem();
				sm[i].setBackgroundColor(cursor.getString(cursor.getColumnIndex(SOCIAL_BACKGROUND_COLOR)));
				sm[i].setDescr(cursor.getString(cursor.getColumnIndex(SOCIAL_DESCR)));
				sm[i].setHeight(cursor.getString(cursor.getColumnIndex(SOCIAL_HEIGHT)));
				sm[i].setHtml(cursor.getString(cursor.getColumnIndex(SOCIAL_HTML)));
				sm[i].setIcondId(cursor.getString(cursor.getColumnIndex(SOCIAL_ICON_ID)));
				sm[i].setId(cursor.getString(cursor.getColumnIndex(SOCIAL_ID)));
				sm[i].setSocialName(cursor.getString(cursor.getColumnIndex(SOCIAL_NAME)));
				sm[i].setTarget(cursor.getString(cursor.getColumnIndex(SOCIAL_TARGET)));
				sm[i].setUrl(cursor.getString(cursor.getColumnIndex(SOCIAL_URL)));
				sm[i].setWidth(cursor.getString(cursor.getColumnIndex(SOCIAL_WIDTH)));

				cursor.moveToNext();
			}

			cursor.close();

			return sm;
		}
		if(cursor != null)
			cursor.close();
		return null;
	}

	//Tabelle Ricerca
	private void createSearchManagerTable()
	{
		if(db != null)
		{
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + SEARCH_MANAGER_TABLE_NAME + "'",
					null);
			// Both search tables use an AUTOINCREMENT integer id; the manager table keeps its Data
			// column as a blob.
			if (cursor == null || cursor.getCount() == 0)
				db.execSQL("CREATE TABLE " + SEARCH_MANAGER_TABLE_NAME + " (" + SEARCH_MANAGER_ID
						+ " integer PRIMARY KEY AUTOINCREMENT, " + SEARCH_MANAGER_SKU + " text, " + SEARCH_MANAGER_DATA + " blob);");

			if (cursor != null)
				cursor.close();
		}
	}

	private void createSearchFieldsTable()
	{
		if(db != null)
		{
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + SEARCH_FIELDS_TABLE_NAME + "'",
					null);
			if (cursor == null || cursor.getCount() == 0)
				db.execSQL("CREATE TABLE " + SEARCH_FIELDS_TABLE_NAME + " (" + SEARCH_FIELDS_ID
						+ " integer PRIMARY KEY AUTOINCREMENT, " + SEARCH_FIELDS_FIELD + " text, " + SEARCH_FIELDS_LABEL + " text);");

			if (cursor != null)
				cursor.close();
		}
	}

	//Covers
	private void createCoversTable()
	{
		if(db != null)
		{
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + COVER_TABLE_NAME + "'",
					null);
			if (cursor == null || cursor.getCount() == 0)
				db.execSQL("CREATE TABLE " + COVER_TABLE_NAME + " (" + COVER_HASH
						+ " text PRIMARY KEY, " + COVER_CRC + " text);");

			if (cursor != null)
				cursor.close();
		}
	}

	public void insertCover(String hash, String crc)
	{
		ContentValues values = new ContentValues();
		values.put(COVER_HASH, hash);
		values.put(COVER_CRC, crc);
		// With CONFLICT_IGNORE an existing hash keeps its old value: inserting hash h with crc 2
		// after h with crc 1 leaves 1 stored.
		db.insertWithOnConflict(COVER_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Returns the stored CRC text for the hash, or null when there is no row, db is null or the
	 * query throws.
	 */
	public String getCover(String hash)
	{
		try
		{
			String value = null;
			if(db != null)
			{
				Cursor cursor = db.query(COVER_TABLE_NAME, new String[] { COVER_CRC }, COVER_HASH + " = " + sqlEscapeString(hash), null, null, null, null);
				if(cursor != null && cursor.moveToFirst())
				{
					value = cursor.getString(cursor.getColumnIndex(COVER_CRC));
				}
				if(cursor != null)
					cursor.close();
			}
			return value;
		}
		catch (Exception e) {e.getMessage();}

		return null;
	}

	public void deleteCover(String hash)
	{
		db.delete(COVER_TABLE_NAME, COVER_HASH + " = " + sqlEscapeString(hash), null);
	}

	/**
	 * DatabaseUtils wraps the value in single quotes and doubles any quote inside it, so O'Brien
	 * becomes 'O''Brien'.
	 */
	private String sqlEscapeString(String value)
	{
		return  DatabaseUtils.sqlEscapeString(value);
	}

	public void insertProductCover(ProductCover productCover)
	{
		ProductCoverTable.insertProductCover(db, productCover);
	}

	public void deleteProductCover(String productId)
	{
		ProductCoverTable.deleteProductCover(db, productId);
	}

	public byte[] getProductCover(String productId)
	{
		return ProductCoverTable.getProductCover(db, productId);
	}

	public void insertIntoFTS(FTS fts)
	{
		FTSTable.insert(db, fts);
	}

	public void deleteFromFTS(String docId)
	{
		FTSTable.delete(db, docId);
	}

	public boolean doesFTSDocumentExist(String docId)
	{
		return FTSTable.doesFTSDocumentExist(db, docId);
	}

	public List<FTS> searchInDocument(String code, String term) { return FTSTable.searchInDocument(db, code, term); }

	public List<FTS> searchAllDocument(String term, String publisher) { return FTSTable.searchAllDocuments(db, term, publisher); }

	public boolean upgradeFTSTableNeeded()
	{
		return FTSTable.upgradeFTSTableNeeded(db);
	}

	/**
	 * The FTS table is dropped and recreated empty, so any indexed documents must be inserted
	 * again afterwards.
	 */
	public void upgradeFTSTable()
	{
		FTSTable.dropTable(db);
		FTSTable.createTable(db);
	}

	public List<FTS> searchFTSWithType(String searchQuery, String documentCode)
	{
		return FTSTable.searchWithType(db, searchQuery, documentCode);
	}
}
