/*
 * Shows a list of UserProfile rows, each with its email and a check mark, so the user can pick
 * which devices belong to LicenseSession's current product model. The check mark is drawn from the
 * model's device id collection each time a row is bound. A tap adds or removes that row's access
 * level in the same shared collection in place, so the change is seen at once by other code that
 * reads the current product model.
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

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.List;

/**
 * Lists devices with a check mark on those whose access level is in the current product model's
 * device ids. Tapping a row toggles that membership.
 */
public class DeviceSelectAdapter2 extends RecyclerView.Adapter<DeviceSelectAdapter2.DeviceViewHolder> {

    /**
     * Looks up the row's three views once per inflated row, so each rebind reuses them without
     * searching the layout again.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout listLayout;
        public TextView nameView;
        public ImageView checkView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            listLayout = itemView.findViewById(R.id.listLayout);
            nameView = itemView.findViewById(R.id.listName);
            checkView = itemView.findViewById(R.id.checkImage);
        }
    }

    /**
     * Stores the reference passed in, so getItemCount and onBindViewHolder see the caller's
     * current list each time they read it.
     */
    private List<UserProfile> devices;
    private Context context;
    private Activity activity;

    public DeviceSelectAdapter2(List<UserProfile> devices, Context context, Activity activity) {
        this.devices = devices;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_device_list_adapter, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // A new listener is set on every bind. A recycled holder's click therefore always acts on
        // the device it was last bound to.
        UserProfile device = devices.get(position);
        holder.listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no product model set, a tap changes nothing.
                if (LicenseSession.getProductModel() != null) {
                    // The toggle follows the check mark's visibility, so the mark must match the
                    // device ids. onBindViewHolder sets it from them each time a row is bound.
                    if (holder.checkView.getVisibility() == View.VISIBLE) {
                        // Boxing the access level picks remove(Object). On a List this removes the
                        // value instead of treating the access level as an index.
                        LicenseSession.getProductModel().getDeviceIds().remove(Integer.valueOf(device.getAccessLevel()));
                        holder.checkView.setVisibility(View.GONE);
                    } else {
                        LicenseSession.getProductModel().getDeviceIds().add(device.getAccessLevel());
                        holder.checkView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        holder.nameView.setText(device.getEmail());
        // Set on every bind because holders are reused. Without this, a recycled row would keep
        // the previous device's mark.
        holder.checkView.setVisibility(LicenseSession.getProductModel().getDeviceIds().contains(device.getAccessLevel()) ? View.VISIBLE : View.GONE);
    }
}
