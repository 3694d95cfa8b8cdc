/*
 * Shows, for each row of a database cursor, a name and three quantities read from the quantity,
 * quantityfact and quantitydelta columns. The caller supplies the cursor, and the adapter never
 * closes it. The adapter only seeks the cursor to the row being bound and takes its item count
 * from it. Numbers are formatted with grouped thousands and up to three decimals, and negative
 * values appear as blank cells.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import ru.calrania.delfinmobile.R;

public class DocDifsAdapter extends RecyclerView.Adapter<DocDifsAdapter.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textFullname, textQuantity, textQuantityFact, textQuantityDelta;
        final LinearLayout layout;

        ViewHolder(View view) {
            super(view);
            textFullname = (TextView) view.findViewById(R.id.textFullname);
            textQuantity = (TextView) view.findViewById(R.id.textQuantity);
            textQuantityFact = (TextView) view.findViewById(R.id.textQuantityFact);
            textQuantityDelta = (TextView) view.findViewById(R.id.textQuantityDelta);
            layout = (LinearLayout) view.findViewById(R.id.layoutItemDocDif);
        }
    }

    private final LayoutInflater mInflater;
    /**
     * Must expose the columns fullname, quantity, quantityfact and quantitydelta, which
     * getColumnIndex looks up by name on every bind.
     */
    private final Cursor cursor;
    private final int color_list_background_1;
    private final int color_list_background_2;
    /**
     * Groups thousands and keeps at most three decimals, dropping trailing zeros. For example,
     * 1234.5 formats as "1,234.5" in a locale that groups with commas, 2.0 as "2" and 0.12345 as
     * "0.123".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#,##0.###");
    private static final long CLICK_TIME_INTERVAL = 300;

    public DocDifsAdapter(Context context, Cursor cursor) {
        mInflater = LayoutInflater.from(context);
        this.cursor = cursor;
        color_list_background_1 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_1, null);
        color_list_background_2 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_2, null);
    }

    @Override
    public DocDifsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_item_docdif, parent, false);
        return new DocDifsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DocDifsAdapter.ViewHolder holder, final int position) {
        // All binds share one cursor, so it must be moved to this row before any column is read.
        cursor.moveToPosition(position);

        holder.textFullname.setText(cursor.getString(cursor.getColumnIndex("fullname")));
        double quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
        holder.textQuantity.setText(decimalFormat.format(quantity));
        // A negative value blanks its own column.
        if (quantity<0) holder.textQuantity.setText("");
        double quantityfact = cursor.getDouble(cursor.getColumnIndex("quantityfact"));
        holder.textQuantityFact.setText(decimalFormat.format(quantityfact));
        if (quantityfact<0) holder.textQuantityFact.setText("");
        double quantitydelta = cursor.getDouble(cursor.getColumnIndex("quantitydelta"));
        holder.textQuantityDelta.setText(decimalFormat.format(quantitydelta));
        if (quantitydelta<0) holder.textQuantityDelta.setText("");

        // The alternating colors are applied again on each bind because a recycled row keeps the
        // last color set.
        if (position % 2 == 0) {
            holder.layout.setBackgroundColor(color_list_background_1);
        } else {
            holder.layout.setBackgroundColor(color_list_background_2);
        }
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }
}
