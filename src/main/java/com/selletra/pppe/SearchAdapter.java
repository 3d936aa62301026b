/*
 * Lists search results by email; a tap makes that profile the default product and opens
 * StatusActivity. Before switching, the click handler compares the current default product's
 * display name with the tapped one. When they differ, or the current name is empty, it clears the
 * cached product id and last sync time. It then turns device status on, calls
 * startDeviceStatusTimer and sends the default product request. Finally it starts StatusActivity
 * with the boolean extra fromSearch set to true.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {

    private List<UserProfile> searches;
    private Context context;
    private Activity activity;

    public SearchAdapter(List<UserProfile> searches, Context context, Activity activity) {
        this.searches = searches;
        this.context = context;
        this.activity = activity;
    }

    public static class SearchHolder extends RecyclerView.ViewHolder {

        public TextView searchName;
        public RelativeLayout searchLayout;

        public SearchHolder(View view) {
            super(view);
            searchName = view.findViewById(R.id.searchName);
            searchLayout = view.findViewById(R.id.searchLayout);
        }
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_adapter, parent, false);
        return new SearchHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchHolder holder, int position) {
        // Final so the click listener captures the profile bound at this position.
        final UserProfile search = searches.get(position);
        final TextView searchName = holder.searchName;
        final RelativeLayout searchLayout = holder.searchLayout;

        searchName.setText(search.getEmail());
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the window token of the view that currently has focus
                // in the activity.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                // Reset the cached product state when switching to another device
                if (LicenseSession.getDefaultProduct().getDisplayName().isEmpty() || ! LicenseSession.getDefaultProduct().getDisplayName().equals(search.getDisplayName())) {
                    LicenseSession.setProductId(null);
                    LicenseSession.setLastSyncTime(0L);
                }
                LicenseSession.setDefaultProduct(search);
                // The flag is set before the timer is started and the product request is sent.
                PowerPanelUtils.deviceStatusEnabled = true;
                PowerPanelUtils.startDeviceStatusTimer(context);
                PowerPanelUtils.sendDefaultProductRequest(context, true);

                Intent intent = new Intent();
                intent.putExtra("fromSearch", true);
                intent.setClass(context, StatusActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return searches.size();
    }
}
