/*
 * Shows a list of network entries by title. Every row except the last opens a flow for that entry,
 * and the last row always opens WifiOthersActivity. Tapping a listed row stores its DisplayConfig
 * through LicenseSession.setDeviceInfo before the next activity starts. Enabled entries go to
 * WifiPasswordActivity and the rest go straight to a connect activity. isCloudConnector chooses
 * the cloud or plain connect screen and is passed on as an extra.
 */
package com.selletra.pppe;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.DisplayConfig;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiListViewHolder> {
    private List<DisplayConfig> wifiList;
    private Context context;
    /**
     * Stays false when the two-argument constructor is used.
     */
    private boolean isCloudConnector = false;
    public WifiListAdapter(List<DisplayConfig> wifiList, Context context) {
        this.wifiList = wifiList;
        this.context = context;
    }
    public WifiListAdapter(List<DisplayConfig> wifiList, Context context, boolean isCloudConnector) {
        this.wifiList = wifiList;
        this.context = context;
        this.isCloudConnector = isCloudConnector;
    }

    @Override
    public int getItemCount() {
        return wifiList.size();
    }

    @Override
    public void onBindViewHolder(WifiListViewHolder holder, final int position) {
        final DisplayConfig item = wifiList.get(position);

        holder.nameText.setText(item.getTitle());
        // The last row hides the icon; with 4 entries, rows 0 to 2 show it and row 3 does not.
        holder.wifiImage.setVisibility((position < wifiList.size() - 1 ? View.VISIBLE : View.GONE));
        holder.listLayout.setOnClickListener((v) -> {
            Intent intent = new Intent();
            // Uses the same last-row test as the icon, so the row without an icon is exactly the
            // one that opens WifiOthersActivity.
            if (position < wifiList.size() - 1) {
                // The chosen entry is stored in the session before navigating, so the next screen
                // does not need it passed as an extra.
                LicenseSession.setDeviceInfo(item);
                if (item.isEnabled()) {
                    intent.putExtra("isCloudConnector", isCloudConnector);
                    intent.setClass(v.getContext(), WifiPasswordActivity.class);
                } else {
                    intent.setClass(v.getContext(), isCloudConnector ? CloudConnectWifi2Activity.class : ConnectWifi2Activity.class);
                }
            } else {
                intent.putExtra("isCloudConnector", isCloudConnector);
                intent.setClass(v.getContext(), WifiOthersActivity.class);
            }
            // The activity is started through the adapter's context rather than the tapped view's
            // context.
            context.startActivity(intent);
        });
    }

    @Override
    public WifiListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_list_adapter, parent, false);
        WifiListViewHolder holder = new WifiListViewHolder(view);
        return holder;
    }

    public static class WifiListViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout listLayout;
        public TextView nameText;
        public ImageView wifiImage;
        public WifiListViewHolder(View itemView) {
            super(itemView);

            listLayout = itemView.findViewById(R.id.listLayout);
            nameText = itemView.findViewById(R.id.nameText);
            wifiImage = itemView.findViewById(R.id.wifiImage);
        }
    }
}
