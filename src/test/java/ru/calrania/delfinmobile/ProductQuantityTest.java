/*
 * Robolectric tests of the quantity screen opened from a document: each test logs in, opens a
 * document, scans a product, then types, taps and answers dialogs the way a user would. What was
 * saved is checked in the JSON state held by wms, through its documents rows, operations, newtasks
 * and web page URL. The static helpers are package-visible and shared with MarksBarcodesTest.
 * Across several saves in one test, later() lets time pass between them and back() returns the
 * document screen to the front before the next scan.
 */
package ru.calrania.delfinmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.ModesActivity;
import ru.calrania.delfinmobile.activities.ProductProperties2Activity;
import ru.calrania.delfinmobile.activities.ProductPropertiesActivity;
import ru.calrania.delfinmobile.activities.ProductQuantityActivity;
import ru.calrania.delfinmobile.activities.ScanAdditionalBarcodesActivity;
import ru.calrania.delfinmobile.activities.TasksActivity;
import ru.calrania.delfinmobile.activities.WebActivity;
import ru.calrania.delfinmobile.adapters.ModesAdapter;
import ru.calrania.delfinmobile.adapters.TaskAdapter;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.MyLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from freshStatics, and opening a document always begins from the main screen.
 */
public class ProductQuantityTest extends AppTestBase {

    @Before
    public void newProcess() throws Exception {
        freshStatics();
    }

    /**
     * The statics a new process would start with: the clock restarts for every test, MyLocker's
     * deadline would not; Tables' helpers would stay open on the previous test's database.
     */
    static void freshStatics() throws Exception {
        Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG;
        Vars.IsDocRowsChanged = false;
        setStatic(MyLocker.class, "lockedUntil", 0L);
        setStatic(Tables.class, "_labels", null);
        setStatic(Tables.class, "_docrows", null);
        // A true flag left over from an earlier test would carry into this one.
        ScanAdditionalBarcodesActivity.isForeground = false;
    }

    /**
     * Writes a private static field by reflection, passing null as the receiver because the field
     * is static.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // ---- small helpers, shared with MarksBarcodesTest

    /** Taps the list row whose cursor column holds value. */
    static void tapRow(Activity a, String column, int value) throws Exception {
        // Finds the row by reading the adapter's cursor rather than the displayed text, so the
        // value is a database id.
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        // Only the two adapter types, modes and tasks, are handled; any other adapter fails the
        // cast.
        Cursor c = rv.getAdapter() instanceof ModesAdapter ? ((ModesAdapter) rv.getAdapter()).getCursor() : ((TaskAdapter) rv.getAdapter()).getCursor();
        int pos = 0;
        while (c.moveToPosition(pos) && c.getInt(c.getColumnIndex(column)) != value) pos++;
        rv.scrollToPosition(pos);
        final int p = pos;
        // Waits after scrolling until the holder for that position is laid out, since it is null
        // before then.
        waitFor(() -> rv.findViewHolderForAdapterPosition(p) != null);
        rv.findViewHolderForAdapterPosition(p).itemView.performClick();
    }

    /** As follow(), keeping the controller to take the screen back later. */
    static <T extends Activity> ActivityController<T> followCtl(Class<T> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the started intents until one names the class; intents started before it are
            // consumed and lost.
            for (Intent i = nextStarted(); found[0] == null && i != null; i = nextStarted())
                if (cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        // Builds the screen from the intent that was actually started, so its extras reach the new
        // activity.
        return Robolectric.buildActivity(cls, found[0]).setup();
    }

    /** User 1001 logs in, picks the mode of the task and opens the document from the list. */
    static ActivityController<DocRowsActivity> openDoc(int idtask, int iddoc) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MyBarcode.barcodeListener.onBarcode("1001");
        tapRow(follow(ModesActivity.class), "idtask", idtask);
        tapRow(follow(TasksActivity.class), "id", iddoc);
        ActivityController<DocRowsActivity> d = followCtl(DocRowsActivity.class);
        // The document counts as loaded once the record-count text is non-empty.
        waitFor(() -> ((TextView) d.get().findViewById(R.id.textViewRecordCount)).getText().length() > 0);
        return d;
    }

    /** A screen that was covered comes back to the front. */
    static void back(ActivityController<?> c) {
        // Runs the lifecycle steps a covered screen goes through when it comes back to the front.
        c.pause().stop().restart().resume();
    }

    /** A screen that finished itself leaves as the system takes it down. */
    static void gone(ActivityController<?> c) {
        assertTrue(c.get().isFinishing());
        // Checks that the screen finished itself, then takes it down.
        c.pause().stop().destroy();
    }

    static void scan(String code) {
        MyBarcode.barcodeListener.onBarcode(code);
    }

    /** Lets time pass (MyLocker, delayed finishes). */
    static void later() {
        // 1100 ms is a little more than one second, enough to pass MyLocker's deadline and any
        // finish the app posts with a delay.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first search returning the first EditText under root, or null when there is none.
     */
    static EditText edit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText v = edit(((ViewGroup) root).getChildAt(i));
                if (v != null) return v;
            }
        return null;
    }

    static void tap(Activity a, String text) {
        byText(a.getWindow().getDecorView(), text).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static AlertDialog latestDialog() {
        // Idles first so that a dialog opened by the previous tap is already showing.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the row from the state's documents, or null when the document or the row is not
     * present.
     */
    static JSONObject row(AppTestBase t, int iddoc, int idrow) throws Exception {
        JSONArray docs = t.wms.getState().getJSONArray("documents");
        for (int i = 0; i < docs.length(); i++)
            if (docs.getJSONObject(i).getInt("id") == iddoc) {
                JSONArray rows = docs.getJSONObject(i).getJSONArray("rows");
                for (int j = 0; j < rows.length(); j++)
                    if (rows.getJSONObject(j).getInt("id") == idrow) return rows.getJSONObject(j);
            }
        return null;
    }

    static int operations(AppTestBase t) {
        return t.wms.getState().optJSONArray("operations").length();
    }

    /** The quantity screen reported its row saved (the document takes the flag back when it returns). */
    static void saved() throws Exception {
        // Waits for the flag the quantity screen sets when it saves.
        waitFor(() -> Vars.IsDocRowsChanged);
    }

    /** The scanned product's quantity screen, opened from the document as the app does. */
    static ProductQuantityActivity quantityScreen(String barcode) throws Exception {
        scan(barcode);
        return follow(ProductQuantityActivity.class);
    }

    // ---- the jobs

    @Test
    public void addInBoxesWithExpiryAndComment() throws Exception {
        openDoc(1, 101);
        ProductQuantityActivity p = quantityScreen("4601234000017"); // milk, expiry required

        // With no expiry date entered for the milk, the save is refused.
        p.findViewById(R.id.buttonSaveAdd).performClick();
        assertTrue(shows(p, "Дата годности обязательна"));

        // Switches counting to boxes; the test expects 2 boxes to show "= 24", that is 12 a box.
        p.findViewById(R.id.buttonCountMul).performClick();
        assertEquals("Коробка", ((TextView) p.findViewById(R.id.buttonCountMul)).getText().toString());
        type(p, R.id.editCount, "2");
        assertEquals("= 24", ((TextView) p.findViewById(R.id.textTotalCount)).getText().toString());

        p.findViewById(R.id.buttonExpireDate).performClick();
        Dialog date = latestDialog();
        ((EditText) date.findViewById(R.id.dayEditText)).setText("31");
        ((EditText) date.findViewById(R.id.monthEditText)).setText("12");
        ((EditText) date.findViewById(R.id.yearEditText)).setText("30");
        press((AlertDialog) date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("31.12.2030", ((TextView) p.findViewById(R.id.buttonExpireDate)).getText().toString());

        tap(p, "Комментарий");
        AlertDialog c = latestDialog();
        edit(c.getWindow().getDecorView()).setText("мятая коробка");
        press(c, DialogInterface.BUTTON_POSITIVE);

        // Passing time first lets the refused save above unblock the button.
        later();
        p.findViewById(R.id.buttonSaveAdd).performClick();
        saved();
        JSONObject r = row(this, 101, 1001);
        assertEquals(24, r.getDouble("quantityfact"), 0);
        assertEquals("2030-12-31T00:00:00", r.getString("expiredate"));
        assertEquals("мятая коробка", r.getString("comment"));
        later();
        assertTrue(p.isFinishing());
    }

    @Test
    public void correctionOverwritesRefusesNegativeAndDefectiveCancelledAreSent() throws Exception {
        ActivityController<DocRowsActivity> d = openDoc(1, 101);
        ProductQuantityActivity p = quantityScreen("4601234000024"); // bread, row 1002
        type(p, R.id.editCount, "3");
        // Pressing Enter in the count field saves as an add.
        p.findViewById(R.id.editCount).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        saved();
        assertEquals(3, row(this, 101, 1002).getDouble("quantityfact"), 0);

        later();
        back(d);
        p = quantityScreen("4601234000024");
        // Entering -3 is refused by the modify button, which stays enabled for another try.
        type(p, R.id.editCount, "-3");
        p.findViewById(R.id.buttonSaveModify).performClick();
        assertTrue(shows(p, "Значение не может быть отрицательным"));
        assertTrue(p.findViewById(R.id.buttonSaveModify).isEnabled());
        later();
        // The modify save overwrites the quantity, so 3 becomes 5 rather than 8.
        type(p, R.id.editCount, "5");
        p.findViewById(R.id.buttonSaveModify).performClick();
        saved();
        assertEquals(5, row(this, 101, 1002).getDouble("quantityfact"), 0);

        later();
        back(d);
        p = quantityScreen("4601234000024");
        type(p, R.id.editCount, "2");
        // The cancelled switch becomes visible only once the defective switch is on.
        p.findViewById(R.id.switchDefective).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.switchCancelled).getVisibility());
        p.findViewById(R.id.switchCancelled).performClick();
        p.findViewById(R.id.buttonSaveAdd).performClick();
        saved();
        // Three operations for the three saves. The defective add of 2 goes to quantityflaw and
        // leaves quantityfact at 5.
        assertEquals(3, operations(this));
        JSONObject r = row(this, 101, 1002);
        assertEquals(5, r.getDouble("quantityfact"), 0);
        assertEquals(2, r.getDouble("quantityflaw"), 0);
        assertEquals(1, r.getInt("iscancelled"));
    }

    @Test
    public void aCorrectionWithTheCountClearedIsSentAsTheShownZero() throws Exception {
        openDoc(1, 101);
        ProductQuantityActivity p = quantityScreen("4601234000024");
        // An empty count shows "= 0", and the modify save sends that 0 as a single operation.
        type(p, R.id.editCount, "");
        assertEquals("= 0", ((TextView) p.findViewById(R.id.textTotalCount)).getText().toString());
        p.findViewById(R.id.buttonSaveModify).performClick();
        saved();
        assertEquals(1, operations(this));
        assertEquals(0, row(this, 101, 1002).getDouble("quantityfact"), 0);
    }

    @Test
    public void newTaskIsCreatedThenTheRowIsPut() throws Exception {
        openDoc(1, 101);
        ProductQuantityActivity p = quantityScreen("4601234000024");
        type(p, R.id.editCount, "4");
        // The new-task button creates a task linked to document 101 and also saves the typed 4
        // into row 1002.
        p.findViewById(R.id.buttonCreateNewTask).performClick();
        waitFor(() -> operations(this) == 1);
        JSONArray made = wms.getState().getJSONArray("newtasks");
        assertEquals(1, made.length());
        assertEquals(101, made.getJSONObject(0).getInt("fromdoc"));
        assertEquals(4, row(this, 101, 1002).getDouble("quantityfact"), 0);
    }

    @Test
    public void checkLevelTwoRefusesAndLevelOneAsksBeforeSaving() throws Exception {
        openDoc(1, 101);
        ProductQuantityActivity p = quantityScreen("4601234000024"); // plan 10
        // Level two refuses a result below zero: -5 against the plan of 10 is rejected and the
        // button stays enabled.
        type(p, R.id.editCount, "-5");
        p.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> shows(p, "Количество не может стать отрицательным"));
        assertTrue(p.findViewById(R.id.buttonSaveAdd).isEnabled());

        later();
        type(p, R.id.editCount, "30");
        p.findViewById(R.id.buttonSaveAdd).performClick();
        // Level one asks first; its text names the plan of 10 and the new total of 30.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog ask = latestDialog();
        assertTrue(byText(ask.getWindow().getDecorView(), "План 10, станет 30") != null);
        // Answering No sends nothing.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        later();
        assertEquals(0, operations(this));

        p.findViewById(R.id.buttonSaveAdd).performClick();
        // Waits for a new dialog, not the one already answered; Yes then saves 30.
        waitFor(() -> latestDialog() != ask && latestDialog().isShowing());
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> operations(this) == 1);
        assertEquals(30, row(this, 101, 1002).getDouble("quantityfact"), 0);
    }

    @Test
    public void webPageAndPropertiesScreens() throws Exception {
        openDoc(1, 101);
        ProductQuantityActivity p = quantityScreen("4601234000017");
        p.findViewById(R.id.imagebuttonWeb).performClick();
        WebActivity w = follow(WebActivity.class);
        WebView web = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        // The web page URL points at the wms port and ends in the product's id, 1.
        assertEquals("http://127.0.0.1:" + wms.getPort() + "/wms/restservice/product/1", shadowOf(web).getLastLoadedUrl());
        p.findViewById(R.id.buttonModify).performClick();
        follow(ProductPropertiesActivity.class);

        // In document 102 the properties button opens the book screen instead of
        // ProductPropertiesActivity.
        openDoc(1, 102); // function 6
        p = quantityScreen("9785170000011");
        p.findViewById(R.id.buttonModify).performClick();
        follow(ProductProperties2Activity.class);
    }

    @Test
    public void dateDialogBackAfterTheScreenTurnsTakesAYearOutOfRange() throws Exception {
        openDoc(1, 101);
        scan("4601234000017");
        ActivityController<ProductQuantityActivity> p = followCtl(ProductQuantityActivity.class);
        p.get().findViewById(R.id.button31122040).performClick();
        // After recreate the date dialog shows again by itself and is fetched anew.
        p.recreate(); // the screen turns: the dialog comes back on its own
        AlertDialog date = latestDialog();
        ((EditText) date.findViewById(R.id.yearEditText)).setText("15");
        press(date, DialogInterface.BUTTON_POSITIVE);
        // A year of 15 is out of range; OK closes the dialog and the screen stays open.
        assertTrue(!date.isShowing() && !p.get().isFinishing());
    }
}
