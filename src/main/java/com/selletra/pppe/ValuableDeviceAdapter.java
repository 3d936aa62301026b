/*
 * Lists string resources, whose IDs are the items, and lets the user toggle a check mark on each
 * row. The chosen rows are kept as positions in ValuableDeviceActivity.selectedDevices, a static
 * list shared with that activity, so the selection survives rebinding and can be read there.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ValuableDeviceAdapter extends RecyclerView.Adapter<ValuableDeviceAdapter.ValuableDeviceViewHolder> {
    /**
     * Each item is a string resource ID, resolved to text on every bind.
     */
    private List<Integer> items;
    private Context context;
    private Activity activity;
    public ValuableDeviceAdapter(List<Integer> items, Context context, Activity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ValuableDeviceViewHolder holder, final int position) {
        final String text = context.getResources().getString(items.get(position));

        final RelativeLayout layout = holder.listLayout;
        final TextView nameText = holder.nameText;
        final ImageView checkImage = holder.checkImage;
        nameText.setText(text);
        // The check mark is derived from the shared list rather than held per view, so a recycled
        // row shows the correct state.
        checkImage.setVisibility(ValuableDeviceActivity.selectedDevices.contains(position) ? View.VISIBLE : View.INVISIBLE );
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current visibility of the check mark decides whether this tap selects or
                // deselects the row.
                if (checkImage.getVisibility() == View.VISIBLE) {
                    if (ValuableDeviceActivity.selectedDevices.contains(position)) {
                        // remove(int) removes by index, so the element's index is looked up first;
                        // passing position itself would remove whatever entry sits at that index.
                        ValuableDeviceActivity.selectedDevices.remove(ValuableDeviceActivity.selectedDevices.indexOf(position));
                    }
                    checkImage.setVisibility(View.INVISIBLE);
                } else {
                    ValuableDeviceActivity.selectedDevices.add(position);
                    checkImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public ValuableDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_adapter, parent, false);
        ValuableDeviceViewHolder holder = new ValuableDeviceViewHolder(view);
        return holder;
    }

    /**
     * Finds the row's name, layout and check views once per inflated row.
     */
    public static class ValuableDeviceViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout listLayout;
        public TextView nameText;
        public ImageView checkImage;
        public ValuableDeviceViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.listName);
            listLayout = itemView.findViewById(R.id.listLayout);
            checkImage = itemView.findViewById(R.id.checkImage);
        }
    }
}
