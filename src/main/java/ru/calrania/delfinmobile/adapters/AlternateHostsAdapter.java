/*
 * Lists the alternate server hosts held in the shared Vars.alternateHosts list, one row per host
 * showing its nickname and address:port. The adapter keeps no copy, so count and contents come
 * straight from that shared list. Any change to that list must be followed by a notify call before
 * the view catches up. Taps go back to the owner through a Handler set with setItemClickHandler,
 * which must be set before the first tap.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AlternateHost;

public class AlternateHostsAdapter extends RecyclerView.Adapter<AlternateHostsAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvNickname;
        final TextView tvHostPort;
        final LinearLayout layout;

        ViewHolder(View view) {
            super(view);
            tvNickname = (TextView) view.findViewById(R.id.tvNickname);
            tvHostPort = (TextView) view.findViewById(R.id.tvHostPort);
            layout = (LinearLayout) view.findViewById(R.id.layoutItemDocrow);
        }
    }

    private final LayoutInflater mInflater;
    private final int color_list_background_1;
    private final int color_list_background_2;
    private static final long CLICK_TIME_INTERVAL = 300;
    private Handler itemClickHandler;

    public AlternateHostsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        color_list_background_1 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_1, null);
        color_list_background_2 = ResourcesCompat.getColor(context.getResources(), R.color.list_background_2, null);
    }

    /**
     * The handler receives an empty message whose what field is the tapped row's position, which
     * indexes Vars.alternateHosts.
     */
    public void setItemClickHandler(Handler itemClickHandler) {
        this.itemClickHandler = itemClickHandler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_item_alternatehost, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AlternateHost item = Vars.alternateHosts.get(position);
        holder.tvNickname.setText(item.nickname);
        // Address and port are joined by a single colon with no spaces.
        holder.tvHostPort.setText(item.address + ":" + item.port);

        // Even positions get the first background color and odd positions the second, which gives
        // striped rows. The color is set on every bind because a recycled view keeps the last one.
        if (position % 2 == 0) {
            holder.layout.setBackgroundColor(color_list_background_1);
        } else {
            holder.layout.setBackgroundColor(color_list_background_2);
        }

        // The listener is replaced on each bind and captures the position this row was bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickHandler.sendEmptyMessage(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return Vars.alternateHosts.size();
    }
}
