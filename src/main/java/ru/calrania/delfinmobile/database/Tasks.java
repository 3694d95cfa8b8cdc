/*
 * Keeps a local SQLite table of user document rows, each with task and function ids, display
 * fields and text options, in the database file shared with the other table helpers. The
 * constructor opens the writable database once. addRecord inserts rows, the two query methods
 * return cursors the caller must close, and clearTable empties the table.
 */
package ru.calrania.delfinmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ru.calrania.delfinmobile.singletones.Network;

public class Tasks extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "userdocs";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "id INTEGER,"
                    + "taskname TEXT,"
                    + "datedoc TEXT,"
                    + "ndoc TEXT,"
                    + "summa TEXT,"
                    + "description TEXT,"
                    + "idtask INTEGER,"
                    + "background_color INTEGER,"
                    + "idfunction INTEGER,"
                    + "functions TEXT,"
                    + "process_question TEXT,"
                    + "options TEXT"
                    + ");";

    private final SQLiteDatabase dbw;

    public Tasks(Context context) {
        super(context, Network.DATABASE_NAME, null, Network.DATABASE_VERSION);
        // Opening may run onUpgrade, which drops this table; the onCreate call that follows
        // restores it, and IF NOT EXISTS leaves an existing table as it is.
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
        // This drops the table without recreating it; the constructor's onCreate call is what
        // brings the table back.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Drops the table before recreating it. The result is an empty table.
     */
    public void clearTable(){
        dbw.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(dbw);
    }

    /**
     * Values are put by column name, so the parameter order differing from the column order does
     * not matter. Returns the new row id, or -1 on failure.
     */
    public long addRecord(int id, String taskname, String datedoc, String ndoc, String summa,
                          String description, int idtask,
                          int idfunction, String functions, String options,
                          String processQuestion, int backgroundColor) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("taskname", taskname);
        values.put("datedoc", datedoc);
        values.put("ndoc", ndoc);
        values.put("summa", summa);
        values.put("description", description);
        values.put("idtask", idtask);
        values.put("idfunction", idfunction);
        values.put("functions", functions);
        values.put("options", options);
        values.put("process_question", processQuestion);
        values.put("background_color", backgroundColor);
        return dbw.insert(TABLE_NAME, null, values);
    }

    public Cursor getCursor() {
        return dbw.rawQuery("select * from " + TABLE_NAME, null);
    }

    /**
     * The id is bound as a string, and the INTEGER affinity of idtask converts it back to a number
     * for the comparison. The caller must close the cursor.
     */
    public Cursor getCursorByIdTask(int idTask) {
        return dbw.rawQuery("select * from " + TABLE_NAME
                                         + " where idtask = ?", new String[]{String.valueOf(idTask)});
    }

}
