/*
 * Binds each DetailItem into an order_detail_adapter row in list order; the list is held by
 * reference and is neither filtered nor sorted.
 */
package com.selletra.pppe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.DetailItem;

import java.util.List;

/**
 * Lists the rows of an order: label on the left, value on the right.
 */
public class OrderDetailAdapter extends RecyclerView.Adapter<OrderDetailAdapter.DetailHolder> {

    private List<DetailItem> items;

    public OrderDetailAdapter(List<DetailItem> items) {
        this.items = items;
    }

    public static class DetailHolder extends RecyclerView.ViewHolder {

        public TextView labelText;
        public TextView valueText;
        public View dividerView;

        public DetailHolder(View view) {
            super(view);
            labelText = view.findViewById(R.id.labelText);
            valueText = view.findViewById(R.id.valueText);
            dividerView = view.findViewById(R.id.dividerView);
        }
    }

    @Override
    public DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_detail_adapter, parent, false);
        return new DetailHolder(view);
    }

    @Override
    public void onBindViewHolder(DetailHolder holder, int position) {
        // Example: DetailItem("Total", "9.99", true) shows both texts with the divider beneath.
        DetailItem item = items.get(position);
        holder.labelText.setText(item.getLabel());
        holder.valueText.setText(item.getValue());
        // GONE rather than INVISIBLE takes the divider out of the layout, so a row without one is
        // shorter. The visibility is set on every bind because a recycled row keeps the previous
        // item's state.
        holder.dividerView.setVisibility(item.hasDivider() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
