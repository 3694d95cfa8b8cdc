/*
 * Tests login, mode choice and the document list online through Robolectric. A user code typed or
 * scanned on MainActivity leads to ModesActivity, where a mode row decides the next screen and
 * Vars.selectedModeIdTask. TasksActivity's list then reacts to pulls, scans, the fab, the filter,
 * swipes and long presses. Scans here arrive as broadcasts, and lists are measured and laid out by
 * hand at the 480x1600 size from Config, so their rows exist as children to count and click.
 * Server state in wms is edited between steps, and newSession clears the task filter and mode id
 * before each test.
 */
package ru.calrania.delfinmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.calrania.delfinmobile.activities.BarcodeInputActivity;
import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.DocsCheckingActivity;
import ru.calrania.delfinmobile.activities.LinkingTempStoragesToPermanentActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.ModesActivity;
import ru.calrania.delfinmobile.activities.OptionsActivity;
import ru.calrania.delfinmobile.activities.PrintPaletLabelActivity;
import ru.calrania.delfinmobile.activities.SearchActivity;
import ru.calrania.delfinmobile.activities.SimpleBarcodeCountingActivity;
import ru.calrania.delfinmobile.activities.TasksActivity;
import ru.calrania.delfinmobile.singletones.Vars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online: log in on MainActivity, choose a mode on ModesActivity, work the document list on TasksActivity. */
@Config(qualifiers = "w480dp-h1600dp")
public class LoginModesTasksTest extends AppTestBase {

    @Before
    public void newSession() {
        // Clearing the filter keeps one test's choice from narrowing the next test's list.
        Vars.selectedTaskFilterId = "";
        // Zero is the starting value, which the mode loop checks against each mode's id.
        Vars.selectedModeIdTask = 0;
    }

    // ------------------------------------------------------------------ helpers

    private static void scan(String code) {
        // The code goes out as a broadcast with the "barcode_string" extra, so whichever receiver
        // the visible screen registered for that action gets it; idling delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", code));
        ShadowLooper.idleMainLooper();
    }

    private static void typeAndEnter(Activity a, String code) {
        EditText e = a.findViewById(R.id.editUserName);
        e.setText(code);
        // Enter is sent as both a down and an up event, so a handler on either one sees the key.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** True if a TextView under v shows exactly this text (Croutons are added to the activity's window). */
    private static boolean shows(View v, String text) {
        // Compares the whole text, unlike findViewsWithText's substring search, and recurses
        // through every descendant.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // RecyclerView creates child rows only after measure and layout. An exact 480x1600 box
        // leaves room for every row these tests count, so getChildCount is read as the number of
        // rows shown.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /** The row of the list that shows this text. */
    private static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++)
            if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i);
        // Fails with the missing text named instead of returning null.
        throw new AssertionError("no row " + text);
    }

    private static int rows(Activity a) {
        return list(a.getWindow().getDecorView(), R.id.recyclerView).getChildCount();
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog queued by the last click has been shown before it is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ModesActivity login(String code) throws Exception {
        // A fresh login screen each time, with the code typed and Enter pressed.
        typeAndEnter(Robolectric.buildActivity(MainActivity.class).setup().get(), code);
        return follow(ModesActivity.class);
    }

    /** Logs in as 1001 and taps the mode; its documents are listed. */
    private static TasksActivity documentsOf(String mode, int count) throws Exception {
        rowOf(login("1001"), mode).performClick();
        TasksActivity tasks = follow(TasksActivity.class);
        // The list loads asynchronously; this waits for the expected number of rows.
        waitFor(() -> rows(tasks) == count);
        return tasks;
    }

    private static TasksActivity receptionDocs() throws Exception {
        // Reception mode has two open documents, 101 and 102.
        return documentsOf("Приёмка", 2);
    }

    private JSONObject doc(int id) throws Exception {
        JSONArray docs = wms.getState().getJSONArray("documents");
        // Linear search by id over the server's documents; null if none matches.
        for (int i = 0; i < docs.length(); i++) if (docs.getJSONObject(i).getInt("id") == id) return docs.getJSONObject(i);
        return null;
    }

    /** The row of the screen's list (R.id.recyclerView) that shows this text. */
    private static View rowOf(Activity a, String text) {
        return row(list(a.getWindow().getDecorView(), R.id.recyclerView), text);
    }

    // ------------------------------------------------------------------ log in

    @Test
    public void typedOrScannedUserCodeLogsInAndOpensTheModes() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        typeAndEnter(main.get(), "1001");
        ModesActivity modes = follow(ModesActivity.class);
        assertEquals("Иванов Иван", Vars.username);
        // User 1001 gets ten modes.
        assertEquals(10, rows(modes));
        // A successful login clears the typed code.
        assertEquals("", ((EditText) main.get().findViewById(R.id.editUserName)).getText().toString());

        // Pausing and resuming brings the login screen back, so its scanner receiver is active
        // again for the broadcast.
        main.pause().resume(); // back on the login screen, the scanner fires
        scan("1002");
        modes = follow(ModesActivity.class);
        assertEquals("Петрова Анна", Vars.username);
        // The second user gets only three modes, so the mode list depends on who logged in.
        assertEquals(3, rows(modes));
    }

    @Test
    public void unknownCodeShowsTheServerMessageAndStays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        typeAndEnter(main, "9999");
        waitFor(() -> shows(main, "Пользователь с кодом «9999» не найден"));
        // The unknown code opens no screen.
        assertNull(nextStarted());
        assertFalse(main.isFinishing());
    }

    @Test
    public void noTerminalIdOpensTheOptions() throws Exception {
        // Removing "idterminal" from the preferences and zeroing Vars.idTerminal make MainActivity
        // open the options screen instead of waiting for a login.
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("idterminal").commit();
        Vars.idTerminal = 0;
        Robolectric.buildActivity(MainActivity.class).setup();
        follow(OptionsActivity.class);
    }

    // ------------------------------------------------------------------ modes

    @Test
    public void eachModeOpensTheScreenItsBehaviourNamesAndBackAsks() throws Exception {
        login("1001");
        // Each entry gives the mode's row text, the activity it must start and the mode id it must
        // store.
        Object[][] modes = {
                {"Приёмка", TasksActivity.class, 1},
                {"Привязка временных ячеек", LinkingTempStoragesToPermanentActivity.class, 20},
                {"Поиск товара", SearchActivity.class, 21},
                {"Печать паллетной этикетки", PrintPaletLabelActivity.class, 22},
                {"Подсчёт штрихкодов", SimpleBarcodeCountingActivity.class, 24},
                {"Проверка документов", DocsCheckingActivity.class, 25}};
        for (Object[] m : modes) {
            // A fresh ModesActivity for each entry, so each click is checked on its own screen.
            ActivityController<ModesActivity> c = Robolectric.buildActivity(ModesActivity.class).setup();
            rowOf(c.get(), (String) m[0]).performClick();
            ShadowLooper.idleMainLooper();
            Intent started = nextStarted();
            assertEquals(((Class<?>) m[1]).getName(), started.getComponent().getClassName());
            // m[2] is a boxed Integer, and selectedModeIdTask is boxed too for
            // assertEquals(Object, Object), so the values are compared, not references.
            assertEquals(m[2], Vars.selectedModeIdTask);
        }

        ModesActivity screen = Robolectric.buildActivity(ModesActivity.class).setup().get();
        screen.onBackPressed();
        AlertDialog ask = latestDialog();
        assertTrue(shows(ask.getWindow().getDecorView(), "Выйти?"));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    // ------------------------------------------------------------------ the document list

    @Test
    public void documentListRefreshesByPullingScanFindsADocumentAndATapOpensIt() throws Exception {
        TasksActivity tasks = receptionDocs();
        // Scanning a document code narrows the list to that document.
        scan("D102");
        waitFor(() -> rows(tasks) == 1);
        rowOf(tasks, "Приход №102");
        scan("D999");
        waitFor(() -> shows(tasks, "Документ «D999» не найден"));
        assertFalse(tasks.isFinishing());
        tasks.onBackPressed(); // the first Back brings the whole list back
        waitFor(() -> rows(tasks) == 2);
        doc(102).put("status", "closed"); // closed at another terminal
        pull(tasks.findViewById(R.id.swipe_container));
        // After the pull, the document closed elsewhere drops out.
        waitFor(() -> rows(tasks) == 1);
        rowOf(tasks, "Приход №101").performClick();
        ShadowLooper.idleMainLooper();
        // The tap records 101 as the selected document before the rows screen opens.
        assertEquals(101, (int) Vars.selectedDocID);
        follow(DocRowsActivity.class);
    }

    @Test
    public void fabCreatesADocumentFromTheScannedBarcode() throws Exception {
        TasksActivity tasks = receptionDocs();
        tasks.findViewById(R.id.fab).performClick();
        BarcodeInputActivity input = follow(BarcodeInputActivity.class);
        scan("NEW-777");
        // The input screen finishes as soon as it has read the scan.
        assertTrue(input.isFinishing());
        // Hands the input screen's result code and intent to TasksActivity's result callback, as
        // returning from it would.
        shadowOf(tasks).receiveResult(new Intent(tasks, BarcodeInputActivity.class), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        waitFor(() -> rows(tasks) == 1);
        // The new document's title contains the scanned barcode.
        rowOf(tasks, "Создан по штрихкоду NEW-777");
    }

    @Test
    public void filterPickedFromTheServerListReloadsTheList() throws Exception {
        TasksActivity tasks = receptionDocs();
        tasks.findViewById(R.id.fabFilter).performClick();
        // The filter dialog counts as ready only once it is showing and its list view exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.recycler) != null);
        Dialog filters = ShadowDialog.getLatestDialog();
        // The click goes to the row's tvParam view, not to the row itself.
        row(list(filters.getWindow().getDecorView(), R.id.recycler), "Не начатые").findViewById(R.id.tvParam).performClick();
        waitFor(() -> rows(tasks) == 1);
        rowOf(tasks, "Приход №101");
        // "Не начатые" is stored as the filter id "nofact", which leaves only 101.
        assertEquals("nofact", Vars.selectedTaskFilterId);

        // A mode without the filter control (no function 24) lists its documents without the filter.
        tasks.onBackPressed();
        documentsOf("Инвентаризация", 1);
    }

    @Test
    public void swipeChecksTheDocumentShowsTheShortageAndClosesIt() throws Exception {
        TasksActivity tasks = receptionDocs();
        // Document 102 has plan 5 and nothing counted, so the check finds differences.
        swipe(rowOf(tasks, "Приход №102"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buttonNext) != null);
        Dialog difs = ShadowDialog.getLatestDialog();
        assertTrue(shows(difs.getWindow().getDecorView(), "Найдены расхождения"));
        View line = list(difs.getWindow().getDecorView(), R.id.recycler).getChildAt(0);
        // plan 5, fact 0: the shortage keeps the planned quantity shown
        assertEquals("5", ((TextView) line.findViewById(R.id.textQuantity)).getText().toString());
        assertEquals("0", ((TextView) line.findViewById(R.id.textQuantityFact)).getText().toString());
        // Moving on from the differences closes 102 on the server and removes it from the list.
        difs.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> rows(tasks) == 1);
        assertEquals("closed", doc(102).getString("status"));

        // more than planned: the server's question comes first, "Да" shows the differences
        doc(101).getJSONArray("rows").getJSONObject(0).put("quantityfact", 30); // counted at another terminal
        swipe(rowOf(tasks, "Приход №101"));
        // The != difs check makes sure this is a new dialog, not the earlier differences one still
        // held.
        waitFor(() -> ShadowDialog.getLatestDialog() != difs && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Факт больше плана в строках: 1. Продолжить?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog difs2 = ShadowDialog.getLatestDialog();
        // Five lines are listed, one per row of 101.
        assertEquals(5, list(difs2.getWindow().getDecorView(), R.id.recycler).getChildCount());
        // Opening from the differences dialog selects document 101 and starts its rows screen.
        difs2.findViewById(R.id.buttonOpen).performClick();
        assertEquals(101, (int) Vars.selectedDocID);
        follow(DocRowsActivity.class);
    }

    @Test
    public void longPressProcessesTheDocumentAfterItsQuestion() throws Exception {
        TasksActivity tasks = receptionDocs();
        rowOf(tasks, "Приход №101").performLongClick();
        AlertDialog ask = latestDialog();
        // The question names the document before anything is sent.
        assertTrue(shows(ask.getWindow().getDecorView(), "Отправить приход №101 на обработку?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(tasks, "Документ №101 обработан"));
        waitFor(() -> rows(tasks) == 1);
        // After confirming, the server marks 101 processed and the list loses it.
        assertEquals("processed", doc(101).getString("status"));
    }

    @Test
    public void withoutFunctions24And18NoFilterAndALongPressDoesNothing() throws Exception {
        TasksActivity tasks = documentsOf("Инвентаризация", 1);
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.fab).getVisibility());
        assertEquals(View.INVISIBLE, tasks.findViewById(R.id.fabFilter).getVisibility());
        // The filter fab is both hidden and disabled, so it cannot be pressed by accident.
        assertFalse(tasks.findViewById(R.id.fabFilter).isEnabled());
        Dialog before = ShadowDialog.getLatestDialog();
        // performLongClick returns false because nothing handled the long press.
        assertFalse(rowOf(tasks, "Инвентаризация зоны B").performLongClick());
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the same object, so none was opened.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertNull(nextStarted());
    }

    @Test
    public void aModeThatOpensItsDocumentAtOnceShowsNoListUntilItHasOne() throws Exception {
        rowOf(login("1001"), "Сборка").performClick();
        TasksActivity tasks = follow(TasksActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the download has come back, with no documents
        assertFalse(tasks.isFinishing());
        assertEquals(0, rows(tasks));
        wms.getState().getJSONArray("documents").put(new JSONObject() // given out at the office
                .put("id", 601).put("idtask", 19).put("ndoc", "601").put("title", "Сборка №601").put("status", "open").put("rows", new JSONArray()));
        // With one document now there, the pull opens it straight away and the list screen
        // finishes.
        pull(tasks.findViewById(R.id.swipe_container));
        follow(DocRowsActivity.class);
        assertEquals(601, (int) Vars.selectedDocID);
        assertTrue(tasks.isFinishing());
    }

    /** A finger pulls the list down from its top. */
    private static void pull(View list) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        // The finger goes down at y 50 and moves down in ten 60-pixel steps, 10 ms apart, to y 650
        // before lifting.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 50, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 240, 50 + i * 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 240, 650, 0));
        assertTrue(((SwipeRefreshLayout) list).isRefreshing());
        // Robolectric draws nothing, so the spinner's view animation never ends by itself
        // (robolectric/robolectric#5375): end it as the draw pass would.
        View spinner = ((ViewGroup) list).getChildAt(1);
        assertNotNull(spinner.getAnimation());
        // onAnimationEnd is protected on View, so it is reached by reflection.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    /** A finger drags the row to the right across the list. */
    private static void swipe(View row) {
        // The row is assumed to sit directly in the RecyclerView.
        RecyclerView rv = (RecyclerView) row.getParent();
        // Holds the drag at the row's vertical middle so the touch stays on this row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // From x 20 in ten 40-pixel steps to x 420, most of the 480-pixel width.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 40, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 420, y, 0));
        // Ten 100 ms idles give the swipe animation and any dialog it starts a second of looper
        // time.
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void backOnTheCheckQuestionFreesTheListForTheNextTap() throws Exception {
        TasksActivity tasks = receptionDocs();
        doc(101).getJSONArray("rows").getJSONObject(0).put("quantityfact", 30);
        swipe(rowOf(tasks, "Приход №101"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Факт больше плана в строках: 1. Продолжить?"));
        // Back closes the over-plan question without an answer; the tap that follows must still
        // open the document.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        rowOf(tasks, "Приход №101").performClick();
        follow(DocRowsActivity.class);
    }
}
