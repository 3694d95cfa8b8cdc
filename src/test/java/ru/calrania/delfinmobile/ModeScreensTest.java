/*
 * Reaches each mode screen as a user would: MainActivity is opened, a user code is scanned, and
 * the mode is tapped by its name in the ModesActivity list. Each test then checks the screen's
 * work against the test server wms, both on screen and in its JSON state. Barcodes go in through
 * the static MyBarcode.barcodeListener, replies are awaited with waitFor, and ShadowLooper
 * advances main-looper time for delayed steps such as a screen finishing after its message. Before
 * each test MyLocker's static lockedUntil is reset to 0 by reflection.
 */
package ru.calrania.delfinmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import ru.calrania.delfinmobile.activities.BarcodeInputActivity;
import ru.calrania.delfinmobile.activities.DocsCheckingActivity;
import ru.calrania.delfinmobile.activities.LinkingTempStoragesToPermanentActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.SimpleBarcodeCountingActivity;
import ru.calrania.delfinmobile.activities.ModesActivity;
import ru.calrania.delfinmobile.activities.PrintPaletLabelActivity;
import ru.calrania.delfinmobile.activities.TasksActivity;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.utils.MyLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModeScreensTest extends AppTestBase {

    @Before
    public void unlock() throws Exception {
        // A new process: MyLocker starts unlocked (the clock starts again in every test).
        Field f = MyLocker.class.getDeclaredField("lockedUntil");
        // setAccessible is needed because the field is not public. setLong with a null target
        // works only because lockedUntil is static.
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    /** Logs in as user 1001 by a scan and taps the mode with that name; returns the screen it opens. */
    private <T extends Activity> T openMode(String mode, Class<T> screen) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MyBarcode.barcodeListener.onBarcode("1001");
        ModesActivity modes = follow(ModesActivity.class);
        RecyclerView list = modes.findViewById(R.id.recyclerView);
        // RecyclerView binds only rows on screen, so each position is scrolled to and the looper
        // idled before its holder is looked up. Without this, findViewHolderForAdapterPosition
        // returns null for rows further down. If no name matches, no row is clicked.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (mode.equals(((TextView) row.findViewById(R.id.textName)).getText().toString())) {
                row.performClick();
                break;
            }
        }
        return follow(screen);
    }

    @Test
    public void palletLabelsArePrintedOnTheScannedPrinter() throws Exception {
        PrintPaletLabelActivity screen = openMode("Печать паллетной этикетки", PrintPaletLabelActivity.class);
        View print = screen.findViewById(R.id.buttonPrint);
        // Print stays disabled until a printer has been scanned.
        assertFalse(print.isEnabled());
        MyBarcode.barcodeListener.onBarcode("PRN-01");
        waitFor(print::isEnabled);
        // The server resolves PRN-01 to a printer; print is then enabled and the printer's name is
        // shown.
        assertEquals("Принтер паллетных этикеток", ((TextView) screen.findViewById(R.id.textPrinter)).getText().toString());

        print.performClick();
        // A first tap with no count is refused with a prompt. Two seconds of looper time pass
        // before the count is typed and print is tapped again.
        waitFor(() -> shows(screen, "Введите количество"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ((EditText) screen.findViewById(R.id.editCount)).setText("3");
        print.performClick();
        waitFor(() -> shows(screen, "Отправлено на печать"));
        // The second tap creates exactly one print job, for printer 1 with 3 copies.
        assertEquals(1, wms.getState().optJSONArray("printjobs").length());
        JSONObject job = wms.getState().optJSONArray("printjobs").optJSONObject(0);
        assertEquals(1, job.optInt("idprinter"));
        assertEquals(3, job.optInt("copies"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two more seconds of looper time after the success message, the screen has finished
        // itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void simpleCountingCountsAcceptedScansAndShowsRefusals() throws Exception {
        SimpleBarcodeCountingActivity screen = openMode("Подсчёт штрихкодов", SimpleBarcodeCountingActivity.class);
        TextView total = screen.findViewById(R.id.textCountTotal);
        // The title keeps a trailing space and is asserted as it is.
        assertEquals("Подсчёт штрихкодов ", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
        MyBarcode.barcodeListener.onBarcode("4601234000017");
        waitFor(() -> "1".equals(total.getText().toString()));
        MyBarcode.barcodeListener.onBarcode("9999999999999");
        // An unknown barcode is reported and leaves the total alone; the next good scan takes it
        // from 1 to 2.
        waitFor(() -> shows(screen, "Штрихкод 9999999999999 не найден"));
        MyBarcode.barcodeListener.onBarcode("4601234000017");
        waitFor(() -> "2".equals(total.getText().toString()));
        // The server keeps the count as well: its first counts entry reaches 2.
        assertEquals(2, wms.getState().optJSONArray("counts").optJSONObject(0).optInt("count"));
    }

    @Test
    public void aDocumentCreatedInAnotherModeLeavesNoBarcodeBehindForTheChecking() throws Exception {
        TasksActivity reception = openMode("Приёмка", TasksActivity.class);
        // The fab opens BarcodeInputActivity to create a document from a scanned barcode.
        reception.findViewById(R.id.fab).performClick();
        BarcodeInputActivity input = follow(BarcodeInputActivity.class);
        MyBarcode.barcodeListener.onBarcode("NEW-5151");
        // Robolectric does not return the result on its own, so the input screen's result code and
        // intent are handed to reception by hand.
        shadowOf(reception).receiveResult(new Intent(reception, BarcodeInputActivity.class), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        waitFor(() -> shows(reception, "Создан по штрихкоду NEW-5151"));
        reception.onBackPressed();

        DocsCheckingActivity screen = openMode("Проверка документов", DocsCheckingActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The checking screen still lists three documents and stays open, so the barcode used in
        // Приёмка did not carry over into it.
        waitFor(() -> list.getChildCount() == 3);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void checkedDocumentsAreSentAndTheListReloads() throws Exception {
        DocsCheckingActivity screen = openMode("Проверка документов", DocsCheckingActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 3);
        Button send = screen.findViewById(R.id.buttonSend);
        // A click ticks a row, and the button text counts the ticked rows.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Отправить [1] выделенных строки", send.getText().toString());
        // The reload drops the ticks, and the button with them.
        wms.getState().optJSONArray("documents").optJSONObject(6).put("description", "Проверен");
        pull(screen.findViewById(R.id.swipe_container));
        waitFor(() -> shows(screen, "Проверен"));
        // No row is ticked after the reload, so the button shows its prompt and is disabled.
        assertEquals("Выделите несколько строк", send.getText().toString());
        assertFalse(send.isEnabled());

        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        list.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Отправить [2] выделенных строки", send.getText().toString());
        assertTrue(send.isEnabled());
        // Rows 0 and 2 stand for documents 4 and 6. Sending marks both processed while 5 stays
        // open, and the reloaded list keeps only one row.
        send.performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("processed", wms.getState().optJSONArray("documents").optJSONObject(4).optString("status"));
        assertEquals("open", wms.getState().optJSONArray("documents").optJSONObject(5).optString("status"));
        assertEquals("processed", wms.getState().optJSONArray("documents").optJSONObject(6).optString("status"));
        assertFalse(send.isEnabled());
    }

    /**
     * A finger drags the list down and lets go. The widget then starts its spinner; under Robolectric view
     * animations do not run, so its listener is called as the end of that animation would.
     */
    private static void pull(SwipeRefreshLayout v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then moves every 20 px from 30 to 410 at times t plus y, then up at 410.
        // The 400 px drag is long enough that the layout is refreshing afterwards, as the assert
        // checks.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 410; y += 20)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 410, 0));
        assertTrue(v.isRefreshing());
        // mListener is not public in SwipeRefreshLayout, so it is read by reflection and onRefresh
        // is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
    }

    @Test
    public void storagesAreLinkedAndARefusalLeavesTheFieldsToClear() throws Exception {
        LinkingTempStoragesToPermanentActivity screen = openMode("Привязка временных ячеек", LinkingTempStoragesToPermanentActivity.class);
        EditText temp = screen.findViewById(R.id.editBarcode1), perm = screen.findViewById(R.id.editBarcode2);
        View clear = screen.findViewById(R.id.button7), save = screen.findViewById(R.id.button8);
        // Successive scans fill the two fields in turn: CELL-A01 the first, TMP-01 the second.
        MyBarcode.barcodeListener.onBarcode("CELL-A01");
        MyBarcode.barcodeListener.onBarcode("TMP-01");
        assertEquals("TMP-01", perm.getText().toString());
        save.performClick();
        // The server refuses because CELL-A01 is not a temporary cell, and save stays enabled for
        // another try.
        waitFor(() -> shows(screen, "«CELL-A01» не временная ячейка"));
        assertTrue(save.isEnabled());

        // Clear empties both fields and focuses the first, so the next scan goes there.
        clear.performClick();
        assertEquals("", temp.getText().toString() + perm.getText().toString());
        assertTrue(temp.isFocused());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After two seconds of looper time, TMP-01 is scanned into the first field and CELL-A02
        // typed into the second. Enter in that field saves as the button does.
        MyBarcode.barcodeListener.onBarcode("TMP-01");
        perm.setText("CELL-A02");
        perm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> shows(screen, "Сохранено"));
        JSONObject link = wms.getState().optJSONArray("links").optJSONObject(0);
        assertEquals("TMP-01", link.optString("temp"));
        assertEquals("CELL-A02", link.optString("permanent"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second of looper time after Сохранено, the screen has finished.
        assertTrue(screen.isFinishing());
    }
}
