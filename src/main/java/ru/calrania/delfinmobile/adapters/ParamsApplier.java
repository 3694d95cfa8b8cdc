/*
 * Changes views inside a layout from a JSON array of settings. Each element names a view by its
 * resource id string and can set visibility, background colour, text size, width, height and
 * layout weight. A JSONException in one element is printed and skips only the rest of that
 * element; the loop then carries on with the next element.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.utils.DpPxConverter;

public class ParamsApplier {
    public static void applyParams(Context context, ViewGroup layout, JSONArray paramsArrays){
        if (paramsArrays != null){
            for (int i = 0; i < paramsArrays.length(); i++) {
                try {
                    JSONObject param = paramsArrays.getJSONObject(i);
                    String id = param.getString("id");

                    // Turns the id string into a resource id from this app's package, so only
                    // views that exist in the layout are changed.
                    View view = layout.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName()));
                    if (view != null){
                        // The view is cast to TextView, and the width and height steps below cast
                        // its layout params to LinearLayout ones, so the named views are expected
                        // to meet both.
                        TextView tView = (TextView)view;
                        if (param.optInt("invisible") == 1){
                            view.setVisibility(View.INVISIBLE);
                        }

                        // optInt gives 0 for a missing key, so a zero colour leaves the background
                        // unchanged. ORing with 0xFF000000 forces full opacity; for example,
                        // 0x00FF00 becomes 0xFF00FF00.
                        if (param.optInt("backgroundcolor") != 0){
                            int intColor = param.optInt("backgroundcolor") | 0xFF000000;
                            view.setBackgroundColor(intColor);
                        }

                        if (param.has("textsize") && param.getInt("textsize") != 0){
                            // TextView.setTextSize with a single float argument reads the value in
                            // sp units.
                            tView.setTextSize(param.getInt("textsize"));
                        }

                        if (param.optInt("width") > 0) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tView.getLayoutParams();
                            // The width is given in dp and converted to pixels; the height below
                            // is handled the same way.
                            layoutParams.width = DpPxConverter.dpToPx(param.getInt("width"));
                            tView.setLayoutParams(layoutParams);
                        }

                        if (param.optInt("height") > 0) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tView.getLayoutParams();
                            layoutParams.height = DpPxConverter.dpToPx(param.getInt("height"));
                            tView.setLayoutParams(layoutParams);
                        }

                        // optDouble gives NaN for a missing key, and NaN > 0 is false, so a
                        // missing weight is skipped.
                        if (param.optDouble("layout_weight") > 0){
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                            layoutParams.weight = (float)param.optDouble("layout_weight");
                            view.setLayoutParams(layoutParams);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
