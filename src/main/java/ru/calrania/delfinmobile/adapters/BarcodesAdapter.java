/*
 * Shows a list of barcode entries, each a JSON object with a "barcode", a "multiplier" and an
 * optional "isdeleted" flag, with tap targets for print, delete and multiplier editing. Taps are
 * reported to the screen through three optional Handlers, and each message carries the row
 * position in arg1. New or edited entries come in through insertOrEditNode, which keeps the list
 * ordered by ascending multiplier and refreshes the view, while getData hands back the current
 * array. Removal and sorting build new arrays and swap them into data instead of changing the old
 * array.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.networkhelpers.GetBarcodesHelper;

public class BarcodesAdapter extends RecyclerView.Adapter<BarcodesAdapter.MyViewHolder> {

    /**
     * Kept as an inner class because its constructor reads the adapter's context field.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView textBarcode, textMultiplier, textPrint, textDelete;
        LinearLayout layout;

        public MyViewHolder(View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.layout);
            textBarcode = (TextView) view.findViewById(R.id.textBarcode);
            textMultiplier = (TextView) view.findViewById(R.id.textMultiplier);
            textDelete = (TextView) view.findViewById(R.id.textDelete);
            textPrint = (TextView) view.findViewById(R.id.textPrint);

            // The layout parameters in GetBarcodesHelper._recyclerItemsParams are applied once,
            // when a row view is created, not on every bind.
            ParamsApplier.applyParams(context, layout, GetBarcodesHelper._recyclerItemsParams);
        }
    }

    private Handler handlerPrint, handlerDelete, handlerMultiplier;
    private final int color_list_background_1;
    private final int color_list_background_2;

    private LayoutInflater inflater;
    private Context context;

    private JSONArray data;

    /**
     * Returns a new array that holds every element of jsonArray except the one at idx, and an idx
     * outside the range yields a plain copy. For example, removing index 1 from [a, b, c] gives
     * [a, c], and the source array is left unchanged.
     */
    public static JSONArray RemoveJSONArray(JSONArray jsonArray, int idx)
    {
        JSONArray newArray = new JSONArray();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (i == idx) continue;
                newArray.put(jsonArray.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newArray;
    }


    public BarcodesAdapter(Context context, JSONArray data) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        color_list_background_1 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_1, null);
        color_list_background_2 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_2, null);
        this.data = data;
    }

    public void setHandlerOnDeleteClick(Handler h) {
        handlerDelete = h;
    }

    public void setHandlerOnPrintClick(Handler h) {
        handlerPrint = h;
    }

    public void setHandlerOnMultiplierClick(Handler handlerMultiplier) {
        this.handlerMultiplier = handlerMultiplier;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_item_barcode, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * A stored entry whose barcode equals the new one's is dropped before the new entry is
     * appended, so sending an entry for a barcode already present edits that row instead of adding
     * a second one. The array is then sorted again by multiplier and the whole list is redrawn.
     */
    public void insertOrEditNode(JSONObject newEntry) {
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = data.getJSONObject(i);
                if (entry.getString("barcode").equals(newEntry.getString("barcode"))) {
                    data = RemoveJSONArray(data, i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.put(newEntry);
        data = sortJSONArray(data, "multiplier");
        notifyDataSetChanged();
    }

    /**
     * Selection sort: it repeatedly takes the entry with the smallest numeric fieldName value and
     * removes it from the working array, and it expects every entry to carry that field. Only a
     * strictly smaller value moves the choice, so entries with equal values keep their order. For
     * multipliers [5, 1, 3] the passes pick 1, then 3, then 5, giving [1, 3, 5].
     */
    private JSONArray sortJSONArray(JSONArray jsonArr, String fieldName) {
        JSONArray sortedJsonArray = new JSONArray();

        while (jsonArr.length() > 0) {
            try {
                int minIdx = 0;
                double min = jsonArr.getJSONObject(minIdx).getDouble(fieldName);
                for (int i = 0; i < jsonArr.length(); i++) {
                    double current = jsonArr.getJSONObject(i).getDouble(fieldName);
                    if (current < min) {
                        min = current;
                        minIdx = i;
                    }
                }
                sortedJsonArray.put(jsonArr.getJSONObject(minIdx));
                jsonArr = RemoveJSONArray(jsonArr, minIdx);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return sortedJsonArray;
    }

    /**
     * insertOrEditNode replaces this array with a new one, so an array fetched earlier stops
     * tracking the list.
     */
    public JSONArray getData() {
        return data;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int pos) {
        try {
            JSONObject entry = data.getJSONObject(pos);
            String barcode = entry.getString("barcode");
            // A deleted entry shows its barcode struck through and hides all three action views. A
            // live entry makes them visible again, which a recycled holder needs.
            if (entry.optInt("isdeleted") == 1) {
                holder.textBarcode.setText(Html.fromHtml("<s>"+barcode));
                holder.textDelete.setVisibility(View.INVISIBLE);
                holder.textMultiplier.setVisibility(View.INVISIBLE);
                holder.textPrint.setVisibility(View.INVISIBLE);

            } else {
                holder.textBarcode.setText(barcode);
                holder.textDelete.setVisibility(View.VISIBLE);
                holder.textMultiplier.setVisibility(View.VISIBLE);
                holder.textPrint.setVisibility(View.VISIBLE);
                if (handlerDelete != null) {
                    holder.textDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Message msg = new Message();
                            msg.arg1 = pos;
                            handlerDelete.sendMessage(msg);
                        }
                    });
                }
            }
            String multiplier = entry.getString("multiplier");
            // красивый вывод множителя, в одинаковой ширине
            while (multiplier.length() < 5) multiplier = " " + multiplier + " ";
            // With the padding above, "3" becomes "  3  " and "12" becomes "  12  ": each pass
            // adds one space on each side until the length is at least five.
            holder.textMultiplier.setText(multiplier);
            if (handlerMultiplier != null) {
                holder.textMultiplier.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = new Message();
                        msg.arg1 = pos;
                        handlerMultiplier.sendMessage(msg);
                    }
                });
            }
            if (handlerPrint != null) {
                holder.textPrint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = new Message();
                        msg.arg1 = pos;
                        handlerPrint.sendMessage(msg);
                    }
                });
            }

            if (pos % 2 == 0) {
                holder.layout.setBackgroundColor(color_list_background_1);
            } else {
                holder.layout.setBackgroundColor(color_list_background_2);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.length();
    }
}
