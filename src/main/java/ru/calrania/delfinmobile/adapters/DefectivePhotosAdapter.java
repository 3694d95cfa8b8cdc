/*
 * Shows the names of the defective photos queued in the shared Network.defectivePhotosSender, one
 * row each. The adapter works from its own copy of that sender's list. It takes the copy in the
 * constructor and again on every updateList call, so the rows change only when updateList runs.
 */
package ru.calrania.delfinmobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.utils.DefectivePhotosSender;

public class DefectivePhotosAdapter extends RecyclerView.Adapter<DefectivePhotosAdapter.MyViewHolder> {

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
        }
    }

    private LayoutInflater inflater;
    List<DefectivePhotosSender.PhotoData> list;

    public DefectivePhotosAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        updateList();
    }

    /**
     * Returns the adapter's copy, whose indexes match the row positions.
     */
    public List<DefectivePhotosSender.PhotoData> getList() {
        return list;
    }

    /**
     * Builds a fresh ArrayList instead of reusing the old one, so a list obtained earlier from
     * getList stays as it was. The whole view is then redrawn.
     */
    public void updateList() {
        list = new ArrayList<DefectivePhotosSender.PhotoData>();
        list.addAll(Network.defectivePhotosSender.getList());
        notifyDataSetChanged();
    }

    @Override
    public DefectivePhotosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_item_defective_photo, parent, false);
        return new DefectivePhotosAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DefectivePhotosAdapter.MyViewHolder holder, int position) {
        holder.tvName.setText(list.get(position).name);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
