/*
 * Binds each ProductModel's name to a text_list_adapter row and hands the tapped group to the next
 * screen through static session state rather than intent extras.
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
import com.selletra.powerpanellibrary.model.ProductModel;

import java.util.List;

/**
 * The dashboard's group list. Tapping a group stores it in LicenseSession and opens
 * GroupDeviceActivity, which reads it from there.
 */
public class GroupListAdapter2 extends RecyclerView.Adapter<GroupListAdapter2.GroupViewHolder> {

    /**
     * Held by reference, not copied; a caller that changes it must notify the adapter itself.
     */
    private List<ProductModel> groups;
    private Context context;
    private Activity activity;

    public GroupListAdapter2(List<ProductModel> groups, Context context, Activity activity) {
        this.groups = groups;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        final ProductModel group = groups.get(position);
        holder.nameText.setText(group.getName());
        // The listener is replaced on every bind and captures this position's group, so a recycled
        // row opens the group it now shows.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before startActivity, because GroupDeviceActivity reads the group back
                // from LicenseSession; a later tap overwrites it.
                LicenseSession.setProductModel(group);
                // The context only names the target class; the activity performs the start.
                Intent intent = new Intent();
                intent.setClass(context, GroupDeviceActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_list_adapter, parent, false);
        return new GroupViewHolder(v);
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public RelativeLayout layout;

        public GroupViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.listName);
            layout = v.findViewById(R.id.listLayout);
        }
    }
}
