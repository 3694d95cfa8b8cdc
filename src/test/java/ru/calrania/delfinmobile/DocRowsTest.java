package ru.calrania.delfinmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.ModesActivity;
import ru.calrania.delfinmobile.activities.TasksActivity;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DocRowsTest extends AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        // A new process: the app's statics as declared.
        for (String f : new String[]{"_docrows", "_labels"}) {
            Field field = Tables.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG;
        Vars.selectedDocFilterId = "";
        Vars.newIdFilter = "";
        Vars.lastSearchLabelCodeString = null;
        Vars.IsDocRowsChanged = false;
        DocRowsActivity._headerText = "";
    }

    /** Logs in as 1001, picks the mode and taps the document, as a user does. */
    private DocRowsActivity open(String mode, String doc) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MyBarcode.barcodeListener.onBarcode("1001");
        ModesActivity modes = follow(ModesActivity.class);
        tapRow(modes, R.id.recyclerView, mode);
        TasksActivity tasks = follow(TasksActivity.class);
        tapRow(tasks, R.id.recyclerView, doc);
        DocRowsActivity dra = follow(DocRowsActivity.class);
        waitFor(() -> rows(dra) != null);
        return dra;
    }

    private static RecyclerView rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        return rv != null && rv.getAdapter() != null ? rv : null;
    }

    private static int count(DocRowsActivity dra) {
        return Integer.parseInt(((TextView) dra.findViewById(R.id.textViewRecordCount)).getText().toString());
    }

    private static void tapRow(Activity a, int list, String text) throws Exception {
        RecyclerView rv = a.findViewById(list);
        waitFor(() -> child(rv, text) != null);
        child(rv, text).performClick();
    }

    private static View child(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) return null;
        View v = found.get(0);
        while (v.getParent() != root && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    private static boolean shown(Activity a, String text) {
        return child(a.getWindow().getDecorView(), text) != null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openDocumentListsRowsRefreshesPagesAndAsksBeforeLeaving() throws Exception {
        ShadowView.setUseRealDrawTraversals(true); // the spinner's animation ends in a draw, as on the device
        DocRowsActivity dra = open("Приёмка", "101");
        assertEquals(5, count(dra));
        assertEquals("Приёмка строки документа", ((TextView) dra.findViewById(R.id.textTitle)).getText().toString());
        assertTrue(((TextView) dra.findViewById(R.id.textHeaderText)).getText().toString().contains("Молочный двор"));

        // Keys page through the list (three rows fit on this screen).
        LinearLayoutManager llm = (LinearLayoutManager) rows(dra).getLayoutManager();
        key(dra, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(4, llm.findLastCompletelyVisibleItemPosition());
        key(dra, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, llm.findFirstCompletelyVisibleItemPosition());
        key(dra, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, llm.findLastCompletelyVisibleItemPosition());
        key(dra, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, llm.findFirstCompletelyVisibleItemPosition());

        // Another terminal removed a row; pulling the list down reloads it.
        wms.getState().getJSONArray("documents").getJSONObject(0).getJSONArray("rows").remove(4);
        View swipe = dra.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        waitFor(() -> { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); return count(dra) == 4; });

        // Back asks; "Отмена" stays, "Выйти" leaves.
        dra.onBackPressed();
        assertEquals("Выйти?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dra.isFinishing());
        dra.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dra.isFinishing());
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
