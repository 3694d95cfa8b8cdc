/*
 * Stores a local SQLite table of user rights, one row per module, task and function with a
 * behaviour value and four flag columns, in the database file shared with the other table helpers.
 * Rows are added through the writable database the helper keeps open. They are read back as
 * cursors in full, by one field, or one row per task. The static isTaskHasFunction builds its own
 * helper, scans all rows for a task and function pair, and closes what it opened.
 */
package ru.calrania.delfinmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ru.calrania.delfinmobile.singletones.Network;

public class UserRights extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "userrights";
    /**
     * Unlike the label and document tables, id here is an autoincrement primary key, so addRecord
     * leaves it out and SQLite assigns it.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "iduser INTEGER, "
                    + "idmodule integer, "
                    + "idtask integer, "
                    + "idfunction integer, "
                    + "modulename TEXT, "
                    + "taskname TEXT, "
                    + "functionname TEXT, "
                    + "behaviour integer, "
                    + "noquantity integer, "
                    + "noquantityfact integer, "
                    + "noprice integer, "
                    + "nomark integer"
                    + ");";

    private final SQLiteDatabase dbw;

    public UserRights(Context context) {
        super(context, Network.DATABASE_NAME, null, Network.DATABASE_VERSION);
        // Any onUpgrade run during this open drops the table, and the onCreate call that follows
        // recreates it empty.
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
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Dropping and recreating the table empties it.
     */
    public void clearTable() {
        dbw.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(dbw);
    }

    /**
     * Returns the id SQLite assigned to the new row, or -1 if the insert fails.
     */
    public long addRecord(int iduser, int idmodule, int idtask, int idfunction,
                          String modulename, String taskname, String functionname,
                          int behaviour,
                          int noquantity,
                          int noquantityfact,
                          int noprice,
                          int nomark) {
        ContentValues values = new ContentValues();
        values.put("iduser", iduser);
        values.put("idmodule", idmodule);
        values.put("idtask", idtask);
        values.put("idfunction", idfunction);
        values.put("modulename", modulename);
        values.put("taskname", taskname);
        values.put("functionname", functionname);
        values.put("behaviour", behaviour);
        values.put("noquantity", noquantity);
        values.put("noquantityfact", noquantityfact);
        values.put("noprice", noprice);
        values.put("nomark", nomark);
        return dbw.insert(TABLE_NAME, null, values);
    }

    public Cursor getCursor() {
        return dbw.rawQuery("select * from " + TABLE_NAME, null);
    }

    /**
     * fieldName goes into the SQL as a column name, while the int value is bound as text.
     */
    public Cursor getCursorByField(String fieldName, int value) {
        return dbw.rawQuery("select * from " + TABLE_NAME
                + " where " + fieldName + " = ?", new String[]{String.valueOf(value)});
    }

    /**
     * Grouping by idtask gives one row per task. SQLite fills the other columns from a row of that
     * group it chooses, and the results are sorted by taskname.
     */
    public Cursor getCursorUniqueTasks() {
        return dbw.rawQuery("select * from " + TABLE_NAME
                + " group by idtask order by taskname", null);
    }

    /**
     * Scans every row and returns true at the first one where both ids match. Returns false when
     * the table is empty or nothing matches. Each call builds a new helper and so opens the
     * database again; both are closed before it returns.
     */
    public static boolean isTaskHasFunction(Context context, int idTask, int idFunction) {
        // The new helper's constructor creates the table if it is missing, so on a fresh database
        // the scan below simply finds no rows.
        UserRights userRights = new UserRights(context);
        Cursor cursor = userRights.getCursor();
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            do {
                int idTaskInCursor = cursor
                        .getInt(cursor.getColumnIndex("idtask"));
                int idFunctionInCursor = cursor
                        .getInt(cursor.getColumnIndex("idfunction"));

                // Both ids are compared on the same row, so a task id found on one row and the
                // function id on another still gives false.
                if (idTaskInCursor == idTask && idFunctionInCursor == idFunction) {
                    return true;
                }

            } while (cursor.moveToNext());
            return false;
        } finally {
            // The cursor is closed before its helper, and the finally block runs on every return,
            // including the early true.
            cursor.close();
            userRights.close();
        }
    }

}
