/*
 * Shows a JSON array of filter entries as a list of text rows. Each row is labelled with its
 * "description" and coloured accent when "checked" equals 1, or plain text colour otherwise. A tap
 * sends the row's adapter position as the message what to the Handler given through
 * setItemClickHandler, and getJsonArray exposes the same array so the caller can change entries
 * and rebind.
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

public class DocumentFiltersAdapter extends RecyclerView.Adapter<DocumentFiltersAdapter.MyViewHolder> {

    private Handler itemClickHandler;
    private LayoutInflater inflater;
    private Context context;

    JSONArray jaParams;

    public DocumentFiltersAdapter(Context context, JSONArray jaParams) {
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
            // A missing key or a non-integer "checked" throws JSONException, which is only
            // printed. The recycled row then keeps the text, colour and listener from its previous
            // bind.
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
                    // The position is read at tap time, so it matches the array index even if
                    // items moved after binding. There is no null check, so the handler must be
                    // set before the first tap.
                    itemClickHandler.sendEmptyMessage(holder.getAdapterPosition());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // One row per array element. An empty array shows an empty list.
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
