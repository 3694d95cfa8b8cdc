/*
 * Keeps a docdifs table in the app's shared SQLite file, with one row per item holding three
 * quantity columns, a price and text fields. The constructor opens one writable handle and makes
 * sure the table exists, and every later call goes through that handle. clearTable empties the
 * table by dropping and recreating it, addRecord appends rows, and getCursor reads them all back.
 */
package ru.calrania.delfinmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ru.calrania.delfinmobile.singletones.Network;

public class DocDifs extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "docdifs";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "id INTEGER, idlabel INTEGER, quantity FLOAT,"
                    + " quantityfact FLOAT,"
                    + " quantitydelta FLOAT,"
                    + " price FLOAT,"
                    + " fullname TEXT,"
                    + " code TEXT,"+ " barcode TEXT);";
    private final SQLiteDatabase dbw;

    /**
     * Opens base.db writable at once. Every helper here shares that file at version 1, so onCreate
     * runs by itself only for whichever one opens a new file first; it is run here too.
     */
    public DocDifs(Context context) {
        super(context, Network.DATABASE_NAME, null, Network.DATABASE_VERSION);
        dbw = this.getWritableDatabase();
        onCreate(dbw);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Only drops the table; the constructor's own onCreate call after getWritableDatabase puts it
     * back, empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public void clearTable() {
        dbw.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(dbw);
    }

    /**
     * Plain insert with no key, so calling it twice with the same id leaves two rows; returns the
     * new rowid, or -1 on failure.
     */
    public long addRecord(int id, int idlabel, double quantity, double quantityfact, double quantitydelta, double price, String fullname, String code,  String barcode) {
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("idlabel", idlabel);
        value.put("quantity", quantity);
        value.put("quantityfact", quantityfact);
        value.put("quantitydelta", quantitydelta);
        value.put("price", price);
        value.put("fullname", fullname);
        value.put("code", code);
        value.put("barcode", barcode);
        return dbw.insert(TABLE_NAME, null, value);
    }

    /**
     * Rows come back in no set order; the caller owns the cursor and must close it.
     */
    public Cursor getCursor() {
        return dbw.rawQuery("select * from " + TABLE_NAME, null);
    }

}
