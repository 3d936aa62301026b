/*
 * Lists plan features as rows with a title, a description and an available or unavailable icon.
 * The constructor's type value picks one of three row layouts and decides whether rows are
 * clickable. Only type 1 rows open PlanDetailActivity, passing the stored plan id as the "id"
 * extra. PurchasePlanAdapter builds this adapter with type 1 for the features nested inside each
 * plan card.
 */
package com.selletra.pppe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.PlanFeature;

import java.util.List;

public class PurchaseDetailAdapter extends RecyclerView.Adapter<PurchaseDetailAdapter.DetailHolder> {

    private List<PlanFeature> items;
    private Context context;
    /**
     * Picks the row layout in onCreateViewHolder and, when 1, enables the click handler.
     */
    private int type;
    /**
     * Set only by the four-argument constructor; with the three-argument one it stays 0.
     */
    private int planId;

    public PurchaseDetailAdapter(List<PlanFeature> items, Context context, int type) {
        this.items = items;
        this.context = context;
        this.type = type;
    }

    public PurchaseDetailAdapter(List<PlanFeature> items, Context context, int type, int planId) {
        this.items = items;
        this.context = context;
        this.type = type;
        this.planId = planId;
    }

    public static class DetailHolder extends RecyclerView.ViewHolder {

        public TextView boldText;
        public TextView contentText;
        public ImageView availableImage;
        public LinearLayout listLayout;

        public DetailHolder(View view) {
            super(view);
            boldText = view.findViewById(R.id.boldText);
            contentText = view.findViewById(R.id.contentText);
            availableImage = view.findViewById(R.id.availableImage);
            listLayout = view.findViewById(R.id.listLayout);
        }
    }

    @Override
    public DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout depends on the screen the list is shown in
        int res = R.layout.purchase_detail_adapter;
        // 0 and any value other than 1 or 2 keep the default purchase_detail_adapter layout.
        switch (type) {
            case 0:
                break;
            case 1:
                res = R.layout.purchase_plan_detail_adapter;
                break;
            case 2:
                res = R.layout.plan_detail_adapter;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
        return new DetailHolder(view);
    }

    @Override
    public void onBindViewHolder(DetailHolder holder, int position) {
        final PlanFeature item = items.get(position);
        holder.boldText.setText(item.getTitle());
        // Both colors are the same grey; the eight-digit form is ARGB, so 0x66 alpha makes
        // unavailable text about 40% opaque.
        holder.contentText.setTextColor(Color.parseColor(item.isAvailable() ? "#666666" : "#66666666"));
        holder.contentText.setText(item.getDescription());
        holder.availableImage.setImageResource(item.isAvailable() ? R.drawable.icon_purchase_check : R.drawable.icon_purchase_none);
        // Only type 1 sets a listener, so rows of other types do not react to taps.
        if (type == 1) {
            holder.listLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // Carries planId, which is 0 when the three-argument constructor was used.
                    intent.putExtra("id", planId);
                    intent.setClass(view.getContext(), PlanDetailActivity.class);
                    // Started from the adapter's context, while the intent's target class is
                    // resolved with the tapped view's context.
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
