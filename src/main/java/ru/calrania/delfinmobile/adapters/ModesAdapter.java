/*
 * Shows a list of modes read from a database cursor, with row backgrounds alternating between two
 * colours. A tap moves the shared cursor to the tapped row and sends an empty message to the click
 * handler; the receiver reads that row through getCursor. After the first tap, the adapter ignores
 * further taps until resetDisabled is called. setNewRows closes the current cursor and replaces it
 * with the one from the supplied rights, so a cursor returned earlier by getCursor must not be
 * used after that call.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.database.UserRights;

public class ModesAdapter extends RecyclerView.Adapter<ModesAdapter.ViewHolder> {

    private final LayoutInflater mInflater;

    private final int color_list_background_1;
    private final int color_list_background_2;

    /**
     * Gets the empty message sent on each accepted tap, so it must be set before any row is
     * tapped.
     */
    private Handler itemClickHandler;

    /**
     * Tap gate: false lets a tap through, true ignores taps, so one tap triggers the handler only
     * once until resetDisabled reopens it.
     */
    private boolean isDisabled;

    private Cursor cursor;
    private final Context context;

    public ModesAdapter(Context context, Cursor cursor) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.cursor = cursor;
        color_list_background_1 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_1, null);
        color_list_background_2 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_2, null);

    }

    //<editor-fold desc="класс ViewHolder">
    public class ViewHolder extends RecyclerView.ViewHolder{

        final TextView textName;
        final LinearLayout layout;

        ViewHolder(View view){
            super(view);

            textName = (TextView)view.findViewById(R.id.textName);
            layout = (LinearLayout)view.findViewById(R.id.layout);
        }
    }
    //</editor-fold>

    public void resetDisabled(){
        isDisabled = false;
    }

    /**
     * Closes the old cursor before replacing it, then redraws every row from the new cursor.
     */
    public void setNewRows(UserRights rights){
        if (cursor != null) cursor.close();
        cursor = rights.getCursor();
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_item_mode, parent, false);
        return new ViewHolder(view);
    }



    public void setItemClickHandler(Handler itemClickHandler){
        this.itemClickHandler = itemClickHandler;
    }

    private void setIsDisabled(){
        isDisabled = true;
    }

    private boolean getIsDisabled(){
        return isDisabled;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Positions the shared cursor on this row before its columns are read. The click listener
        // repeats the move because other rows may move the cursor after binding.
        cursor.moveToPosition(position);

        holder.textName.setText(cursor.getString(cursor.getColumnIndex("taskname")));

        // Even positions get the first colour and odd positions the second; for example, rows 0, 1
        // and 2 get colours 1, 2 and 1.
        if (position % 2 == 0){
            holder.layout.setBackgroundColor(color_list_background_1);
        } else {
            holder.layout.setBackgroundColor(color_list_background_2);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the gate before sending, so a second quick tap is dropped. The receiver
                // must call resetDisabled to allow the next tap.
                if (getIsDisabled()) return;
                setIsDisabled();

                cursor.moveToPosition(position);
                // The message carries no data, since the cursor's position already identifies the
                // row.
                itemClickHandler.sendEmptyMessage(-1);
            }
        });
    }


    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    public Cursor getCursor(){
        return cursor;
    }
}
