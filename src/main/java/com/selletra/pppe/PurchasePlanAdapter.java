/*
 * Shows purchasable plans as cards with a name, a current price, a struck-through original price
 * and a nested list of features. The current price comes from the SkuDetails of the plan's first
 * purchase record, and the original price from the plan's own SkuDetails. Tapping a card opens
 * PlanDetailActivity with the plan id. Each bind builds a nested PurchaseDetailAdapter of type 1
 * from the selected features and add-ons, so tapping a feature row opens the same plan.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.PlanDetails;
import com.selletra.powerpanellibrary.model.PlanFeature;
import com.selletra.powerpanellibrary.model.PurchaseRecord;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class PurchasePlanAdapter extends RecyclerView.Adapter<PurchasePlanAdapter.PurchasePlanHolder> {

    private List<PlanDetails> plans;
    private Context context;
    private Activity activity;

    public PurchasePlanAdapter(List<PlanDetails> plans, Context context, Activity activity) {
        this.plans = plans;
        this.context = context;
        this.activity = activity;
    }

    public static class PurchasePlanHolder extends RecyclerView.ViewHolder {

        public LinearLayout listLayout;
        public TextView nameText;
        public TextView amountText;
        public TextView originAmount;
        public RecyclerView listView;

        public PurchasePlanHolder(View view) {
            super(view);
            listLayout = view.findViewById(R.id.listLayout);
            nameText = view.findViewById(R.id.nameText);
            amountText = view.findViewById(R.id.amountText);
            originAmount = view.findViewById(R.id.originAmount);
            listView = view.findViewById(R.id.listView);
        }
    }

    @Override
    public PurchasePlanHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_plan_adapter, parent, false);
        PurchasePlanHolder holder = new PurchasePlanHolder(view);
        // Background is set once per holder; mutate() keeps the color change from affecting other
        // views sharing the corner_radius_10 drawable.
        holder.listLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) holder.listLayout.getBackground().mutate()).setColor(context.getResources().getColor(R.color.colorWhite));
        return holder;
    }

    @Override
    public void onBindViewHolder(PurchasePlanHolder holder, int position) {
        final PlanDetails plan = plans.get(position);
        // Needs at least one purchase record; get(0) on an empty list throws, and the cast is
        // needed because the list element type is not PurchaseRecord.
        SkuDetails info = ((PurchaseRecord) plan.getPurchases().get(0)).getSkuDetails();
        SkuDetails skuDetails = plan.getSkuDetails();
        String amount = "";
        String originAmount = "";
        // Prices come in micros: currency symbol followed by the amount divided by one million
        if (info.getPriceCurrencyCode() != null && Currency.getInstance(info.getPriceCurrencyCode()).getSymbol() != null) {
            amount = Currency.getInstance(info.getPriceCurrencyCode()).getSymbol();
        }
        // Micros are divided by one million, e.g. 4990000 becomes 4.99 before decimalFormat
        // renders it after the symbol.
        amount += PowerPanelUtils.decimalFormat.format(((double) info.getPriceAmountMicros()) / 1000000);
        // Without plan-level SkuDetails, the original price stays empty.
        if (skuDetails != null) {
            if (skuDetails.getPriceCurrencyCode() != null && Currency.getInstance(skuDetails.getPriceCurrencyCode()).getSymbol() != null) {
                originAmount = Currency.getInstance(skuDetails.getPriceCurrencyCode()).getSymbol();
            }
            originAmount += PowerPanelUtils.decimalFormat.format(((double) skuDetails.getPriceAmountMicros()) / 1000000);
        }
        holder.nameText.setText(plan.getDescription());
        holder.amountText.setText(amount);
        holder.originAmount.setText(originAmount);
        // OR-ing the flag keeps the existing paint flags while adding the strike-through.
        holder.originAmount.setPaintFlags(holder.originAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("id", plan.getPlanId());
                intent.setClass(view.getContext(), PlanDetailActivity.class);
                context.startActivity(intent);
            }
        });
        // Merged order is selected base features first, then selected add-ons, each in list order.
        List<PlanFeature> mergeFeatures = new ArrayList<>();
        for (PlanFeature feature : plan.getFeatures()) {
            if (feature.isSelected()) {
                mergeFeatures.add(feature);
            }
        }
        for (PlanFeature feature : plan.getAddOns()) {
            if (feature.isSelected()) {
                mergeFeatures.add(feature);
            }
        }
        // A new adapter and layout manager are set on every bind, so a recycled card always shows
        // the features of the plan now bound.
        PurchaseDetailAdapter adapter = new PurchaseDetailAdapter(mergeFeatures, context, 1, plan.getPlanId());
        holder.listView.setAdapter(adapter);
        holder.listView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }
}
