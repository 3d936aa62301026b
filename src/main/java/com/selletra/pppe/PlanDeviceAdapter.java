/*
 * Shows device profiles that can be attached to the plan held in the static
 * PlanAdapter.selectedPlan. A device counts as attached when its access level is in that plan's
 * supported-regions list. Tapping a row toggles it in that list, with additions capped by the
 * plan's trial-days value, then sends a local "planDevice" broadcast. Rows take their look from
 * both list membership and the profile's score. Device images come from the shared bitmap cache or
 * a background loader thread.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.DeviceImageLoader;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.PlanDetails;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlanDeviceAdapter extends RecyclerView.Adapter<PlanDeviceAdapter.PlanDeviceHolder> {

    /**
     * Profiles shown one per row; positions index this list directly.
     */
    private List<UserProfile> plans;
    private Context context;
    private Activity activity;

    public PlanDeviceAdapter(List<UserProfile> plans, Context context, Activity activity) {
        this.plans = plans;
        this.context = context;
        this.activity = activity;
    }

    public static class PlanDeviceHolder extends RecyclerView.ViewHolder {

        public LinearLayout listBorder;
        public RelativeLayout listLayout;
        public ImageView deviceImage;
        public LinearLayout detailLayout;
        public TextView nameText;
        public TextView activateText;
        public TextView trailText;
        public TextView dateText;
        public ImageView selectRadio;

        public PlanDeviceHolder(View view) {
            super(view);
            listBorder = view.findViewById(R.id.listBorder);
            listLayout = view.findViewById(R.id.listLayout);
            deviceImage = view.findViewById(R.id.deviceImage);
            detailLayout = view.findViewById(R.id.detailLayout);
            nameText = view.findViewById(R.id.nameText);
            activateText = view.findViewById(R.id.activateText);
            trailText = view.findViewById(R.id.trailText);
            dateText = view.findViewById(R.id.dateText);
            selectRadio = view.findViewById(R.id.selectRadio);
        }
    }

    @Override
    public PlanDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_device_adapter, parent, false);
        PlanDeviceHolder holder = new PlanDeviceHolder(view);
        // Badge backgrounds are set once per holder; mutate() gives each view its own drawable
        // state, so recoloring one badge does not recolor others built from the same resource.
        holder.activateText.setBackgroundResource(R.drawable.corner_radius_2_5);
        ((GradientDrawable) holder.activateText.getBackground().mutate()).setColor(Color.parseColor("#007aff"));
        holder.trailText.setBackgroundResource(R.drawable.corner_radius_2_5);
        ((GradientDrawable) holder.trailText.getBackground().mutate()).setColor(Color.parseColor("#666666"));
        return holder;
    }

    @Override
    public void onBindViewHolder(final PlanDeviceHolder holder, final int position) {
        final UserProfile plan = plans.get(position);
        // Read on every bind from the static field shared with PlanAdapter; with no plan chosen
        // the method returns before any view is set.
        final PlanDetails selected = PlanAdapter.selectedPlan;
        if (selected == null) {
            return;
        }
        // A row is highlighted when the device is already in the plan's list or it has a score;
        // e.g. a device not in the list with score 30 is highlighted with the trial badge, but its
        // radio stays empty.
        boolean select = selected.getSupportedRegions().contains(plan.getAccessLevel()) || plan.getScore() != null;
        loadDeviceImage(holder.deviceImage, plan);
        holder.nameText.setText(plan.getEmail());
        holder.dateText.setText(plan.getScore() == null ? "" : PowerPanelUtils.dateFormat.format(plan.getScore()));
        // The score is used as a day count added to today, so score 30 shows the date thirty days
        // from now; Calendar.add rolls over month ends.
        if (plan.getScore() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_MONTH, plan.getScore());
            Date date = calendar.getTime();
            holder.dateText.setText(PowerPanelUtils.dateFormat.format(date));
        }
        else {
            holder.dateText.setText("");
        }
        // The activate badge follows the highlight, while the trail badge depends only on whether
        // a score exists.
        holder.activateText.setVisibility(select ? View.VISIBLE : View.GONE);
        holder.trailText.setVisibility(plan.getScore() == null ? View.GONE : View.VISIBLE);
        holder.listBorder.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) holder.listBorder.getBackground().mutate()).setColor(select ? Color.parseColor("#218bfe") : context.getResources().getColor(R.color.transparent));
        holder.listLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) holder.listLayout.getBackground().mutate()).setColor(select ? Color.parseColor("#e9effd") : context.getResources().getColor(R.color.colorWhite));
        holder.listLayout.setAlpha(select ? 1 : 0.3F);
        // The radio reflects only list membership, not the score, unlike the highlight.
        holder.selectRadio.setImageResource(selected.getSupportedRegions().contains(plan.getAccessLevel()) ? R.drawable.btn_radio_active_blue : R.drawable.btn_radio);
        holder.listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle the device; a new one is only added while the plan still has room for it
                if (selected.getSupportedRegions().contains(plan.getAccessLevel())) {
                    // Integer.valueOf selects List.remove(Object), so the access level value is
                    // removed; with a plain int, access level 3 would remove whatever sits at
                    // index 3.
                    selected.getSupportedRegions().remove(Integer.valueOf(plan.getAccessLevel()));
                    holder.selectRadio.setImageResource(R.drawable.btn_radio);
                    // Scored devices keep their highlight after being unchecked, matching the bind
                    // rule where a score alone highlights the row; only the radio changes for
                    // them.
                    if (plan.getScore() == null) {
                        holder.listBorder.setBackgroundResource(R.drawable.corner_radius_10);
                        ((GradientDrawable) holder.listBorder.getBackground().mutate()).setColor(context.getResources().getColor(R.color.transparent));
                        holder.listLayout.setBackgroundResource(R.drawable.corner_radius_10);
                        ((GradientDrawable) holder.listLayout.getBackground().mutate()).setColor(context.getResources().getColor(R.color.colorWhite));
                        holder.listLayout.setAlpha(0.3F);
                        holder.activateText.setVisibility(View.GONE);
                    }
                } else if (selected.getSupportedRegions().size() < selected.getTrialDays()) {
                    selected.getSupportedRegions().add(Integer.valueOf(plan.getAccessLevel()));
                    holder.selectRadio.setImageResource(R.drawable.btn_radio_active_blue);
                    holder.activateText.setVisibility(View.VISIBLE);
                    holder.listBorder.setBackgroundResource(R.drawable.corner_radius_10);
                    ((GradientDrawable) holder.listBorder.getBackground().mutate()).setColor(Color.parseColor("#218bfe"));
                    holder.listLayout.setBackgroundResource(R.drawable.corner_radius_10);
                    ((GradientDrawable) holder.listLayout.getBackground().mutate()).setColor(Color.parseColor("#e9effd"));
                    holder.listLayout.setAlpha(1F);
                }
                // Let the screen know the device selection changed
                Intent intent = new Intent("planDevice");
                // Sent after every tap, including one blocked by the cap, and the intent carries
                // no extras, so receivers learn only that a tap happened.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Cache hits set the bitmap at once by the profile's address; a miss starts a new
     * DeviceImageLoader thread on each bind, passing the default device drawable.
     */
    private void loadDeviceImage(ImageView imageView, UserProfile searchDatum) {
        if (PowerPanelUtils.bitmapCache.containsKey(searchDatum.getAddress())) {
            imageView.setImageBitmap(PowerPanelUtils.bitmapCache.get(searchDatum.getAddress()));
        } else {
            new Thread(new DeviceImageLoader(context, activity, imageView, searchDatum, R.drawable.dashboard_default_device)).start();
        }
    }
}
