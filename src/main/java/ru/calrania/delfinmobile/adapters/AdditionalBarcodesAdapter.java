/*
 * Shows a list of extra barcode strings as numbered rows, one row per element of a list the caller
 * supplies. The adapter keeps that list by reference and reads it on every count and bind, so
 * whoever holds it can change the rows, after which the view has to be told of the change.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.calrania.delfinmobile.R;

public class AdditionalBarcodesAdapter extends RecyclerView.Adapter<AdditionalBarcodesAdapter.MyViewHolder> {

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView barcode, number;

        public MyViewHolder(View view) {
            super(view);
            barcode = (TextView) view.findViewById(R.id.tvBarcode);
            number = (TextView) view.findViewById(R.id.tvNumber);
        }
    }

    private LayoutInflater inflater;
    private Context context;

    ArrayList<String> array;

    public AdditionalBarcodesAdapter(Context context, ArrayList<String> array) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.array = array;
    }

    /**
     * Returns the very list the rows are drawn from, not a copy.
     */
    public ArrayList<String> getArray() {
        return array;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_item_additional_barcode, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Numbering is one-based: position 0 shows "1. " and position 9 shows "10. ".
        holder.number.setText(String.valueOf(position + 1) + ". ");
        holder.barcode.setText(array.get(position));
    }

    @Override
    public int getItemCount() {
        return array.size();
    }
}
