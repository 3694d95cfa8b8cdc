/*
 * Shows the documents of the currently selected task mode and routes the user from them to
 * document rows, document checks and processing. Each reload goes through downloadTasks: it shows
 * a progress dialog, calls GetDocsHelper, and on success reads the local Tasks table into
 * TaskAdapter. Screens and helpers share state through static fields in Vars: the row's ids,
 * functions and options are copied there before DocRowsActivity or a helper is started.
 * Vars.selectedDocBarcode and Vars.createNewDoc are set before each reload. Barcode scans, the
 * new-document button, the filter dialog and helper callbacks all end in another downloadTasks
 * call.
 */
package ru.calrania.delfinmobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONArray;
import org.json.JSONException;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.DocumentFiltersAdapter;
import ru.calrania.delfinmobile.adapters.TaskAdapter;
import ru.calrania.delfinmobile.database.Tasks;
import ru.calrania.delfinmobile.database.UserRights;
import ru.calrania.delfinmobile.networkhelpers.CheckDocHelper;
import ru.calrania.delfinmobile.networkhelpers.CloseDocHelper;
import ru.calrania.delfinmobile.networkhelpers.GetDocsHelper;
import ru.calrania.delfinmobile.networkhelpers.GetFiltersHelper;
import ru.calrania.delfinmobile.networkhelpers.ProcessDocsHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AnimUtils;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.DolphinProgress;
import ru.calrania.delfinmobile.utils.SwipeToDeleteCallback;

/**
 * Scan events arrive through onBarcode. CheckDocHelper and CloseDocHelper report back through
 * onCheckDocResult and onCloseDocResult, with this activity passed as their callback.
 */
public class TasksActivity extends AppCompatActivity implements MyBarcode.BarcodeListener
        , CheckDocHelper.ICheckDocHelper, CloseDocHelper.ICloseDocHelper {

    private RecyclerView recyclerView;
    /**
     * Request code that onActivityResult matches to tell a result from BarcodeInputActivity.
     */
    private static final int BARCODE_INPUT_ACTIVITY = 1;
    /**
     * Non-null while a scroll-triggered fade of fab is running or done, so a run of downward
     * scrolls starts only one fade. An upward scroll cancels it and sets it back to null.
     */
    private Animation fabFadeout;
    private View fab;
    private FloatingActionButton fabFilter;
    private TaskAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Currently shown progress dialog, or null; show and hide check it so dialogs never stack and
     * dismiss is never called twice.
     */
    private AlertDialog progress;
    /**
     * Set after a barcode-driven reload so that Back first reloads the list without the barcode
     * instead of leaving the screen. Every other reload path clears it.
     */
    private boolean needRefreshOnBack = false;
    /**
     * Chosen anew on each long click. It is non-null only when the row carries its own process
     * question, and only then is the list reloaded after ProcessDocsHelper finishes.
     */
    private Handler processDocRefreshHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        ((TextView)findViewById(R.id.tvTaskName)).setText("Вид");
        ((TextView)findViewById(R.id.tvTaskName)).setGravity(Gravity.START);
        ((TextView)findViewById(R.id.tvNumber)).setText("№");
        ((TextView)findViewById(R.id.tvNumber)).setGravity(Gravity.START);
        ((TextView)findViewById(R.id.tvDate)).setText("Дата");
        ((TextView)findViewById(R.id.tvDate)).setGravity(Gravity.CENTER_HORIZONTAL);

        // The header texts set above fill the shared item layout as column captions, and this
        // colours it apart from the list rows.
        findViewById(R.id.layoutItemTask).setBackgroundColor(
                ResourcesCompat.getColor(getResources(), R.color.list_header, null));

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the barcode and new-document flag makes a pull-to-refresh fetch the
                // plain list. The swipe spinner is stopped at once because downloadTasks shows its
                // own progress dialog.
                Vars.selectedDocBarcode = ""; Vars.createNewDoc = 0;
                mSwipeRefreshLayout.setRefreshing(false);
                downloadTasks(true);
                needRefreshOnBack = false;
            }
        });

        Vars.selectedDocBarcode = ""; Vars.createNewDoc = 0;
        fab = findViewById(R.id.fab);
        // Function 11 grants the new-document button; the scroll listener re-checks it before
        // showing the button again, and onFabClick lists only rows with function 11.
        if (!UserRights.isTaskHasFunction(this, Vars.selectedModeIdTask, 11)) {
            fab.setVisibility(View.GONE);
        }

        Tasks tasks = new Tasks(this);
        // The table is cleared before the adapter takes its first cursor, and the download at the
        // end of onCreate fills it.
        tasks.clearTable();

        mAdapter = new TaskAdapter(this, tasks.getCursorByIdTask(Vars.selectedModeIdTask));
        // The message is ignored; the handler reads mAdapter.getCursor(), so it depends on the
        // adapter having moved that cursor to the clicked row.
        mAdapter.setItemClickHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onItemClick(mAdapter.getCursor());
            }
        });
        mAdapter.setItemSwipeHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Unlike the click handlers, the swipe handler receives the row's cursor in
                // msg.obj.
                onItemSwipe((Cursor)msg.obj);
            }
        });
        // The long-click handler is registered only for tasks with function 18, so other tasks get
        // no processing dialog.
        if (UserRights.isTaskHasFunction(this, Vars.selectedModeIdTask, 18))
        mAdapter.setItemLongClickHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onItemLongClick(mAdapter.getCursor());
            }
        });
        fabFilter = (FloatingActionButton)findViewById(R.id.fabFilter);
        // Function 24 controls the filter button.
        if (!UserRights.isTaskHasFunction(this, Vars.selectedModeIdTask, 24)) {
            // INVISIBLE rather than GONE keeps the button's place in the layout. Disabling it also
            // stops clicks. With no filter control, the list starts without a filter.
            fabFilter.setVisibility(View.INVISIBLE); fabFilter.setEnabled(false);
            Vars.selectedTaskFilterId = "";
        }
        updateFabFilterIcon();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        ItemTouchHelper.Callback callback = new SwipeToDeleteCallback(mAdapter);
        // Create an `ItemTouchHelper` and attach it to the `RecyclerView`
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll steps under 3 pixels are ignored so jitter does not toggle the button;
                // e.g. dy = 2 does nothing, dy = 5 starts the fade and dy = -5 restores it.
                if (Math.abs(dy) < 3) return;
                if (dy > 0) {
                    if (fabFadeout == null)
                        fabFadeout = AnimUtils.fadeOutAndHide(fab, 300);
                }
                else {
                    if (fabFadeout != null) {
                        fabFadeout.cancel();
                        fabFadeout = null;
                    }
                    if (UserRights.isTaskHasFunction(TasksActivity.this, Vars.selectedModeIdTask, 11)) {
                        fab.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        recyclerView.setAdapter(mAdapter);
        // No task is selected until the user picks a row or starts a new document.
        Vars.selectedIdTask = 0;

        // backOnFail is true only here and on pull-to-refresh, so a failed load there closes the
        // screen.
        downloadTasks(true);
    }

    /**
     * Asks whether to process the row's document and, on the positive button only, copies the row
     * into Vars and calls ProcessDocsHelper. Whether the list reloads afterwards depends on
     * processDocRefreshHandler set below.
     */
    private void onItemLongClick(final Cursor cursor) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // These fields are read from the cursor inside the click, so the cursor
                        // must still be at the same row when the user answers.
                        Vars.selectedDocID = cursor.getInt(cursor.getColumnIndex("id"));
                        Vars.selectedIdTask = cursor.getInt(cursor.getColumnIndex("idtask"));
                        Vars.selectedIdFunction = cursor.getInt(cursor.getColumnIndex("idfunction"));
                        Vars.selectedTaskFunctionsList = cursor.getString(cursor.getColumnIndex("functions"));
                        Vars.selectedTaskOptions = cursor.getString(cursor.getColumnIndex("options"));
                        ProcessDocsHelper.process(TasksActivity.this, processDocRefreshHandler);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(TasksActivity.this);
        String question = cursor.getString(cursor.getColumnIndex("process_question"));
        // An empty process_question falls back to a default question with no reload afterwards. A
        // custom question also installs a handler that reloads the list without closing the screen
        // on failure.
        if (question.equals("")) {
            processDocRefreshHandler = null;
            question = "Обработать документ?";
        }
        else
            processDocRefreshHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    downloadTasks(false);
                }
            };
        builder.setMessage(question).setPositiveButton("      Да      ", dialogClickListener)
                .setNegativeButton("   Отмена   ", dialogClickListener).show();
    }

    /**
     * Starts an asynchronous reload. In the result handler, msg.what 0 means failure: the progress
     * is hidden and, when backOnFail is true, the screen finishes after 2000 ms. Any other value
     * goes to onSuccessFillTasks, which hides the progress itself.
     */
    private void downloadTasks(final boolean backOnFail) {
        showDolphinProgress();

        GetDocsHelper.getDocs(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    hideDolphinProgress();
                    if (backOnFail) new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }
                else onSuccessFillTasks();
            }
        });
    }

    @Override
    public void onBarcode(String barcode) {
        // A scan clears the selected document, task and function and reloads with the scanned
        // code, without creating a document. needRefreshOnBack then lets Back drop the scan
        // instead of leaving.
        Vars.selectedDocID = 0; Vars.selectedIdTask = 0; Vars.selectedIdFunction = 0;
        Vars.selectedDocBarcode = barcode; Vars.createNewDoc = 0;
        downloadTasks(false);
        needRefreshOnBack = true;
    }

    @Override
    public void initOnBarcode() {
        // The listener is one static field, so whichever screen registered last receives scans.
        // onResume calls this again to take scans back after another screen.
        MyBarcode.barcodeListener = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOnBarcode();
        // Rows disabled while a swipe check ran become usable again when the screen returns to the
        // front.
        if (mAdapter != null) mAdapter.resetDisabled();
    }

    /**
     * Hides the progress and shows the freshly loaded rows for the current mode.
     */
    private void onSuccessFillTasks() {
        hideDolphinProgress();

        Tasks tasks = new Tasks(this);
        Cursor cursor = tasks.getCursorByIdTask(Vars.selectedModeIdTask);
        // For tasks in this set the list is skipped: the first row opens directly and this screen
        // finishes, so Back from the rows returns past it. With no rows the empty list is shown.
        if (Vars.numsTasksNoDocsShowing.contains(Vars.selectedModeIdTask) && cursor.moveToFirst()) {
            // onItemClick starts DocRowsActivity from the first row before finish, so Back from
            // the rows skips this list.
            onItemClick(cursor);
            finish();
        }
        else
        mAdapter.setNewRows(cursor);

        // In one-column view the header row is collapsed to zero height.
        if (GetDocsHelper._onecolumnview) {
            findViewById(R.id.include).getLayoutParams().height = 0;
        }
    }

    /**
     * Copies the row's ids, functions and options into Vars, then takes the quantity and price
     * flags from the first rights row of that task. Only a value of 1 sets a flag. With no rights
     * row the flags keep their earlier values.
     */
    private void onItemClick(Cursor cursor) {
        Vars.selectedDocID = cursor.getInt(cursor.getColumnIndex("id"));
        Vars.selectedIdTask = cursor.getInt(cursor.getColumnIndex("idtask"));
        Vars.selectedIdFunction = cursor.getInt(cursor.getColumnIndex("idfunction"));
        Vars.selectedTaskFunctionsList = cursor.getString(cursor.getColumnIndex("functions"));
        Vars.selectedTaskOptions = cursor.getString(cursor.getColumnIndex("options"));

        UserRights userRights = new UserRights(this);
        Cursor cursorOfRights = userRights.getCursorByField("idtask", Vars.selectedIdTask);
        if (cursorOfRights.moveToFirst()) {
            Vars.isTaskNoQuantity = cursorOfRights.getInt(cursorOfRights.getColumnIndex("noquantity")) == 1;
            Vars.isTaskNoQuantityFact = cursorOfRights.getInt(cursorOfRights.getColumnIndex("noquantityfact")) == 1;
            Vars.isTaskNoPrice = cursorOfRights.getInt(cursorOfRights.getColumnIndex("noprice")) == 1;
        }
        cursorOfRights.close();

        // переходим к списку позиций документа
        startActivity(new Intent(this, DocRowsActivity.class));
    }

    /**
     * Copies the row into Vars like onItemClick, then asks CheckDocHelper whether the document may
     * be opened; the answer arrives in onCheckDocResult.
     */
    private void onItemSwipe(Cursor cursor) {
        Vars.selectedDocID = cursor.getInt(cursor.getColumnIndex("id"));
        Vars.selectedIdTask = cursor.getInt(cursor.getColumnIndex("idtask"));
        Vars.selectedIdFunction = cursor.getInt(cursor.getColumnIndex("idfunction"));
        Vars.selectedTaskFunctionsList = cursor.getString(cursor.getColumnIndex("functions"));
        Vars.selectedTaskOptions = cursor.getString(cursor.getColumnIndex("options"));

        // проверка может ли пользователь открыть документ
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        }, 300);
        CheckDocHelper.check(this, this);
    }

    /**
     * In a fixed mode (non-zero id) the button opens barcode input for that task. In mode 0 it
     * offers a menu of every rights row with function 11, each item's id being the row's idtask.
     * When the rights table has no rows, no menu is shown.
     */
    public void onFabClick(View button) {
        if (Vars.selectedModeIdTask != 0) {
            startBarcodeInputActivity(Vars.selectedModeIdTask);
        }
        else {
            PopupMenu popup = new PopupMenu(this, button);

            UserRights userRights = new UserRights(this);
            Cursor cursor = userRights.getCursor();
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndex("idfunction")) == 11)
                        popup.getMenu().add(Menu.NONE, cursor.getInt(cursor.getColumnIndex("idtask")), Menu.NONE,
                                cursor.getString(cursor.getColumnIndex("taskname")));
                } while (cursor.moveToNext());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        int idTask = item.getItemId();
                        startBarcodeInputActivity(idTask);
                        return true;
                    }
                });
                popup.show();
            }
            cursor.close();
        }
    }

    /**
     * The chosen task is stored before BarcodeInputActivity starts, and on success it stays set
     * for the reload in onActivityResult.
     */
    void startBarcodeInputActivity(int idTask) {
        Vars.selectedIdTask = idTask;
        startActivityForResult(new Intent(this, BarcodeInputActivity.class), BARCODE_INPUT_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BARCODE_INPUT_ACTIVITY: {
                if (resultCode == RESULT_OK) {
                    // The result Intent's data Uri, as a string, is taken as the scanned or typed
                    // barcode.
                    String barcode = data.getData().toString();
                    Vars.selectedDocID = 0;
                    Vars.selectedIdFunction = 0;
                    Vars.selectedDocBarcode = barcode;
                    // createNewDoc is 1 only for this one downloadTasks call and is reset straight
                    // after, so later reloads do not ask for another new document.
                    Vars.createNewDoc = 1;
                    downloadTasks(false);
                    needRefreshOnBack = false;
                    Vars.createNewDoc = 0;
                }
                else {
                    // Cancelled input clears every selection so the next reload shows the plain
                    // list.
                    Vars.selectedDocID = 0; Vars.selectedIdTask = 0; Vars.selectedIdFunction = 0;
                    Vars.selectedDocBarcode = ""; Vars.createNewDoc = 0;
                }
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys start camera recognition, and fall back to normal key handling when
        // recognition does not start.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (CameraAPIActivityStarter.startRecognition(this)) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The swiped row is re-enabled first. OPEN_DOC opens the rows with the Vars already set by
     * onItemSwipe, and CLOSE_DOC hands over to CloseDocHelper. Any other result only re-enables
     * the row.
     */
    @Override
    public void onCheckDocResult(CheckDocHelper.ICheckDocHelper.Result result) {
        mAdapter.resetDisabled();
        if (result == Result.OPEN_DOC)
            // переходим к списку позиций документа
            startActivity(new Intent(TasksActivity.this, DocRowsActivity.class));
        else if (result == Result.CLOSE_DOC)
            CloseDocHelper.close(this, this);
    }

    /**
     * Showing twice keeps the first dialog, so nested reloads share one progress indicator.
     */
    private void showDolphinProgress() {
        if (progress != null) return;
        progress = DolphinProgress.show(this);
    }

    private void hideDolphinProgress() {
        if (progress == null) return;
        progress.dismiss();
        progress = null;
    }

    /**
     * The result flag is not checked: the task selection is cleared and the list reloaded in every
     * case.
     */
    @Override
    public void onCloseDocResult(boolean result) {
        Vars.selectedIdTask = 0;
        downloadTasks(false);
    }

    /**
     * The current filter is cleared before the filters are fetched, so even a cancelled dialog
     * leaves the list unfiltered. For msg.what 0 the handler receives a JSONArray; if it is empty,
     * no dialog appears and the list is not reloaded. Cancelling the dialog shows a no-filter
     * notice and reloads. Picking an item reads the id at the position passed in msg.what, stores
     * it as the filter and reloads.
     */
    public void onFabFilterClick(View button) {
        Vars.selectedTaskFilterId = "";
        updateFabFilterIcon();

        final Handler filtersHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        final JSONArray jaFilters = (JSONArray)msg.obj;
                        if (jaFilters.length() == 0) {
                            break;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(TasksActivity.this);

                        LayoutInflater inflater = getLayoutInflater();
                        View view = inflater.inflate(R.layout.layout_dialog_filters, null);

                        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
                        recyclerView.setHasFixedSize(true);
                        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(TasksActivity.this);
                        recyclerView.setLayoutManager(layoutManager);

                        final DocumentFiltersAdapter documentFiltersAdapter = new DocumentFiltersAdapter(TasksActivity.this, jaFilters);
                        recyclerView.setAdapter(documentFiltersAdapter);

                        builder.setView(view);

                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(true);

                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Crouton.cancelAllCroutons();
                                Crouton.makeText(TasksActivity.this, "Без фильтра", Style.INFO).show();
                                downloadTasks(false);
                                needRefreshOnBack = false;
                            }
                        });

                        documentFiltersAdapter.setItemClickHandler(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                alertDialog.dismiss();
                                int filtrPosition = msg.what;
                                try {
                                    String id = jaFilters.getJSONObject(filtrPosition).getString("id");
                                    setTaskFilter(id);
                                    downloadTasks(false);
                                    needRefreshOnBack = false;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        alertDialog.show();

                        break;
                    }
                }
            }
        };

        // No document is selected while the filters are requested.
        Vars.selectedDocID = 0;
        GetFiltersHelper.getfilters(this, filtersHandler);
    }

    private void setTaskFilter(String id) {
        Vars.selectedTaskFilterId = id;
        updateFabFilterIcon();
    }

    /**
     * An empty filter id shows the plain filter icon, and any other id shows the active one.
     */
    void updateFabFilterIcon() {
        if (Vars.selectedTaskFilterId.length() == 0) {
            fabFilter.setImageResource(R.drawable.ic_filter);
        }
        else
            fabFilter.setImageResource(R.drawable.ic_filter2);
    }

    /**
     * After a barcode reload, the first Back clears the barcode and reloads instead of closing.
     * The next Back closes the screen because the flag is then false.
     */
    @Override
    public void onBackPressed() {
        if (needRefreshOnBack) {
            Vars.selectedDocBarcode = ""; Vars.createNewDoc = 0;
            downloadTasks(false);
            needRefreshOnBack = false;
        }
        else super.onBackPressed();
    }
}
