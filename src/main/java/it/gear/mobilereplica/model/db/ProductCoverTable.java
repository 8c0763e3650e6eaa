/*
 * Stores one cover image per product code in a two-column SQLite table: createTable makes it if it
 * does not exist yet, inserting writes or overwrites a code's image, and lookups and deletes go by
 * that code. Every method takes an open database from its caller and neither opens nor closes it.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.gear.mobilereplica.model.ProductCover;

/**
 * The cover image of each product shown as a folder on the shelf, keyed by product code.
 */
final class ProductCoverTable {

    private static final String TABLE_NAME = "ProductCover";
    private static final String PRODUCT_CODE = "ProductCode";
    private static final String IMAGE = "Image";

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + PRODUCT_CODE + " TEXT PRIMARY KEY, " + IMAGE + " BLOB)");
    }

    static void insertProductCover(SQLiteDatabase db, ProductCover cover) {
        ContentValues values = new ContentValues();
        values.put(PRODUCT_CODE, cover.getProductCode());
        values.put(IMAGE, cover.getImage());
        // With CONFLICT_REPLACE, a second insert for a code already stored replaces that row's
        // image instead of failing, so each code keeps at most one cover.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static void deleteProductCover(SQLiteDatabase db, String productCode) {
        // Deleting a code that has no row changes nothing.
        db.delete(TABLE_NAME, PRODUCT_CODE + " = ?", new String[]{productCode});
    }

    static byte[] getProductCover(SQLiteDatabase db, String productCode) {
        Cursor c = db.query(TABLE_NAME, new String[]{IMAGE}, PRODUCT_CODE + " = ?", new String[]{productCode}, null, null, null);
        // Gives null when no row has this code, so callers must handle a missing cover.
        byte[] image = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        return image;
    }
}
