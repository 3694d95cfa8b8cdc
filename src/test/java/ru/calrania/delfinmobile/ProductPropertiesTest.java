/*
 * Robolectric tests that walk the app the way a user does: log in by scanning 1001, open a
 * document through the mode and task lists, scan a product, then work the properties, book,
 * barcode-list or box-barcode screen by touch and by scan. Each check reads either the screen or
 * the JSON state held by wms, whose labeledits, printjobs, labels and localbarcodes arrays record
 * what the app sent. Static fields would otherwise carry over between tests in the same JVM, so
 * the @Before method resets them first. The helpers idle the main looper before and after a tap so
 * that dialogs and posted UI work have run before anything is checked.
 */
package ru.calrania.delfinmobile;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.calrania.delfinmobile.activities.BoxBarcodesActivity;
import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.ModesActivity;
import ru.calrania.delfinmobile.activities.ProductProperties2Activity;
import ru.calrania.delfinmobile.activities.ProductProperties3Activity;
import ru.calrania.delfinmobile.activities.ProductPropertiesActivity;
import ru.calrania.delfinmobile.activities.ProductQuantityActivity;
import ru.calrania.delfinmobile.activities.TasksActivity;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.MyLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The wms state, follow, waitFor and shows come from AppTestBase; follow takes the screen that the
 * previous step started.
 */
public class ProductPropertiesTest extends AppTestBase {

    @Before
    public void newProcess() throws Exception {
        // A new process: the fab starts at SHOW_DIALOG, MyLocker unlocked (the clock starts again in every test)
        // and Tables holds no helper on the last test's database.
        Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG;
        // A deadline left here by an earlier test would be measured against a clock that has since
        // restarted, and could block taps and saves in this one.
        setStatic(MyLocker.class, "lockedUntil", 0L);
        // Clearing the cached helpers makes Tables build new ones on this test's database instead
        // of reusing ones opened on the previous test's.
        setStatic(Tables.class, "_labels", null);
        setStatic(Tables.class, "_docrows", null);
        // The user works the screens by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Writes a private static field by reflection, passing null as the receiver because the field
     * is static; a renamed field fails the test with NoSuchFieldException.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Taps the row of a list whose view with that id shows that text. */
    private static void tapRow(RecyclerView list, int id, String text) throws Exception {
        // Without this wait the loop could see an item count of zero and throw "no row" before the
        // list has loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and then idling lays out the holder for position i; for a row that is not
            // laid out, findViewHolderForAdapterPosition returns null.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The row's text must equal the wanted text exactly; a text that merely contains it is
            // skipped.
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        // Reached only when no row in the whole adapter matched.
        throw new AssertionError("no row " + text);
    }

    /** Logs in as 1001, opens the mode's document and scans the product there; returns the screen that opens. */
    private <T extends Activity> T scanInDocument(String mode, String ndoc, String barcode, Class<T> screen) throws Exception {
        // The login and the product are both sent as barcode scans, and each follow call takes the
        // screen that the step before it started.
        Robolectric.buildActivity(MainActivity.class).setup();
        MyBarcode.barcodeListener.onBarcode("1001");
        tapRow(follow(ModesActivity.class).findViewById(R.id.recyclerView), R.id.textName, mode);
        tapRow(follow(TasksActivity.class).findViewById(R.id.recyclerView), R.id.tvNumber, ndoc);
        RecyclerView rows = follow(DocRowsActivity.class).findViewById(R.id.recyclerView);
        // The product scan is sent only after the document screen shows rows.
        waitFor(() -> rows.getChildCount() > 0);
        MyBarcode.barcodeListener.onBarcode(barcode);
        return follow(screen);
    }

    /** The quantity screen's properties button, as the user taps it. */
    private static <T extends Activity> T modify(ProductQuantityActivity quantity, Class<T> screen) throws Exception {
        View button = quantity.findViewById(R.id.buttonModify);
        // Fails the test when a user could not tap the button because it is disabled or hidden,
        // which calling performClick alone would not catch.
        assertTrue(button.isEnabled() && button.isShown());
        button.performClick();
        return follow(screen);
    }

    private static void confirm() {
        // Idling first lets the dialog show before it is fetched; idling after the click runs
        // whatever the OK handler posted.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dimensionsExpiryAndANewLocalBarcodeAreSaved() throws Exception {
        ProductQuantityActivity quantity = scanInDocument("Отгрузка", "302", "4601234000017", ProductQuantityActivity.class);
        ProductPropertiesActivity screen = modify(quantity, ProductPropertiesActivity.class);
        EditText height = screen.findViewById(R.id.editHeight), weight = screen.findViewById(R.id.editWeight);
        assertEquals("25", height.getText().toString());
        assertEquals("4601234000123", ((EditText) screen.findViewById(R.id.editBarcode1)).getText().toString());
        height.setText("26");
        // Clearing the weight makes the field show "0" instead of an empty string, as the next
        // assertion expects.
        weight.setText("");
        assertEquals("0", weight.getText().toString());
        weight.setText("12600");
        ((EditText) screen.findViewById(R.id.editExpire)).setText("5");
        // The test expects two taps to leave the expiry unit sent as expirationed 3.
        screen.findViewById(R.id.buttonExpireTimes).performClick();
        screen.findViewById(R.id.buttonExpireTimes).performClick();
        // Focusing the second barcode field makes the new local barcode land there; the wait below
        // watches this field.
        screen.findViewById(R.id.editBarcode2).requestFocus();
        clickText(screen, "Новый ШК");
        confirm();
        EditText barcode2 = screen.findViewById(R.id.editBarcode2);
        // The generated barcode arrives later; the wait ends once the field holds 13 characters.
        waitFor(() -> barcode2.getText().length() == 13);

        View save = screen.findViewById(R.id.buttonSaveAdd);
        assertTrue(save.isEnabled() && save.isShown());
        save.performClick();
        waitFor(() -> shows(screen, "Сохранено"));
        // The save is read back from the first labeledits entry; the unchanged barcode1 is still
        // expected in it.
        JSONObject changed = wms.getState().optJSONArray("labeledits").optJSONObject(0).optJSONObject("changed");
        assertEquals(26, changed.optInt("h1"));
        assertEquals(12600, changed.optInt("weight1"));
        assertEquals(5, changed.optInt("expirationvalue"));
        assertEquals(3, changed.optInt("expirationed"));
        assertEquals(barcode2.getText().toString(), changed.optString("barcode2"));
        assertEquals("4601234000123", changed.optString("barcode1"));
        // The screen closes itself after a delay, so an idle second has to pass before isFinishing
        // is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    /**
     * Clicks the first view whose text matches; if nothing matches, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static void clickText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Types into the dialog in front (DialogInputString) and presses OK. */
    private static void answer(String text) {
        ShadowLooper.idleMainLooper();
        // The focused view inside the dialog is cast to EditText, so the cast fails if focus sits
        // on anything else.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getWindow().getDecorView().findFocus()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bookPropertiesSendOnlyTheChangedFieldsAndRefuseABadYear() throws Exception {
        ProductQuantityActivity quantity = scanInDocument("Приёмка", "102", "9785170000011", ProductQuantityActivity.class);
        ProductProperties2Activity screen = modify(quantity, ProductProperties2Activity.class);
        EditText year = screen.findViewById(R.id.editYear);
        assertEquals("978-5-17-000001-1", ((EditText) screen.findViewById(R.id.editISBN)).getText().toString());
        assertEquals("2020", year.getText().toString());
        // A year with a trailing letter must be refused with a message, and focus must return to
        // the year field.
        year.setText("2021г");
        screen.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> shows(screen, "Год введён некорректно"));
        assertTrue(year.isFocused());

        year.setText("2021");
        // A scan made on this screen fills the barcode field, which is why "barcode" appears among
        // the changed fields below.
        MyBarcode.barcodeListener.onBarcode("9785170000028");
        screen.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> shows(screen, "Сохранено"));
        assertEquals(1, wms.getState().optJSONArray("labeledits").length());
        JSONObject changed = wms.getState().optJSONArray("labeledits").optJSONObject(0).optJSONObject("changed");
        // Only the two fields the user changed may be sent; the ISBN and any other untouched field
        // must be absent from the changed object.
        assertEquals("{\"barcode\":\"9785170000028\",\"yearofpubl\":\"2021\"}", changed.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    /**
     * Looks only at rows already attached to the list and does not scroll the way tapRow does, so
     * a row that is off screen is reported as missing.
     */
    private static View rowView(RecyclerView list, String barcode, int id) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++)
            if (barcode.equals(((TextView) list.getChildAt(i).findViewById(R.id.textBarcode)).getText().toString()))
                return list.getChildAt(i).findViewById(id);
        throw new AssertionError("no row " + barcode);
    }

    @Test
    public void barcodeListIsEditedPrintedAndSaved() throws Exception {
        ProductQuantityActivity quantity = scanInDocument("Приёмка", "102", "9785170000011", ProductQuantityActivity.class);
        clickText(modify(quantity, ProductProperties2Activity.class), "Прочие параметры");
        ProductProperties3Activity screen = follow(ProductProperties3Activity.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list opens with a single row, the book's own barcode.
        waitFor(() -> list.getChildCount() == 1);

        // A scan on this screen adds the scanned barcode as a new row.
        MyBarcode.barcodeListener.onBarcode("4607777000018");
        rowView(list, "4607777000018", R.id.textMultiplier).performClick();
        answer("5");
        assertEquals("5", ((TextView) rowView(list, "4607777000018", R.id.textMultiplier)).getText().toString().trim());
        rowView(list, "4607777000018", R.id.textPrint).performClick();
        // The print dialog asks for copies; the job records the barcode, the 2 copies and the
        // multiplier 5 set just before.
        answer("2");
        waitFor(() -> shows(screen, "Отправлено на печать"));
        JSONObject job = wms.getState().optJSONArray("printjobs").optJSONObject(0);
        assertEquals("4607777000018 x2 5", job.optString("barcode") + " x" + job.optInt("copies") + " " + job.optString("multiplier"));

        clickText(screen, "Новый ШК");
        confirm();
        // Three rows: the book's barcode, the scanned one and the new local one.
        waitFor(() -> list.getChildCount() == 3);
        // Deleting the book's own barcode leaves two rows, the two that should be saved.
        rowView(list, "9785170000011", R.id.textDelete).performClick();
        confirm();

        // Going back with unsaved edits must ask first and keep the screen open; the dialog's Save
        // button then saves and closes it.
        screen.onBackPressed();
        waitFor(() -> shows(screen, "Данные были изменены"));
        assertFalse(screen.isFinishing());
        clickText(screen, "Сохранить");
        waitFor(screen::isFinishing);
        // The test expects the book at index 8 of labels, and its barcodes in this order: the
        // local one with multiplier 1, then the scanned one with multiplier 5.
        JSONArray saved = wms.getState().optJSONArray("labels").optJSONObject(8).optJSONArray("barcodes");
        String local = wms.getState().optJSONArray("localbarcodes").optJSONObject(0).optString("barcode");
        assertEquals(2, saved.length());
        assertEquals(local + " x1", saved.optJSONObject(0).optString("barcode") + " x" + saved.optJSONObject(0).optInt("multiplier"));
        assertEquals("4607777000018 x5", saved.optJSONObject(1).optString("barcode") + " x" + saved.optJSONObject(1).optInt("multiplier"));
    }

    @Test
    public void aSaveOrScanBeforeTheBarcodeListArrivesIsIgnored() throws Exception {
        ProductQuantityActivity quantity = scanInDocument("Приёмка", "102", "9785170000011", ProductQuantityActivity.class);
        ProductProperties2Activity props = modify(quantity, ProductProperties2Activity.class);
        ProductProperties3Activity screen;
        // While the test holds the state's lock, the list is not answered until the tap on Save
        // and the scan have both happened.
        synchronized (wms.getState()) { // the stand-in answers the list only after the user's tap and scan
            clickText(props, "Прочие параметры");
            screen = follow(ProductProperties3Activity.class);
            clickText(screen, "Сохранить");
            MyBarcode.barcodeListener.onBarcode("4607777000018");
        }
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only the initial row: the scan made before the list arrived was not added.
        waitFor(() -> list.getChildCount() == 1);
        // The early save did not close the screen either.
        assertFalse(screen.isFinishing());
        MyBarcode.barcodeListener.onBarcode("4607777000018");
        // The same scan, made once the list is loaded, adds a second row.
        waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void aRefusedBarcodeListOrSaveKeepsTheScreen() throws Exception {
        ProductQuantityActivity quantity = scanInDocument("Приёмка", "102", "9785170000011", ProductQuantityActivity.class);
        ProductProperties2Activity props = modify(quantity, ProductProperties2Activity.class);
        JSONObject book;
        synchronized (wms.getState()) {
            // Removing the book under the lock means the next request for its barcode list does
            // not find it.
            book = (JSONObject) wms.getState().getJSONArray("labels").remove(8);
        }
        clickText(props, "Прочие параметры");
        ProductProperties3Activity refused = follow(ProductProperties3Activity.class);
        // The refused load shows a not-found message and leaves the screen open.
        waitFor(() -> shows(refused, "Товар 9 не найден"));
        assertFalse(refused.isFinishing());

        synchronized (wms.getState()) {
            // The book is put back at the end of labels, so a fresh screen loads its list
            // normally.
            wms.getState().getJSONArray("labels").put(book);
        }
        clickText(props, "Прочие параметры");
        ProductProperties3Activity screen = follow(ProductProperties3Activity.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 1);
        MyBarcode.barcodeListener.onBarcode("4601234000017"); // the milk's barcode
        clickText(screen, "Сохранить");
        // Saving a barcode that already belongs to another product is refused; the screen stays
        // open and the book still has only its single barcode.
        waitFor(() -> shows(screen, "уже есть у товара"));
        assertFalse(screen.isFinishing());
        assertEquals(1, book.optJSONArray("barcodes").length());
    }

    @Test
    public void boxBarcodesOpenByTheDocumentFunctionAndAreSaved() throws Exception {
        // In document 301 the scan opens the box-barcode screen directly, with no quantity screen
        // in between.
        BoxBarcodesActivity screen = scanInDocument("Отгрузка", "301", "4601234000017", BoxBarcodesActivity.class);
        EditText box1 = screen.findViewById(R.id.editBarcode1), box2 = screen.findViewById(R.id.editBarcode2),
                box3 = screen.findViewById(R.id.editBarcode3);
        assertEquals("4601234000123", box1.getText().toString());
        // Choosing a radio button enables and focuses only the matching field and disables the
        // other two.
        screen.findViewById(R.id.radioButton2).performClick();
        assertTrue(box2.isFocused() && !box1.isEnabled() && !box3.isEnabled());
        // The scan goes into the focused second field.
        MyBarcode.barcodeListener.onBarcode("4601234000147");
        screen.findViewById(R.id.radioButton3).performClick();
        box3.setText("4601234000154");
        // Switching to the third field leaves the scanned value in the second.
        assertEquals("4601234000147", box2.getText().toString());

        screen.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> shows(screen, "Сохранено"));
        JSONObject changed = wms.getState().optJSONArray("labeledits").optJSONObject(0).optJSONObject("changed");
        assertEquals("4601234000123 4601234000147 4601234000154",
                changed.optString("barcode1") + " " + changed.optString("barcode2") + " " + changed.optString("barcode3"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }
}
