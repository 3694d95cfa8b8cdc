/*
 * Shows tasks from a database cursor as clickable, long-clickable and swipeable rows. Row layouts
 * and their style settings come from GetDocsHelper's static fields. Tap and swipe share one gate:
 * the first tap or swipe runs its action and closes the gate, and anything after that is ignored
 * until resetDisabled. Before each tap, long tap or swipe is reported, the shared cursor is moved
 * to that row, so receivers read the row through the cursor. In checkable mode, rows whose id is
 * in checkedItems are drawn in the checked colour.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.interfaces.IMySwipeCallbackAdapter;
import ru.calrania.delfinmobile.adapters.interfaces.ISwipeHolder;
import ru.calrania.delfinmobile.networkhelpers.GetDocsHelper;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.DpPxConverter;
import ru.calrania.delfinmobile.utils.MyDateFormatter;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> implements IMySwipeCallbackAdapter {

    private final LayoutInflater mInflater;

    private boolean isDisabled;
    /**
     * When true, onBindViewHolder checks checkedItems, so setIsCheckable must run first to create
     * that list.
     */
    private boolean isCheckable;

    private Handler itemClickHandler;
    private Handler itemLongClickHandler;
    private Handler itemSwipeHandler;

    private Cursor cursor;
    private final Context context;

    private final int color_list_background_1;
    private final int color_list_background_2;
    private final int color_list_background_checked;

    /**
     * Holds row ids from the "id" column, not adapter positions, so a mark stays with its row
     * after the data is reloaded or reordered.
     */
    public ArrayList<Integer> checkedItems;

    public TaskAdapter(Context context, Cursor cursor) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.cursor = cursor;

        color_list_background_1 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_1, null);
        color_list_background_2 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_2, null);
        color_list_background_checked = ResourcesCompat.getColor(context.getResources(), R.color.colorGood1, null);
    }

    //<editor-fold desc="класс ViewHolder">
    public class ViewHolder extends RecyclerView.ViewHolder implements ISwipeHolder {

        final TextView tvTaskName;
        final TextView tvNumber;
        final TextView tvDate;
        final LinearLayout layout;
        final TextView textDescription;

        public boolean getCanSwipe() {
            return isCanSwipe;
        }
        /**
         * Set on each bind from the row's functions column.
         */
        private boolean isCanSwipe = true;

        ViewHolder(View view) {
            super(view);
            tvTaskName = (TextView) view.findViewById(R.id.tvTaskName);
            tvNumber = (TextView) view.findViewById(R.id.tvNumber);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            textDescription = (TextView) view.findViewById(R.id.textDescription);
            layout = (LinearLayout) view.findViewById(R.id.layoutItemTask);

            // Applies the server's item settings once per holder, when it is created, not on each
            // bind.
            ParamsApplier.applyParams(context, layout, GetDocsHelper._recyclerItemsParams);
        }
    }

    public void resetDisabled() {
        isDisabled = false;
    }

    //</editor-fold>

    public void setNewRows(Cursor newCursor) {
        // Closes the previous cursor before replacing it, so any reference to it taken earlier
        // through getCursor becomes unusable.
        if (cursor != null) cursor.close();
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public void setIsCheckable(boolean isCheckable){
        // Every call starts a new, empty list, so any marks made earlier are lost, even when the
        // same mode is set again.
        checkedItems = new ArrayList<>();
        this.isCheckable = isCheckable;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Reads the layout choice when each holder is created. Holders that already exist keep
        // their layout until they are recreated.
        if (GetDocsHelper._onecolumnview){
            view = mInflater.inflate(R.layout.layout_item_task_onecolumn, parent, false);
        } else {
            view = mInflater.inflate(R.layout.layout_item_task, parent, false);
        }
        return new ViewHolder(view);
    }


    public void setItemClickHandler(Handler itemClickHandler) {
        this.itemClickHandler = itemClickHandler;
    }

    public void setItemLongClickHandler(Handler itemLongClickHandler) {
        this.itemLongClickHandler = itemLongClickHandler;
    }

    public void setItemSwipeHandler(Handler itemSwipeHandler) {
        this.itemSwipeHandler = itemSwipeHandler;
    }

    private void setIsDisabled() {
        isDisabled = true;
    }

    private boolean getIsDisabled() {
        return isDisabled;
    }

    @Override
    public void fireSwiped(int position) {
        // Shares the gate with taps, so a swipe after an accepted tap is dropped, and the reverse
        // is true too.
        if (getIsDisabled()) return;

        setIsDisabled();

        // The gate stays closed even when no handler is set, so later taps and swipes stay blocked
        // until resetDisabled.
        if (itemSwipeHandler == null) return;

        cursor.moveToPosition(position);

        Message msg = new Message();
        // The message carries the cursor itself, already moved to the swiped row.
        msg.obj = cursor;
        itemSwipeHandler.sendMessage(msg);
    }

    @Override
    public boolean isCanSwipe(){
        // Lets swiping happen only while the tap and swipe gate is open.
        return !getIsDisabled();
    }

    @Override
    public Context getContext() {
        return context;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // A positive height, in dp, fixes every row to that height; zero or less keeps the height
        // from the layout.
        if (GetDocsHelper._recyclerItemHeight > 0){
            holder.layout.getLayoutParams().height = DpPxConverter.dpToPx(GetDocsHelper._recyclerItemHeight);
        }

        cursor.moveToPosition(position);

        holder.tvTaskName.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("taskname"))));
        holder.tvNumber.setText(cursor.getString(cursor.getColumnIndex("ndoc")));
        holder.textDescription.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("description"))));

        //------------------------------------------------------------
        Date date = null;
        try {
            String dateString = cursor.getString(cursor.getColumnIndex("datedoc"));
            // Drops "Z" and replaces "T" with a space, so an ISO-style value in the form
            // yyyy-MM-ddTHH:mm:ssZ fits the pattern below. A value that does not parse leaves date
            // null and shows "???".
            dateString = dateString.replace("Z", "").replace("T", " ");
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String dateString = "???";
        if (date != null)
            dateString = MyDateFormatter.formatDateToISO8601Short(date);

        holder.tvDate.setText(dateString);
        //------------------------------------------------------------

        // свайп разрешён, если среди функций документа есть функция 3
        holder.isCanSwipe = Vars.isFunctionInFunctions(3, cursor.getString(cursor.getColumnIndex("functions")));

        // Colours are applied in order, each one over the last: the alternating colour first, then
        // any non-zero background_color from the row at full opacity, then the checked colour.
        if (position % 2 == 0){
            holder.layout.setBackgroundColor(color_list_background_1);
        } else {
            holder.layout.setBackgroundColor(color_list_background_2);
        }

        int color = cursor.getInt(cursor.getColumnIndex("background_color"));
        if (color != 0){
            int intColor = color | 0xFF000000;
            holder.layout.setBackgroundColor(intColor);
        }

        // выбор элементов
        if (isCheckable){
            // Compares the row's database id with checkedItems.
            if (checkedItems.contains(cursor.getInt(cursor.getColumnIndex("id"))))
                holder.layout.setBackgroundColor(color_list_background_checked);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIsDisabled()) return;
                setIsDisabled();

                // Uses the position captured when the row was bound, and moves the cursor again
                // because later binds may have moved it.
                cursor.moveToPosition(position);
                itemClickHandler.sendEmptyMessage(-1);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns false when no handler is set, so the long press is not consumed. Long
                // presses skip the gate entirely.
                if (itemLongClickHandler == null) return false;

                cursor.moveToPosition(position);
                itemLongClickHandler.sendEmptyMessage(-1);
                return true;
            }
        });
    }


    @Override
    public int getItemCount() {
        // The row count always comes from the current cursor, so it changes only through
        // setNewRows.
        return cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

}
