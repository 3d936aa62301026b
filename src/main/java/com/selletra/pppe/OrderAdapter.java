/*
 * Shows a list of license records as rows with a type label, an expiry date and a price text, each
 * inflated from purchase_order_list_adapter. onBindViewHolder picks the label by the record's
 * kind, looking plan descriptions up in the shared LicenseSession plan map. Tapping a row places
 * that record into LicenseSession before OrderDetailActivity is started. The intent carries no
 * extras, so the chosen record reaches the next screen only through the session.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseDetails;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PlanDetails;

import java.util.Date;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderHolder> {

    /**
     * Held as passed in; each adapter position indexes this list directly, and getItemCount
     * reports its size.
     */
    private List<LicenseDetails> items;
    private Context context;
    /**
     * Used only to start the detail screen; context supplies resources and the intent's target
     * class.
     */
    private Activity activity;

    public OrderAdapter(List<LicenseDetails> items, Context context, Activity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Caches the four row views found by id once, so binding does not search the layout again.
     */
    public static class OrderHolder extends RecyclerView.ViewHolder {

        public RelativeLayout listLayout;
        public TextView typeText;
        public TextView dateText;
        public TextView priceText;

        public OrderHolder(View view) {
            super(view);
            listLayout = view.findViewById(R.id.listLayout);
            typeText = view.findViewById(R.id.typeText);
            dateText = view.findViewById(R.id.dateText);
            priceText = view.findViewById(R.id.priceText);
        }
    }

    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_order_list_adapter, parent, false);
        return new OrderHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderHolder holder, int position) {
        // Final so the click listener below can capture the record bound at this position.
        final LicenseDetails item = items.get(position);
        holder.listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must come before startActivity, because the intent has no extras and the session
                // is the only carrier of the chosen record.
                LicenseSession.setLicenseDetails(item);
                Intent intent = new Intent();
                intent.setClass(context, OrderDetailActivity.class);
                activity.startActivity(intent);
            }
        });
        // Label by kind: license shows the level string plus the service level's ordinal, plan
        // shows a looked-up plan description, and userPackage shows a name from PowerPanelUtils;
        // when the needed data is missing, typeText is not set.
        switch (item.getKind()) {
            case license:
                if (item.getServiceLevel() != null) {
                    // ordinal() is zero based, so a level whose constant is third in its enum
                    // prints as "<level text> 2".
                    holder.typeText.setText(context.getResources().getString(R.string.level_level) + " " + item.getServiceLevel().ordinal());
                }
                break;
            case plan:
                // The plan map is keyed by the seats value; the null and containsKey checks ensure
                // the cast below is applied to an existing entry.
                if (item.getSeats() != null && LicenseSession.getPlanDetailsById().containsKey(item.getSeats())) {
                    PlanDetails plan = (PlanDetails) LicenseSession.getPlanDetailsById().get(item.getSeats());
                    if (plan.getDescription() != null) {
                        holder.typeText.setText(plan.getDescription());
                    }
                }
                break;
            case userPackage:
                holder.typeText.setText(PowerPanelUtils.getPlanName(item.getPackageType(), context));
                break;
        }
        // The expiry time is treated as epoch milliseconds when wrapped in a Date.
        if (item.getExpiryTime() != null) {
            holder.dateText.setText(PowerPanelUtils.dateFormat.format(new Date(item.getExpiryTime())));
        }
        // Plan name and formatted price are joined with no separator, e.g. "Pro" and 9.5 give
        // "Pro" followed by decimalFormat's rendering of 9.5; with both null the text is set to
        // empty.
        String price = "";
        if (item.getPlanName() != null) {
            price = item.getPlanName();
        }
        if (item.getPrice() != null) {
            price += PowerPanelUtils.decimalFormat.format(item.getPrice());
        }
        holder.priceText.setText(price);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
