/*
 * Shows each product group as a row with its name and a slash-joined list of localized labels for
 * its alert levels, and opens AddOrUpdateAlertActivity when a row is tapped. The tapped group is
 * passed through LicenseSession.setProductGroup rather than intent extras, so the opened screen
 * has to read it from the session. Binding runs inside a catch-all, so an exception while binding
 * one row leaves that row partly bound instead of stopping the list.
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

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductGroup;
import com.selletra.powerpanellibrary.model.StatusLevel;

import java.util.List;

public class AlertSettingAdapter extends RecyclerView.Adapter<AlertSettingAdapter.AlertViewHolder> {

    private List<ProductGroup> items;

    private Context context;
    private Activity activity;

    /**
     * The list is kept by reference, so after the caller changes it the caller must notify the
     * adapter before the rows change.
     */
    public AlertSettingAdapter(List<ProductGroup> items, Context context, Activity activity){
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, final int position) {

        try {

            // final so the click listener below captures this row's group.
            final ProductGroup group = items.get(position);

            holder.nameText.setText(group.getName());

            String alerts = "";

            // Labels are appended in the order getAlertLevels returns them, and "/" is put in only
            // once alerts already holds text. Example: [warning, critical] gives "<warning
            // label>/<critical label>"; an empty list gives an empty line.
            for (StatusLevel state : group.getAlertLevels()) {

                String split = alerts.isEmpty() ? "" : "/";

                switch (state) {
                    case normal:
                        alerts += split + context.getResources().getString(R.string.info_event);
                        break;
                    case warning:
                        alerts += split + context.getResources().getString(R.string.warning_event);
                        break;
                    case critical:
                        alerts += split + context.getResources().getString(R.string.critical_event);
                        break;
                    case offline:
                        alerts += split + context.getResources().getString(R.string.offline_event);
                        break;
                    case hardware:
                        alerts += split + context.getResources().getString(R.string.hardware_status_event);
                        break;
                    // A level with no label adds only the separator, so [normal, X] ends in a bare
                    // "/", while an X at the start adds nothing.
                    default:
                        alerts += split;
                        break;
                }
            }

            holder.alertText.setText(alerts);

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With no activity, or one already finishing, the tap is ignored instead of
                    // starting a screen from it.
                    if (activity != null && !activity.isFinishing()) {

                        // Must be set before startActivity so the new screen finds the group.
                        LicenseSession.setProductGroup(group);

                        Intent intent = new Intent();
                        intent.setClass(context, AddOrUpdateAlertActivity.class);
                        activity.startActivity(intent);
                    }
                }
            });
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_setting_list_adapter, parent, false);
        AlertViewHolder vh = new AlertViewHolder(v);
        return vh;
    }

    public static class AlertViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout layout;
        public TextView nameText;
        public TextView alertText;

        public AlertViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.listLayout);
            nameText = v.findViewById(R.id.nameText);
            alertText = v.findViewById(R.id.alertText);
        }
    }
}
