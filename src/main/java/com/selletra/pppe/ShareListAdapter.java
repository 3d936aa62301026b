/*
 * Binds a list of ShareInfo records into RecyclerView rows inflated from share_list_adapter.
 * onCreateViewHolder inflates a row, and ShareViewHolder looks up its four views once.
 * onBindViewHolder then fills those views from the item at the given position: the item's status
 * picks the badge colour and state label, and the name supplies the badge letter. The list is held
 * by reference, so the adapter sees the caller's list as it stands at each call.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.ShareInfo;

import java.util.List;

/**
 * One row per ShareInfo, showing the name, its first letter in a badge coloured by share state,
 * and the state label.
 */
public class ShareListAdapter extends RecyclerView.Adapter<ShareListAdapter.ShareViewHolder> {

    /**
     * Row source; getItemCount and onBindViewHolder both index into it, so valid positions run
     * from 0 to its size minus one.
     */
    private List<ShareInfo> items;
    /**
     * Used to look up the state label strings and passed on to the rounded-background helper.
     */
    private Context context;
    private Activity activity;

    public static class ShareViewHolder extends RecyclerView.ViewHolder {

        public TextView nameFirst;
        public TextView userName;
        public TextView shareState;
        public RelativeLayout listLayout;

        public ShareViewHolder(View v) {
            super(v);

            // Views are resolved once per inflated row and reused each time the holder is rebound
            // to another item.
            nameFirst = v.findViewById(R.id.nameFirst);
            userName = v.findViewById(R.id.userName);
            shareState = v.findViewById(R.id.shareState);
            listLayout = v.findViewById(R.id.listLayout);
        }
    }

    public ShareListAdapter(List<ShareInfo> items, Context context, Activity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row root's layout params are honoured.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.share_list_adapter, parent, false);
        return new ShareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, final int position) {

        final ShareInfo item = items.get(position);
        final TextView nameFirst = holder.nameFirst;
        final TextView userName = holder.userName;
        final TextView shareState = holder.shareState;

        // With no status, the badge background and the state label keep whatever they last showed.
        if (item.getStatus() != null) {
            // White is the fallback for any status not matched below, and in that case the state
            // label is not changed.
            int state_color = Color.parseColor("#ffffff");

            switch (item.getStatus())
            { 
                case waiting:
                    state_color = Color.parseColor("#6c757d");
                    shareState.setText(context.getResources().getString(R.string.waiting_license));
                    break;
                case accepted:
                    state_color = Color.parseColor("#28a745");
                    shareState.setText(context.getResources().getString(R.string.accepted_share));
                    break;
                case rejected:
                    state_color = Color.parseColor("#dc3545");
                    shareState.setText(context.getResources().getString(R.string.rejected_share));
                    break;
                default:
                    break;
            }

            // Runs for every non-null status, so an unmatched status still gets a white badge.
            PowerPanelUtils.applyRoundedBackground(nameFirst, state_color, 0, 17, context);
        }

        // An empty name leaves both name fields unchanged; otherwise the badge shows only the
        // first character, so "Sam" gives "S".
        if (!item.getName().isEmpty()) {
            userName.setText(item.getName());
            nameFirst.setText(item.getName().substring(0, 1));
        }
    }
}
