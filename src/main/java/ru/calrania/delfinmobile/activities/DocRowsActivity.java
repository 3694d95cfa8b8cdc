/*
 * Shows the rows of the selected document in a list and drives scanning work on them: rows are
 * loaded through GetDocRowHelper, then onSuccessFillRows builds or refreshes a DocRowAdapter and
 * restores the scroll position. A barcode scan or a row tap becomes a SearchLabelInfoHelper
 * search, whose result callback unlocks input and opens the activity for the selected function;
 * swiping a row offers a rollback through RollbackDocRowHelper. Successful put and rollback
 * replies reload only the selected row, while failures and server-handled events reload the whole
 * list. State is shared with other screens through static Vars fields (selected task, row, filter,
 * quantity mode, change flags) and the static _headerText, and input is guarded by _lockedInput,
 * which is taken in tryLockedInput and released only by onSearchLabelInfoResult and onHandled.
 */
package ru.calrania.delfinmobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.DocRowAdapter;
import ru.calrania.delfinmobile.adapters.DocumentFiltersAdapter;
import ru.calrania.delfinmobile.adapters.DocumentParamsAdapter;
import ru.calrania.delfinmobile.database.DocRows;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.database.UserRights;
import ru.calrania.delfinmobile.networkhelpers.GetDocParamsHelper;
import ru.calrania.delfinmobile.networkhelpers.GetDocRowHelper;
import ru.calrania.delfinmobile.networkhelpers.GetFiltersHelper;
import ru.calrania.delfinmobile.networkhelpers.PutDocParamsHelper;
import ru.calrania.delfinmobile.networkhelpers.PutDocRowHelper;
import ru.calrania.delfinmobile.networkhelpers.RollbackDocRowHelper;
import ru.calrania.delfinmobile.networkhelpers.SearchLabelInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AnimUtils;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.DolphinProgress;
import ru.calrania.delfinmobile.utils.FunctionActivityStarter;
import ru.calrania.delfinmobile.utils.SwipeToDeleteCallback;

/**
 * Acts as the barcode listener and as the callback target for label search, row rollback and row
 * put requests, so each network helper reports back into this activity's methods.
 */
public class DocRowsActivity extends AppCompatActivity implements MyBarcode.BarcodeListener, SearchLabelInfoHelper.ISearchLabelInfoHelper, RollbackDocRowHelper.IRollbackDocRowHelper,
        PutDocRowHelper.IPutDocRowHelper {

    /**
     * Stays null until the first successful load; onSuccessFillRows uses that null to decide
     * whether to build the list or just swap its rows.
     */
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView textViewRecordCount;

    /**
     * Set by tryLockedInput and cleared only when a search result or a server-handled event
     * arrives, so one scan or tap is processed at a time.
     */
    private boolean _lockedInput; //защита от повторного входа в метод onBarcode
    /**
     * True while the "scan again" alert is on screen; it also makes tryLockedInput report locked,
     * and only the alert's button clears it.
     */
    private boolean _lockedInputByAlert;

    /**
     * Pattern with digit grouping and at most three fraction digits, for example 1234.5 formats
     * with a group separator and keeps the .5.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#,##0.###");

    private FloatingActionButton fab;
    private FloatingActionButton fabParams;
    private FloatingActionButton fabFilter;

    private DocRowAdapter mAdapter;
    private View layBottomButtons;
    /**
     * Non-null from the moment a downward scroll starts the fade-out until an upward scroll
     * cancels it, so repeated downward scrolls do not restart the animation.
     */
    private Animation fabFadeout;
    /**
     * Public and static, so the header text outlives this activity instance and is shown again by
     * updateHeaderText after every load or search.
     */
    public static String _headerText = "";

    /**
     * Holds the one progress dialog currently shown, or null; showDolphinProgress and
     * hideDolphinProgress use it so that at most one dialog exists.
     */
    private AlertDialog progress = null;

    /**
     * Scroll request for the next onSuccessFillRows: -1 means leave the list as it is, -2 means
     * scroll to the row whose id equals Vars.selectedDocRowID, and 0 or more is a saved
     * first-visible position to restore.
     */
    private int recyclerViewPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_docrows);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Clears any data left from function 17 before this document's rows are shown.
        SearchLabelInfoHelper.clearFunction17Data();

        // In offline mode the search button is hidden and its click handler removed, so the search
        // screen cannot be opened from here.
        if (Vars.OFFLINE_MODE) {
            Button buttonSearch = findViewById(R.id.buttonSearch);
            buttonSearch.setVisibility(View.INVISIBLE);
            buttonSearch.setOnClickListener(null);
        }

        //для режима задачи 15 скрываем кнопку поиска
        if (Vars.selectedModeIdTask == 15) {
            Button buttonSearch = findViewById(R.id.buttonSearch);
            buttonSearch.setVisibility(View.INVISIBLE);
            buttonSearch.setOnClickListener(null);
        }

        textViewRecordCount = findViewById(R.id.textViewRecordCount);
        layBottomButtons = findViewById(R.id.layBottomButtons);
        fab = findViewById(R.id.fab);


        // Without a task number nothing else can run, so the screen shows an alert, closes itself
        // three seconds later and returns before any view setup or download.
        if (Vars.selectedIdTask == null) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(DocRowsActivity.this, "Странная ошибка!\n\n\nНомер задачи равен null ", Style.ALERT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);
            return;
        }

        // When neither the task id nor the current behaviour is in the product-quantity list, the
        // quantity mode is fixed at INCREASE, the mode button is hidden and the search button is
        // stretched to the full width.
        if (!Vars.numsTasksProductQuantity.contains(Vars.selectedIdTask)
                && !Vars.numsTasksProductQuantity.contains(Vars.getCurrentBehaviour(this))) {
            Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.INCREASE;
            fab.setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonSearch).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Paints the mode button for the current mode without showing the mode message.
        updateFABView(false);


        fabParams = findViewById(R.id.fabParams);
        // The document-parameters button exists only for tasks that have function 9.
        if (!Vars.isCurrentTaskHasFunction(9)) {
            fabParams.setVisibility(View.GONE);
        }


        fabFilter = findViewById(R.id.fabFilter);
        // The filter button exists only for tasks with function 10; its icon shows whether a
        // filter is already selected.
        if (Vars.isCurrentTaskHasFunction(10)) {
            updateFabFilterIcon();
        } else {
            fabFilter.setVisibility(View.GONE);
        }


        // Starts the first asynchronous load; the list itself is built later, when the rows
        // arrive, in onSuccessFillRows.
        downloadRows();

        setTitle();


        if (Vars.OFFLINE_MODE) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(DocRowsActivity.this, "Вошёл как " + Vars.username, Style.CONFIRM).show();

        }

        //center all column headers in listView
        ((TextView) findViewById(R.id.tvNickname)).setGravity(Gravity.CENTER_HORIZONTAL);
        ((TextView) findViewById(R.id.tvCount)).setGravity(Gravity.CENTER_HORIZONTAL);
        ((TextView) findViewById(R.id.tvPrice)).setGravity(Gravity.CENTER_HORIZONTAL);
        ((TextView) findViewById(R.id.tvMark)).setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Searches the user-rights table for the row whose idtask equals the selected task and puts
     * that task's name before the words "document rows" in the title; with no match the title
     * keeps only the generic words.
     */
    private void setTitle() {
        Cursor cursor = new UserRights(DocRowsActivity.this).getCursor();

        String title = " строки документа";

        // The loop stops at the first matching task, and the cursor is closed afterwards in every
        // case.
        if (cursor.moveToFirst()) do {
            int idTask = cursor.getInt(cursor.getColumnIndex("idtask"));

            if (Vars.selectedIdTask == idTask) {
                title = cursor.getString(cursor.getColumnIndex("taskname")) + " строки документа";
                break;
            }
        } while (cursor.moveToNext());
        cursor.close();
        ((TextView) findViewById(R.id.textTitle)).setText(title);
    }

    /**
     * Sets the icon, starts its animation and sets the tint for the current quantity mode:
     * calculator for manual entry, plus one for increase, minus one for decrease; isShow also
     * shows the mode as a message.
     */
    private void updateFABView(boolean isShow) {
        String message = "";

        if (Vars.showproductdialog_mode == Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG) {
            fab.setImageResource(R.drawable.anim_calculator);
            ((Animatable) DocRowsActivity.this.fab.getDrawable()).start();
            fab.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null)));
            message = "Ручной ввод количества";
        }

        if (Vars.showproductdialog_mode == Vars.SHOWPRODUCTDIALOG_MODE.INCREASE) {
            fab.setImageResource(R.drawable.anim_plus_one);
            ((Animatable) DocRowsActivity.this.fab.getDrawable()).start();
            fab.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.colorGood1, null)));
            message = "Автоматическое увеличение количества";
        }
        if (Vars.showproductdialog_mode == Vars.SHOWPRODUCTDIALOG_MODE.DECREASE) {
            fab.setImageResource(R.drawable.anim_minus_one);
            ((Animatable) DocRowsActivity.this.fab.getDrawable()).start();
            fab.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null)));
            message = "Автоматическое уменьшение количества";
        }
        if (isShow) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, message, Style.INFO).show();
        }
    }

    /**
     * Does nothing while a dialog is already shown, so nested loads share one progress dialog.
     */
    private void showDolphinProgress() {
        if (progress != null) {
            return;
        }
        progress = DolphinProgress.show(DocRowsActivity.this);
    }

    /**
     * Safe to call repeatedly: once the dialog has been dismissed, the field is null and later
     * calls return at once.
     */
    private void hideDolphinProgress() {
        if (progress == null) {
            return;
        }
        progress.dismiss();
        progress = null;
    }

    /**
     * Loads the document rows asynchronously; what 0 from the helper closes this screen two
     * seconds later, and any other value fills the list, where the progress dialog is hidden.
     */
    private void downloadRows() {
        showDolphinProgress();
        GetDocRowHelper.getRows(DocRowsActivity.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The progress dialog is hidden here only on the closing path; the success path
                // hides it inside onSuccessFillRows.
                if (msg.what == 0) {
                    hideDolphinProgress();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                } else {
                    onSuccessFillRows();
                }
            }
        });
    }

    //true = ввод заблокирован
    public boolean tryLockedInput() {
        // Reports locked when either a request is running or the repeat-scan alert is open; when
        // neither is true it takes the lock and returns false, so the caller now owns it.
        boolean isLocked = _lockedInput || _lockedInputByAlert;
        if (isLocked) {
            return isLocked;
        }
        _lockedInput = true;
        return isLocked;
    }

    @Override
    public void onBarcode(String barcode) {
        // A null scan is dropped before the lock is touched, so it never takes or holds the lock.
        if (barcode == null) { return; }

        //если ввод заблокирован
        if (tryLockedInput()) {
            // A scan that arrives while input is locked is still recorded in the barcode history,
            // marked with true as not processed.
            Vars.newLastBarcode(new Vars.LastBarcode(barcode, Calendar.getInstance().getTime(), Vars.reqNum, true));

            //если предупреждение уже показано, выходим
            if (_lockedInputByAlert) {
                return;
            }

            //показываем сообщение о повторном считывании
            // Set before the dialog is shown so that scans arriving meanwhile hit the early return
            // above. The dialog is not cancelable, so only its button clears this flag.
            _lockedInputByAlert = true;
            // Vibrates and sounds an alarm so the operator notices that the scan was rejected.
            Attention.shakeItBaby(this);
            Attention.soundAlarm(this);




            if (barcode == null) {
                barcode = "ЭТО NULL";
            }

            // Barcodes shorter than two characters are replaced by the word "short" in the alert
            // message.
            if (barcode.length() < 2) {
                barcode = "КОРОТКИЙ";
            }
            // создаем диалоговое окно
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Операция не проведена").setMessage("Сканируйте ШК заново! " + barcode).setCancelable(false)
                    .setNegativeButton("Хорошо", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            DocRowsActivity.this._lockedInputByAlert = false;
                        }
                    });


            AlertDialog alertdialog = alert.create();
            alertdialog.show();
            return;
        }

        // An accepted scan is recorded with false, as processed.
        Vars.newLastBarcode(new Vars.LastBarcode(barcode, Calendar.getInstance().getTime(), Vars.reqNum, false));

        //сбрасываем выбранную строку документа
        Vars.selectedDocRowID = -1;
        Vars.selectedProductCode = "";
        Vars.selectedRowGUID = "";

        // -2 makes the next list fill scroll to the row that the search selects.
        recyclerViewPosition = -2;
        // Searches by barcode; the reply arrives in onSearchLabelInfoResult, which releases the
        // lock taken above.
        SearchLabelInfoHelper.search(Vars.SEARCH_MODE.CODE_BARCODE.getID(), barcode, false, this, this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Until the first load has built the list, the arrow keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && mAdapter != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT: //стрелка влево
                    // Left jumps to the first row; the same scroll is posted again 50 ms later.
                    recyclerView.getLayoutManager().scrollToPosition(0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getLayoutManager().scrollToPosition(0);
                        }
                    }, 50);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT://стрелка вправо
                    // Right jumps to the last row; the same scroll is posted again 50 ms later.
                    recyclerView.getLayoutManager().scrollToPosition(mAdapter.getItemCount() - 1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getLayoutManager().scrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }, 50);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP: //стрелка вверх
                    //scroll up the page
                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Pages up by one screen of fully visible rows: with rows 10 to 19 fully
                    // visible the screen is 10 rows and the target is 0; a negative target is
                    // clamped to 0.
                    int firstVisibleUp = llm.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleUp = llm.findLastCompletelyVisibleItemPosition();
                    int screenSizeUp = lastVisibleUp - firstVisibleUp + 1;
                    int targetUp = firstVisibleUp - screenSizeUp;
                    if (targetUp < 0) {targetUp = 0;}
                    recyclerView.getLayoutManager().scrollToPosition(targetUp);
                    final int finalTargetUp = targetUp;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getLayoutManager().scrollToPosition(finalTargetUp);
                        }
                    }, 50);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN: //стрелка вниз
                    //scroll down the page
                    LinearLayoutManager llmDown = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstVisibleDown = llmDown.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleDown = llmDown.findLastCompletelyVisibleItemPosition();
                    int screenSizeDown = lastVisibleDown - firstVisibleDown + 1;
                    // Pages down from the last fully visible row: with rows 10 to 19 visible the
                    // target is 29, clamped to the last row when the list is shorter.
                    int targetDown = lastVisibleDown + screenSizeDown;
                    if (targetDown > mAdapter.getItemCount() - 1) {
                        targetDown = mAdapter.getItemCount() - 1;
                    }
                    recyclerView.getLayoutManager().scrollToPosition(targetDown);
                    final int finalTargetDown = targetDown;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getLayoutManager().scrollToPosition(finalTargetDown);
                        }
                    }, 50);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either volume key starts camera recognition; if it starts, the key is consumed and the
        // volume does not change.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (CameraAPIActivityStarter.startRecognition(this)) {
                    return true;
                }
                break;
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

        // For tasks with function 17 the collected marking codes list is emptied each time this
        // screen is resumed.
        if (Vars.isCurrentTaskHasFunction(17)) {
            //очищаем список кодов маркировки
            MarksListActivity.clear();
        }


        initOnBarcode();

        // The adapter exists only after the first load, so rows disabled by an earlier tap are
        // re-enabled only from then on.
        if (mAdapter != null) {
            mAdapter.resetDisabled();
        }

        if (Vars.OFFLINE_MODE) {
            // In offline mode the local HTTP server can close this screen by sending message 3.
            Network.httpServer.setHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 3) {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called after every load or single-row update: it hides progress, reads the rows from the
     * local table, builds the list once or swaps in the new rows, applies the scroll request,
     * updates counts and headers, and starts one more load when a new filter is waiting.
     */
    private void onSuccessFillRows() {
        hideDolphinProgress();
        DocRows docRows = Tables.getDocRows(this);

        if (recyclerView == null) {

            // For tasks without quantity the first column header becomes "Name or barcode" and the
            // mark column is hidden; the count column stays only when function 27 is present, in
            // which case count and price headers are set and the unit header is blanked.
            if (Vars.numsTasksNoQuantity.contains(Vars.selectedIdTask)) {
                //убрать кол-во
                ((TextView) findViewById(R.id.tvNickname)).setText("Наименование или ШК");
                if (!Vars.isCurrentTaskHasFunction(27)) {
                    findViewById(R.id.tvCount).setVisibility(View.GONE);
                }
                if (Vars.isCurrentTaskHasFunction(27)) {
                    ((TextView) findViewById(R.id.tvCount)).setText("К-во\nфакт.");
                    ((TextView) findViewById(R.id.tvPrice)).setText("Цена");
                    ((TextView) findViewById(R.id.tvEd)).setText("");
                }
                findViewById(R.id.tvMark).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.tvNickname)).setText("Наименование");
                ((TextView) findViewById(R.id.tvCount)).setText("К-во\nфакт.");
                ((TextView) findViewById(R.id.tvPrice)).setText("Цена");
                findViewById(R.id.tvMark).setVisibility(View.GONE);
            }

            // Turns the included row layout into the column header row by giving it the header
            // background and making it and its divider visible.
            findViewById(R.id.layoutItemDocrow).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.list_header, null));
            findViewById(R.id.include).setVisibility(View.VISIBLE);
            findViewById(R.id.view3).setVisibility(View.VISIBLE);


            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(llm);

            mAdapter = new DocRowAdapter(this, docRows);
            // A tap reads the row from the adapter's cursor and goes to onItemClick; a swipe
            // passes the swiped row's cursor in msg.obj to onItemSwipe.
            mAdapter.setItemClickHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onItemClick(mAdapter.getCursor());
                }
            });

            mAdapter.setItemSwipeHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onItemSwipe((Cursor) msg.obj);
                }
            });

            //задачи без количества, если нет функции 27
            if (Vars.numsTasksNoQuantity.contains(Vars.selectedIdTask)
                    && !Vars.isCurrentTaskHasFunction(27)) {
                mAdapter.setNoQuantityMode();
            }
            if (Vars.isCurrentTaskHasFunction(27)) {
                mAdapter.setNoEdMode();
            }
            if (Vars.isCurrentTaskHasFunction(8)) {
                findViewById(R.id.tvPrice).setVisibility(View.GONE);
                mAdapter.setNoPriceMode();
            }

            recyclerView.setAdapter(mAdapter);

            // Swipe gestures on rows are handled by SwipeToDeleteCallback, which works through the
            // adapter.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(mAdapter));
            itemTouchHelper.attachToRecyclerView(recyclerView);

            mSwipeRefreshLayout = findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The pull indicator is stopped at once and the progress dialog of
                            // downloadRows is shown instead.
                            mSwipeRefreshLayout.setRefreshing(false);
                            downloadRows();
                        }
                    }
            );

            //Скрывать кнопки при прокрутке строк, перехватывать события прокрутки списка
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Movements under 3 pixels are ignored, so small shakes while scrolling do not
                    // toggle the buttons.
                    if (Math.abs(dy) < 3) {
                        return;
                    }
                    if (dy > 0) {
                        //при прокрутке вниз прячем кнопки, если анимация ещё не запущена
                        if (fabFadeout == null) {
                            // Scrolling down fades the button panel out over 300 ms, and five
                            // seconds later the panel is made visible again even if no upward
                            // scroll has come.
                            fabFadeout = AnimUtils.fadeOutAndHide(layBottomButtons, 300);
                            //через 5 секунд устанавливаем видимость кнопок
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    layBottomButtons.setVisibility(View.VISIBLE);
                                }
                            }, 5000);
                        }
                    } else {
                        //возвращаем кнопку на место
                        if (fabFadeout != null) {
                            // Scrolling up cancels a running fade and shows the panel at once.
                            fabFadeout.cancel();
                            fabFadeout = null;
                        }
                        layBottomButtons.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            mAdapter.setNewRows(docRows);
        }
        // A newly added row is at the end of the list, so the list jumps to the last item; the
        // flag is cleared so only this fill does it.
        if (Vars.IsUpdatedRowIsNew) {
            recyclerView.getLayoutManager().scrollToPosition(mAdapter.getItemCount() - 1);
            Vars.IsUpdatedRowIsNew = false;
        } else {
            if (recyclerViewPosition > -1)
            {
                recyclerView.getLayoutManager().scrollToPosition(recyclerViewPosition);
            }
            else
            {
                if (recyclerViewPosition == -2)
                {
                    scrollToSelectedDocRowID();
                }

            }
        }
        // The scroll request is spent once per fill, so later fills do not repeat it.
        recyclerViewPosition = -1;

        //если список не прокручивается, привязываем его низ к панели кнопок
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.canScrollVertically(1) && !recyclerView.canScrollVertically(-1)) {
                    ConstraintLayout constraintLayout = findViewById(R.id.constraintLayout);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);

                    constraintSet.connect(R.id.swipe_container, ConstraintSet.BOTTOM, R.id.layBottomButtons, ConstraintSet.TOP);
                    constraintSet.applyTo(constraintLayout);
                }
            }
        }, 100);


        textViewRecordCount.setText(String.valueOf(mAdapter.getItemCount()));
        updateHeaderText();

        // заголовок третьей колонки из настроек задачи
        if (Vars.selectedTaskOptions != null && Vars.selectedTaskOptions.length() > 0) {
            try {
                JSONObject jo = new JSONObject(Vars.selectedTaskOptions);
                if (!jo.isNull("caption_3column"))
                    ((TextView) findViewById(R.id.tvPrice)).setText(jo.getString("caption_3column"));
            } catch (JSONException e) {}
        }

        // A filter chosen on another screen is applied by starting a fresh load, and the pending
        // value is then cleared so it is applied only once.
        if (Vars.newIdFilter.length() > 0) {
            Vars.selectedDocFilterId = Vars.newIdFilter;
            downloadRows();
            Vars.newIdFilter = "";
        }
    }

    /**
     * Renders _headerText as HTML; an empty text hides the view and shrinks it to a height of one
     * pixel, while any other text shows it with its natural height.
     */
    private void updateHeaderText() {
        TextView tv = findViewById(R.id.textHeaderText);

        final String headerText = _headerText;
        tv.setText(Html.fromHtml(headerText));
        if (headerText.length() < 1) {
            tv.setVisibility(View.INVISIBLE);
            tv.getLayoutParams().height = 1;
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        }
    }

    /**
     * Walks the adapter cursor and, for the row whose id equals Vars.selectedDocRowID, scrolls to
     * the end first and then, 50 ms later, to that row's index; with no matching row the list does
     * not move.
     */
    private void scrollToSelectedDocRowID() {
        Cursor cursor = mAdapter.getCursor();
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                if (id == Vars.selectedDocRowID) {
                    //scroll down the page to find out
                    recyclerView.getLayoutManager().scrollToPosition(mAdapter.getItemCount() - 1);
                    recyclerView.refreshDrawableState();
                    final int finalI = i;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getLayoutManager().scrollToPosition(finalI);
                        }
                    }, 50);
                }
                i++;
            } while (cursor.moveToNext());
        }
    }

    /**
     * The id, code and GUID are read from the cursor at once, because the confirming dialog is
     * answered later and must work on these captured values.
     */
    private void onItemSwipe(Cursor cursor) {
        final int id = cursor.getInt(cursor.getColumnIndex("id"));
        final String code = cursor.getString(cursor.getColumnIndex("code"));
        final String rollbackGUID = cursor.getString(cursor.getColumnIndex("guid"));

        // Rebinds all rows 300 ms after the swipe, while the confirmation dialog is open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        }, 300);


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // On confirmation the swiped row becomes the selected row and the scroll
                    // position is saved, so the refreshed list comes back to the same place after
                    // the rollback.
                    case DialogInterface.BUTTON_POSITIVE:
                        showDolphinProgress();
                        Vars.selectedDocRowID = id;
                        Vars.selectedProductCode = code;
                        Vars.selectedRowGUID = rollbackGUID;

                        saveRecyclerViewPosition();
                        // The rollback is sent by the row's GUID, and its outcome arrives in
                        // onRollbackResult.
                        RollbackDocRowHelper.rollback(Vars.selectedRowGUID, DocRowsActivity.this, DocRowsActivity.this);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining re-enables the rows and redraws them; the dialog cannot be
                        // cancelled, so one of these two buttons always ends it.
                        mAdapter.resetDisabled();
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Отменить предыдущую операцию?")
                .setPositiveButton("   Да, отменить   ", dialogClickListener)
                .setNegativeButton("   Нет   ", dialogClickListener)
                .setCancelable(false).show();
    }

    private void onItemClick(Cursor cursor) {
        // A tap made while a search runs or the repeat-scan alert is open is ignored.
        if (tryLockedInput()) {
            return;
        }

        Vars.selectedDocRowID = cursor.getInt(cursor.getColumnIndex("id"));
        Vars.selectedProductCode = cursor.getString(cursor.getColumnIndex("code"));
        Vars.selectedRowGUID = cursor.getString(cursor.getColumnIndex("guid"));

        saveRecyclerViewPosition();

        // Searches by document row using the tapped row's product code; the result arrives in
        // onSearchLabelInfoResult, which releases the lock taken above.
        SearchLabelInfoHelper.search(Vars.SEARCH_MODE.ID_DOCROW.getID(), Vars.selectedProductCode, false, this, this);
    }

    /**
     * Stores the first visible row, even if it is partly visible, so the next fill scrolls back to
     * it.
     */
    private void saveRecyclerViewPosition() {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerViewPosition = llm.findFirstVisibleItemPosition();
    }

    /**
     * Opens the search screen with no row selected; on return, onRestart applies any pending
     * filter and refreshes changed rows.
     */
    public void onButtonSearchClick(View v) {
        //сбрасываем выбранную строку документа
        Vars.selectedDocRowID = -1;
        Vars.selectedProductCode = "";
        Vars.selectedRowGUID = "";
        saveRecyclerViewPosition();
        startActivity(new Intent(DocRowsActivity.this, SearchActivity.class));
    }

    @Override
    public void onSearchLabelInfoResult(boolean success) {
        // The lock taken by a scan or tap is released here, whatever the result.
        _lockedInput = false;
        updateHeaderText();
        //через секунду снимаем блокировку строк списка
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.resetDisabled();
            }
        }, 1000);

        //вызываем активность по выбранной функции
        if (success) {
            // Only a successful search opens the activity for the selected function.
            FunctionActivityStarter.startActivityBySelectedFunction(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A filter chosen while this screen was stopped is applied first, by a full load.
        if (Vars.newIdFilter.length() > 0) {
            Vars.selectedDocFilterId = Vars.newIdFilter;
            downloadRows();
            Vars.newIdFilter = "";
        }
        // The rest runs only when another screen marked the rows as changed; that flag and any
        // pending filter are then cleared.
        if (!Vars.IsDocRowsChanged) {
            return;
        }
        Vars.IsDocRowsChanged = false;
        Vars.newIdFilter = "";
        //строки изменились - обновляем выбранную строку
        showDolphinProgress();
        // Only the selected row is refreshed from the server, and the list is then rebuilt from
        // the local table by onSuccessFillRows.
        GetDocRowHelper.updateSelectedRow(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onSuccessFillRows();
            }
        });
    }

    @Override
    public void onRollbackResult(boolean success) {
        // Rows are re-enabled whatever the outcome; a failed rollback only hides the progress
        // dialog that the swipe confirmation showed.
        mAdapter.resetDisabled();
        //обновляем строку
        if (success) {
            // After a successful rollback only the selected row is refreshed, and the refill
            // restores the position saved before the rollback.
            GetDocRowHelper.updateSelectedRow(this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onSuccessFillRows();
                }
            });
        } else {
            hideDolphinProgress();
        }
    }

    /**
     * Cycles the quantity mode from manual entry to increase, then decrease, then manual entry
     * again; tasks with function 16 skip decrease, so increase goes straight back to manual entry.
     */
    public void onFabClick(View view) {
        if (Vars.showproductdialog_mode == Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG) {
            Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.INCREASE;
        } else if (Vars.showproductdialog_mode == Vars.SHOWPRODUCTDIALOG_MODE.INCREASE) {
            Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.DECREASE;
        } else {
            Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG;
        }
        if (Vars.isCurrentTaskHasFunction(16) && Vars.showproductdialog_mode == Vars.SHOWPRODUCTDIALOG_MODE.DECREASE) {
            Vars.showproductdialog_mode = Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG;
        }
        updateFABView(true);
    }

    @Override
    public void onPutDocRowSuccess() {

        // The quantity message appears only for automatic modes after a barcode search; for
        // collecting and checking tasks a later message replaces it, since each one cancels the
        // one before.
        if (Vars.showproductdialog_mode != Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG
                && Vars.SEARCH_MODE.CODE_BARCODE.getID() == Vars.searchMode) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(DocRowsActivity.this, "Успешное изменение количества", Style.CONFIRM).show();
        }

        //Если выбранная задача предполагает "накопить строки", говорим что добавлено
        if (Vars.numsTasksCollectDocrows.contains(Vars.selectedIdTask)) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(DocRowsActivity.this, "Добавлено в документ", Style.CONFIRM).show();
        }

        if (Vars.numsTasksChecking.contains(Vars.selectedIdTask)) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(DocRowsActivity.this, "Строка отмечена", Style.CONFIRM).show();
        }

        // Only the selected row is refreshed after a successful put, and onSuccessFillRows then
        // redraws the list.
        GetDocRowHelper.updateSelectedRow(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onSuccessFillRows();
            }
        });
    }

    @Override
    public void onPutDocRowFail() {
        // A failed put reloads the whole document so that the list matches the server again.
        downloadRows();
    }

    @Override
    public void onBackPressed() {
        //если активен Offline режим
        if (Vars.OFFLINE_MODE) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Завершить работу с документом может только оператор ПримерСофт.", Style.INFO).show();
            return;
        }
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(DocRowsActivity.this);
        // Back asks for confirmation, and only the Exit button closes the screen.
        builder.setMessage("Выйти?").setPositiveButton("   Выйти   ", dialogClickListener)
                .setNegativeButton("   Отмена   ", dialogClickListener).show();
    }

    /**
     * Sends the chosen document parameter id to the server through PutDocParamsHelper.
     */
    void setDocParamsBySelectedIdParam(int id_param) {
        PutDocParamsHelper.putdocparams(DocRowsActivity.this, id_param, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The reply text becomes the shared static header and is shown immediately. A
                // refusal (what > 0, its message already shown) leaves the header as it was.
                if (msg.what != 0) return;
                DocRowsActivity._headerText = (String) msg.obj;
                DocRowsActivity.this.updateHeaderText();
            }
        });
    }

    /**
     * Loads the document parameters and shows them as a list in a dialog; any reply other than
     * what 0 ends here without showing a dialog.
     */
    public void onFabParamsClick(View v) {
        GetDocParamsHelper.getdocparams(DocRowsActivity.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: break;
                    default: return;
                }

                final JSONArray jaParams = ((JSONArray) msg.obj);
                final AlertDialog.Builder builder = new AlertDialog.Builder(DocRowsActivity.this);
                final View view = getLayoutInflater().inflate(R.layout.layout_dialog_params, null);
                RecyclerView recycler = view.findViewById(R.id.recycler);
                recycler.setHasFixedSize(true);
                recycler.setLayoutManager(new LinearLayoutManager(DocRowsActivity.this));
                final DocumentParamsAdapter adapter = new DocumentParamsAdapter(DocRowsActivity.this, jaParams);
                recycler.setAdapter(adapter);

                builder.setView(view);
                final AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                // Tapping outside the dialog cancels it and shows "Cancelled"; no parameter is
                // sent.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(DocRowsActivity.this, "Отменено", Style.INFO).show();
                    }
                });
                adapter.setItemClickHandler(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        alertDialog.dismiss();
                        // The adapter sends the tapped position in msg.what, and it indexes the
                        // same JSON array that the dialog lists.
                        final int idx = msg.what;
                        try {
                            int id_param = jaParams.getJSONObject(idx).getInt("id");
                            setDocParamsBySelectedIdParam(id_param);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Clears the current filter and its icon before fetching the list, so choosing nothing or
     * cancelling leaves the document unfiltered.
     */
    public void onFabFilterClick(View v) {
        Vars.selectedDocFilterId = "";
        updateFabFilterIcon();
        GetFiltersHelper.getfilters(DocRowsActivity.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        final JSONArray jaFilters = ((JSONArray) msg.obj);
                        // is there any available filters?
                        if (jaFilters.length() == 0) return;

                        final AlertDialog.Builder builder = new AlertDialog.Builder(DocRowsActivity.this);
                        final View view = getLayoutInflater().inflate(R.layout.layout_dialog_filters, null);
                        RecyclerView recycler = view.findViewById(R.id.recycler);
                        recycler.setHasFixedSize(true);
                        recycler.setLayoutManager(new LinearLayoutManager(DocRowsActivity.this));
                        final DocumentFiltersAdapter adapter = new DocumentFiltersAdapter(DocRowsActivity.this, jaFilters);
                        recycler.setAdapter(adapter);

                        builder.setView(view);
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        // Cancelling the filter dialog reloads the rows without a filter.
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Crouton.cancelAllCroutons();
                                Crouton.makeText(DocRowsActivity.this, "Без фильтра", Style.INFO).show();
                                downloadRows();
                            }
                        });
                        adapter.setItemClickHandler(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                alertDialog.dismiss();
                                final int idx = msg.what;
                                try {
                                    // The filter id is read as a string from the tapped entry,
                                    // stored and then applied by a full reload.
                                    String idFilter = jaFilters.getJSONObject(idx).getString("id");
                                    setDocFilter(idFilter);
                                    downloadRows();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        alertDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * Stores the filter id in Vars, where the next load reads it, and updates the icon to match.
     */
    private void setDocFilter(String idFilter) {
        Vars.selectedDocFilterId = idFilter;
        updateFabFilterIcon();
    }

    /**
     * The icon shows the plain filter when no filter id is set and the second filter icon when one
     * is selected.
     */
    void updateFabFilterIcon() {
        if (Vars.selectedDocFilterId.length() == 0) {
            fabFilter.setImageResource(R.drawable.ic_filter);
        } else {
            fabFilter.setImageResource(R.drawable.ic_filter2);
        }
    }

    /**
     * Filter changes are applied through the dialog and onRestart, so this callback does nothing.
     */
    @Override
    public void onNewFilter(int idx) {
        //do nothing here
    }

    /**
     * Called when the server reports a request as handled: input is unlocked, the operator is
     * told, and the whole document is reloaded.
     */
    @Override
    public void onHandled() {
        _lockedInput = false;
        Crouton.cancelAllCroutons();
        Crouton.makeText(DocRowsActivity.this, "Обработано сервером", Style.INFO).show();
        updateHeaderText();

        downloadRows();
    }
}
