/*
 * Shows a fixed list of text options with a check mark on the current choice. The current choice
 * is the position stored as the count in LicenseSession's device info. Tapping a row stores that
 * position as the count, enables the setting for any position above zero, and leaves the screen
 * through the activity's back handling.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.List;

public class SecurityListAdapter extends RecyclerView.Adapter<SecurityListAdapter.SecurityHolder> {

    /**
     * Option labels in display order; a label's position is the value saved as the count.
     */
    private List<String> securityItems;
    private Activity activity;

    public SecurityListAdapter(List<String> securityItems, Activity activity) {
        this.securityItems = securityItems;
        this.activity = activity;
    }

    public static class SecurityHolder extends RecyclerView.ViewHolder {

        public RelativeLayout listLayout;
        public TextView nameText;
        public ImageView checkImage;

        public SecurityHolder(View view) {
            super(view);
            listLayout = view.findViewById(R.id.listLayout);
            nameText = view.findViewById(R.id.nameText);
            checkImage = view.findViewById(R.id.checkImage);
        }
    }

    @Override
    public SecurityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.security_list_adapter, parent,false);
        return new SecurityHolder(view);
    }

    @Override
    public void onBindViewHolder(SecurityHolder holder, final int position) {
        holder.nameText.setText(securityItems.get(position));
        // The count doubles as the selected index; a count outside 0 to size minus 1 shows no
        // check mark on any row.
        holder.checkImage.setVisibility(LicenseSession.getDeviceInfo().getCount() == position ? View.VISIBLE : View.GONE);
        holder.listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any entry after the first one turns security on
                LicenseSession.getDeviceInfo().setCount(position);
                LicenseSession.getDeviceInfo().setEnabled(position > 0);
                // The screen is closed right after saving, so the list is not rebound to move the
                // check mark.
                activity.onBackPressed();
            }
        });
    }

    @Override
    public int getItemCount() {
        return securityItems.size();
    }
}
