/*
 * Drives the document-rows screen through Robolectric the way a user does. Each test logs in with
 * a scanned code, picks a mode and a document, then scans barcodes, presses keys, swipes and taps,
 * and checks the visible counts, messages, dialogs and the shared Vars. freshProcess resets the
 * static caches and Vars before every test, because statics outlive a single test in one JVM. open
 * and backTo replay the activity lifecycle by hand, and counts, child and shown read results back
 * out of the view tree. Server-side changes are made by editing wms state before the step that
 * reloads.
 */
package ru.calrania.delfinmobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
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
import ru.calrania.delfinmobile.activities.ProductQuantityActivity;
import ru.calrania.delfinmobile.activities.SearchActivity;
import ru.calrania.delfinmobile.activities.TasksActivity;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DocRowsTest extends AppTestBase {

    /**
     * Tables keeps _docrows and _labels in private static fields, so they are nulled by
     * reflection; otherwise rows and labels loaded in one test would be reused by the next. The
     * Vars reset matters as much: a fab press in one test leaves auto mode set, and a picked
     * filter would narrow the next test's document.
     */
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
        Vars.IsUpdatedRowIsNew = false;
        DocRowsActivity._headerText = "";
        Vars.selectedDocID = null;
        Vars.selectedDocRowID = null;
        Vars.selectedIdFunction = null;
    }

    /** Logs in as 1001, picks the mode and taps the document, as a user does. */
    private static ActivityController<DocRowsActivity> open(String mode, String doc) throws Exception {
        // Each call builds a fresh login screen and goes through modes and tasks, so every test
        // gets a new session with user 1001.
        Robolectric.buildActivity(MainActivity.class).setup();
        scan("1001");
        ModesActivity modes = follow(ModesActivity.class);
        tap(modes.findViewById(R.id.recyclerView), mode);
        TasksActivity tasks = follow(TasksActivity.class);
        tap(tasks.findViewById(R.id.recyclerView), doc);
        final Intent[] found = new Intent[1];
        // The found array lets the lambda keep the started intent, since a lambda can only capture
        // effectively final locals. Once found[0] is set, the || short-circuits, so nextStarted is
        // not polled again and cannot replace the intent.
        waitFor(() -> found[0] != null || (found[0] = nextStarted()) != null);
        assertEquals(DocRowsActivity.class.getName(), found[0].getComponent().getClassName());
        // The document screen is built from the very intent the tasks screen started, so whatever
        // that screen put into it reaches DocRowsActivity; setup runs create, start and resume.
        ActivityController<DocRowsActivity> c = Robolectric.buildActivity(DocRowsActivity.class, found[0]).setup();
        // rows returns null until the RecyclerView has an adapter, so this waits for the load to
        // finish before any test touches the list.
        waitFor(() -> rows(c.get()) != null);
        return c;
    }

    /** The screen on top finished: the document comes back to the front. */
    private static void backTo(ActivityController<DocRowsActivity> c) {
        // Pause and stop, then restart and resume: the calls a covered activity gets when the
        // screen above it finishes. Idling afterwards lets the work posted by onRestart and
        // onResume run before the caller asserts.
        c.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private static void scan(String barcode) {
        // The scan goes straight to MyBarcode's static listener rather than through a broadcast,
        // and no looper idling follows, so callers wait for its effect with waitFor.
        MyBarcode.barcodeListener.onBarcode(barcode);
    }

    /** The plan and fact lines the list shows for a product. */
    private static String counts(DocRowsActivity dra, String product) {
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS); // the list scrolls to the row 50 ms later
        View row = child(rows(dra), product);
        // The count view holds plan and fact on two lines, so swapping the newline for '/' yields
        // strings such as "24/1" (plan 24, fact 1). The result is null when no row shows the
        // product.
        return row == null ? null : ((TextView) row.findViewById(R.id.tvCount)).getText().toString().replace('\n', '/');
    }

    private static RecyclerView rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // A list without an adapter counts as not loaded yet; open and the last test rely on this
        // null.
        return rv != null && rv.getAdapter() != null ? rv : null;
    }

    private static int count(DocRowsActivity dra) {
        // The record-count label must hold only digits; any other text makes parseInt throw and
        // fails the test.
        return Integer.parseInt(((TextView) dra.findViewById(R.id.textViewRecordCount)).getText().toString());
    }

    private static void tap(View list, String text) throws Exception {
        // Rows appear only after the asynchronous load, so the tap waits for the text first,
        // clicks the row found by child, and idles so the click's handlers run.
        waitFor(() -> child(list, text) != null);
        child(list, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View child(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on a substring, so "Молоко" finds the
        // row whose name is longer; the first match wins when several rows contain the text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) return null;
        View v = found.get(0);
        while (v.getParent() != root && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    private static boolean shown(Activity a, String text) {
        // The whole decor view is searched, so messages added to the activity's window count as
        // shown as well as the list itself.
        return child(a.getWindow().getDecorView(), text) != null;
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog Robolectric saw, cast to AlertDialog; it may still be an
        // older one when no new dialog has appeared yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openDocumentListsRowsRefreshesPagesAndAsksBeforeLeaving() throws Exception {
        ShadowView.setUseRealDrawTraversals(true); // the spinner's animation ends in a draw, as on the device
        // Document 101 in mode Приёмка starts with five rows.
        DocRowsActivity dra = open("Приёмка", "101").get();
        assertEquals(5, count(dra));
        assertEquals("Приёмка строки документа", ((TextView) dra.findViewById(R.id.textTitle)).getText().toString());
        assertTrue(((TextView) dra.findViewById(R.id.textHeaderText)).getText().toString().contains("Молочный двор"));

        // Keys page through the list (three rows fit on this screen).
        LinearLayoutManager llm = (LinearLayoutManager) rows(dra).getLayoutManager();
        // DPAD_RIGHT and DPAD_DOWN both bring the last row (position 4 of 0..4) fully into view;
        // DPAD_UP and DPAD_LEFT bring back position 0.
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
        // The finger goes down near the top of the list at y 20, moves down in 40-pixel steps to y
        // 600 with timestamps growing alongside, then lifts; the drag is long enough to start a
        // refresh, as the count check below shows.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // Each poll advances the looper 50 ms, so the refresh's posted work and the spinner
        // animation move forward between checks.
        waitFor(() -> { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); return count(dra) == 4; });

        // Back asks; "Отмена" stays, "Выйти" leaves.
        dra.onBackPressed();
        assertEquals("Выйти?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // isFinishing stays false because the negative button only closes the question.
        assertFalse(dra.isFinishing());
        dra.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dra.isFinishing());
    }

    @Test
    public void scanPostsOrOpensTheQuantityScreenByTheFabModeAndSeveralMatchesOpenAChooser() throws Exception {
        ActivityController<DocRowsActivity> c = open("Приёмка", "101");
        DocRowsActivity dra = c.get();
        // The first scan runs with the reset SHOW_DIALOG mode.
        scan("4601234000017"); // manual entry: the quantity screen opens for the milk row
        follow(ProductQuantityActivity.class).finish();
        // Row id 1001 shows that the milk row was selected before the quantity screen opened.
        assertEquals(1001, (int) Vars.selectedDocRowID);
        backTo(c);

        // The fab cycles the scan mode: the first press selects auto increase, the second auto
        // decrease, and the third brings SHOW_DIALOG back; each mode's message confirms the
        // switch.
        dra.findViewById(R.id.fab).performClick();
        waitFor(() -> shown(dra, "Автоматическое увеличение количества"));
        scan("4601234000000"); // two pens share the barcode: pick the red one, posted +1 as a new row
        waitFor(() -> dialog().findViewById(R.id.recycler) != null);
        tap(dialog().findViewById(R.id.recycler), "Ручка красная");
        // Six rows means the chosen pen was added to the five as a new row.
        waitFor(() -> count(dra) == 6);
        waitFor(() -> "0/1".equals(counts(dra, "Ручка красная")));
        scan("4601234000017");
        // Milk plan 24: the auto-increase scan takes fact from 0 to 1.
        waitFor(() -> "24/1".equals(counts(dra, "Молоко")));

        dra.findViewById(R.id.fab).performClick();
        waitFor(() -> shown(dra, "Автоматическое уменьшение количества"));
        scan("4601234000017");
        // Auto decrease takes fact back from 1 to 0 for the same barcode.
        waitFor(() -> "24/0".equals(counts(dra, "Молоко")));
        waitFor(() -> shown(dra, "Успешное изменение количества"));
        // In the auto modes a scan changes the quantity in place and starts no screen.
        assertNull(nextStarted());

        dra.findViewById(R.id.fab).performClick();
        // The third press returns to the mode freshProcess set, which closes the cycle.
        assertEquals(Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG, Vars.showproductdialog_mode);
    }

    @Test
    public void productFlagsOverrideTheModeNoFunctionIsCopedWithAndACancelledChooserFreesTheInput() throws Exception {
        ActivityController<DocRowsActivity> c = open("Приёмка", "101");
        DocRowsActivity dra = c.get();
        scan("4601234000031"); // juice asks to hide the dialog: posted even in manual mode
        waitFor(() -> "12/1".equals(counts(dra, "Сок")));
        // Juice was posted straight away, so no quantity screen was started even in manual mode.
        assertNull(nextStarted());

        dra.findViewById(R.id.fab).performClick();
        scan("4601234000024"); // bread asks for the dialog: the quantity screen opens even at +1
        follow(ProductQuantityActivity.class).finish();
        // Returning to the document after the quantity screen, as a user does.
        backTo(c);

        Vars.selectedIdFunction = null; // as a start that set no document function leaves it
        scan("4601234000000");
        waitFor(() -> dialog().findViewById(R.id.recycler) != null);
        // Cancelling the chooser must free the scan input: "Отменено" is shown and the next scan
        // is still handled.
        dialog().cancel();
        waitFor(() -> shown(dra, "Отменено"));
        scan("4601234000017");
        waitFor(() -> shown(dra, "Успешное изменение количества"));
        // The cancelled new-row offer left the list to jump to its end; the row's refresh comes after the message.
        waitFor(() -> { key(dra, KeyEvent.KEYCODE_DPAD_LEFT); return "24/1".equals(counts(dra, "Молоко")); });
        // Still five rows: the cancelled chooser added nothing.
        assertEquals(5, count(dra));
    }

    @Test
    public void tappingARowOpensItsQuantityScreenEvenAtPlusOneAndTheSavedRowIsRefreshed() throws Exception {
        ActivityController<DocRowsActivity> c = open("Приёмка", "101");
        DocRowsActivity dra = c.get();
        // One press selects auto increase, yet a tap on a row still opens its quantity screen.
        dra.findViewById(R.id.fab).performClick();
        tap(rows(dra), "Хлеб");
        ProductQuantityActivity pqa = follow(ProductQuantityActivity.class);
        // Хлеб is row 1002.
        assertEquals(1002, (int) Vars.selectedDocRowID);
        ((EditText) pqa.findViewById(R.id.editCount)).setText("3");
        pqa.findViewById(R.id.buttonSaveAdd).performClick();
        // The quantity screen finishes only after its save completes, so the looper is advanced
        // 100 ms per poll until it does.
        waitFor(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return pqa.isFinishing(); });
        backTo(c);
        // Bread plan 10; the saved 3 shows as the fact once the row is refreshed on return.
        waitFor(() -> "10/3".equals(counts(dra, "Хлеб")));
    }

    @Test
    public void swipingARowRollsBackItsLastOperation() throws Exception {
        DocRowsActivity dra = open("Приёмка", "101").get();
        dra.findViewById(R.id.fab).performClick();
        scan("4601234000017");
        // Fact 1 gives the swipe an operation to roll back.
        waitFor(() -> "24/1".equals(counts(dra, "Молоко")));
        RecyclerView rv = rows(dra);
        long t = SystemClock.uptimeMillis();
        // The drag runs along y 40, inside the first row, from x 20 to 300 in 20-pixel steps; a
        // swipe this long triggers the row's swipe handling, which asks before undoing.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        for (int x = 40; x <= 300; x += 20) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 40, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 300, 40, 0));
        // The confirmation appears only after the swipe animation, hence the 50 ms steps.
        waitFor(() -> { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); return dialog() != null && dialog().isShowing(); });
        assertEquals("Отменить предыдущую операцию?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the question takes fact from 1 back to 0.
        waitFor(() -> "24/0".equals(counts(dra, "Молоко")));
    }

    @Test
    public void documentParameterSetsTheHeaderAndARefusalLeavesIt() throws Exception {
        DocRowsActivity dra = open("Приёмка", "101").get();
        TextView header = dra.findViewById(R.id.textHeaderText);
        // The parameter fab opens a chooser whose list has to load before it can be tapped.
        dra.findViewById(R.id.fabParams).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.recycler) != null);
        tap(dialog().findViewById(R.id.recycler), "Срочно");
        waitFor(() -> header.getText().toString().contains("Срочно"));

        // Closing the document in server state makes the next parameter request fail. The screen
        // shows a message containing "закрыт", and the header still starts with the supplier line
        // instead of the chosen parameter.
        wms.getState().getJSONArray("documents").getJSONObject(0).put("status", "closed");
        dra.findViewById(R.id.fabParams).performClick();
        waitFor(() -> child(dialog().getWindow().getDecorView(), "Повреждена упаковка") != null);
        tap(dialog().findViewById(R.id.recycler), "Повреждена упаковка");
        waitFor(() -> shown(dra, "закрыт"));
        assertTrue(header.getText().toString(), header.getText().toString().startsWith("Поставщик: ООО «Молочный двор»"));
    }

    @Test
    public void rowFilterReloadsTheRowsAndCancellingShowsThemAll() throws Exception {
        DocRowsActivity dra = open("Приёмка", "101").get();
        dra.findViewById(R.id.fabFilter).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.recycler) != null);
        tap(dialog().findViewById(R.id.recycler), "Вне плана");
        waitFor(() -> count(dra) == 0);
        // Picking "Вне плана" stores its id "extra" as the document filter, and the reload returns
        // no rows.
        assertEquals("extra", Vars.selectedDocFilterId);

        dra.findViewById(R.id.fabFilter).performClick();
        waitFor(() -> child(dialog().getWindow().getDecorView(), "Вне плана") != null);
        // Cancelling the filter chooser clears the filter: "Без фильтра" is shown and all five
        // rows come back.
        dialog().cancel();
        waitFor(() -> shown(dra, "Без фильтра") && count(dra) == 5);
    }

    @Test
    public void searchFromTheDocumentRefusesShortTextFindsByArticulAndByCodeAndOpensTheQuantityScreen() throws Exception {
        DocRowsActivity dra = open("Приёмка", "101").get();
        dra.findViewById(R.id.buttonSearch).performClick();
        SearchActivity sa = follow(SearchActivity.class);
        EditText text = sa.findViewById(R.id.editSearch);
        text.setText("ab");
        // The search buttons are found by tag: "2" is pressed with articuls (SOK, MLK), "1" with a
        // two-letter text, a cell code and a product code.
        sa.findViewById(android.R.id.content).findViewWithTag("1").performClick();
        // Two characters are refused on the screen itself with a message.
        waitFor(() -> shown(sa, "Введите не менее трёх символов для поиска"));
        text.setText("CELL-A01"); // a cell: the server takes it as the document's cell (handled)
        sa.findViewById(android.R.id.content).findViewWithTag("1").performClick();
        // The cell is recorded on the server and the progress dialog has closed.
        waitFor(() -> "A-01-01".equals(wms.getState().optJSONArray("documents").optJSONObject(0).optString("cell")) && !dialog().isShowing());

        text.setText("SOK"); // articul of the juice, which posts at once when scanned
        sa.findViewById(android.R.id.content).findViewWithTag("2").performClick();
        follow(ProductQuantityActivity.class);
        // When the search was started from a document, it finishes once it opens the quantity
        // screen.
        assertTrue(sa.isFinishing());
        assertEquals(1003, (int) Vars.selectedDocRowID);

        dra.findViewById(R.id.buttonSearch).performClick();
        SearchActivity sa2 = follow(SearchActivity.class);
        // The second search screen starts with the previous text.
        assertEquals("SOK", ((EditText) sa2.findViewById(R.id.editSearch)).getText().toString());
        ((EditText) sa2.findViewById(R.id.editSearch)).setText("10001");
        sa2.findViewById(android.R.id.content).findViewWithTag("1").performClick();
        follow(ProductQuantityActivity.class);
        assertEquals(1001, (int) Vars.selectedDocRowID);
    }

    @Test
    public void searchModeOnACleanInstallOpensTheProductReadOnlyAndStays() throws Exception {
        // Logs in without opening a document first, so no document is selected.
        Robolectric.buildActivity(MainActivity.class).setup();
        scan("1001");
        tap(follow(ModesActivity.class).findViewById(R.id.recyclerView), "Поиск товара");
        SearchActivity sa = follow(SearchActivity.class);
        ((EditText) sa.findViewById(R.id.editSearch)).setText("MLK");
        sa.findViewById(android.R.id.content).findViewWithTag("2").performClick();
        ProductQuantityActivity pqa = follow(ProductQuantityActivity.class);
        assertEquals("Молоко 3,2% 1 л", ((TextView) pqa.findViewById(R.id.textFullName)).getText().toString());
        // Opened from the search mode, the quantity screen is read-only: save is hidden and the
        // count field disabled. The search screen stays open.
        assertEquals(View.INVISIBLE, pqa.findViewById(R.id.buttonSaveAdd).getVisibility());
        assertFalse(pqa.findViewById(R.id.editCount).isEnabled());
        assertFalse(sa.isFinishing());
    }

    private static void press(int button) {
        // Clicks a button of the latest dialog, then idles so its listener's work runs.
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // 100 ms of looper time lets the scroll a key starts settle before positions are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aRowWithoutItsBarcodeFailsTheLoadInsteadOfShowingOnlyTheRowsBeforeIt() throws Exception {
        // A product with no barcode, the document's last row: the server leaves the field out.
        wms.getState().getJSONArray("labels").put(new JSONObject("{id: 12, code: '10012', artikul: 'PAK', fullname: 'Пакет', ed: 'шт', price: 5, isweight: 0}"));
        // Row 1006 refers to label 12, which has no barcode field.
        wms.getState().getJSONArray("documents").getJSONObject(0).getJSONArray("rows").put(new JSONObject("{id: 1006, idlabel: 12, quantity: 1, quantityfact: 0, price: 5}"));
        Robolectric.buildActivity(MainActivity.class).setup();
        scan("1001");
        tap(follow(ModesActivity.class).findViewById(R.id.recyclerView), "Приёмка");
        tap(follow(TasksActivity.class).findViewById(R.id.recyclerView), "101");
        // The load fails as a whole: the screen finishes, and with no adapter set rows returns
        // null rather than a list of the rows before the bad one.
        DocRowsActivity dra = follow(DocRowsActivity.class);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return dra.isFinishing();
        });
        assertNull(rows(dra));
    }
}
