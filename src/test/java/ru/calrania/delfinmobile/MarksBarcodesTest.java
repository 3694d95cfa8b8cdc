/*
 * Checks, under Robolectric and against the test server wms, how the document screens collect
 * product marks and extra barcodes before a row is saved. Each test opens a document with openDoc,
 * feeds codes through scan or taps, follows the activity started next and waits with waitFor for
 * the asynchronous reply. It then asserts on the view text and on the server's JSON state through
 * operations, row and usedBy. A network failure is made by pointing Network.port at a closed port
 * and then restoring wms.getPort(), after which the same code can be scanned again. freshStatics
 * runs before every test.
 */
package ru.calrania.delfinmobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.MarksListActivity;
import ru.calrania.delfinmobile.activities.ProductQuantityActivity;
import ru.calrania.delfinmobile.activities.ScanAdditionalBarcodesActivity;
import ru.calrania.delfinmobile.activities.WebActivity;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calrania.delfinmobile.ProductQuantityTest.*;

public class MarksBarcodesTest extends AppTestBase {

    /**
     * Prefix of the marks scanned here; the tests append one character to make distinct codes, and
     * usedBy looks up the full code.
     */
    private static final String MARK = "0104601234000055215KR000000";

    @Before
    public void newProcess() throws Exception {
        freshStatics();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int deadPort() throws Exception {
        // Port 0 lets the OS choose a free port, and try-with-resources closes the socket on
        // return. The returned port then has no listener, so requests to it fail.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private String usedBy(String mark) throws Exception {
        // Linear search of the server's marks array by code. It returns that entry's usedby, or
        // null when no entry has the code.
        JSONArray marks = wms.getState().getJSONArray("marks");
        for (int i = 0; i < marks.length(); i++)
            if (marks.getJSONObject(i).getString("code").equals(mark)) return marks.getJSONObject(i).getString("usedby");
        return null;
    }

    // ---- marks

    @Test
    public void marksAreScannedUntilTheCountMatchesThenTheRowIsSaved() throws Exception {
        openDoc(1, 101);
        ProductQuantityActivity p = quantityScreen("4601234000055"); // trainers, marks required
        type(p, R.id.editCount, "2");
        p.findViewById(R.id.buttonSaveAdd).performClick();
        // Saving 2 of a product that needs marks does not save yet; it opens the marks list with
        // the counter at 0 of 2.
        MarksListActivity m = follow(MarksListActivity.class);
        assertEquals("Ввод марок 0/2", text(m, R.id.textCount));
        scan(MARK + "1");
        waitFor(() -> text(m, R.id.textCount).equals("Ввод марок 1/2"));
        scan(MARK + "2");
        // The second mark makes the count 2/2, which sends the row: one operation reaches the
        // server and the marks screen finishes.
        waitFor(() -> operations(this) == 1);
        assertTrue(m.isFinishing());
        assertEquals(2, row(this, 101, 1004).getDouble("quantityfact"), 0);
        // A non-empty usedby shows the server recorded the mark as used.
        assertFalse(usedBy(MARK + "2").isEmpty());
    }

    @Test
    public void duplicateUsedAndExcessMarksAreRefusedPassNeedsOptionalMarksCancelReturns() throws Exception {
        openDoc(1, 101);
        ProductQuantityActivity p = quantityScreen("4601234000055");
        type(p, R.id.editCount, "2");
        p.findViewById(R.id.buttonSaveAdd).performClick();
        MarksListActivity m = follow(MarksListActivity.class);
        scan(MARK + "1");
        waitFor(() -> text(m, R.id.textCount).equals("Ввод марок 1/2"));

        // With the port closed, checking the second mark ends in a network error and the counter
        // stays at 1/2.
        Network.port = deadPort();
        scan(MARK + "2");
        waitFor(() -> shows(m, "Сетевая ошибка"));
        // The port is restored so that the following scans reach the server again.
        Network.port = wms.getPort();
        scan(MARK + "1"); // taken as a scan again: the list already has it
        // A mark already in the list is refused locally with a dialog; its negative button only
        // dismisses it.
        AlertDialog twice = latestDialog();
        assertTrue(byText(twice.getWindow().getDecorView(), "Марка уже в списке") != null);
        press(twice, DialogInterface.BUTTON_NEGATIVE);

        scan(MARK + "9"); // used already
        // This mark is refused by the server as already used.
        waitFor(() -> shows(m, "уже использована"));
        scan("0104601234000055215KRBOX00001"); // two pairs: one too many
        waitFor(() -> shows(m, "Перебор!!!"));
        // None of the refused or failed scans changed the count.
        assertEquals("Ввод марок 1/2", text(m, R.id.textCount));

        // Пропустить is refused because marks are required for this product, so the screen stays
        // open.
        tap(m, "Пропустить");
        assertTrue(shows(m, "Ввод марок обязателен"));
        assertFalse(m.isFinishing());
        // Отмена closes the list once later() has run the pending work. The quantity screen's save
        // button is enabled again, and no operation was sent.
        tap(m, "Отмена");
        later();
        assertTrue(m.isFinishing());
        assertTrue(p.findViewById(R.id.buttonSaveAdd).isEnabled());
        assertEquals(0, operations(this));
    }

    @Test
    public void automaticAddAsksForTheMarkAndAScannedMarkIsItsOwn() throws Exception {
        ActivityController<DocRowsActivity> d = openDoc(1, 101);
        // In INCREASE mode the product scan goes straight to the marks list, which asks for one
        // mark.
        Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.INCREASE;
        scan("4601234000055");
        MarksListActivity m = follow(MarksListActivity.class);
        assertEquals("Ввод марок 0/1", text(m, R.id.textCount));
        scan(MARK + "3");
        waitFor(() -> operations(this) == 1);
        assertFalse(usedBy(MARK + "3").isEmpty());

        // Back on the document screen, the next scan is a mark rather than a product barcode.
        back(d);
        // The put's reply reached the document (it clears the collected marks) and its input is free again.
        waitFor(() -> shows(d.get(), "Успешное изменение количества") && !(Boolean) ReflectionHelpers.getField(d.get(), "_lockedInput"));
        scan(MARK + "1"); // the mark itself: its own mark fills the count at once
        // The list opens again, but the scanned mark already fills its count, so the row is sent
        // with no further scan. The fact becomes 1 + 1 = 2.
        follow(MarksListActivity.class);
        waitFor(() -> operations(this) == 2);
        assertFalse(usedBy(MARK + "1").isEmpty());
        assertEquals(2, row(this, 101, 1004).getDouble("quantityfact"), 0);
    }

    // ---- extra barcodes

    @Test
    public void extraBarcodeIsExtendedCheckedAndSentWithTheRow() throws Exception {
        openDoc(1, 101);
        scan("4601234000062"); // TV: one serial number
        // A product that needs one serial number opens the extra-barcode screen before the
        // quantity screen.
        ActivityController<ScanAdditionalBarcodesActivity> sc = followCtl(ScanAdditionalBarcodesActivity.class);
        ScanAdditionalBarcodesActivity s = sc.get();
        assertEquals("Отсканируйте серийный номер", text(s, R.id.tvCaption));
        scan("SN");
        // SN is not accepted as it stands: a dialog opens whose edit field takes the rest of the
        // code.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog extend = latestDialog();
        edit(extend.getWindow().getDecorView()).setText("12345");
        // The typed 12345 is appended to SN, giving SN12345. Confirming leads on to the quantity
        // screen, and the scanning screen finishes.
        press(extend, DialogInterface.BUTTON_POSITIVE);
        ProductQuantityActivity p = follow(ProductQuantityActivity.class);
        gone(sc);
        p.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> operations(this) == 1);
        // The extra barcode is sent in the row's extrabarcodes array, as its only element.
        assertEquals("[\"SN12345\"]", row(this, 101, 1005).getJSONArray("extrabarcodes").toString());
    }

    @Test
    public void extraBarcodesGoOnlyWithTheirOwnRow() throws Exception {
        ActivityController<DocRowsActivity> d = openDoc(1, 101);
        scan("4601234000062");
        ActivityController<ScanAdditionalBarcodesActivity> sc = followCtl(ScanAdditionalBarcodesActivity.class);
        // Tapping Тест enters a barcode without a scan; the saved row carries it as 4712759211663.
        tap(sc.get(), "Тест");
        ProductQuantityActivity p = follow(ProductQuantityActivity.class);
        gone(sc);
        p.findViewById(R.id.buttonSaveAdd).performClick();
        saved();
        assertEquals("[\"4712759211663\"]", row(this, 101, 1005).getJSONArray("extrabarcodes").toString());

        later();
        back(d);
        scan("4601234000079"); // cable: two barcodes; one is scanned, then Back
        sc = followCtl(ScanAdditionalBarcodesActivity.class);
        scan("X1");
        // Back leaves the scanning screen with X1 collected but the product never saved.
        sc.get().onBackPressed();
        gone(sc);
        back(d);
        // A different product saved afterwards must carry neither X1 nor the earlier code: its row
        // has no extrabarcodes key at all.
        p = quantityScreen("4601234000024");
        p.findViewById(R.id.buttonSaveAdd).performClick();
        // The cable was never saved, so only two operations exist, the TV's and this one.
        waitFor(() -> operations(this) == 2);
        assertFalse(row(this, 101, 1002).has("extrabarcodes"));
    }

    @Test
    public void refusalWebCellButtonAndTypedCellLevel() throws Exception {
        ActivityController<DocRowsActivity> d = openDoc(1, 101);
        scan("4601234000062");
        ActivityController<ScanAdditionalBarcodesActivity> sc = followCtl(ScanAdditionalBarcodesActivity.class);
        ScanAdditionalBarcodesActivity s = sc.get();
        Network.port = deadPort();
        scan("BAD1");
        waitFor(() -> shows(s, "Сетевая ошибка"));
        Network.port = wms.getPort();
        scan("BAD1"); // taken as a scan again
        // Once the server is reachable, it refuses BAD1 outright.
        waitFor(() -> shows(s, "Этот штрихкод запрещён"));

        // buttonWeb opens a WebActivity whose first content child is the WebView. It loads the
        // product's page from the same host and port as wms.
        s.findViewById(R.id.buttonWeb).performClick();
        WebActivity w = follow(WebActivity.class);
        WebView web = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:" + wms.getPort() + "/wms/restservice/product/6", shadowOf(web).getLastLoadedUrl());

        tap(s, "Зона A"); // storage area CELL-A01: the server answers with its cell
        ProductQuantityActivity p = follow(ProductQuantityActivity.class);
        gone(sc);
        // The cell the server returned for the area is shown in textCells.
        assertEquals("A-01-01", text(p, R.id.textCells));

        back(d);
        scan("4601234000062");
        ScanAdditionalBarcodesActivity s2 = follow(ScanAdditionalBarcodesActivity.class);
        // A typed code ending in a dot is taken as an unfinished cell level, so Добавить asks for
        // the rest with a dialog.
        type(s2, R.id.editBarcode, "12.3.45.");
        tap(s2, "Добавить");
        AlertDialog level = latestDialog();
        assertTrue(byText(level.getWindow().getDecorView(), "Дополните уровень") != null);
        press(level, DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the typed text in place, so the user can edit it or add
        // again.
        assertEquals("12.3.45.", text(s2, R.id.editBarcode));
        tap(s2, "Добавить");
        level = latestDialog();
        edit(level.getWindow().getDecorView()).setText("6");
        press(level, DialogInterface.BUTTON_POSITIVE);
        p = follow(ProductQuantityActivity.class);
        p.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> operations(this) == 1);
        assertEquals("[\"12.3.45.6\"]", row(this, 101, 1005).getJSONArray("extrabarcodes").toString());
    }

    @Test
    public void multiScanCountsProductLabelsAndIsClosedByHand() throws Exception {
        openDoc(4, 201); // functions 13 and 17
        scan("4601234000079"); // cable: two barcodes
        // The first scan of the cable counts already, so the screen opens at 1.
        ScanAdditionalBarcodesActivity s = follow(ScanAdditionalBarcodesActivity.class);
        assertEquals("Отсканировано: 1", text(s, R.id.textScannedCount));
        scan("4601234000079");
        tap(s, "Тест");
        // The next label is counted once Тест is tapped, and the count reaches 2. The screen stays
        // open because a multi-scan ends only with Завершить.
        waitFor(() -> text(s, R.id.textScannedCount).equals("Отсканировано: 2"));
        assertFalse(s.isFinishing());
        tap(s, "Завершить");
        ProductQuantityActivity p = follow(ProductQuantityActivity.class);
        p.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> operations(this) == 1);
        // Two counted labels give the row a fact of 2.
        assertEquals(2, row(this, 201, 2001).getDouble("quantityfact"), 0);
    }

    @Test
    public void anotherProductInAMultiScanIsRefusedAndTheFirstOnesRowIsSaved() throws Exception {
        openDoc(4, 201); // function 17
        scan("4601234000079"); // cable, row 2001
        ScanAdditionalBarcodesActivity s = follow(ScanAdditionalBarcodesActivity.class);
        scan("4601234000086"); // tea, row 2002 of the same document
        tap(s, "Тест");
        // A label of another product is refused and not counted, so the counter stays at 1.
        waitFor(() -> shows(s, "Отсканирован другой товар"));
        assertEquals("Отсканировано: 1", text(s, R.id.textScannedCount));
        tap(s, "Завершить");
        ProductQuantityActivity p = follow(ProductQuantityActivity.class);
        p.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> operations(this) == 1);
        assertEquals(1, row(this, 201, 2001).getDouble("quantityfact"), 0);
        // Only row 2001 was saved, with fact 1; row 2002 keeps its 5.
        assertEquals(5, row(this, 201, 2002).getDouble("quantityfact"), 0);
    }

    @Test
    public void anotherProductPickedFromSeveralInAMultiScanIsRefusedToo() throws Exception {
        openDoc(4, 201);
        scan("4601234000079");
        ScanAdditionalBarcodesActivity s = follow(ScanAdditionalBarcodesActivity.class);
        scan("4601234000000"); // two pens share it: the user picks the first
        tap(s, "Тест");
        // Two matching products open a chooser. The wait lasts until its RecyclerView has laid out
        // both rows, so getChildAt(0) exists when it is clicked.
        waitFor(() -> latestDialog().findViewById(R.id.recycler) != null && ((RecyclerView) latestDialog().findViewById(R.id.recycler)).getChildCount() == 2);
        ((RecyclerView) latestDialog().findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The product picked from the chooser meets the same refusal as a single match.
        waitFor(() -> shows(s, "Отсканирован другой товар"));
        tap(s, "Завершить");
        ProductQuantityActivity p = follow(ProductQuantityActivity.class);
        p.findViewById(R.id.buttonSaveAdd).performClick();
        waitFor(() -> operations(this) == 1);
        assertEquals(1, row(this, 201, 2001).getDouble("quantityfact"), 0);
    }
}
