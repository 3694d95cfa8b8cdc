/*
 * Stores document rows in the docrows table of the shared SQLite file: item ids, quantities with
 * alternative text forms, price, names, codes, mark, guid and an iscorrect integer. The
 * constructor opens one writable handle and creates the table if it is absent, and every method
 * uses that handle. addRecord appends a row, and updateRecord overwrites every row with a given id
 * or appends one when none exists. Rows are read back in full or by id and deleted by id, and
 * clearTable drops and recreates the table.
 */
package ru.calrania.delfinmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ru.calrania.delfinmobile.singletones.Network;

public class DocRows extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "docrows";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                              + "id INTEGER, idlabel INTEGER, quantity FLOAT,"
                              + " altquantityvalue TEXT,"
                              + " quantityfact FLOAT,"
                              + " quantityverified TEXT,"
                              + " altquantityfactfalue TEXT,"
                              + " price FLOAT,"
                              + " altpricevalue TEXT,"
                              + " fullname TEXT,"
                              + " ed TEXT,"
                              + " code TEXT,"
                              + "barcode TEXT,"
                              + "mark TEXT,"
                              +"iscorrect INTEGER,"
                              +"guid TEXT);";

    /**
     * Single writable handle opened in the constructor; the code here never closes it.
     */
    private final SQLiteDatabase _dbw;


    public DocRows(Context context) {
        super(context, Network.DATABASE_NAME, null, Network.DATABASE_VERSION);

        _dbw = this.getWritableDatabase();
        // base.db may already exist without this table (made by another helper first); readers such
        // as the search-mode label lookup come before any document load creates it.
        onCreate(_dbw);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_ENTRIES);

    }


    /**
     * Only drops the table; the constructor calls onCreate after getWritableDatabase, so the table
     * comes back empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public void clearTable() {
        _dbw.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(_dbw);
    }

    /**
     * Inserts without any key check, so a repeated id gives a second row. Keys are matched to
     * columns by name: quantityVerified reaches quantityverified because SQLite column names
     * ignore case, and altquantityfactvalue goes into the altquantityfactfalue column.
     */
    public long addRecord(int id, int idlabel, double quantity, double quantityfact, double price, String fullname, String code,  String barcode, String mark, String guid, int iscorrect, String altpricevalue, String altquantityvalue, String altquantityfactvalue, String ed, String quantityverified) {
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("idlabel", idlabel);
        value.put("quantity", quantity);
        value.put("quantityVerified", quantityverified);
        value.put("quantityfact", quantityfact);
        value.put("price", price);
        value.put("fullname", fullname);
        value.put("code", code);
        value.put("barcode", barcode);
        value.put("mark", mark);
        value.put("guid", guid);
        value.put("iscorrect", iscorrect);
        value.put("altpricevalue", altpricevalue);
        value.put("altquantityvalue", altquantityvalue);
        value.put("altquantityfactfalue", altquantityfactvalue);
        value.put("ed", ed);

        return _dbw.insert(TABLE_NAME, null, value);
    }
    /**
     * Upsert on id: sets every column of all rows whose id matches, and inserts only when none
     * matched. The return value therefore means two things: one existing row with id 7 gives 1
     * (rows changed), while an absent id 9 gives the new rowid, or -1 if the insert fails.
     */
    public long updateRecord(int id, int idlabel, double quantity, double quantityfact, double price, String fullname, String code,  String barcode, String mark, String guid, int iscorrect, String altpricevalue, String altquantityvalue, String altquantityfactvalue, String ed, String quantityverified) {
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("idlabel", idlabel);
        value.put("quantity", quantity);
        value.put("quantityVerified", quantityverified);
        value.put("quantityfact", quantityfact);
        value.put("price", price);
        value.put("fullname", fullname);
        value.put("code", code);
        value.put("barcode", barcode);
        value.put("mark", mark);
        value.put("guid", guid);
        value.put("iscorrect", iscorrect);
        value.put("altpricevalue", altpricevalue);
        value.put("altquantityvalue", altquantityvalue);
        value.put("altquantityfactfalue", altquantityfactvalue);
        value.put("ed", ed);
        int res = _dbw.update(TABLE_NAME,value,"id=?",new String[] {String.valueOf(id)});
        if (res == 0) {
            return _dbw.insert(TABLE_NAME, null, value);
        } else
            return res;
    }
    public Cursor getCursor() {
        return _dbw.rawQuery("select * from " + TABLE_NAME, null);
    }
    /**
     * ID in the query matches the id column because SQLite ignores case in names; if the id is
     * repeated, all of its rows come back.
     */
    public Cursor getCursorByID(int id) {
        return _dbw.rawQuery("select * from " + TABLE_NAME + " where ID = ?", new String[] {String.valueOf(id)});
    }

    /**
     * Removes every row with this id; if no row matches, nothing changes and no error is raised.
     */
    public    void deleteByIdDocRow(Integer id) {
        _dbw.delete(TABLE_NAME, "id = ?", new String[] { String.valueOf(id) });

    }

}
