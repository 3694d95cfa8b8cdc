/*
 * Shows the task rows for the selected mode as a checkable list and sends the ticked row ids to
 * the server. onCreate empties the local Tasks table and binds the adapter. It then starts
 * downloadTasks, which shows a progress dialog and calls GetDocsHelper with a Handler. A reply
 * with what 0 is a failure; any other value makes onSuccessFillTasks re-read Tasks for
 * Vars.selectedModeIdTask. Row clicks toggle ids in the adapter's checkedItems, which onSendClick
 * passes to CheckingTasksSenderHelper, and a successful send downloads the list again.
 */
package ru.calrania.delfinmobile.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.TaskAdapter;
import ru.calrania.delfinmobile.database.Tasks;
import ru.calrania.delfinmobile.database.UserRights;
import ru.calrania.delfinmobile.networkhelpers.CheckingTasksSenderHelper;
import ru.calrania.delfinmobile.networkhelpers.GetDocsHelper;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.DolphinProgress;
import ru.calrania.delfinmobile.utils.SwipeToDeleteCallback;

public class DocsCheckingActivity extends AppCompatActivity {

    private TaskAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Non-null only while the progress dialog is on screen; the show and hide helpers check it so
     * that two downloads never stack two dialogs.
     */
    private AlertDialog progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs_checking);

        // Starts with no barcode, no new-document flag and no filter: this screen has no filter control.
        Vars.selectedDocBarcode = ""; Vars.createNewDoc = 0; Vars.selectedTaskFilterId = "";

        Tasks tasks = new Tasks(this);
        // The list is filled only by the reload that follows a successful download, since the
        // first cursor is taken right after the table is emptied.
        tasks.clearTable();

        Cursor cursor = tasks.getCursorByIdTask(Vars.selectedModeIdTask);

        mAdapter = new TaskAdapter(this, cursor);

        // onItemClick reads the row id from the adapter's current cursor, so it relies on that
        // cursor being on the clicked row when this message arrives.
        mAdapter.setItemClickHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onItemClick(mAdapter.getCursor());
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(mAdapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        mAdapter.setIsCheckable(true);
        // specify an adapter
        recyclerView.setAdapter(mAdapter);

        // Passing true means a failed first load closes the screen two seconds later.
        downloadTasks(true);

        setTitle();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull indicator is stopped at once because downloadTasks shows its own
                // blocking progress dialog.
                mSwipeRefreshLayout.setRefreshing(false);
                downloadTasks(true);
            }
        });
    }

    /**
     * Scans every UserRights row for the one whose idtask equals Vars.selectedIdTask (not
     * selectedModeIdTask) and shows its taskname plus a space; if none matches, the title stays a
     * single space.
     */
    private void setTitle() {

        TextView textTitle = (TextView)findViewById(R.id.textTitle);
        String title = " ";

        UserRights userRights = new UserRights(this);
        Cursor cursor = userRights.getCursor();

        cursor.moveToFirst();

        do {
            int selectedIdTask = Vars.selectedIdTask;
            int idTask = cursor.getInt(cursor.getColumnIndex("idtask"));
            if (selectedIdTask == idTask) {
                title = cursor.getString(cursor.getColumnIndex("taskname")) + " ";
                break;
            }
        }
        while (cursor.moveToNext());
        cursor.close();

        textTitle.setText(title);

    }

    /**
     * backOnFail decides whether a failed download also closes the activity; every caller here
     * passes true.
     */
    private void downloadTasks(final boolean backOnFail) {
        // progress dialog: blocks view !!!!
        showDolphinProgress();

        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    //failed
                    hideDolphinProgress();
                    if (backOnFail) {
                        // finish() is posted 2000 ms later instead of being called at once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                    }
                } else {
                    //success
                    onSuccessFillTasks();
                }
            }
        };
        GetDocsHelper.getDocs(this,h);
    }

    private void showDolphinProgress() {
        if (progress != null) {
            return;
        }
        progress = DolphinProgress.show(this);
    }
    private void hideDolphinProgress() {
        if (progress == null) {
            return;
        }
        progress.dismiss();
        progress = null;
    }

    /**
     * The progress dialog is dismissed only on success here; on failure the handler in
     * downloadTasks dismisses it.
     */
    private void onSuccessFillTasks() {
        hideDolphinProgress();

        Tasks tasks = new Tasks(this);
        Cursor cursor = tasks.getCursorByIdTask(Vars.selectedModeIdTask);
        mAdapter.setNewRows(cursor);

        // The ticked ids are dropped after every reload, so a send after a refresh needs a new
        // selection; the send button is reset with them.
        mAdapter.checkedItems.clear();
        findViewById(R.id.buttonSend).setEnabled(false);
        ((Button) findViewById(R.id.buttonSend)).setText("Выделите несколько строк");

    }
    /**
     * Toggles the clicked row's id in checkedItems. idx is an int, so remove(idx) removes by
     * position, not by value. Example: checkedItems [5, 9], click on row 9, idx 1, list becomes
     * [5] and the button reads "Отправить [1] выделенных строки".
     */
    private void onItemClick(Cursor cursor) {

        int idrow = cursor.getInt(cursor.getColumnIndex("id"));
        int idx = mAdapter.checkedItems.indexOf(idrow);
        if (idx == -1) {
            mAdapter.checkedItems.add(idrow);
        } else {
            mAdapter.checkedItems.remove(idx);
        }

        Button b = (Button) findViewById(R.id.buttonSend);

        if (mAdapter.checkedItems.size() == 0) {
            b.setEnabled(false);
            b.setText("Выделите несколько строк");
        } else {
            b.setEnabled(true);
            b.setText("Отправить [" + mAdapter.checkedItems.size() + "] выделенных строки");
        }

        // The full refresh redraws every row so the tick marks follow checkedItems.
        mAdapter.notifyDataSetChanged();
        mAdapter.resetDisabled();
    }

    /**
     * A reply with what above 0 is a failure whose msg.obj is shown as the alert text; 0 or below
     * is success. The ticked ids are not cleared here but by onSuccessFillTasks once the reload
     * succeeds.
     */
    public void onSendClick(View view) {
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what > 0) {
                    //fail
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(DocsCheckingActivity.this, (String)msg.obj, Style.ALERT).show();
                    Attention.attention(DocsCheckingActivity.this);
                } else {
                    //success
                    Button b = (Button) findViewById(R.id.buttonSend);
                    b.setEnabled(false);
                    b.setText("Выделите несколько строк");

                    Crouton.cancelAllCroutons();
                    Crouton.makeText(DocsCheckingActivity.this, "Отправлено", Style.CONFIRM).show();

                    downloadTasks(true);
                }

            }
        };
        CheckingTasksSenderHelper.sendcheckedtasks(this,mAdapter.checkedItems,h);

    }
}
