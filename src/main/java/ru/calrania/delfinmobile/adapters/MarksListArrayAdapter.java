/*
 * Shows a list of marks, each row with its mark text and its quantity. The list is replaced as a
 * whole through setArray, and rows are built from the layout_item_mark layout.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.activities.MarksListActivity;

public class MarksListArrayAdapter extends RecyclerView.Adapter<MarksListArrayAdapter.ViewHolder> {

    private static final long CLICK_TIME_INTERVAL = 300;

    private final LayoutInflater mInflater;

    /**
     * Static, so every instance of the adapter shares this one list. Whichever instance last
     * called setArray decides what all of them show.
     */
    public static ArrayList<MarksListActivity.MarkData> listMarks = new ArrayList<>();

    DecimalFormat decimalFormat = new DecimalFormat("#,##0.###");

    public MarksListArrayAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    //<editor-fold desc="класс ViewHolder">
    public class ViewHolder extends RecyclerView.ViewHolder{

        final TextView textMark;
        final TextView textQuantity;
        final LinearLayout layout;

        ViewHolder(View view){
            super(view);

            textMark = (TextView)view.findViewById(R.id.textMark);
            textQuantity = (TextView)view.findViewById(R.id.textQuantity);
            layout = (LinearLayout)view.findViewById(R.id.layoutItemDocDif);
        }
    }
    //</editor-fold>

    public void setArray(ArrayList<MarksListActivity.MarkData> newRows){
        listMarks = newRows;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_item_mark, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.textMark.setText(listMarks.get(position).mark);
        // The quantity is converted with String.valueOf, so it passes to setText as text. An int
        // passed directly would be read as a string resource id.
        holder.textQuantity.setText(String.valueOf(listMarks.get(position).quantity));
    }

    @Override
    public int getItemCount() {
        return listMarks.size();
    }
}
