/*
 * Shows and edits one label record (dimensions, weight, expiry, up to six barcodes and koef1)
 * taken from the Labels cursor row at Vars.selectedLabelIndex. The edited values go out through
 * PutLabelInfoHelper as one JSON object, together with the current user, terminal, task, function
 * and document ids. Which controls appear depends on the current task's functions: with 14 the
 * barcode fields give way to a button that opens ProductProperties3Activity, and without 27 or
 * without 3 the save-and-add button is hidden. Scanned barcodes arrive through the static
 * MyBarcode listener that onResume points at this screen, as do barcodes fetched by the
 * new-local-barcode dialog, and both land in a barcode field. After a successful save the screen
 * fades out and closes itself.
 */
package ru.calrania.delfinmobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.database.Labels;
import ru.calrania.delfinmobile.networkhelpers.GetNewLocalBarcodeHelper;
import ru.calrania.delfinmobile.networkhelpers.PutLabelInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AnimUtils;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.MyKeyboard;
import ru.calrania.delfinmobile.utils.NonEmptyTextWatcher;

public class ProductPropertiesActivity extends AppCompatActivity implements MyBarcode.BarcodeListener, PutLabelInfoHelper.IPutLabelInfoHelper {

	private EditText editHeight, editWidth, editDeep, editWeight, editExpire, editBarcode1, editBarcode2, editBarcode3,
		editBarcode4, editBarcode5, editBarcode6, editStandard;
	private Button buttonExpireTimes;
	/**
	 * Opened in onCreate and kept at the selected row for the screen's whole life: buttonSaveClick
	 * reads the label id and the stored koef1 from it, and onDestroy closes it.
	 */
	private Cursor cursor;
	private Labels labels;

	/**
	 * Unit labels cycled by buttonExpireTimesClick; the index into this array, plus one, is the
	 * unit code sent as expirationed.
	 */
	private final String [] xTimes = new String[] {"Часов", "Дней", "Месяцев", "Лет"};
	private int indexTimes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_properties);

		// A negative index means no label is chosen, so the screen closes before the cursor is
		// opened, which is why onDestroy checks the cursor for null.
		if(Vars.selectedLabelIndex<0) {
			finish();
			return;
		}

		labels = new Labels(this);
		cursor = labels.getCursor();
		// Every later getString and getInt call reads this row, so the position must be set before
		// any field is filled.
		cursor.moveToPosition(Vars.selectedLabelIndex);

		editHeight = (EditText)findViewById(R.id.editHeight);
		editWidth = (EditText)findViewById(R.id.editWidth);
		editDeep = (EditText)findViewById(R.id.editDeep);
		editWeight = (EditText)findViewById(R.id.editWeight);
		editExpire = (EditText)findViewById(R.id.editExpire);
		editBarcode1 = (EditText)findViewById(R.id.editBarcode1);
		editBarcode2 = (EditText)findViewById(R.id.editBarcode2);
		editBarcode3 = (EditText)findViewById(R.id.editBarcode3);
		editBarcode4 = (EditText)findViewById(R.id.editBarcode4);
		editBarcode5 = (EditText)findViewById(R.id.editBarcode5);
		editBarcode6 = (EditText)findViewById(R.id.editBarcode6);
		editStandard = (EditText)findViewById(R.id.editStandard);

		editHeight.setText(cursor.getString(cursor.getColumnIndex("h1")));
		editWidth.setText(cursor.getString(cursor.getColumnIndex("l1")));
		editDeep.setText(cursor.getString(cursor.getColumnIndex("d1")));
		editWeight.setText(cursor.getString(cursor.getColumnIndex("weight1")));

		// при функции 14 скрываем поля ШК и показываем кнопку перехода к штрихкодам
		if(Vars.isCurrentTaskHasFunction(14)) {

			editBarcode1.setVisibility(View.GONE);
			editBarcode2.setVisibility(View.GONE);
			editBarcode3.setVisibility(View.GONE);
			editBarcode4.setVisibility(View.GONE);
			editBarcode5.setVisibility(View.GONE);
			editBarcode6.setVisibility(View.GONE);

			findViewById(R.id.buttonBarcodes).setVisibility(View.VISIBLE);
		}
		else {
			editBarcode1.setText(cursor.getString(cursor.getColumnIndex("barcode1")));
			editBarcode2.setText(cursor.getString(cursor.getColumnIndex("barcode2")));
			editBarcode3.setText(cursor.getString(cursor.getColumnIndex("barcode3")));
			editBarcode4.setText(cursor.getString(cursor.getColumnIndex("barcode4")));
			editBarcode5.setText(cursor.getString(cursor.getColumnIndex("barcode5")));
			editBarcode6.setText(cursor.getString(cursor.getColumnIndex("barcode6")));
		}

		// без функции 27 прячем кнопку buttonSaveAdd
		if(!Vars.isCurrentTaskHasFunction(27)) {
			findViewById(R.id.buttonSaveAdd).setEnabled(false);
			findViewById(R.id.buttonSaveAdd).setVisibility(View.INVISIBLE);
		}

		// без функции 3 также прячем кнопку buttonSaveAdd
		if(!Vars.isCurrentTaskHasFunction(3)) {
			findViewById(R.id.buttonSaveAdd).setEnabled(false);
			findViewById(R.id.buttonSaveAdd).setVisibility(View.INVISIBLE);
		}

		editStandard.setText(cursor.getString(cursor.getColumnIndex("koef1")));

		((TextView)findViewById(R.id.textFullName)).setText(cursor.getString(cursor.getColumnIndex("fullname")));

		initTextWatchers();

		buttonExpireTimes = (Button)findViewById(R.id.buttonExpireTimes);
		buttonExpireTimes.setText(xTimes[indexTimes]);

		// When the label does not collect an expiry date, both the value field and the unit button
		// are disabled, but their contents are still sent on save.
		if (cursor.getInt(cursor.getColumnIndex("collectexpiredate")) == 0) {
			editExpire.setEnabled(false);
			buttonExpireTimes.setEnabled(false);
		}

		editHeight.requestFocus();

		Preferences.processSoftKeyboard(this);
	}

	private void initTextWatchers() {
		editHeight.addTextChangedListener(new NonEmptyTextWatcher(editHeight) {
			});

		editWidth.addTextChangedListener(new NonEmptyTextWatcher(editWidth) {
			});

		editDeep.addTextChangedListener(new NonEmptyTextWatcher(editDeep) {
			});

		editWeight.addTextChangedListener(new NonEmptyTextWatcher(editWeight) {
			});

		editExpire.addTextChangedListener(new NonEmptyTextWatcher(editExpire) {
			});
	}

	/**
	 * Builds the save request from the context ids in Vars, the label id from the cursor and the
	 * field values; dimensions, weight and expiry value are parsed with Integer.valueOf, so they
	 * go as JSON numbers, while barcodes and koef1 go as strings.
	 */
	public void buttonSaveClick(View view) {

		MyKeyboard.hideKeyboard(this);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("iduser", Vars.iduser);
			jsonObject.put("idterminal", Vars.idTerminal);
			jsonObject.put("idmodule", Vars.ID_MODULE_DEFAULT);
			jsonObject.put("idtask", Vars.selectedIdTask);
			jsonObject.put("idfunction", Vars.selectedIdFunction);
			jsonObject.put("iddoc", Vars.selectedDocID);
			jsonObject.put("iddocrow", Vars.selectedDocRowID);
			jsonObject.put("idlabel", cursor.getInt(cursor.getColumnIndex("id")));
			jsonObject.put("h1", Integer.valueOf(editHeight.getText().toString()));
			jsonObject.put("l1", Integer.valueOf(editWidth.getText().toString()));
			jsonObject.put("d1", Integer.valueOf(editDeep.getText().toString()));
			jsonObject.put("weight1", Integer.valueOf(editWeight.getText().toString()));
			// With function 14 the barcode fields are hidden and never filled, so none is sent.
			if(!Vars.isCurrentTaskHasFunction(14)) {
				jsonObject.put("barcode1", editBarcode1.getText().toString());
				jsonObject.put("barcode2", editBarcode2.getText().toString());
				jsonObject.put("barcode3", editBarcode3.getText().toString());
				jsonObject.put("barcode4", editBarcode4.getText().toString());
				jsonObject.put("barcode5", editBarcode5.getText().toString());
				jsonObject.put("barcode6", editBarcode6.getText().toString());
			}
			jsonObject.put("expirationvalue", Integer.valueOf(editExpire.getText().toString()));
			// Units are sent 1-based: the first entry of xTimes gives 1 and the fourth gives 4.
			jsonObject.put("expirationed", indexTimes + 1);

			// если не совпадают коэффициенты, то передаем на сервер
			if (!cursor.getString(cursor.getColumnIndex("koef1")).contentEquals(editStandard.getText().toString()))
				jsonObject.put("koef1", editStandard.getText().toString());

			// The activity is passed both as context and as the IPutLabelInfoHelper callback,
			// whose onPutLabelInfoSuccess below closes the screen.
			PutLabelInfoHelper.put(jsonObject, this, this);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void buttonExpireTimesClick(View view) {
		// Wraps around: a click on the last unit (index 3) goes back to index 0.
		indexTimes++;
		if(indexTimes>=xTimes.length)
			indexTimes = 0;
		buttonExpireTimes.setText(xTimes[indexTimes]);
	}

	/******************************************************************************************
	 * ШТРИХКОДЫ
	 */

	@Override
	protected void onResume() {
		super.onResume();

		// Assigning the listener on each resume, not once in onCreate, makes this screen the
		// barcode receiver again whenever it comes back to the foreground, for example after
		// ProductProperties3Activity.
		initOnBarcode();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is read until the screen goes; it is null when onCreate closed the screen early.
		if (cursor != null)
			cursor.close();
	}

	@Override
	public void onPutLabelInfoSuccess() {
		// The layout fades over 500 ms and finish runs 800 ms after this call, which leaves time
		// for the fade and the confirmation to show.
		AnimUtils.fadeOutAndHide(findViewById(R.id.mainlayout), 500);
		Crouton.cancelAllCroutons();
		Crouton.makeText(this, "Сохранено", Style.CONFIRM).show();
		// Disabled so it cannot be pressed again while the close is pending.
		findViewById(R.id.buttonSaveAdd).setEnabled(false);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
				}
			}, 800);
	}

	@Override
	public void onBarcode(String barcode) {

		EditText e; // поле, в которое попадет штрихкод

		// The first focused barcode field wins; when none has focus, as when the fields are hidden
		// under function 14, the barcode goes to editBarcode1.
		if(editBarcode1.isFocused()) e = editBarcode1;
		else if(editBarcode2.isFocused()) e = editBarcode2;
		else if(editBarcode3.isFocused()) e = editBarcode3;
		else if(editBarcode4.isFocused()) e = editBarcode4;
		else if(editBarcode5.isFocused()) e = editBarcode5;
		else if(editBarcode6.isFocused()) e = editBarcode6;
		else e = editBarcode1;

		e.setText(barcode);
		// Focus moves to the filled field, so the next scan overwrites that same field unless the
		// user moves focus.
		e.requestFocus();

		Attention.shakeItBaby(ProductPropertiesActivity.this);
		Attention.soundAlarm(ProductPropertiesActivity.this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Either volume key starts camera recognition; the key is consumed only when
		// startRecognition reports success, otherwise the volume works as usual.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			if (CameraAPIActivityStarter.startRecognition(this))
				return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void initOnBarcode() {
		MyBarcode.barcodeListener = this;
	}

	public void onBarcodesClick(View view) {
		startActivity(new Intent(this, ProductProperties3Activity.class));
	}

	public void onNewLocalBarcodeClick(View view) {
		// Only the positive button starts a request; the negative button just lets the dialog
		// close.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						// Created inside the click callback on the main thread, so handleMessage
						// also runs there and may touch views; msg.obj is expected to hold the
						// barcode string.
						Handler h = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								onBarcode((String) msg.obj);
							}
						};
						GetNewLocalBarcodeHelper.getNewLocalBarcode(ProductPropertiesActivity.this, h);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Получить новый локальный штрихкод?").setPositiveButton("   Получить   ", dialogClickListener)
			.setNegativeButton("   Отмена   ", dialogClickListener).show();

	}
}
