/*
 * Lists the distinct tasks from UserRights and opens the screen that matches the chosen task. A
 * tap arrives through a Handler given to ModesAdapter; it reads idtask from the adapter's cursor
 * into Vars.selectedModeIdTask and then dispatches on Vars.getCurrentBehaviour. The adapter holds
 * the cursor, which onDestroy closes. Barcodes are ignored, and back asks for confirmation before
 * finishing.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.ModesAdapter;
import ru.calrania.delfinmobile.database.UserRights;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;

public class ModesActivity extends AppCompatActivity implements MyBarcode.BarcodeListener
{
    ModesAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modes);

        UserRights userRights = new UserRights(this);
        // задаём курсор
        Cursor cursor = userRights.getCursorUniqueTasks();

        // создаем адаптер список задач
        mAdapter = new ModesAdapter(ModesActivity.this, cursor);
        mAdapter.setItemClickHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The message contents are ignored; the row is taken from the adapter's cursor
                // where the adapter left it.
                onItemClick(mAdapter.getCursor());
            }
        });


        // разместить в разметке форме
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // установить адаптер
        recyclerView.setAdapter(mAdapter);


        Crouton.cancelAllCroutons();
        Crouton.makeText(this, "Вошёл как "+Vars.username, Style.CONFIRM).show();
    }

    private void onItemClick(Cursor cursor) {
        Vars.selectedModeIdTask = cursor.getInt(cursor.getColumnIndex("idtask"));

        // A zero id is refused with an alert and nothing opens.
        if(Vars.selectedModeIdTask==0){
            Crouton.cancelAllCroutons();
            Crouton.makeText(ModesActivity.this, "Странная ошибка с выбранной задачей ноль, не понятно, что это и как это случилось", Style.ALERT).show();
            return;
        }

        startTaskOrFunction();
    }

    void startTaskOrFunction(){
        // Behaviours 20, 21, 22, 24 and 25 each open a dedicated screen; 21, 22, 24 and 25 first
        // copy the mode id into Vars.selectedIdTask, while 20 and any other value (which opens
        // TasksActivity) leave it unchanged.
        if (Vars.getCurrentBehaviour(this) == 20) {
            Intent intent = new Intent(this, LinkingTempStoragesToPermanentActivity.class);
            startActivity(intent);
        } else
            if (Vars.getCurrentBehaviour(this) == 21) {
                Vars.selectedIdTask = Vars.selectedModeIdTask;
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
            } else
        if (Vars.getCurrentBehaviour(this) == 22) {
            Vars.selectedIdTask = Vars.selectedModeIdTask;
            Intent intent = new Intent(this, PrintPaletLabelActivity.class);
            startActivity(intent);
        } else
        if (Vars.getCurrentBehaviour(this) == 24) {
            Vars.selectedIdTask = Vars.selectedModeIdTask;
            Intent intent = new Intent(this, SimpleBarcodeCountingActivity.class);
            startActivity(intent);
        } else
        if (Vars.getCurrentBehaviour(this) == 25) {
            Vars.selectedIdTask = Vars.selectedModeIdTask;
            Intent intent = new Intent(this, DocsCheckingActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, TasksActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBarcode(String barcode) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOnBarcode();
        if (mAdapter!=null) {
            // Lets the adapter reset its item state each time this screen returns to the front.
            mAdapter.resetDisabled();
        }
    }

    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    @Override
    protected void onDestroy() {
        // The cursor from getCursorUniqueTasks stays open for the whole life of the list and is
        // closed only here.
        mAdapter.getCursor().close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only the positive button finishes; the negative one does nothing beyond closing the
        // dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Выйти?").setPositiveButton("   Выйти   ", dialogClickListener)
                .setNegativeButton("   Нет, остаться   ", dialogClickListener).show();
    }
}
