/*
 * Shows the rows of a document, read from a database cursor, as a RecyclerView list. Each row
 * shows a name, mark, quantities, price and unit, and its background colour shows the row's state.
 * The adapter owns the cursor: setNewRows closes the previous cursor before taking the next one
 * and redraws the list. A click or a swipe moves the shared cursor to that row and notifies a
 * Handler; the swipe message carries the cursor itself, so the receiver reads the chosen row from
 * it. Both actions set one disabled flag that blocks further clicks and swipes until resetDisabled
 * is called.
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

import java.text.DecimalFormat;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.interfaces.IMySwipeCallbackAdapter;
import ru.calrania.delfinmobile.adapters.interfaces.ISwipeHolder;
import ru.calrania.delfinmobile.database.DocRows;
import ru.calrania.delfinmobile.networkhelpers.GetDocRowHelper;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.DpPxConverter;

public class DocRowAdapter extends RecyclerView.Adapter<DocRowAdapter.ViewHolder> implements IMySwipeCallbackAdapter {

    /**
     * Groups the integer part in threes and keeps at most three fraction digits, dropping trailing
     * zeros: 2.0 prints as "2" and 1234.5 as "1,234.5", with the separators of the default locale.
     */
    DecimalFormat decimalFormat = new DecimalFormat("####,##0.###");

    private final LayoutInflater mInflater;
    private final Context context;

    private Handler itemClickHandler;
    private Handler itemSwipeHandler;
    /**
     * Single cursor shared by binding, clicks and swipes. Its position moves every time a row is
     * bound, so a reader must take values right after a click or swipe has positioned it.
     */
    private Cursor cursor = null;

    /**
     * Latch set by the first click or swipe. While it is set, isCanSwipe returns false and further
     * clicks and swipes are ignored. Only resetDisabled clears it.
     */
    private Boolean isDisabled = false;

    /**
     * These flags hide their columns in every row bound afterwards. The set...Mode methods below
     * switch them on, and nothing in this class switches them off.
     */
    private boolean isNoQuantityMode = false;
    private boolean isNoPriceMode = false;
    private boolean isNoEdMode = false;
    private boolean isNo2ColumnMode = false;

    // цвета
    private final int color_list_background_1;
    private final int color_list_background_2;
    private final int color_list_background_colored;
    private final int color_list_background_colored_good1;
    private final int color_list_background_colored_good2;
    private final int color_list_background_colored_defect1;
    private final int color_list_background_colored_defect2;

    public DocRowAdapter(Context context, DocRows docRows) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        if (this.cursor != null) cursor.close();
        // From here the adapter owns the cursor taken from docRows; it is closed when setNewRows
        // replaces it.
        this.cursor = docRows.getCursor();

        // цвета
        color_list_background_1 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_1, null);
        color_list_background_2 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_2, null);
        color_list_background_colored = ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null);
        color_list_background_colored_good1 = ResourcesCompat.getColor(context.getResources(), R.color.colorGood1, null);
        color_list_background_colored_good2 = ResourcesCompat.getColor(context.getResources(), R.color.colorGood2, null);
        color_list_background_colored_defect1 = ResourcesCompat.getColor(context.getResources(), R.color.colorDefect1, null);
        color_list_background_colored_defect2 = ResourcesCompat.getColor(context.getResources(), R.color.colorDefect2, null);
    }

    public void setNewRows(DocRows docRows) {
        // The old cursor is closed before the swap, so a cursor obtained earlier through getCursor
        // can no longer be read. notifyDataSetChanged then rebinds every row from the new cursor.
        if (this.cursor != null) this.cursor.close();
        this.cursor = docRows.getCursor();
        DocRowAdapter.this.notifyDataSetChanged();

    }

    // allows clicks events to be caught
    public void setItemClickHandler(Handler itemClickHandler) {
        this.itemClickHandler = itemClickHandler;
    }

    public void setItemSwipeHandler(Handler itemSwipeHandler) {
        this.itemSwipeHandler = itemSwipeHandler;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements ISwipeHolder {

        /**
         * Set during binding: true only for rows whose guid is non-empty. The swipe callback reads
         * it through getCanSwipe.
         */
        private boolean isCanSwipe = false;

        final TextView tvName;
        final TextView tvCount;
        final TextView tvPrice;
        final TextView tvMark;
        final TextView tvEd;
        final LinearLayout layout;

        final LinearLayout lay2Column;
        final View viewSplitter1;

        ViewHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.tvNickname);
            tvCount = (TextView) itemView.findViewById(R.id.tvCount);
            tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
            tvMark = (TextView) itemView.findViewById(R.id.tvMark);
            tvEd = (TextView) itemView.findViewById(R.id.tvEd);
            layout = (LinearLayout) itemView.findViewById(R.id.layoutItemDocrow);

            lay2Column = (LinearLayout) itemView.findViewById(R.id.lay2Column);
            viewSplitter1 = itemView.findViewById(R.id.viewSplitter1);

            // Applies the layout parameters held by GetDocRowHelper to each newly created row,
            // once per holder.
            ParamsApplier.applyParams(context, layout,
                    GetDocRowHelper._recyclerItemsParams);
        }

        @Override
        public boolean getCanSwipe() {
            return isCanSwipe;
        }
    }


    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_item_docrow, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the textview in each cell
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Every column read below depends on this move to the row being bound.
        cursor.moveToPosition(position);

        // The height is configured in dp and converted to px. A value of zero or less keeps the
        // height from the layout XML.
        if (GetDocRowHelper._recyclerItemHeight>0) holder.layout.getLayoutParams().height = DpPxConverter.dpToPx(GetDocRowHelper._recyclerItemHeight);

        if (isNoQuantityMode) {
            holder.tvCount.setVisibility(View.GONE);
        }

        if (isNoPriceMode) {
            holder.tvPrice.setVisibility(View.GONE);
        }

        // если у задания режим без 2й колонки
        if (isNo2ColumnMode) {

            // With weight 0 the second column gets no share of the row's width. The splitter is
            // made INVISIBLE, so it still takes up its space.
            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) holder.lay2Column.getLayoutParams();
            llParams.weight=0;
            holder.lay2Column.setLayoutParams(llParams);
            holder.viewSplitter1.setVisibility(View.INVISIBLE);
        }

        // fullname may hold HTML markup, which Html.fromHtml renders as styled text.
        holder.tvName.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("fullname"))));

        String strMark;
        if (!Vars.isTaskNoMark) {
            // Removes "/" and "!" from the mark. If nothing is left, for example from "/!", the
            // barcode is shown instead.
            strMark = cursor.getString(cursor.getColumnIndex("mark")).replaceAll("/", "").replaceAll("!", "");
            if ("".contentEquals(strMark)) {
                strMark = cursor.getString(cursor.getColumnIndex("barcode"));
            }

        } else strMark = "";
        holder.tvMark.setText(Html.fromHtml(strMark));


            // Builds the quantity cell as up to three lines: planned, fact, verified.
            // altquantityvalue is used when its string is non-empty, otherwise quantity; for
            // example "2.500" formats as "2.5". If quantity is null, the first line stays empty.
            StringBuilder strCount = new StringBuilder();
            // When the task has no quantity, a single space stands in for the planned line.
            if (Vars.isTaskNoQuantity) strCount.append("").append(" ");
            else {
                if (cursor.getString(cursor.getColumnIndex("quantity"))!=null) {
                    if (cursor.getString(cursor.getColumnIndex("altquantityvalue")).length()>0) {
                        double count = cursor.getDouble(cursor.getColumnIndex("altquantityvalue"));
                        strCount.append(decimalFormat.format(count));
                    } else {
                        double count = cursor.getDouble(cursor.getColumnIndex("quantity"));
                        strCount.append(decimalFormat.format(count));
                    }
                }
            }

            // The fact line always begins with "\n", so fact stays on the second line even when it
            // is empty.
            if (Vars.isTaskNoQuantityFact) strCount.append("\n");
            else {
                // A null quantityfact gives an empty second line. Otherwise altquantityfactfalue
                // wins when non-empty, the same way the alt value does for the planned line.
                if (cursor.getString(cursor.getColumnIndex("quantityfact"))==null) strCount.append("\n");
                else if (cursor.getString(cursor.getColumnIndex("altquantityfactfalue")).length()>0) {
                    double count = cursor.getDouble(cursor.getColumnIndex("altquantityfactfalue"));
                    strCount.append("\n").append(decimalFormat.format(count));
                } else {

                        double count = cursor.getDouble(cursor.getColumnIndex("quantityfact"));
                        strCount.append("\n").append(decimalFormat.format(count));
                    }
            }


            // The verified value is appended unformatted as a third line, only when non-empty.
            if (cursor.getString(cursor.getColumnIndex("quantityverified")).length()>0) strCount.append("\n").append(cursor.getString(cursor.getColumnIndex("quantityverified")));

            holder.tvCount.setText(strCount);

        String strPrice;
        // Price is shown as the stored string, without formatting. A non-empty altpricevalue
        // replaces it.
        if (!Vars.isTaskNoPrice) {
            strPrice = cursor.getString(cursor.getColumnIndex("price"));
            if (cursor.getString(cursor.getColumnIndex("altpricevalue")).length()>0)
                strPrice = cursor.getString(cursor.getColumnIndex("altpricevalue"));

        } else strPrice = "";
        holder.tvPrice.setText(strPrice);


        // ed stays "" when the column is null or empty.
        String ed = "";
        if (cursor.getString(cursor.getColumnIndex("ed")) != null) if (cursor.getString(cursor.getColumnIndex("ed")).length() > 0)
            ed = cursor.getString(cursor.getColumnIndex("ed"));

        // In no-unit mode the view is hidden but keeps its space, and its text is not set.
        if (isNoEdMode) {
            holder.tvEd.setVisibility(View.INVISIBLE);
        } else {
            holder.tvEd.setText(ed);
        }


        // Rows without a guid use the two neutral colours alternately and cannot be swiped. Rows
        // with a guid can be swiped: they are green (alternating) when iscorrect is 1 and
        // accent-coloured otherwise. The neutral colours start with colour 1 on even positions,
        // while the green ones start with good1 on odd positions.
        if (cursor.getString(cursor.getColumnIndex("guid")).length()==0) {
            holder.isCanSwipe = false;
            if (position % 2 == 0) holder.layout.setBackgroundColor(color_list_background_1);
            else holder.layout.setBackgroundColor(color_list_background_2);
        } else {
            if (cursor.getInt(cursor.getColumnIndex("iscorrect"))==1) {
                if (position % 2 != 0) holder.layout.setBackgroundColor(color_list_background_colored_good1);
                else holder.layout.setBackgroundColor(color_list_background_colored_good2);
                holder.isCanSwipe = true;
            } else {
                holder.layout.setBackgroundColor(color_list_background_colored);
                holder.isCanSwipe = true;
            }
        }

        // iscorrect 2 replaces the colour chosen above with the defect colours but leaves
        // isCanSwipe as set from the guid check.
        if (cursor.getInt(cursor.getColumnIndex("iscorrect"))==2) {
            if (position % 2 != 0) holder.layout.setBackgroundColor(color_list_background_colored_defect1);
            else holder.layout.setBackgroundColor(color_list_background_colored_defect2);
        }


        // для заданий из списка положительный факт подсвечивает строку как проверенную
        if (!Vars.isCurrentTaskHasFunction(27) && Vars.numsTasksRedGreenOnPositiveQuantity.contains(Vars.selectedIdTask)) {
            // Runs last, so a positive fact overrides the guid and defect colouring. A fact of
            // zero or less leaves the earlier colour in place.
            if (cursor.getDouble(cursor.getColumnIndex("quantityfact")) > 0) {
                if (position % 2 == 0)
                    holder.layout.setBackgroundColor(color_list_background_colored_good1);
                else holder.layout.setBackgroundColor(color_list_background_colored_good2);
            }
        }

        // The latch is set before the handler null check, so a click with no handler still blocks
        // later clicks and swipes. The cursor is moved to the holder's current adapter position,
        // not the bound one, and the message with what = -1 carries no data, so the receiver reads
        // the row from the cursor.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getIsDisabled()) return;

                setIsDisabled();

                if (itemClickHandler == null) return;

                cursor.moveToPosition(holder.getAdapterPosition());
                itemClickHandler.sendEmptyMessage(-1);
            }
        });

    }

    private void setIsDisabled() {
        isDisabled = true;
    }

    private boolean getIsDisabled() {
        return isDisabled;
    }

    /**
     * Uses the same latch as clicks. The message's obj is the shared cursor positioned on the
     * swiped row, so the receiver must read it before another bind moves it.
     */
    @Override
    public void fireSwiped(int position) {
        if (getIsDisabled()) return;

        setIsDisabled();

        if (itemSwipeHandler == null) return;
        cursor.moveToPosition(position);
        Message msg = new Message();
        msg.obj = cursor;

        itemSwipeHandler.sendMessage(msg);

    }

    /**
     * Permission to swipe for the whole adapter. It becomes false once a click or swipe has set
     * the latch, whatever the row's own getCanSwipe says.
     */
    @Override
    public boolean isCanSwipe() {
        return !getIsDisabled();
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Must be called after a click or swipe has been handled; otherwise the list ignores every
     * later click and swipe.
     */
    public void resetDisabled() {
        this.isDisabled = false;
    }

    /**
     * Returns the owned cursor. It is closed by the next setNewRows.
     */
    public Cursor getCursor() {
        return cursor;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        // One list item per cursor row.
        return cursor.getCount();
    }

    public void setNoQuantityMode() {
        this.isNoQuantityMode = true;
    }

    public void setNoPriceMode() {
        this.isNoPriceMode = true;
    }

    public void setNoEdMode() {
        this.isNoEdMode = true;
    }

}
