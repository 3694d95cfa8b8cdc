/*
 * Caches label cards in the labels table of the shared SQLite file, one wide row per card with
 * codes and barcodes, name, price, numbered h, l, d, weight and koef groups, quantities, display
 * and scan flags, marking fields and free-text info. The constructor opens one writable handle and
 * creates the table if needed. clearTable wipes the table, addRecord writes a whole card,
 * getCursor returns every card, and updateRecordField changes one column of the cards with a given
 * id. No method here reads a single card by key.
 */
package ru.calrania.delfinmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ru.calrania.delfinmobile.singletones.Network;

public class Labels extends SQLiteOpenHelper {

    /**
     * Protected rather than private, so subclasses and other classes in this package can name the
     * table in their own SQL.
     */
    protected static final String TABLE_NAME = "labels";
    /**
     * Numbered columns come in fixed sets: h, l, d, weight and koef run from 1 to 3 and barcode
     * from 1 to 6, and each TEXT koefNname sits beside an INTEGER koefN. Column order here differs
     * from addRecord's parameter order, which does no harm because ContentValues are matched by
     * name.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                              + "id INTEGER, code TEXT,"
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
                              + "barcode4 TEXT,"
                              + "barcode5 TEXT,"
                              + "barcode6 TEXT,"
                              + "koef1 INTEGER,"
                              + "koef2 INTEGER,"
                              + "koef3 INTEGER,"
                              +"koef1name TEXT,"
                              +"koef2name TEXT,"
                              +"koef3name TEXT,"
                              +"defaultkoefindex INTEGER,"
                              + "artikul TEXT,"
                              + "cells TEXT,"
                              + "quantity FLOAT,"
                              + "quantityfact FLOAT,"
                              + "quantityflaw FLOAT, "
                              +"quantityverified TEXT, "
                              + "iddocrow INTEGER, "
                              + "description TEXT, "
                              + "isbn TEXT, "
                              + "yearofpubl INTEGER, "
                              + "collectexpiredate INTEGER, "
                              + "defaultquantity FLOAT, "
                              +"isweight INTEGER,"
                              +"showdialog INTEGER,"
                              +"iseditprice INTEGER,"
                              +"scanbarcode INTEGER,"
                              +"scanbarcodemessage TEXT,"
                              +"info TEXT,"
                              +"storageareas TEXT,"
                              +"hidedialog INTEGER,"
                              +"message TEXT,"
                              +"weburl TEXT,"
                              +"info1 TEXT,"
                              +"info2 TEXT,"
                              +"info3 TEXT,"
                              +"comment TEXT,"
                              +"extinfo TEXT,"
                              +"extinfo2 TEXT,"
                              +"itismark INTEGER,"
                              +"marked INTEGER,"
                              +"markrequired INTEGER,"
                              +"scannedmark TEXT"
                              +");";

    /**
     * Writable handle opened once in the constructor and used for every statement; nothing here
     * closes it.
     */
    private final SQLiteDatabase dbw;

    /**
     * Shares base.db at version 1 with the other helpers. onCreate runs by itself only if this
     * helper opens a new file first, so it is run here too.
     */
    public Labels(Context context) {
        super(context, Network.DATABASE_NAME, null, Network.DATABASE_VERSION);

        dbw = this.getWritableDatabase();
        onCreate(dbw);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_ENTRIES);

    }


    /**
     * Only drops the table; the constructor runs onCreate right after getWritableDatabase, where
     * an upgrade would happen, so the table comes back empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Drop then create rather than DELETE, so the table ends up empty and in the current schema
     * even if a different layout was stored under this name.
     */
    public void clearTable() {
        dbw.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(dbw);
    }

    /**
     * Sets every column of the table in one insert with no key check, so a repeated id adds a
     * second card. Callers pass arguments by position in this order, which is not the table's
     * column order: here message comes before hidedialog, while the schema lists hidedialog first.
     */
    public long addRecord(
            int id,
            String code,
            String barcode,
            String mark,
            String fullname,
            int status,
            String ed,
            double price,
            int h1,
            int h2,
            int h3,
            int l1,
            int l2,
            int l3,
            int d1,
            int d2,
            int d3,
            int weight1,
            int weight2,
            int weight3,
            String barcode1,
            String barcode2,
            String barcode3,
            String barcode4,
            String barcode5,
            String barcode6,
            int koef1,
            int koef2,
            int koef3,
            String artikul,
            String cells,
            double quantity,
            double quantityfact,
            double quantityflaw,
            int iddocrow,
            String description,
            int collectexpiredate,
            double defaultquantity,
            int isweight,
            int showdialog,
            int iseditprice,
            int scanbarcode,
            String scanbarcodemessage,
            String message,
            int hidedialog,
            String koef1name,
            String koef2name,
            String koef3name,
            int defaultkoefindex,
            String isbn,
            String yearofpubl,
            String info,
            String weburl,
            String info1,
            String info2,
            String comment,
            String storageareas,
            String extinfo,
            String extinfo2,
            String info3,
            String quantityverified,
            int itismark,
            int marked,
            int markrequired,
            String scannedmark
    ) {
        // Keys must match the schema's column names; a key with no matching column makes insert
        // fail and return -1.
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("code", code);
        value.put("barcode", barcode);
        value.put("mark", mark);
        value.put("fullname", fullname);
        value.put("status", status);
        value.put("ed", ed);
        value.put("price", price);
        value.put("h1", h1);
        value.put("h2", h2);
        value.put("h3", h3);
        value.put("l1", l1);
        value.put("l2", l2);
        value.put("l3", l3);
        value.put("d1", d1);
        value.put("d2", d2);
        value.put("d3", d3);
        value.put("weight1", weight1);
        value.put("weight2", weight2);
        value.put("weight3", weight3);
        value.put("barcode1", barcode1);
        value.put("barcode2", barcode2);
        value.put("barcode3", barcode3);
        value.put("barcode4", barcode4);
        value.put("barcode5", barcode5);
        value.put("barcode6", barcode6);
        value.put("koef1", koef1);
        value.put("koef2", koef2);
        value.put("koef3", koef3);
        value.put("artikul", artikul);
        value.put("cells", cells);
        value.put("quantity", quantity);
        value.put("quantityfact", quantityfact);
        value.put("quantityflaw", quantityflaw);
        value.put("iddocrow", iddocrow);
        value.put("description", description);
        value.put("collectexpiredate", collectexpiredate);
        value.put("defaultquantity", defaultquantity);
        value.put("isweight", isweight);
        value.put("showdialog", showdialog);
        value.put("iseditprice", iseditprice);
        value.put("scanbarcode", scanbarcode);
        value.put("scanbarcodemessage", scanbarcodemessage);
        value.put("hidedialog", hidedialog);
        value.put("message", message);
        // Without names, the coefficient values themselves are stored as names
        if (koef1name.equals("---fallback---")) {
            // Sentinel branch: the int coefficients go into the TEXT name columns, where TEXT
            // affinity stores them as text, so koef1 = 12 becomes the name "12". Only koef1name is
            // tested, so koef2name and koef3name are ignored here, and koef1name must be non-null
            // because equals is called on it.
            value.put("koef1name", koef1);
            value.put("koef2name", koef2);
            value.put("koef3name", koef3);
        } else {
            // Otherwise the three given names are stored unchanged.
            value.put("koef1name", koef1name);
            value.put("koef2name", koef2name);
            value.put("koef3name", koef3name);
        }
        value.put("defaultkoefindex", defaultkoefindex);
        value.put("isbn", isbn);
        // yearofpubl arrives as a String for an INTEGER column; SQLite's integer affinity turns
        // numeric text such as "42" into the integer 42 and keeps any other text as text.
        value.put("yearofpubl", yearofpubl);
        value.put("info", info);
        value.put("weburl", weburl);
        value.put("info1", info1);
        value.put("info2", info2);
        value.put("comment", comment);
        value.put("storageareas", storageareas);
        value.put("extinfo", extinfo);
        value.put("extinfo2", extinfo2);
        value.put("info3", info3);
        value.put("quantityverified", quantityverified);
        value.put("itismark", itismark);
        value.put("marked", marked);
        value.put("markrequired", markrequired);
        value.put("scannedmark", scannedmark);


        // Returns the new rowid, or -1 if SQLite rejects the insert.
        return dbw.insert(TABLE_NAME, null, value);
    }

    /**
     * Every card, in no set order; the caller must close the cursor.
     */
    public Cursor getCursor() {
        return dbw.rawQuery("select * from " + TABLE_NAME, null);
    }

    /**
     * Sets one column, named by field, on every card with this id; field must be an existing
     * column. No match changes nothing and nothing is inserted, unlike DocRows.updateRecord. The
     * value is always bound as a string, so numeric columns rely on SQLite affinity: "3" written
     * into quantityfact becomes 3.0.
     */
    public void updateRecordField(int id, String field, String value) {

        ContentValues values = new ContentValues();
        values.put(field, value);

        dbw.update(TABLE_NAME, values, "id=?", new String[]{String.valueOf(id)});

    }

}
