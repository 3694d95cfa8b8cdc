/*
 * Lists document parameters from a JSON array. Each entry's "description" is shown in the accent
 * colour when "checked" is 1 and in the normal text colour otherwise. Tapping a row sends its
 * adapter position, as the message what, to the Handler set by setItemClickHandler. The caller can
 * read and change the array through getJsonArray.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;

public class DocumentParamsAdapter extends RecyclerView.Adapter<DocumentParamsAdapter.MyViewHolder> {

	private Handler itemClickHandler;
	private LayoutInflater inflater;
	private Context context;

	JSONArray jaParams;

	public DocumentParamsAdapter(Context context, JSONArray jaParams) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.jaParams = jaParams;
	}

	public JSONArray getJsonArray() {
		return jaParams;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.layout_item_doc_param, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, int position) {
		try {
			// If an entry lacks "description" or "checked", the JSONException is printed and the
			// recycled row keeps its old content.
			JSONObject jo = jaParams.getJSONObject(position);
			holder.tvParam.setText(jo.getString("description"));
			if (jo.getInt("checked") == 1){
				holder.tvParam.setTextColor(ResourcesCompat.getColor(
						context.getResources(), R.color.colorAccent, null));
			} else {
				holder.tvParam.setTextColor(ResourcesCompat.getColor(
						context.getResources(), R.color.text_color, null));
			}

			holder.tvParam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getAdapterPosition is taken at tap time, so the index stays current after
					// moves. The handler must be set first, because it is used without a null
					// check.
					itemClickHandler.sendEmptyMessage(holder.getAdapterPosition());
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getItemCount() {
		// The row count follows the array length.
		return jaParams.length();
	}

	public void setItemClickHandler(Handler itemClickHandler) {
		this.itemClickHandler = itemClickHandler;
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView tvParam;
		public MyViewHolder(View itemView) {
			super(itemView);
			tvParam = (TextView) itemView.findViewById(R.id.tvParam);
		}
	}
}
