/*
 * Displays a list of PlanDetails as selectable rows in a RecyclerView, where at most one plan is
 * marked as chosen through the static selectedPlan, matched by plan id. Each bind colors a row's
 * border and body, fills its name and node-limit texts, and shows either an expiry date for the
 * chosen row or a remaining-days count for the others. A row click repaints every remembered
 * holder directly. It then stores the plan and calls notifyDataSetChanged, so all visible rows are
 * bound again against the new selection.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.PlanDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {
    private List<PlanDetails> plans;
    private Context context;
    private Activity activity;
    /**
     * Static, so the choice outlives this adapter and is seen by every PlanAdapter instance. Rows
     * compare against it by getPlanId(), so its id must not be null once it is set.
     */
    public static PlanDetails selectedPlan;
    /**
     * Every holder this adapter binds is kept here once, so a click can reset the other rows
     * directly.
     */
    public List<PlanViewHolder> holders = new ArrayList<>();

    public PlanAdapter(List<PlanDetails> plans, Context context, Activity activity) {
        this.plans = plans;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // plans must not be null. The constructor keeps the caller's list itself, so the caller's
        // changes to it show up only after a notify call.
        return plans.size();
    }

    public static class PlanViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView nodeText;
        public TextView expireText;
        public ImageView selectRadio;
        public LinearLayout itemLayout;
        public LinearLayout borderLayout;

        /**
         * Each child is looked up once here so binds don't search the view tree again. The layout
         * inflated in onCreateViewHolder must hold all six ids, or the matching fields stay null.
         */
        public PlanViewHolder(View itemView) {
            super(itemView);
            borderLayout = itemView.findViewById(R.id.listBorder);
            itemLayout = itemView.findViewById(R.id.listLayout);
            nameText = itemView.findViewById(R.id.nameText);
            nodeText = itemView.findViewById(R.id.nodeText);
            expireText = itemView.findViewById(R.id.expireText);
            selectRadio = itemView.findViewById(R.id.selectRadio);
        }
    }

    @Override
    public void onBindViewHolder(final PlanViewHolder holder, int position) {
        final PlanDetails plan = plans.get(position);
        // This value sets the radio icon and picks the expiry text; the two color calls below
        // repeat the same test inline.
        final boolean selected = selectedPlan != null && selectedPlan.getPlanId().equals(plan.getPlanId());
        // The shape is reset from the resource on every bind. mutate() gives this view its own
        // drawable state, so setColor does not recolor other views that use corner_radius_10.
        holder.borderLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) holder.borderLayout.getBackground().mutate()).setColor(selectedPlan != null && selectedPlan.getPlanId().equals(plan.getPlanId()) ? Color.parseColor("#218bfe") : context.getResources().getColor(R.color.transparent));
        holder.itemLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) holder.itemLayout.getBackground().mutate()).setColor(selectedPlan != null && selectedPlan.getPlanId().equals(plan.getPlanId()) ? Color.parseColor("#e9effd") : context.getResources().getColor(R.color.colorWhite));
        holder.nameText.setText(plan.getDescription());
        // The node-limit label takes its number from getTrialDays().
        holder.nodeText.setText(context.getResources().getString(R.string.node_limit) + " : " + plan.getTrialDays());
        // When getSortOrder() is null, expireText is not written, so the row keeps whatever text
        // it had.
        if (plan.getSortOrder() != null) {
            if (selected) {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                // getSortOrder() is taken as a day count from now. With 30, the text shows the
                // date thirty days after today, formatted by PowerPanelUtils.dateFormat.
                c.add(Calendar.DATE, plan.getSortOrder());
                Date expireDate = c.getTime();
                holder.expireText.setText(context.getResources().getString(R.string.expire_date) + " : " + com.selletra.powerpanellibrary.PowerPanelUtils.dateFormat.format(expireDate));
            } else {
                holder.expireText.setText(context.getResources().getString(R.string.remaining_days) + " : " + plan.getSortOrder());
            }
        }
        holder.selectRadio.setImageResource(selected ? R.drawable.btn_radio_active_blue : R.drawable.btn_radio);
        // Each bind replaces the previous listener with one that captures this bind's plan, so a
        // recycled holder selects the plan it now shows.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset every other bound row before highlighting this one
                for (PlanViewHolder viewHolder : holders) {
                    // Rows are compared by holder identity, not by plan. Holders still in the list
                    // are repainted even when they are scrolled out of view.
                    if (holder != viewHolder) {
                        viewHolder.selectRadio.setImageResource(R.drawable.btn_radio);
                        viewHolder.borderLayout.setBackgroundResource(R.drawable.corner_radius_10);
                        ((GradientDrawable) viewHolder.borderLayout.getBackground().mutate()).setColor(context.getResources().getColor(R.color.transparent));
                        viewHolder.itemLayout.setBackgroundResource(R.drawable.corner_radius_10);
                        ((GradientDrawable) viewHolder.itemLayout.getBackground().mutate()).setColor(context.getResources().getColor(R.color.colorWhite));
                    }
                }
                // This row is painted at once, so the choice shows before the rebind that
                // notifyDataSetChanged schedules.
                holder.selectRadio.setImageResource(R.drawable.btn_radio_active_blue);
                holder.borderLayout.setBackgroundResource(R.drawable.corner_radius_10);
                ((GradientDrawable) holder.borderLayout.getBackground().mutate()).setColor(Color.parseColor("#218bfe"));
                holder.itemLayout.setBackgroundResource(R.drawable.corner_radius_10);
                ((GradientDrawable) holder.itemLayout.getBackground().mutate()).setColor(Color.parseColor("#e9effd"));
                // This is stored last; the binds read it to color rows and set their expiry
                // texts, and the rows are bound again so the date moves to this one.
                selectedPlan = plan;
                notifyDataSetChanged();
            }
        });
        // The contains check keeps each holder in the list once. The list only grows, so its size
        // is bounded by the number of holders RecyclerView creates.
        if (!holders.contains(holder))
            holders.add(holder);
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_setting_adapter, parent, false);
        PlanViewHolder viewHolder = new PlanViewHolder(view);
        return viewHolder;
    }
}
