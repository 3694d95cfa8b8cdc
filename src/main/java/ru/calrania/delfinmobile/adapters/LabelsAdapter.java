/*
 * Lists label search results from a cursor. Each row shows the name and two extra-info fields
 * parsed as HTML, a code, a quantity-and-fact line, a price line in roubles, and a cells block
 * that is hidden when empty, on alternating backgrounds. The cursor is fixed at construction and
 * is never replaced or closed here. A tap sends the bound position to the click Handler and sets
 * isClicked, which ignores later taps until resetClicked is called. Row height and layout
 * parameters come from SearchLabelInfoHelper.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.networkhelpers.SearchLabelInfoHelper;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.DpPxConverter;

public class LabelsAdapter extends RecyclerView.Adapter<LabelsAdapter.ViewHolder> {

	private static final long CLICK_TIME_INTERVAL = 300;

	private final LayoutInflater mInflater;
	private final Context context;
	private final Cursor cursor;

	private Handler itemClickHandler;

	/**
	 * Set by the first tap; every tap is ignored until resetClicked clears it.
	 */
	private boolean isClicked = false;

	// цвета
	private final int color_list_background_1;
	private final int color_list_background_2;


	public LabelsAdapter(Context context, Cursor cursor) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.cursor = cursor;

		// цвета
		color_list_background_1 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_1, null);
		color_list_background_2 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_2, null);
	}
	
	// allows clicks events to be caught
	public void setItemClickHandler(Handler itemClickHandler) {
		this.itemClickHandler = itemClickHandler;
	}

	/**
	 * The owner calls this after handling a tap so that rows respond again.
	 */
	public void resetClicked() {
		this.isClicked = false;
	}

	// stores and recycles views as they are scrolled off screen
	public class ViewHolder extends RecyclerView.ViewHolder {
		final TextView tvName;
		final TextView textCode;
		final TextView textQuantity;
		final TextView textPrice;
		final LinearLayout layout;
		final LinearLayout layoutCells;
		final TextView textCells;
		final TextView textextinfo;
		final TextView textextinfo2;


				ViewHolder(View itemView) {
					super(itemView);

					tvName = (TextView) itemView.findViewById(R.id.tvNickname);
					textCode = (TextView) itemView.findViewById(R.id.textCode);
					textQuantity = (TextView) itemView.findViewById(R.id.textQuantity);
					textPrice = (TextView) itemView.findViewById(R.id.textPrice);
					layout = (LinearLayout) itemView.findViewById(R.id.layout);
					layoutCells = (LinearLayout) itemView.findViewById(R.id.layoutCells);
					textCells = (TextView) itemView.findViewById(R.id.textCells);
					textextinfo = (TextView) itemView.findViewById(R.id.textextinfo);
					textextinfo2 = (TextView) itemView.findViewById(R.id.textextinfo2);


					// Decided once, when the holder is created: with function 8 on the current
					// task, the price is hidden but keeps its space.
					if (Vars.isCurrentTaskHasFunction(8)) textPrice.setVisibility(View.INVISIBLE);

					// Applies the layout parameters held by SearchLabelInfoHelper once per created
					// row.
					ParamsApplier.applyParams(context, layout,
							SearchLabelInfoHelper._recyclerItemsParams);


				}
			}
	
	// inflates the cell layout from xml when needed
	@SuppressWarnings("NullableProblems")
    @Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.layout_item_label, parent, false);
		return new ViewHolder(view);
	}
	
	// binds the data to the textview in each cell
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {

		// Height in dp, converted to px. A value of zero or less keeps the XML height.
		if (SearchLabelInfoHelper._recyclerItemHeight >0) holder.layout.getLayoutParams().height = DpPxConverter.dpToPx(SearchLabelInfoHelper._recyclerItemHeight);

		// All the column reads below depend on this positioning.
		cursor.moveToPosition(position);

		holder.tvName.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("fullname"))));

		holder.textCode.setText(cursor.getString(cursor.getColumnIndex("code")));


		// For example, quantity "5" and quantityfact "3" give "Кол-во: 5 Факт: 3".
		String strQuantity="Кол-во: "+cursor.getString(cursor.getColumnIndex("quantity"));
			strQuantity = strQuantity+
					" Факт: "+cursor.getString(cursor.getColumnIndex("quantityfact"));
		holder.textQuantity.setText(strQuantity);

		holder.textPrice.setText("Цена: "+cursor.getString(cursor.getColumnIndex("price"))+" руб.");

		// Visibility is set in both branches, so a recycled row that showed cells hides them again
		// when this row has none.
		if (!(cursor.getString(cursor.getColumnIndex("cells"))).isEmpty()) {
			holder.layoutCells.setVisibility(LinearLayout.VISIBLE);
			holder.textCells.setText((cursor.getString(cursor.getColumnIndex("cells"))));
		} else {
			holder.layoutCells.setVisibility(LinearLayout.GONE);
		}

		holder.textextinfo.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("extinfo"))));

		holder.textextinfo2.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("extinfo2"))));


		// Even positions get colour 1 and odd positions colour 2, giving striped rows.
		if (position % 2 == 0) {
			holder.layout.setBackgroundColor(color_list_background_1);
		} else {
			holder.layout.setBackgroundColor(color_list_background_2);
		}


		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isClicked) return;
				else isClicked=true;

				// Sends the position this row was bound with as the message what. It is used as
				// given, with no null check on the handler.
				itemClickHandler.sendEmptyMessage(position);
			}
		});

	}
	
	// total number of cells
	@Override
	public int getItemCount() {
		// One item per cursor row.
		return cursor.getCount();
	}

}
