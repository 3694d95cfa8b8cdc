/*
 * Keeps a local SQLite table of label rows (codes, barcodes, three sets of dimensions, weights and
 * coefficients, quantities and flags) in the database file shared with the other table helpers.
 * The constructor opens the writable database once, and every method reuses it through dbw. Rows
 * go in through addRecord and come back as cursors the caller must close. They are changed one
 * field at a time, either by id or across the whole table, and clearTable wipes them. getGenerator
 * derives a next number from a column's current maximum.
 */
package ru.calrania.delfinmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ru.calrania.delfinmobile.singletones.Network;

public class OfflineLabels extends SQLiteOpenHelper {

    protected static final String TABLE_NAME = "offline_labels";

    /**
     * These are static, so each holds one value per process, shared across all instances and not
     * stored in the table.
     */
    public static boolean _loaded = true;
    public static int _UploadingCurrent = 0;
    public static int _UploadingMax = 0;

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "id INTEGER, "
                    + "code TEXT,"
                    + "barcode TEXT,"
                    + "mark TEXT,"
                    + "fullname TEXT,"
                    + "status INTEGER,"
                    + "ed TEXT,"
                    + "price FLOAT,"
                    + "h1  INTEGER,"
                    + "h2  INTEGER,"
                    + "h3  INTEGER,"
                    + "l1  INTEGER,"
                    + "l2  INTEGER,"
                    + "l3  INTEGER,"
                    + "d1  INTEGER,"
                    + "d2  INTEGER,"
                    + "d3  INTEGER,"
                    + "weight1 INTEGER,"
                    + "weight2 INTEGER,"
                    + "weight3 INTEGER,"
                    + "barcode1 TEXT,"
                    + "barcode2 TEXT,"
                    + "barcode3 TEXT,"
                    + "koef1 INTEGER,"
                    + "koef2 INTEGER,"
                    + "koef3 INTEGER,"
                    + "artikul TEXT,"
                    + "cells TEXT,"
                    + "quantity INTEGER,"
                    + "quantityfact INTEGER,"
                    + "quantityflaw INTEGER, "
                    + "iddocrow INTEGER, "
                    + "description TEXT, "
                    + "collectexpiredate INTEGER, "
                    + "defaultquantity FLOAT, "
                    + "isweight INTEGER,"
                    + "showdialog INTEGER,"
                    + "iseditprice INTEGER,"
                    + "scanbarcode INTEGER,"
                    + "scanbarcodemessage TEXT"
                    + ");";

    private final SQLiteDatabase dbw;

    public OfflineLabels(Context context) {
        super(context, Network.DATABASE_NAME, null, Network.DATABASE_VERSION);
        // getWritableDatabase runs onCreate only when the file is new, and onUpgrade when its
        // stored version differs. The explicit onCreate call that follows does nothing on a second
        // run because the statement uses IF NOT EXISTS.
        dbw = this.getWritableDatabase();
        // base.db may already exist without this table (made by another helper first).
        onCreate(dbw);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This only drops the table; the constructor's onCreate call right after
        // getWritableDatabase recreates it empty. All helpers share one file and one stored
        // version, so only the helper that opens the file first after a version change reaches
        // this.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Empties the table by dropping and recreating it.
     */
    public void clearTable() {
        dbw.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Recreating the table right away keeps it present, so later inserts and queries through
        // dbw do not fail on a missing table.
        onCreate(dbw);
    }

    /**
     * Writes one row with every column set and returns the new row id from insert, or -1 when the
     * insert fails. Nothing checks for an existing row with the same id, so two calls with one id
     * add two rows.
     */
    public long addRecord(int id, String code, String barcode, String mark, String fullname, int status,
                          String ed, double price,
                          int h1, int h2, int h3, int l1, int l2, int l3,
                          int d1, int d2, int d3,
                          int weight1, int weight2, int weight3, String barcode1, String barcode2,
                          String barcode3, int koef1, int koef2, int koef3, String artikul, String cells, int quantity,
                          int quantityfact, int quantityflaw, int iddocrow, String description, int collectexpiredate, double defaultquantity,
                          int isweight,
                          int showdialog, int iseditprice, int scanbarcode,
                          String scanbarcodemessage) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("code", code);
        values.put("barcode", barcode);
        values.put("mark", mark);
        values.put("fullname", fullname);
        values.put("status", status);
        values.put("ed", ed);
        values.put("price", price);
        values.put("h1", h1);
        values.put("h2", h2);
        values.put("h3", h3);
        values.put("l1", l1);
        values.put("l2", l2);
        values.put("l3", l3);
        values.put("d1", d1);
        values.put("d2", d2);
        values.put("d3", d3);
        values.put("weight1", weight1);
        values.put("weight2", weight2);
        values.put("weight3", weight3);
        values.put("barcode1", barcode1);
        values.put("barcode2", barcode2);
        values.put("barcode3", barcode3);
        values.put("koef1", koef1);
        values.put("koef2", koef2);
        values.put("koef3", koef3);
        values.put("artikul", artikul);
        values.put("cells", cells);
        values.put("quantity", quantity);
        values.put("quantityfact", quantityfact);
        values.put("quantityflaw", quantityflaw);
        values.put("iddocrow", iddocrow);
        values.put("description", description);
        values.put("collectexpiredate", collectexpiredate);
        values.put("defaultquantity", defaultquantity);
        values.put("isweight", isweight);
        values.put("showdialog", showdialog);
        values.put("iseditprice", iseditprice);
        values.put("scanbarcode", scanbarcode);
        values.put("scanbarcodemessage", scanbarcodemessage);
        return dbw.insert(TABLE_NAME, null, values);
    }

    /**
     * The cursor belongs to the caller, who must close it. There is no ORDER BY, so row order is
     * not guaranteed.
     */
    public Cursor getCursor() {
        return dbw.rawQuery("select * from " + TABLE_NAME, null);
    }

    /**
     * The key goes into the SQL text as a column name, while the value is bound as an argument. A
     * null value becomes the text "null" through String.valueOf, so it matches that string rather
     * than SQL NULL.
     */
    public Cursor getCursorByKeyValue(String key, String value) {
        return dbw.rawQuery("select * from " + TABLE_NAME
                + " where " + key + " = ?", new String[]{String.valueOf(value)});
    }

    /**
     * Sets one column to the given string on every row whose id matches, which can be several rows
     * because id is not unique.
     */
    public void updateRecordField(int id, String fieldName, String value) {
        ContentValues cv = new ContentValues();
        cv.put(fieldName, value);
        dbw.update(TABLE_NAME, cv, "id=?", new String[]{String.valueOf(id)});
    }

    public void updateAllRecordsField(String fieldName, String value) {
        ContentValues cv = new ContentValues();
        cv.put(fieldName, value);
        // The condition 1=1 matches every row, so the field is overwritten across the whole table;
        // an empty table is left unchanged.
        dbw.update(TABLE_NAME, cv, "1=1", new String[]{});
    }

    /**
     * Returns one more than the column's largest value; for example, a maximum of 41 gives 42. An
     * aggregate without GROUP BY always yields one row. On an empty table max is NULL, which
     * Android's SQLite cursor reads as 0, so the result is 1.
     */
    public int getGenerator(String fieldName) {
        Cursor cursor = dbw.rawQuery("SELECT max("+fieldName+") as gen FROM " + TABLE_NAME, new String[]{});
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("gen");
                return cursor.getInt(columnIndex) + 1;
            }
            return -1;
        } finally {
            cursor.close();
        }
    }


}
