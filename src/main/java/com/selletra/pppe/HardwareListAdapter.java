/*
 * Shows a list of strings one per row, each written as is into the hardwareText view of the
 * hardware_list_adapter layout, with no click handling. Neither the context nor the activity
 * passed in takes part in binding.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class HardwareListAdapter extends RecyclerView.Adapter<HardwareListAdapter.HardwareViewHolder> {

    private List<String> items;

    private Context context;

    public HardwareListAdapter(List<String> items, Context context, Activity activity){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Row count follows the list kept by reference from the constructor.
        return items.size();
    }

    @Override
    public void onBindViewHolder(HardwareViewHolder holder, int position) {

        String status = items.get(position);

        // A null entry shows as an empty row, since TextView treats null text as empty.
        holder.hardwareText.setText(status);
    }

    @Override
    public HardwareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.hardware_list_adapter, parent, false);
        HardwareViewHolder vh = new HardwareViewHolder(v);
        return vh;
    }

    public static class HardwareViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public TextView hardwareText;

        public HardwareViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.listLayout);
            hardwareText = v.findViewById(R.id.hardwareText);
        }
    }
}
