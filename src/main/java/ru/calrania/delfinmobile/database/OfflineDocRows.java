/*
 * Keeps rows in the offline_docrows table of the shared SQLite file, each with item id,
 * quantities, price, names, codes, mark, guid, a guidrollback value and an iscorrect integer. The
 * constructor opens one writable handle and creates the table if needed, and every method works
 * through that handle. Rows are appended, upserted by id, patched one column at a time, read in
 * full or filtered by id, idlabel or any named column, and deleted by id. getGenerator derives the
 * next value of a column.
 */
package ru.calrania.delfinmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ru.calrania.delfinmobile.singletones.Network;

public class OfflineDocRows extends SQLiteOpenHelper {

    public static boolean _loaded = true;
    public static int _UploadingCurrent = 0;
    public static int _UploadingMax = 0;
    private static final String TABLE_NAME = "offline_docrows";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                              + "id INTEGER, idlabel INTEGER, quantity FLOAT,"
                              + " quantityfact FLOAT,"
                              + " price FLOAT,"
                              + " fullname TEXT,"
                              + " code TEXT,"
                              + "barcode TEXT,"
                              + "mark TEXT,"
                              +"iscorrect INTEGER,"
                              +"guid TEXT,"
                              +"guidrollback TEXT"
                              +");";


    /**
     * Single writable handle shared by all methods; it is not closed here.
     */
    private final SQLiteDatabase dbw;


    public OfflineDocRows(Context context) {
        super(context, Network.DATABASE_NAME, null, Network.DATABASE_VERSION);

        dbw = this.getWritableDatabase();
        // base.db may already exist without this table (made by another helper first).
        onCreate(dbw);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_ENTRIES);

    }

    /**
     * Drops only; the constructor's onCreate call after getWritableDatabase restores an empty
     * table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public void clearTable() {
        dbw.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(dbw);
    }

    /**
     * Plain insert with no key check, so a repeated id adds a row; returns the rowid, or -1 on
     * failure.
     */
    public long addRecord(int id, int idlabel, double quantity, double quantityfact, double price, String fullname, String code, String barcode, String mark, String guid, String guidrollback, int iscorrect) {
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("idlabel", idlabel);
        value.put("quantity", quantity);
        value.put("quantityfact", quantityfact);
        value.put("price", price);
        value.put("fullname", fullname);
        value.put("code", code);
        value.put("barcode", barcode);
        value.put("mark", mark);
        value.put("guid", guid);
        value.put("guidrollback", guidrollback);
        value.put("iscorrect", iscorrect);

        return dbw.insert(TABLE_NAME, null, value);
    }
    /**
     * Same upsert as DocRows.updateRecord: rows with this id are overwritten, and a row is
     * inserted only if none matched. The result is a count of changed rows in the first case and a
     * rowid (or -1) in the second.
     */
    public long updateRecord(int id, int idlabel, double quantity, double quantityfact, double price, String fullname, String code, String barcode, String mark, String guid, String guidrollback, int iscorrect) {
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("idlabel", idlabel);
        value.put("quantity", quantity);
        value.put("quantityfact", quantityfact);
        value.put("price", price);
        value.put("fullname", fullname);
        value.put("code", code);
        value.put("barcode", barcode);
        value.put("mark", mark);
        value.put("guid", guid);
        value.put("guidrollback", guidrollback);
        value.put("iscorrect", iscorrect);
        int res = dbw.update(TABLE_NAME,value,"id=?",new String[] {String.valueOf(id)});
        if (res == 0) {
            return dbw.insert(TABLE_NAME, null, value);
        } else
            return res;
    }

    /**
     * Changes one named column on all rows with this id and binds the value as a string; an id
     * that is not present changes nothing.
     */
    public void updateRecordField(int id, String field, String value) {


        ContentValues values= new ContentValues();
        values.put(field,value);

        dbw.update(TABLE_NAME,values,"id=?",new String[] {String.valueOf(id)});

    }

    public Cursor getCursor() {
        return dbw.rawQuery("select * from " + TABLE_NAME, null);
    }
    public Cursor getCursorByID(int id) {
        return dbw.rawQuery("select * from " + TABLE_NAME + " where ID = ?", new String[] {String.valueOf(id)});
    }
    /**
     * field is pasted into the SQL text and must be a column name, while value is bound as a
     * parameter; a null value is bound as the text "null" by String.valueOf.
     */
    public Cursor getCursorByFieldValue(String field, String value) {
        return dbw.rawQuery("select * from " + TABLE_NAME + " where "+field+" = ?", new String[] {String.valueOf(value)});
    }

   public Cursor getCursorByIdLabel(int idlabel) {
        return dbw.rawQuery("select * from " + TABLE_NAME + " where idlabel = ?", new String[] {String.valueOf(idlabel)});
    }


    /**
     * Deletes every row carrying this id.
     */
    public void deleteByIdDocRow(Integer id) {
        dbw.delete(TABLE_NAME, "id = ?", new String[] { String.valueOf(id) });

    }

    /**
     * Returns one more than the column's current maximum, so ids 3 and 7 give 8. On an empty table
     * max is NULL, which getInt reads as 0, so the result is 1. fieldname goes straight into the
     * SQL text and must be a numeric column.
     */
    public int getGenerator(String fieldname) {
        String query = "SELECT max("+fieldname+") as gen FROM "+TABLE_NAME;
        Cursor cursor = dbw.rawQuery(query, new String[]{});

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("gen")) + 1;
            } else {
                return -1; // Значение не найдено
            }
        } finally {
            cursor.close(); // Обязательно закрываем курсор
        }

    }

}
