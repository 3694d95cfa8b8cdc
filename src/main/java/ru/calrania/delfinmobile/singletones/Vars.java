/*
 * Holds global mutable state shared across screens. This covers the logged-in user, connection and
 * scanner flags persisted by Preferences, the current task and document selection, sets of task
 * numbers that classify tasks, one-shot dialog flags, barcode patterns, and a ring of recently
 * scanned barcodes. The helper methods read this state: getCurrentBehaviour looks up the selected
 * task mode in the user rights table, and isFunctionInFunctions tests membership in a
 * comma-separated function list.
 */
package ru.calrania.delfinmobile.singletones;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import ru.calrania.delfinmobile.database.UserRights;
import ru.calrania.delfinmobile.utils.AlternateHosts;

public class Vars {

    public static final Integer ID_MODULE_DEFAULT = 2;

    public static String username;
    public static Integer iduser;

    /**
     * This flag has three states: null means no value has been stored yet, and Preferences reads
     * or writes it only when one exists.
     */
    public static Boolean OFFLINE_MODE = null;

    public static String hostNickname = "Любимый магазин";
    public static AlternateHosts alternateHosts = new AlternateHosts();

    public static Integer idTerminal = 0;
    public static String usercode = "";

    public static boolean camerascanner = true;
    public static boolean softkeyboard = true;
    public static boolean smallscreen = false;
    public static boolean clipboardscannermode = false;
    public static boolean bluetoothscanner = false;
    public static boolean vcomscanner = false;

    public static Integer selectedIdFunction;
    public static Integer selectedModeIdTask = 0;
    public static Integer selectedIdTask = 0;
    public static Integer selectedLabelIndex = -1;
    public static String selectedDocBarcode = "";
    public static Integer createNewDoc = 0;
    public static String newIdFilter = "";
    /**
     * Each constant carries a numeric id, returned by getID: 0, 1 or 2.
     */
    public enum SHOWPRODUCTDIALOG_MODE {
        SHOW_DIALOG(0),
        INCREASE(1),
        DECREASE(2);

        private int id;

        SHOWPRODUCTDIALOG_MODE(int id) {
            this.id = id;
        }

        public int getID() { return this.id; }
    };
    public static SHOWPRODUCTDIALOG_MODE showproductdialog_mode = SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG;
    /**
     * Sets of task numbers used as lookup tables, and one task may appear in several. For example,
     * 14 is in numsTasksNoQuantity, numsTasksChecking, numsTasksSearchMark and
     * numsTasksRedGreenOnPositiveQuantity.
     */
    public static Set<Integer> numsTasksProductQuantity = new HashSet<>(Arrays.asList(
                                                                1,
                                                                4,
                                                                7,
                                                                8,
                                                                9,
                                                                10,
                                                                11,
                                                                12,
                                                                18,
                                                                23,
                                                                27));

    public static Set<Integer> numsTasksNoQuantity = new HashSet<>(Arrays.asList(13
                                                   ,14)
                                                   );
    public static Set<Integer> numsTasksCollectDocrows = new HashSet<>(Arrays.asList(13
    ));
    public static Set<Integer> numsTasksChecking = new HashSet<>(Arrays.asList(14
                                                                                            ));
    public static Set<Integer> numsTasksSearchMark = new HashSet<>(Arrays.asList(13
            , 14
                        ));

    public static Set<Integer> numsTasksRedGreenOnPositiveQuantity = new HashSet<>(Arrays.asList(14
    ));

    public static Set<Integer> numsTasksNoDocsShowing = new HashSet<>(Arrays.asList(19
    ));

    /**
     * One-shot flag: the getter returns the value and resets it to false. After setting it true,
     * the first call returns true and the second returns false.
     */
    public static boolean showDialogOnce = false;
    public static boolean getIsShowDialogOnce() {
        boolean result = showDialogOnce;
        showDialogOnce = false;
        return result;
    }
    /**
     * Uses the same read-and-reset pattern as showDialogOnce, so only the first caller after it is
     * set sees true.
     */
    public static boolean hideDialogOnce = false;
    public static boolean getIsHideDialogOnce() {
        boolean result = hideDialogOnce;
        hideDialogOnce = false;
        return result;
    }

    public static boolean isTaskNoQuantity = false;
    public static boolean isTaskNoQuantityFact = false;
    public static boolean isTaskNoPrice = false;
    public static boolean isTaskNoMark = false;


    public static String lastSearchLabelCodeString = null;
    public static boolean IsDocRowsChanged = false;
    public static boolean IsUpdatedRowIsNew = false;

    public static String selectedProductCode;
    public static String selectedTaskOptions;
    public static String selectedTaskFunctionsList;
    /**
     * Scans every row of the user rights cursor and matches idtask against selectedModeIdTask. It
     * returns -1 when no row matches. The loop never breaks, so the last matching row wins. If
     * selectedModeIdTask is 7 and that row's behaviour is 0, the result is 7.
     */
    public static int getCurrentBehaviour(Context context) {
        int behaviour = -1;

        UserRights userRights = new UserRights(context);
        Cursor cursor = userRights.getCursor();
        // moveToFirst guards the do-while, so an empty table skips the loop and the result stays
        // -1.
        if (cursor.moveToFirst()) do {
            // Comparing the Integer with the int unboxes selectedModeIdTask, so a null value would
            // throw a NullPointerException.
            if (Vars.selectedModeIdTask == cursor.getInt(cursor.getColumnIndex("idtask"))) {
                behaviour = cursor.getInt(cursor.getColumnIndex("behaviour"));
                if (behaviour == 0) behaviour = cursor.getInt(cursor.getColumnIndex("idtask"));
            }
        } while (cursor.moveToNext());
        // The cursor and the rights helper are both closed after the scan, before returning.
        cursor.close();
        userRights.close();

        return behaviour;
    }
    /**
     * Compares whole comma-separated tokens exactly, with no trimming. For numFunction 4, "1,4,12"
     * returns true, "14" returns false, and "1, 4" also returns false because the token is " 4". A
     * null or empty list returns false.
     */
    public static boolean isFunctionInFunctions(int numFunction, String taskFunctionsList) {
        if (taskFunctionsList == null) return false;

        if (taskFunctionsList.isEmpty()) return false;

        boolean result = false;

        String numf = String.valueOf(numFunction);
        String[] funcs = taskFunctionsList.split(",");
        for (int i = 0; i < funcs.length; i++)
        {
            if (funcs[i].contentEquals(numf)) {
                result = true;
                break;
            }
        }

        return result;
    }
    public static boolean isCurrentTaskHasFunction(int numFunction) {
        return isFunctionInFunctions(numFunction, Vars.selectedTaskFunctionsList);
    }

    public static Integer selectedDocID;
    public static String selectedRowGUID;
    public static Integer selectedDocRowID;
    public static String selectedDocFilterId = "";
    public static String selectedTaskFilterId = "";

    public static String licenseType = "";
    public static String licenseDateEnd = "";

    /**
     * Pairs each barcode regex with a default quantity. The list is null until it is assigned.
     */
    public static ArrayList<PatternQuantity> listRegexpBarcodes;
    public static class PatternQuantity {
        public PatternQuantity(Pattern regexp, double defaultQuantity) {
            this.pattern = regexp;
            this.defaultQuantity = defaultQuantity;
        }

        public final Pattern pattern;
        public final double defaultQuantity;
    };

    /**
     * The ids are 0 to 3 plus 666 for FAKE_DOCROW. searchMode stores the plain int, so compare it
     * with getID() values.
     */
    public static enum SEARCH_MODE {
        ID_PRODUCT(0),
        CODE_BARCODE(1),
        ARTICUL(2),
        ID_DOCROW(3),

        FAKE_DOCROW(666);

        private int id;

        SEARCH_MODE(int id) {
            this.id = id;
        }

        public int getID() { return this.id; }
    };
    public static int searchMode;

    /**
     * Request counter starting at 0. LastBarcode records a value of it with each scan.
     */
    public static int reqNum = 0;

    /**
     * Fixed ten-slot array whose slots stay null until they are filled.
     */
    public static LastBarcode[] lastBarcodes = new LastBarcode[10];
    public static int lastBarcodesIndex = 0;
    // Ring buffer of the last 10 scanned barcodes
    public static void newLastBarcode(LastBarcode lb) {
        // Writes at the current index, then advances and wraps from 9 back to 0, so the eleventh
        // call overwrites the first entry. Once the array is full, the index points at the oldest
        // entry.
        lastBarcodes[lastBarcodesIndex] = lb;
        lastBarcodesIndex ++;
        if (lastBarcodesIndex > 9) lastBarcodesIndex = 0;
    }
    /**
     * Mutable record of a scanned barcode, holding its time, the request number and a blocked
     * flag.
     */
    public static class LastBarcode {
        public LastBarcode(String barcode, Date timestamp, int reqNum, boolean blocked) {
            this.barcode = barcode;
            this.timestamp = timestamp;
            this.reqNum = reqNum;
            this.blocked = blocked;
        }
        public String barcode;
        public Date timestamp;
        public int reqNum;
        public boolean blocked;
    };
}
