/*
 * Parses a JSON text once, at construction, and shows the cells of its table as rows of three
 * HTML-rendered text fields. The text must hold an object whose "table" object has a "rows" array
 * of arrays, and each inner array becomes one list row. If parsing fails, the adapter falls back
 * to an empty array, so the list shows nothing.
 */
package ru.calrania.delfinmobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;

public class AdditionalBarcodesInfoAdapter extends RecyclerView.Adapter<AdditionalBarcodesInfoAdapter.MyViewHolder> {

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView text1, text2, text3;

        public MyViewHolder(View view) {
            super(view);
            text1 = (TextView) view.findViewById(R.id.textView1);
            text2 = (TextView) view.findViewById(R.id.textView2);
            text3 = (TextView) view.findViewById(R.id.textView3);
        }
    }

    private LayoutInflater inflater;
    private Context context;

    private JSONArray rows = null;

    public AdditionalBarcodesInfoAdapter(Context context, String jsonString) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        initJSON(jsonString);
    }

    /**
     * On a JSON error an alert is shown over the screen, which is why the context given to the
     * constructor must be an Activity. rows is then set to an empty array, so getItemCount never
     * meets null.
     */
    private void initJSON(String jsonString) {
        try {
            rows = new JSONObject(jsonString).getJSONObject("table").getJSONArray("rows");
        } catch (JSONException e) {
            Crouton.cancelAllCroutons();
            Crouton.makeText((Activity) context, e.getMessage(), Style.ALERT).show();
            rows = new JSONArray();
            e.printStackTrace();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_item_additional_barcode_info, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            // A row with fewer than three cells shows the missing ones empty.
            JSONArray cells = rows.getJSONArray(position);
            holder.text1.setText(Html.fromHtml(cells.optString(0)));
            holder.text2.setText(Html.fromHtml(cells.optString(1)));
            holder.text3.setText(Html.fromHtml(cells.optString(2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return rows.length();
    }
}
