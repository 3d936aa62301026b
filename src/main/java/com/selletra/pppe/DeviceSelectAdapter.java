/*
 * Binds user profiles to rows showing the email and a tick, where the tick means the profile's
 * display name is in the serial collection of the product group currently held in LicenseSession.
 * Taps edit that session group's collection directly, so the selection lives in the session and
 * not in this adapter. Active profiles are drawn in a different text colour and ignore taps.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
 * Lists user profiles. Tapping an inactive one toggles its display name in the current product
 * group's serials.
 */
public class DeviceSelectAdapter extends RecyclerView.Adapter<DeviceSelectAdapter.DeviceViewHolder> {

    private List<UserProfile> devices;

    private Activity activity;
    private Context context;

    public DeviceSelectAdapter(List<UserProfile> devices, Context context, Activity activity){
        this.devices = devices;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {

        // final so the listener captures this bind's profile and not one from a later bind.
        final UserProfile device = devices.get(position);

        // The toggle reads the tick image's visibility, not the serial set. Bind sets that
        // visibility from the serials, so the two agree on every fresh bind.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a session group, or for an active profile, the tap does nothing.
                if (LicenseSession.getProductGroup() != null && !device.isActive()) {

                    if (holder.checkImage.getVisibility() == View.VISIBLE) {
                        // Serials are matched by display name even though the row shows the email;
                        // add, remove and the bind check all have to use the same key.
                        LicenseSession.getProductGroup().getDeviceSerials().remove(device.getDisplayName());
                        holder.checkImage.setVisibility(View.GONE);
                    }
                    else {
                        LicenseSession.getProductGroup().getDeviceSerials().add(device.getDisplayName());
                        holder.checkImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        holder.nameText.setText(device.getEmail());
        // The colour marks active profiles, which the listener refuses to toggle.
        holder.nameText.setTextColor(Color.parseColor(device.isActive() ? "#999999" : "#333333"));

        // With no group in the session every row shows as unselected.
        boolean isSelected = LicenseSession.getProductGroup() != null ?
                LicenseSession.getProductGroup().getDeviceSerials().contains(device.getDisplayName()) :
                        false;

        // Set in both cases because a recycled holder may still show the tick of the row it held
        // before.
        holder.checkImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_device_list_adapter, parent, false);
        DeviceViewHolder vh = new DeviceViewHolder(v);
        return vh;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout layout;
        public TextView nameText;
        public ImageView checkImage;

        public DeviceViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.listLayout);
            nameText = v.findViewById(R.id.listName);
            checkImage = v.findViewById(R.id.checkImage);
        }
    }
}
