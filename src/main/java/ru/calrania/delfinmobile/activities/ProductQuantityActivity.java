/*
 * Shows one label row from the shared Labels cursor, lets the user enter a quantity in one of up
 * to four unit multipliers, and sends it to the server as a document row. onCreate positions the
 * cursor at Vars.selectedLabelIndex, shows or hides controls according to the current task's
 * functions and mode, and fills the views from that row. Edits to the count and taps on the
 * multiplier button keep totalCount up to date. buttonSaveClick checks the input and builds the
 * JSON request; it may first send the user through MarksListActivity, then doSave may ask
 * CheckDocRowHelper before PutDocRowHelper.put. The success callback closes the cursor and
 * finishes the screen, and the failure callback re-enables the save buttons.
 */
package ru.calrania.delfinmobile.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.ParamsApplier;
import ru.calrania.delfinmobile.database.Labels;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.networkhelpers.CheckDocRowHelper;
import ru.calrania.delfinmobile.networkhelpers.PutDocRowHelper;
import ru.calrania.delfinmobile.networkhelpers.SearchLabelInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AnimUtils;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.DateInputDialogFragment;
import ru.calrania.delfinmobile.utils.MyDateFormatter;
import ru.calrania.delfinmobile.utils.MyKeyboard;
import ru.calrania.delfinmobile.utils.MyLocker;

/**
 * Registers itself as the MyBarcode listener on each resume and receives the PutDocRowHelper
 * success and failure callbacks.
 */
public class ProductQuantityActivity extends AppCompatActivity implements MyBarcode.BarcodeListener, PutDocRowHelper.IPutDocRowHelper {

    /**
     * Replaced by a new random UUID in every onCreate and sent as "guid" with each save from this
     * screen, so repeated save attempts from one screen instance carry the same value.
     */
    static public String pregeneratedGUID;

    /**
     * Index into koefs and koefNames, kept in 0..3; slot 0 is the base unit with factor 1.
     */
    private int currentKoefIndex;
    /**
     * Entered count times koefs[currentKoefIndex]; it is set to 0 when the text does not parse.
     */
    private float totalCount;
    private Button buttonExpireDate;
    private Date expireDate;
    /**
     * 0 turns expiry entry off, 1 makes it optional, 2 makes it required (buttonSaveClick enforces
     * this).
     */
    private int collectexpiredate;
    /**
     * Positioned once in onCreate; every later column read uses that row, and onPutDocRowSuccess
     * closes it.
     */
    private Cursor cursor;
    private Labels labels;
    private FloatingActionButton fab;
    private TextView textCells;
    private TextView textKoefs;
    private TextView textCode;
    private TextView textArtikul;
    private TextView textBarcode1;
    private TextView textBarcode2;
    private TextView textH1H2H3;
    private TextView textFullName;
    private EditText editCount;
    private TextView textQuantityFact;
    private EditText textPrice;
    private TextView textTotalCount;
    private Switch switchDefective;
    private Switch switchCancelled;
    /**
     * Slot 0 stays 1; slots 1 to 3 come from the row, and 0 there means that multiplier does not
     * exist.
     */
    private final int[] koefs = {1,1,1,1};
    /**
     * Unit names matching koefs by index; the current one is the label of buttonCountMul.
     */
    private final String[] koefNames = {"","","",""};
    private Button buttonCountMul;
    private TextView textInfo1;
    private TextView textInfo2;
    /**
     * Starts as the row's comment, can be changed through onCommentClick, and is sent as
     * "comment".
     */
    private String comment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_quantity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        ParamsApplier.applyParams(this, (ConstraintLayout) findViewById(R.id.mainlayout), SearchLabelInfoHelper._recyclerItemsParams);

        // A new GUID for each creation of the screen, including re-creation by the system.
        pregeneratedGUID = UUID.randomUUID().toString();

        fab = findViewById(R.id.fab);

        if (Vars.smallscreen) fab.setVisibility(View.GONE);
        else fab.setVisibility(View.GONE);

        // Without function 4 the expiry controls are collapsed to zero height rather than hidden,
        // so they take no space.
        if (!Vars.isCurrentTaskHasFunction(4)) {
            findViewById(R.id.layoutExpireDate).getLayoutParams().height = 0;
            findViewById(R.id.button31122040).getLayoutParams().height = 0;
        }


        labels = Tables.getLabels(this);
        cursor = labels.getCursor();

        // Everything below reads columns, so a failed move disables saving, shows the row number,
        // closes the screen after 3 seconds and returns before any read.
        if (!cursor.moveToPosition(Vars.selectedLabelIndex)) {
            findViewById(R.id.buttonSaveAdd).setEnabled(false);
            findViewById(R.id.buttonSaveModify).setEnabled(false);
            findViewById(R.id.buttonModify).setEnabled(false);
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Странная ошибка!\n\n\nНе удалось найти запись в таблице!\n\n\nНомер строки: " + Vars.selectedLabelIndex, Style.ALERT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);
            return;
        }

        // Height 1 and a zero bottom margin collapse the hidden button so the layout closes the
        // gap; mode 19 also relabels the add button.
        if (Vars.selectedModeIdTask == 19) {
            findViewById(R.id.buttonSaveModify).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonSaveModify).getLayoutParams().height = 1;
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.buttonSaveModify).getLayoutParams();
            layoutParams.bottomMargin = 0;
            findViewById(R.id.buttonSaveModify).setLayoutParams(layoutParams);
            ((Button)findViewById(R.id.buttonSaveAdd)).setText("Печать этикетки");
        }

        if (Vars.isCurrentTaskHasFunction(26)) {
            findViewById(R.id.buttonSaveModify).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonSaveModify).setClickable(false);
            findViewById(R.id.buttonSaveModify).getLayoutParams().height = 1;
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.buttonSaveModify).getLayoutParams();
            layoutParams.bottomMargin = 0;
            findViewById(R.id.buttonSaveModify).setLayoutParams(layoutParams);
        }

        // Mode 21 turns the screen into a read-only view: no save, no modify, no defective switch,
        // and the count cannot be edited.
        if (Vars.selectedModeIdTask == 21) {
            findViewById(R.id.buttonSaveModify).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonSaveModify).getLayoutParams().height = 1;
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.buttonSaveModify).getLayoutParams();
            layoutParams.bottomMargin = 0;
            findViewById(R.id.buttonSaveModify).setLayoutParams(layoutParams);
            findViewById(R.id.buttonSaveAdd).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonModify).setVisibility(View.INVISIBLE);
            findViewById(R.id.switchDefective).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonCountMul).setEnabled(false);
            findViewById(R.id.fab).setVisibility(View.GONE);
            findViewById(R.id.editCount).setEnabled(false);
        }

        // expireDate always starts null, so with value 2 the user must pick a date on this screen
        // before saving.
        collectexpiredate = cursor.getInt(cursor.getColumnIndex("collectexpiredate"));
        expireDate = null;
        buttonExpireDate = findViewById(R.id.buttonExpireDate);
        if (collectexpiredate == 0) {
            buttonExpireDate.setEnabled(false);
            buttonExpireDate.setText("Не вводить");
            findViewById(R.id.button31122040).setVisibility(View.INVISIBLE);
            findViewById(R.id.button31122040).setEnabled(false);
        }
        else if (collectexpiredate == 1) buttonExpireDate.setText("Не указано");
        else if (collectexpiredate == 2) buttonExpireDate.setText("Обязательный ввод");


        koefs[0] = 1;
        koefs[1] = cursor.getInt(cursor.getColumnIndex("koef1"));
        koefs[2] = cursor.getInt(cursor.getColumnIndex("koef2"));
        koefs[3] = cursor.getInt(cursor.getColumnIndex("koef3"));

        // Only the base unit name is passed through Html.fromHtml; the other three names are used
        // as stored.
        koefNames[0] = String.valueOf(Html.fromHtml(cursor.getString(cursor.getColumnIndex("ed"))));
        koefNames[1] = cursor.getString(cursor.getColumnIndex("koef1name"));
        koefNames[2] = cursor.getString(cursor.getColumnIndex("koef2name"));
        koefNames[3] = cursor.getString(cursor.getColumnIndex("koef3name"));

        // With no extra multipliers only the base unit exists, so the total line is hidden and
        // cycling is disabled.
        if (koefs[1] == 0 && koefs[2] == 0 && koefs[3] == 0) {
            findViewById(R.id.textView8).setVisibility(View.INVISIBLE);
            findViewById(R.id.textTotalCount).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonCountMul).setEnabled(false);
        }

        // Read before the default quantity because it chooses the divisor just below.
        currentKoefIndex = cursor.getInt(cursor.getColumnIndex("defaultkoefindex"));

        editCount = findViewById(R.id.editCount);
        editCount.requestFocus();
        editCount.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up, but the save fires only on
                // ACTION_DOWN and while the save buttons are enabled, so one press saves once and
                // a pending or finished save is not sent again.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && findViewById(R.id.buttonSaveAdd).isEnabled()) buttonSaveClick(null);
                    return true;
                }
                return false;
            }
        });

        String defaultQuantity;
        // defaultquantity is in base units and is shown in the chosen unit: 24 with koef 12 gives
        // 2. For non-weight items the value is rounded (25/12 = 2.08 becomes "2") and input is
        // limited to signed integers.
        float defaultFloatQuantity = cursor.getFloat(cursor.getColumnIndex("defaultquantity")) / koefs[currentKoefIndex];
        if (cursor.getInt(cursor.getColumnIndex("isweight")) == 1) {
            defaultQuantity = String.valueOf(defaultFloatQuantity);
        } else {
            defaultQuantity = String.valueOf(Math.round(defaultFloatQuantity));
            editCount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        // With function 17 outside ID_DOCROW search, the summed quantity replaces the default. If
        // it divides evenly by the current multiplier it is converted (36 with 12 gives 3).
        // Otherwise the unit falls back to index 0 and the sum stays in base units (30 with 12
        // gives 2.5, so 30 is shown).
        if (Vars.isCurrentTaskHasFunction(17) && Vars.searchMode != Vars.SEARCH_MODE.ID_DOCROW.getID()) {
            if (SearchLabelInfoHelper._itemsQuantitySumma / koefs[currentKoefIndex] - Math.round(Math.floor(SearchLabelInfoHelper._itemsQuantitySumma / koefs[currentKoefIndex])) == 0)
                SearchLabelInfoHelper._itemsQuantitySumma /= koefs[currentKoefIndex];
            else
                currentKoefIndex = 0;
            defaultQuantity = String.valueOf(SearchLabelInfoHelper._itemsQuantitySumma);
        }
        editCount.setText(defaultQuantity);
        editCount.selectAll();

        // Runs only after the sum above has been read and converted.
        SearchLabelInfoHelper.clearFunction17Data();

        // Added after setText, so the initial text does not fire it; calculateCount also needs
        // textTotalCount, which is bound just below.
        editCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                calculateCount();
            }
        });

        buttonCountMul = findViewById(R.id.buttonCountMul);
        buttonCountMul.setText(String.valueOf(koefNames[currentKoefIndex]));

        textTotalCount = findViewById(R.id.textTotalCount);
        // First total for the prefilled value, now that textTotalCount exists.
        calculateCount();

        textFullName = findViewById(R.id.textFullName);
        textFullName.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("fullname"))));

        TextView textDescription = findViewById(R.id.textDescription);
        textDescription.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("description"))));

        textBarcode1 = findViewById(R.id.textBarcode1);
        textBarcode1.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("barcode1"))));

        textBarcode2 = findViewById(R.id.textBarcode2);
        textBarcode2.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("barcode2"))));

        textH1H2H3 = findViewById(R.id.textH1H2H3);
        String h1 = cursor.getString(cursor.getColumnIndex("h1"));
        String h2 = cursor.getString(cursor.getColumnIndex("h2"));
        String h3 = cursor.getString(cursor.getColumnIndex("h3"));
        textH1H2H3.setText(h1 + "/" + h2 + "/" + h3);
        // The h1/h2/h3 path is filled in but kept invisible.
        textH1H2H3.setVisibility(View.INVISIBLE);

        textQuantityFact = findViewById(R.id.textQuantityFact);
        Double quantityFact = cursor.getDouble(cursor.getColumnIndex("quantityfact"));
        // Groups thousands and keeps up to three decimals, using the default locale's symbols:
        // 1234.5 gives "1,234.5" in an English locale.
        NumberFormat formatter = new DecimalFormat(",#0.###");
        textQuantityFact.setText(formatter.format(quantityFact));

        textPrice = findViewById(R.id.textPrice);
        textPrice.setText(cursor.getString(cursor.getColumnIndex("price")));
        // The price field is editable only when iseditprice is 1; whatever it holds is checked and
        // sent at save time.
        textPrice.setEnabled(cursor.getInt(cursor.getColumnIndex("iseditprice")) == 1);

        textArtikul = findViewById(R.id.textArtikul);
        textArtikul.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("artikul"))));

        textCode = findViewById(R.id.textCode);
        textCode.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("code"))));

        textKoefs = findViewById(R.id.textKoefs);
        updateTextCoefs();

        textCells = findViewById(R.id.textCells);
        textCells.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("cells")), Html.FROM_HTML_MODE_COMPACT));

        switchDefective = findViewById(R.id.switchDefective);
        if (!Vars.isCurrentTaskHasFunction(12)) {
            switchDefective.setVisibility(View.INVISIBLE);
        }

        // The modify button stays usable only with function 2 or 6.
        if (!Vars.isCurrentTaskHasFunction(2) && !Vars.isCurrentTaskHasFunction(6)) {
            findViewById(R.id.buttonModify).setEnabled(false);
        }

        // The web button is shown only when the row has a non-empty weburl.
        if (cursor.getString(cursor.getColumnIndex("weburl")).length() == 0) {
            findViewById(R.id.imagebuttonWeb).setVisibility(View.INVISIBLE);
            findViewById(R.id.imagebuttonWeb).setEnabled(false);
        }

        textInfo1 = findViewById(R.id.textInfo1);
        textInfo2 = findViewById(R.id.textInfo2);
        String info1 = cursor.getString(cursor.getColumnIndex("info1"));
        String info2 = cursor.getString(cursor.getColumnIndex("info2"));
        textInfo1.setText(Html.fromHtml(info1));
        textInfo2.setText(Html.fromHtml(info2));
        // Each info line is hidden when empty; if both are empty the whole block collapses to
        // height 1.
        if (info1.length() == 0) textInfo1.setVisibility(View.GONE);
        if (info2.length() == 0) {
            textInfo2.setVisibility(View.GONE);
            if (info1.length() == 0) {
                findViewById(R.id.layoutInfo).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutInfo).getLayoutParams().height = 1;
            }
        }

        comment = cursor.getString(cursor.getColumnIndex("comment"));

        switchCancelled = findViewById(R.id.switchCancelled);
        // Only function 23 forces the cancelled switch visible.
        if (Vars.isCurrentTaskHasFunction(23)) switchCancelled.setVisibility(View.VISIBLE);

        if (!Vars.isCurrentTaskHasFunction(25)) {
            findViewById(R.id.buttonCreateNewTask).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonCreateNewTask).setEnabled(false);
        }

        Preferences.processSoftKeyboard(this);
    }

    /**
     * Opens the date dialog seeded with the current expireDate, which may still be null; a chosen
     * date is stored and shown on the button.
     */
    public void onButtonExpireClick(View view) {
        Calendar calendar = Calendar.getInstance();
        if (expireDate != null) calendar.setTime(expireDate);
        else calendar.setTime(Calendar.getInstance().getTime());

        DateInputDialogFragment dateInputDialogFragment = DateInputDialogFragment.newInstance(expireDate);
        dateInputDialogFragment.setOnDateSetListener(new DateInputDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(Date date) {
                expireDate = date;
                buttonExpireDate.setText(MyDateFormatter.dateFormatter().format(expireDate));
            }
        });
        dateInputDialogFragment.show(getSupportFragmentManager(), "dateInputDialogFragment");
    }

    /**
     * Moves to the next multiplier cyclically and skips zero slots. Index 0 is never skipped, so
     * the recursion ends: with koefs {1,12,0,0}, going from 1 visits 2 and 3 (both zero) and stops
     * at 0.
     */
    private void shiftcurrentKoefIndex() {
        currentKoefIndex++;
        if (currentKoefIndex >= koefs.length) currentKoefIndex = 0;
        if (koefs[currentKoefIndex] == 0 && currentKoefIndex > 0) shiftcurrentKoefIndex();
        updateTextCoefs();
    }
    /**
     * Builds an HTML line of the non-zero multipliers separated by " / ", with the current one in
     * the accent color. With {1,12,0,144} and index 1 it reads "1 / 12 / 144" with 12 highlighted.
     */
    private void updateTextCoefs() {

        // Masking with 0xFFFFFF drops the alpha byte so the color fits the six-digit #RRGGBB form
        // of the font tag.
        String color = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.text_color)));
        String colorAccent = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorAccent)));

        String koef0text = String.valueOf(koefs[0]);
        String koef1text = (koefs[1] > 0) ? String.valueOf(koefs[1]) : "";
        String koef2text = (koefs[2] > 0) ? String.valueOf(koefs[2]) : "";
        String koef3text = (koefs[3] > 0) ? String.valueOf(koefs[3]) : "";

        String koefstext = "<font color=" + ((currentKoefIndex == 0) ? colorAccent : color) + ">" + koef0text + "</font>";
        koefstext = koefstext + ((koefs[1] > 0) ? " / <font color=" + ((currentKoefIndex == 1) ? colorAccent : color) + ">" + koef1text + "</font>" : "");
        koefstext = koefstext + ((koefs[2] > 0) ? " / <font color=" + ((currentKoefIndex == 2) ? colorAccent : color) + ">" + koef2text + "</font>" : "");
        koefstext = koefstext + ((koefs[3] > 0) ? " / <font color=" + ((currentKoefIndex == 3) ? colorAccent : color) + ">" + koef3text + "</font>" : "");

        textKoefs.setText(Html.fromHtml(koefstext));
    }

    /**
     * Text that does not parse ("", "-", ".") gives 0. "2.5" with multiplier 12 gives 30.0, shown
     * as "= 30" because "0.###" drops trailing zeros.
     */
    private void calculateCount() {
        try {
            totalCount = Float.valueOf(editCount.getText().toString()) * koefs[currentKoefIndex];
        } catch (Exception e) {
            totalCount = 0;
        }
        NumberFormat formatter = new DecimalFormat("0.###");
        textTotalCount.setText("= " + formatter.format(totalCount));
    }

    /**
     * Cycles the unit, relabels the button and recomputes the total from the unchanged text, so
     * "2" reads as 2 boxes after switching.
     */
    public void buttonCountMulClick(View view) {
        shiftcurrentKoefIndex();
        buttonCountMul.setText(String.valueOf(koefNames[currentKoefIndex]));
        calculateCount();
    }

    /**
     * MyBarcode holds a single static listener, so re-registering on every resume takes it back
     * after another screen has claimed it.
     */
    protected void onResume() {
        super.onResume();
        initOnBarcode();
    }

    /**
     * Later checks override earlier ones: function 6 wins over 14, and 14 over 2; with none of
     * them an alert is shown and nothing starts.
     */
    public void buttonModifyClick(View view) {
        Intent intent = null;
        if (Vars.isCurrentTaskHasFunction(2))
            intent = new Intent(this, ProductPropertiesActivity.class);
        if (Vars.isCurrentTaskHasFunction(14))
            intent = new Intent(this, ProductProperties3Activity.class);
        if (Vars.isCurrentTaskHasFunction(6))
            intent = new Intent(this, ProductProperties2Activity.class);
        if (intent == null) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Чушь какая-то с function", Style.ALERT).show();
            return;
        }
        startActivity(intent);
    }

    /**
     * view is null when called from the Enter key, which counts as a plain add: no correction and
     * no new task. The button tag "modify" marks a correction and "newtask" forces the server
     * check in doSave.
     */
    public void buttonSaveClick(View view) {

        // Lets only one save through MyLocker within the 1000 ms window; other calls return at
        // once.
        if (!MyLocker.lock(1000)) return;

        if (collectexpiredate == 2 && expireDate == null) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Дата годности обязательна", Style.ALERT).show();
            return;
        }

        // Validation runs before the buttons are disabled, so a bad date or price leaves them
        // usable.
        try {
            Double.valueOf(textPrice.getText().toString());
        } catch (Exception ex) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Некорректное значение цены", Style.ALERT).show();
            textPrice.requestFocus();
            return;
        }

        // Disabled buttons also block the Enter handler from saving again. They come back through
        // enableInterface, onPutDocRowFail or the negative-quantity branch.
        findViewById(R.id.buttonSaveAdd).setEnabled(false);
        findViewById(R.id.buttonSaveModify).setEnabled(false);
        findViewById(R.id.buttonModify).setEnabled(false);
        MyKeyboard.hideKeyboard(ProductQuantityActivity.this);

        final JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("iduser", Vars.iduser);
            jsonRequest.put("idterminal", Vars.idTerminal);
            jsonRequest.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonRequest.put("idtask", Vars.selectedIdTask);
            jsonRequest.put("idfunction", Vars.selectedIdFunction);
            jsonRequest.put("iddoc", Vars.selectedDocID);
            jsonRequest.put("iddocrow", Vars.selectedDocRowID);
            // The "barcode1" key gets the row's "barcode" column, not its "barcode1" column.
            jsonRequest.put("barcode1", cursor.getString(cursor.getColumnIndex("barcode")));
            jsonRequest.put("mark", cursor.getString(cursor.getColumnIndex("mark")));

            jsonRequest.put("code", cursor.getString(cursor.getColumnIndex("code")));
            jsonRequest.put("fullname", cursor.getString(cursor.getColumnIndex("fullname")));
            jsonRequest.put("idlabel", cursor.getInt(cursor.getColumnIndex("id")));
            // Provisional: "price" and "quantityflaw" are replaced further down, since
            // JSONObject.put overwrites an existing key.
            jsonRequest.put("price", cursor.getDouble(cursor.getColumnIndex("price")));
            jsonRequest.put("quantityflaw", cursor.getInt(cursor.getColumnIndex("quantityflaw")));
            jsonRequest.put("guid", pregeneratedGUID);
            jsonRequest.put("expiredate", MyDateFormatter.formatDateToISO8601(expireDate));
            jsonRequest.put("koefindex", currentKoefIndex);

            // Negative totals are rejected only for corrections; a plain add may send a negative
            // quantity, which the signed input type allows.
            if (view != null && view.getTag().toString().contentEquals("modify")) {
                if (totalCount < 0) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(this, "Значение не может быть отрицательным", Style.ALERT).show();
                    editCount.requestFocus();
                    findViewById(R.id.buttonSaveAdd).setEnabled(true);
                    findViewById(R.id.buttonSaveModify).setEnabled(true);
                    findViewById(R.id.buttonModify).setEnabled(true);
                    return;
                }
                jsonRequest.put("iscorrection", 1);
            } else jsonRequest.put("iscorrection", 0);
            final boolean iscreatenewtask = (view != null && view.getTag().toString().contentEquals("newtask"));

            // With the defective switch on, the whole total goes to quantityflaw and quantity is
            // 0; otherwise the reverse.
            if (switchDefective.isChecked()) {
                jsonRequest.put("quantity", 0);
                jsonRequest.put("quantityflaw", totalCount);
            } else {
                jsonRequest.put("quantity", totalCount);
                jsonRequest.put("quantityflaw", 0);
            }

            if (switchCancelled.isChecked()) jsonRequest.put("iscancelled", 1);
            else jsonRequest.put("iscancelled", 0);

            jsonRequest.put("price", Double.valueOf(textPrice.getText().toString()).doubleValue());
            jsonRequest.put("comment", comment);

            // The total is cut to an int here, so 2.9 is checked as 2. The cursor and request
            // reach MarksListActivity through static fields; a reply of 1 continues the save and
            // anything else re-enables the buttons.
            if (MarksListActivity.isNeedEnterMarks(cursor, (int) totalCount)) {
                MarksListActivity._activity = ProductQuantityActivity.this;
                MarksListActivity._cursor = cursor;
                MarksListActivity._jsonRequest = jsonRequest;

                MarksListActivity.start(ProductQuantityActivity.this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1)
                            doSave(iscreatenewtask, jsonRequest);
                        else
                            enableInterface();
                    }
                });

            } else doSave(iscreatenewtask, jsonRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * With function 7 or a new-task save, the server check comes first. Reply 0 saves at once, 1
     * asks the user to confirm using the server's text, and 2 shows that text as an alert. Every
     * non-zero reply re-enables the buttons first.
     */
    private void doSave(boolean iscreatenewtask, final JSONObject jsonRequest) {
        if (Vars.isCurrentTaskHasFunction(7) || iscreatenewtask) {
            CheckDocRowHelper.check(jsonRequest, this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        PutDocRowHelper.put(jsonRequest, ProductQuantityActivity.this, ProductQuantityActivity.this, cursor);
                    } else {
                        enableInterface();
                        if (msg.what == 1) {
                            // обработка сообщения  "Продолжить?"
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                        PutDocRowHelper.put(jsonRequest, ProductQuantityActivity.this, ProductQuantityActivity.this, cursor);
                                }
                            };
                            new AlertDialog.Builder(ProductQuantityActivity.this).setMessage((String) msg.obj).setPositiveButton("   Продолжить   ", dialogClickListener).setNegativeButton("   Отмена   ", dialogClickListener).show();
                        } else if (msg.what == 2) {
                            Crouton.cancelAllCroutons();
                            Crouton.makeText(ProductQuantityActivity.this, (String) msg.obj, Style.ALERT).show();
                        }
                    }
                }
            }, iscreatenewtask, cursor);
        } else PutDocRowHelper.put(jsonRequest, ProductQuantityActivity.this, ProductQuantityActivity.this, cursor);
    }

    /**
     * Re-enables the three buttons disabled at the start of buttonSaveClick.
     */
    private void enableInterface() {
        findViewById(R.id.buttonSaveAdd).setEnabled(true);
        findViewById(R.id.buttonSaveModify).setEnabled(true);
        findViewById(R.id.buttonModify).setEnabled(true);
    }

    /**
     * Closes the cursor, fades out the layout, flags that document rows changed and finishes after
     * 800 ms. The save buttons stay disabled, so no later save can read the closed cursor.
     */
    @Override
    public void onPutDocRowSuccess() {
        cursor.close();
        AnimUtils.fadeOutAndHide(findViewById(R.id.mainlayout), 500);
        Crouton.cancelAllCroutons();
        Crouton.makeText(this, "Сохранено", Style.CONFIRM).show();
        Vars.IsDocRowsChanged = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 800);
    }

    /**
     * Leaves the request unsent and re-enables the buttons so the user can retry with the same
     * GUID.
     */
    @Override
    public void onPutDocRowFail() {
        findViewById(R.id.buttonSaveAdd).setEnabled(true);
        findViewById(R.id.buttonSaveModify).setEnabled(true);
        findViewById(R.id.buttonModify).setEnabled(true);
    }

    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    @Override
    public void onBarcode(String barcode) {

    }

    /**
     * Either volume key starts camera recognition and is consumed if startRecognition returns
     * true; otherwise the normal volume handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && CameraAPIActivityStarter.startRecognition(this))
            return true; // consume.

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles the three action buttons and swaps the chevron icon; the icon drawables have to be
     * Animatable for the cast before start().
     */
    public void onFABClick(View view) {

        if (findViewById(R.id.buttonSaveAdd).getVisibility() == View.VISIBLE) {
            findViewById(R.id.buttonSaveAdd).setVisibility(View.GONE);
            findViewById(R.id.buttonSaveModify).setVisibility(View.GONE);
            findViewById(R.id.buttonModify).setVisibility(View.GONE);
            fab.setImageResource(R.drawable.anim_chevron_up);
        } else {
            findViewById(R.id.buttonSaveAdd).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonSaveModify).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonModify).setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.anim_chevron_down);
        }
        ((Animatable) fab.getDrawable()).start();
    }

    /**
     * Opens the defective photos screen only when the camera permission is already granted;
     * otherwise it warns and requests the permission with request code 0.
     */
    public void onButonDefectivePhotoClick(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, DefectivePhotosActivity.class);
            startActivity(intent);
        } else {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Отсутствует разрешение на использование камеры", Style.ALERT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    public void onSwitchDefectiveClick(View view) {

    }

    /**
     * Uses the same MyLocker window as saving. WebActivity gets its address through the static
     * weburl field, which must be set before the activity starts.
     */
    public void onWebClick(View view) {

        if (!MyLocker.lock(1000)) return;

        WebActivity.weburl = Network.getRESTLink(cursor.getString(cursor.getColumnIndex("weburl")));
        Intent intent = new Intent(this, WebActivity.class);
        startActivity(intent);
    }

    /**
     * Only "Save" writes the typed text back; Cancel keeps the previous comment.
     */
    public void onCommentClick(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Комментарий");

        final EditText input = new EditText(this);
        input.setText(comment);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                comment = input.getText().toString();
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

        MyKeyboard.showKeyboard(this);
    }

    /**
     * Sets expireDate to 31 Dec 2040 before the dialog opens, so the required-date check passes
     * even if the dialog is dismissed. The button text changes only when a date is confirmed in
     * the dialog.
     */
    public void onButton31122040Click(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2040, Calendar.DECEMBER, 31, 0, 0, 0);
        expireDate = calendar.getTime();
        DateInputDialogFragment dateInputDialogFragment = DateInputDialogFragment.newInstance(expireDate);
        dateInputDialogFragment.setOnDateSetListener(new DateInputDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(Date date) {
                expireDate = date;
                buttonExpireDate.setText(MyDateFormatter.dateFormatter().format(expireDate));
            }
        });
        dateInputDialogFragment.show(getSupportFragmentManager(), "dateInputDialogFragment");
    }
}
