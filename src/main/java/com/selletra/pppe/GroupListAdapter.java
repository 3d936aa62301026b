/*
 * Lists product models by name and, when one is tapped, asks the server to add the session's
 * default product to that group. The tap first broadcasts a local "selectGroup" intent with action
 * 0, then a background thread builds premium and non-premium id lists from the default product
 * plus the group's existing devices, calls requestApi(24), and reads a boolean "result" from the
 * JSON reply. On success the default product's access level is appended to the model's device ids,
 * and a second "selectGroup" broadcast carries action 1 for success or 2 for failure, plus that
 * access level as "dcode". With no OTP code in LicenseSession only the action 0 broadcast is sent.
 */
package com.selletra.pppe;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductModel;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {

    private List<ProductModel> items;

    private Context context;

    public GroupListAdapter(List<ProductModel> items, Context context){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {

        // final so the click listener uses this row's model.
        final ProductModel model = items.get(position);

        String name = model.getName();
        RelativeLayout layout = holder.layout;

        holder.nameText.setText(name);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Action 0 goes out on the UI thread before any network work, so receivers learn
                // of the tap at once and get action 1 or 2 later.
                Intent intent = new Intent("selectGroup");
                intent.putExtra("action", 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // A new thread is started per tap; the model's device list is also changed from
                // this thread, not the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (LicenseSession.getOtpCode() != null) {

                            ApiClient client = new ApiClient(context);

                            // Must be non-null whenever an OTP code is set; its access level both
                            // seeds one list and is the id being added.
                            UserProfile profile = LicenseSession.getDefaultProduct();

                            String noPremiumLevels;
                            String premiumLevels;

                            // A subscribed default product starts the premium list, otherwise the
                            // non-premium list; the other starts empty so the comma checks below
                            // add no leading comma.
                            if (profile.isSubscribed()) {
                                premiumLevels = Integer.toString(profile.getAccessLevel());
                                noPremiumLevels = "";
                            }
                            else {
                                premiumLevels = "";
                                noPremiumLevels = Integer.toString(profile.getAccessLevel());
                            }

                            // Levels missing from getProductsById are skipped. Example: default
                            // level 5 is subscribed; device ids [2, 3], where 2 is subscribed and 3 is
                            // not. That gives premium "5,2" and non-premium "3".
                            for (int level : model.getDeviceIds()) {

                                // Ids absent from getProductsById are left out of both lists.
                                if (LicenseSession.getProductsById().containsKey(level)) {

                                    UserProfile product = LicenseSession.getProductsById().get(level);

                                    if (product.isSubscribed()) {

                                        if (!premiumLevels.isEmpty()) {
                                            premiumLevels += ",";
                                        }

                                        premiumLevels += level;
                                    }
                                    else {

                                        if (!noPremiumLevels.isEmpty()) {
                                            noPremiumLevels += ",";
                                        }

                                        noPremiumLevels += level;
                                    }
                                }
                            }

                            // Order matters to requestApi(24): id, name, time zone,
                            // non-premium ids, premium ids.
                            List<String> params = new ArrayList<>();

                            params.add(Integer.toString(model.getGroupId()));
                            params.add(model.getName());
                            params.add(Float.toString(model.getTimeZone()));
                            params.add(noPremiumLevels);
                            params.add(premiumLevels);

                            // Blocking call, which is why all of this runs off the main thread.
                            String results = client.requestApi(24, params);

                            // Stays false when the reply is null or not JSON, or "result" is
                            // missing or null, so each such case reports action 2.
                            boolean result = false;

                            try {

                                JSONObject jObject = new JSONObject(results);

                                if (!jObject.isNull("result")) {
                                    result = jObject.getBoolean("result");
                                }
                            } catch (Exception e) {
                            }

                            // The device joins the local group only once the server has taken it.
                            if (result) {
                                // This changes the list held by the caller's model.
                                model.getDeviceIds().add(profile.getAccessLevel());
                            }

                            Intent resultIntent = new Intent("selectGroup");
                            resultIntent.putExtra("action", result ? 1 : 2);
                            // dcode tells receivers which product the outcome concerns.
                            resultIntent.putExtra("dcode", profile.getAccessLevel());

                            LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                        }
                    }
                }).start();

            }
        });
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_list_adapter, parent, false);
        GroupViewHolder vh = new GroupViewHolder(v);
        return vh;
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
