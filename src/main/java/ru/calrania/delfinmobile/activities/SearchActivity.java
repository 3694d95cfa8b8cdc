/*
 * A search screen where a typed or scanned code is passed to SearchLabelInfoHelper.search, with
 * this activity as both context and result listener. The mode comes from the tapped button's tag,
 * or is barcode mode for scans, and the entire-assortment checkbox is passed along. On a positive
 * result the activity picks the next screen: in task mode 21 it opens ProductQuantityActivity and
 * stays open, otherwise it starts the selected function's activity and finishes. The last searched
 * text is kept in Vars, so a new instance opens with it prefilled.
 */
package ru.calrania.delfinmobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.networkhelpers.PutDocRowHelper;
import ru.calrania.delfinmobile.networkhelpers.SearchLabelInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.FunctionActivityStarter;

public class SearchActivity extends AppCompatActivity implements MyBarcode.BarcodeListener,
        SearchLabelInfoHelper.ISearchLabelInfoHelper, PutDocRowHelper.IPutDocRowHelper {
    private CheckBox checkEntireAssortment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The text is selected so that typing or a new scan replaces the previous query.
        if (Vars.lastSearchLabelCodeString != null) {
            ((EditText)findViewById(R.id.editSearch)).setText(Vars.lastSearchLabelCodeString);
            ((EditText)findViewById(R.id.editSearch)).selectAll();
        }
        ((EditText)findViewById(R.id.editSearch)).requestFocus();

        checkEntireAssortment = ((CheckBox)findViewById(R.id.checkEntireAssortment));

        Preferences.processSoftKeyboard(this);
    }

    @Override
    public void onBarcode(String barcode) {
        ((EditText) findViewById(R.id.editSearch)).setText(barcode);
        // Scanned codes are always searched by barcode, whatever mode the buttons offer.
        search(Vars.SEARCH_MODE.CODE_BARCODE.getID());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (CameraAPIActivityStarter.startRecognition(this))
                return true;
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOnBarcode();
    }

    /**
     * Re-entry guard: cleared only on too-short input and when a result (or a handled reply)
     * arrives, so a second tap or scan during a request is ignored.
     */
    private boolean isInSearch;
    private void search(int searchMode) {
        if (isInSearch)
            return;
        isInSearch = true;

        String searchCodeString = ((EditText) findViewById(R.id.editSearch)).getText().toString();
        // For example, "12" is rejected with an alert and releases the guard, while "123" goes on
        // to the request.
        if (searchCodeString.length() < 3) {
            isInSearch = false;
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Введите не менее трёх символов для поиска", Style.ALERT).show();
            return;
        }
        // Saved before the request, so the text is prefilled next time even if the search finds
        // nothing.
        Vars.lastSearchLabelCodeString = searchCodeString;
        SearchLabelInfoHelper.search(searchMode, searchCodeString,
                checkEntireAssortment.isChecked(), this, this);
    }

    public void buttonSearchClick(View view) {
        int searchMode;
        // The button tag holds the numeric mode id as text.
        searchMode = Integer.valueOf(view.getTag().toString());
        search(searchMode);
    }

    @Override
    public void onSearchLabelInfoResult(boolean result) {
        // The guard is released on any result, but only true leads to navigation.
        isInSearch = false;
        if (result) {
            Vars.searchMode = -1;
            // Mode 21 also forces selectedIdTask to 21 and opens the quantity screen without
            // finishing, so back returns here.
            if (Vars.selectedModeIdTask == 21) {
                Vars.selectedIdTask = 21;
                Vars.selectedModeIdTask = 21;
                startActivity(new Intent(this, ProductQuantityActivity.class));
                return;
            }
            FunctionActivityStarter.startActivityBySelectedFunction(this);
            // Closed unless selectedModeIdTask is 21 after the function activity was started.
            if (Vars.selectedModeIdTask != 21)
                finish();
        }
    }

    @Override
    public void onNewFilter(int newFilter) {

    }

    @Override
    public void onHandled() {
        // The server handled the code itself; that is a result too, so the next search may start.
        isInSearch = false;
    }

    @Override
    public void onPutDocRowSuccess() {

    }

    @Override
    public void onPutDocRowFail() {

    }
}
