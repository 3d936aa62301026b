/*
 * Lists devices shared with the user as rows with the device image, name, owner name and reject
 * and accept buttons. onBindViewHolder styles the buttons, loads the image from a shared bitmap
 * cache or a background loader, and wires both buttons to respondToShare. respondToShare sends the
 * answer on a worker thread. When the JSON reply carries a true Flag, it updates the shared
 * LicenseSession maps and this adapter's list, then asks a hosting ShareDeviceActivity to refresh.
 * List changes and the refresh are posted back to the main thread.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.DeviceImageLoader;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.TaggedProduct;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareDeviceAdapter extends RecyclerView.Adapter<ShareDeviceAdapter.ShareViewHolder> {

    /**
     * Held by reference, so a removal after a rejected share also changes the list the owner
     * passed in.
     */
    private List<TaggedProduct> items;
    private Context context;
    private Activity activity;

    public ShareDeviceAdapter(List<TaggedProduct> items, Context ctx, Activity activity) {
        this.items = items;
        this.context = ctx;
        this.activity = activity;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.from_share_list_adapter, parent , false);
        return new ShareViewHolder(view);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, final int position) {

        final TaggedProduct tagged = items.get(position);
        final ImageView deviceImage = holder.deviceImage;
        final TextView deviceName = holder.deviceName;
        final TextView userName = holder.userName;
        final LinearLayout acceptLayout = holder.acceptLayout;

        final RelativeLayout shareRejectBorder = holder.shareRejectBorder;
        // The background is set again on every bind, and mutate() comes before setColor so the
        // color applies to this view's own drawable, not the state shared by every view using the
        // resource: border #dddddd, reject white, accept #0074c1.
        shareRejectBorder.setBackgroundResource(R.drawable.corner_radius_2_5);
        ((GradientDrawable)shareRejectBorder.getBackground().mutate()).setColor(Color.parseColor("#dddddd"));

        final RelativeLayout shareRejectLayout = holder.shareRejectLayout;
        shareRejectLayout.setBackgroundResource(R.drawable.corner_radius_2_5);
        ((GradientDrawable)shareRejectLayout.getBackground().mutate()).setColor(Color.parseColor("#ffffff"));

        final RelativeLayout shareAcceptLayout = holder.shareAcceptLayout;
        shareAcceptLayout.setBackgroundResource(R.drawable.corner_radius_2_5);
        ((GradientDrawable)shareAcceptLayout.getBackground().mutate()).setColor(Color.parseColor("#0074c1"));

        // A row with no product gets no text, image or click listeners, and keeps its recycled
        // text and image.
        if(tagged.getProduct() != null) {
            UserProfile product = tagged.getProduct();
            loadDeviceImage(deviceImage, product);
            deviceName.setText(product.getEmail());
            userName.setText(tagged.getOwnerName());
            // The accept area shows only while isPremium is true; accepting sets it false, so
            // after the refresh the row shows no accept area.
            acceptLayout.setVisibility(tagged.getProduct().isPremium() ? View.VISIBLE : View.GONE);

            // Listeners are set again on every bind and capture this row's item, so a recycled
            // view never answers for the item it showed before.
            shareRejectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    respondToShare(tagged, false);
                }
            });
            shareAcceptLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    respondToShare(tagged, true);
                }
            });
        } else {
            // Clears the listeners so a product-less row cannot answer for the item the recycled
            // view showed before.
            shareRejectLayout.setOnClickListener(null);
            shareAcceptLayout.setOnClickListener(null);
        }
    }

    private void loadDeviceImage(ImageView imageView, UserProfile product) {

        // The cache is keyed by device address; on a miss, each bind starts a new thread that
        // hands the ImageView, the product and a default drawable to DeviceImageLoader.
        if (PowerPanelUtils.bitmapCache.containsKey(product.getAddress())) {
            imageView.setImageBitmap(PowerPanelUtils.bitmapCache.get(product.getAddress()));
        } else {
            new Thread(new DeviceImageLoader(this.context, this.activity, imageView, product, R.drawable.dashboard_default_device)).start();
        }
    }

    // Sends the accept/reject answer in the background; on success the share is updated or dropped locally
    private void respondToShare(final TaggedProduct tagged, final boolean accept) {
        // Without an OTP code, nothing is sent and the click has no visible effect; the check is
        // repeated on the worker thread in case the code is cleared in between.
        if (LicenseSession.getOtpCode() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (LicenseSession.getOtpCode() != null) {
                        ApiClient apiClient = new ApiClient(context);
                        List<String> strings = new ArrayList<>();
                        // Parameters are positional: pending count, the answer, then active count,
                        // so accepting with 3 pending and 7 active sends ["3", "true", "7"].
                        strings.add(Integer.toString(tagged.getProduct().getPendingCount()));
                        strings.add(accept ? "true" : "false");
                        strings.add(Integer.toString(tagged.getProduct().getActiveCount()));

                        String response = apiClient.requestApi(67, strings);
                        boolean flag = false;
                        try {
                            // flag stays false unless the reply parses and its Flag is true; an
                            // unparsable reply, a missing key or a false Flag all lead to the
                            // failure alert.
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("Flag")) {
                                flag = jsonObject.getBoolean("Flag");
                            }
                        } catch (Exception ignored) {
                        }
                        if (flag) {
                            if(accept) {
                                tagged.getProduct().setPremium(false);
                            } else {
                                // A rejected device leaves the name map, keyed by display name,
                                // and the id map, region ids and current group, keyed by access
                                // level; Integer.valueOf makes a List remove the matching id
                                // rather than the element at that index.
                                LicenseSession.getProductsByName().remove(tagged.getProduct().getDisplayName());
                                LicenseSession.getProductsById().remove(Integer.valueOf(tagged.getProduct().getAccessLevel()));
                                LicenseSession.getRegionIds().remove(Integer.valueOf(tagged.getProduct().getAccessLevel()));
                                // There is no current group unless a group screen set one.
                                if (LicenseSession.getProductModel() != null)
                                    LicenseSession.getProductModel().getDeviceIds().remove(Integer.valueOf(tagged.getProduct().getAccessLevel()));
                                // The list change is posted to the main thread, where RecyclerView
                                // reads the list; it is queued before the refresh below, so the
                                // item is gone when refreshList runs.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        items.remove(tagged);
                                    }
                                });
                            }

                            // Only a ShareDeviceActivity that is still running is refreshed;
                            // otherwise the session data changes but nothing redraws.
                            if(activity != null && activity instanceof  ShareDeviceActivity && !activity.isFinishing()) {
                                final ShareDeviceActivity s = (ShareDeviceActivity) activity;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        s.refreshList();
                                    }
                                });

                            }
                        } else {
                            PowerPanelUtils.showAlert(activity, context, context.getResources().getString(R.string.confirm_share_fail), true);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Looks up each row view once at creation, so binding only styles and fills them.
     */
    public static class ShareViewHolder extends RecyclerView.ViewHolder {
        public ImageView deviceImage;
        public TextView deviceName, userName;
        public LinearLayout acceptLayout;
        public RelativeLayout shareRejectBorder, shareRejectLayout, shareAcceptLayout;

        public ShareViewHolder(View itemView) {
            super(itemView);
            deviceImage = itemView.findViewById(R.id.deviceImage);
            deviceName = itemView.findViewById(R.id.deviceName);
            userName = itemView.findViewById(R.id.userName);
            acceptLayout = itemView.findViewById(R.id.acceptLayout);
            shareRejectBorder = itemView.findViewById(R.id.shareRejectBorder);
            shareRejectLayout = itemView.findViewById(R.id.shareRejectLayout);
            shareAcceptLayout = itemView.findViewById(R.id.shareAcceptLayout);
        }
    }
}
