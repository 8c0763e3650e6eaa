/*
 * Keeps a table of beacon/filter-code pairs: createTable builds it once with a unique index on the
 * pair, insertBeacon and resetBeacons write it, and getBeaconRelations lists the pairs for one
 * beacon id. Cursor rows and objects are converted by the two private helpers at the end.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import it.gear.mobilereplica.model.BeaconRelation;

import java.util.ArrayList;
import java.util.List;

public class BeaconsTable {

	private static final String TEXT_TYPE = " TEXT";
	private static final String COMMA_SEP = ",";
	/**
	 * Column layout used by createTable; _ID comes from BaseColumns.
	 */
	private static final String SQL_CREATE_ENTRIES =
		    "CREATE TABLE " + BeaconsEntry.TABLE_NAME + " (" +
		    BeaconsEntry._ID + " INTEGER PRIMARY KEY," +
		    BeaconsEntry.COLUMN_NAME_BEACON_ID + TEXT_TYPE + COMMA_SEP +
		    BeaconsEntry.COLUMN_NAME_FILTER_CODE + TEXT_TYPE  +
		    " )";
	
	private static final class BeaconsEntry  implements BaseColumns{
		 static final String TABLE_NAME = "Beacons";
		 static final String COLUMN_NAME_BEACON_ID = "uuid_beacon";
		 static final String COLUMN_NAME_FILTER_CODE = "filter_code";
	}

	/**
	 * Creates the table and its unique index only when sqlite_master has no table of that name, so
	 * it can be called on every open. A null cursor is treated as "absent".
	 */
	static void createTable(SQLiteDatabase db)		
	{
	        Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"+ BeaconsEntry.TABLE_NAME+"'", null);  
	        if(cursor==null || cursor.getCount()==0)  
	        {  
	            	db.execSQL(SQL_CREATE_ENTRIES);
	        	    // BINARY collation makes the pair unique case-sensitively, so ids differing
	        	    // only in case may both be stored.
	        	    db.execSQL("CREATE UNIQUE INDEX 'relation_unique' ON " +
	        			BeaconsEntry.TABLE_NAME + " ("+
	        	        BeaconsEntry.COLUMN_NAME_BEACON_ID + " COLLATE BINARY, " +
	        	        BeaconsEntry.COLUMN_NAME_FILTER_CODE + " COLLATE BINARY)");	            
	        }  
	        if(cursor!=null)  
	        {  
	            cursor.close();  
	        }
	}
	
	/**
	 * A duplicate pair breaks the unique index, and SQLiteDatabase.insert then returns -1 rather
	 * than throwing; other exceptions are swallowed too.
	 */
	public static void insertBeacon(SQLiteDatabase db, BeaconRelation beacon)
	{
		try
		{
		
			db.insert(
			        BeaconsEntry.TABLE_NAME,
			        null,
			        buildContentValues(beacon));
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}
	
	/**
	 * Deletes every row; the schema and index stay.
	 */
	public static void resetBeacons(SQLiteDatabase db)
	{
		try	
		{
			db.delete(BeaconsEntry.TABLE_NAME, null, null);
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}
	
	/**
	 * Matches the id ignoring ASCII case, unlike the case-sensitive index. Returns null when no
	 * pair matches or the query throws.
	 */
	public static List<BeaconRelation> getBeaconRelations(SQLiteDatabase db, String id)
	{
		Cursor cur = null;
		List<BeaconRelation> beacons = null;
		try
		{
			cur = db.query(
					BeaconsEntry.TABLE_NAME, 
					new String[] {BeaconsEntry.COLUMN_NAME_BEACON_ID, BeaconsEntry.COLUMN_NAME_FILTER_CODE},
					BeaconsEntry.COLUMN_NAME_BEACON_ID + " = ? COLLATE NOCASE",
					new String[] {id},
					null,
					null,
					null
					);
			if (cur != null)
			{
				if (cur.moveToFirst())
				{
					beacons = new ArrayList<BeaconRelation>();
					for (int i = 0; i < cur.getCount(); i++)
					{
						BeaconRelation beacon = BeaconsTable.readFromCursor(cur);
						beacons.add(beacon);
						cur.moveToNext();
					}
					
				}
				cur.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return beacons;
	}
	
	
	/**
	 *   
	 *   Beacon cursor helpers
	 * 
	 */
	
	
    private static ContentValues buildContentValues(BeaconRelation beacon) {

        ContentValues values = new ContentValues();
        values.put(BeaconsEntry.COLUMN_NAME_BEACON_ID, beacon.getId());
        values.put(BeaconsEntry.COLUMN_NAME_FILTER_CODE, beacon.getFilterCode());
        return values;
    }

    /**
     * Reads the current row only; the caller moves the cursor.
     */
    private static BeaconRelation readFromCursor(final Cursor cur) {


    	return new BeaconRelation(
				cur.getString(cur.getColumnIndex(BeaconsEntry.COLUMN_NAME_BEACON_ID)),
				cur.getString(cur.getColumnIndex(BeaconsEntry.COLUMN_NAME_FILTER_CODE))); 
    }
	
	
}
