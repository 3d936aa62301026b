/*
 * Lists profile bundles as rows with a device image, the profile's email and, when the bundle has
 * share entries, their names joined with commas. Images come from PowerPanelUtils.bitmapCache
 * keyed by the profile's address, or are loaded on a new thread by DeviceImageLoader with a
 * default drawable. Tapping a restricted profile stores the bundle with
 * LicenseSession.setShareBundle and opens ShareListActivity, which reads it from the session; any
 * other profile gets a modal dialog with the share trial text. Bundles without a profile get no
 * binding here.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.DeviceImageLoader;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProfileBundle;
import com.selletra.powerpanellibrary.model.ShareInfo;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.List;

public class ShareListAdapter2 extends RecyclerView.Adapter<ShareListAdapter2.ShareViewHolder> {

    private List<ProfileBundle> items;

    private Context context;
    private Activity activity;

    public ShareListAdapter2(List<ProfileBundle> items, Context context, Activity activity){
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    /**
     * A cache hit sets the bitmap at once; a miss starts a new thread on every bind, even for an
     * address already being loaded.
     */
    private void loadDeviceImage(ImageView imageView, UserProfile profile) {

        if (PowerPanelUtils.bitmapCache
                .containsKey(profile.getAddress())) {
            imageView.setImageBitmap(PowerPanelUtils.bitmapCache
                    .get(profile.getAddress()));
        } else {
            Thread thread = new Thread(new DeviceImageLoader(context, activity, imageView, profile, R.drawable.dashboard_default_device));
            thread.start();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {

        final ProfileBundle bundle = items.get(position);

        RelativeLayout layout = holder.layout;
        ImageView deviceImage = holder.deviceImage;
        TextView deviceName = holder.deviceName;
        LinearLayout usersLayout = holder.usersLayout;
        TextView shareUsers = holder.shareUsers;

        if (bundle.getProfile() != null) {

            final UserProfile profile = bundle.getProfile();

            loadDeviceImage(deviceImage, profile);
            deviceName.setText(profile.getEmail());

            // The users area is hidden when the bundle has no share entries.
            if (!bundle.getItems().isEmpty()) {

                usersLayout.setVisibility(View.VISIBLE);

                String users = "";

                    // Example: names ["A", "B"] give "A, B"; a single name gets no comma.
                    for (ShareInfo user : bundle.getItems()) {
                        if (!users.isEmpty()) {
                            users += ", ";
                        }

                        users += user.getName();
                    }

                shareUsers.setText(users);
            }
            else {
                usersLayout.setVisibility(View.GONE);
            }

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only restricted profiles reach the share list; others see the trial dialog.
                    if (profile.isRestricted()) {
                        // Set before the screen starts so it finds the bundle.
                        LicenseSession.setShareBundle(bundle);
                        Intent intent = new Intent();
                        intent.setClass(context, ShareListActivity.class);
                        // Started from context rather than activity, so context must be an
                        // Activity; Android needs FLAG_ACTIVITY_NEW_TASK to start from any other
                        // context, and it is not set here.
                        context.startActivity(intent);
                    } else {
                        // Click handlers already run on the UI thread, so runOnUiThread runs the
                        // dialog code immediately.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(context.getResources().getString(R.string.share_trial_body))
                                        .setTitle(context.getResources().getString(R.string.share_trial_title));

                                // The handler is empty because AlertDialog closes itself when a
                                // button is pressed.
                                builder.setPositiveButton(context.getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                Dialog dialog = builder.create();
                                // Touches outside don't close it; OK and the back button still do.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.to_share_list_adapter, parent, false);
        ShareViewHolder vh = new ShareViewHolder(v);
        return vh;
    }

    public static class ShareViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout layout;
        public ImageView deviceImage;
        public TextView deviceName;
        public LinearLayout usersLayout;
        public TextView shareUsers;

        public ShareViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.listLayout);
            deviceImage = v.findViewById(R.id.deviceImage);
            deviceName = v.findViewById(R.id.deviceName);
            usersLayout = v.findViewById(R.id.usersLayout);
            shareUsers = v.findViewById(R.id.shareUsers);
        }
    }
}
