/*
 * Binds a list of SubscriptionProduct sites to rows of site_list_adapter, each showing a name, a
 * country and a status icon. The icon is derived from LicenseSession maps: a device target uses
 * its own profile status, and a group target combines the statuses of its member devices. Tapping
 * a row stores the product in LicenseSession and opens AddAndEditSiteActivity with an intent that
 * carries no extras, so the selection travels through the session.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductModel;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.SubscriptionProduct;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.List;

public class SiteListAdapter extends RecyclerView.Adapter<SiteListAdapter.SiteViewHolder> {
    //成員變數宣告****************************************************************************************************************************//

    private List<SubscriptionProduct> items;
    /**
     * Used as the package context for the intent; a click does nothing if this or activity is
     * null.
     */
    private Context context;
    /**
     * The activity that launches AddAndEditSiteActivity when a row is clicked.
     */
    private Activity activity;

    //內部型別宣告****************************************************************************************************************************//

    //致能哪些物件可以被使用觸控
    public static class SiteViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout listLayout;
        public TextView siteName, siteCountry;
        public ImageView statusImage;

        public SiteViewHolder(View itemView) {
            super(itemView);

            listLayout = itemView.findViewById(R.id.listLayout);
            siteName = itemView.findViewById(R.id.siteName);
            siteCountry = itemView.findViewById(R.id.siteCountry);
            statusImage = itemView.findViewById(R.id.statusImage);
        }
    }

    //狀態與生命週期**************************************************************************************************************************//

    //建構子
    public SiteListAdapter(List<SubscriptionProduct> items, Context context, Activity activity) {

        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    //成員方法********************************************************************************************************************************//

    @Override
    public int getItemCount() {

        // Reads the list held by reference, so the caller's later changes show up after the
        // adapter is notified.
        return items.size();
    }

    //綁定控件
    @Override
    public void onBindViewHolder(SiteViewHolder holder, int position) {

        // A fresh listener is set on each bind, so a recycled row always opens the item now bound
        // to it.
        SubscriptionProduct item = items.get(position);

        holder.listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (context == null || activity == null) return;

                // Must happen before the activity starts, because the chosen site is passed only
                // through LicenseSession.
                LicenseSession.setSubscriptionProduct(item);

                Intent intent = new Intent();
                intent.setClass(context, AddAndEditSiteActivity.class);
                activity.startActivity(intent);
            }
        });

        holder.siteName.setText(item.getName());
        holder.siteCountry.setText(item.getCountry());

        // Every branch below overwrites this initial value.
        int resId = R.drawable.map_icon_critical;

        // A missing target type or target id always shows the offline icon.
        if (item.getTargetType() != null && item.getTargetId() != null) {

            switch (item.getTargetType()) {

                case device:

                    // For a device, the target id is the key into the products-by-id map; an id
                    // missing from that map shows the offline icon.
                    if (LicenseSession.getProductsById().containsKey(item.getTargetId())) {

                        UserProfile userProfile = LicenseSession.getProductsById().get(item.getTargetId());

                        // Any status other than normal, warning or critical shows the offline
                        // icon.
                        switch (userProfile.getStatus()) {

                            case normal:

                                resId = R.drawable.map_icon_normal;
                                break;

                            case warning:

                                resId = R.drawable.map_icon_warning;
                                break;

                            case critical:

                                resId = R.drawable.map_icon_critical;
                                break;

                            default:

                                resId = R.drawable.map_icon_offline;
                                break;
                        }
                    } else {

                        resId = R.drawable.map_icon_offline;
                    }

                    break;

                case group:

                    // For a group, the target id keys the product models, and each of its
                    // device ids is a key into the products-by-id map.
                    if (LicenseSession.getProductModels().containsKey(item.getTargetId())) {

                        ProductModel productModel = LicenseSession.getProductModels().get(item.getTargetId());

                        StatusLevel temp = null;

                        // Members missing from the products map are skipped. A warning or critical
                        // status replaces the running status only when its enum ordinal is larger,
                        // so the result depends on StatusLevel's declaration order. A normal
                        // status sets the value only while nothing is set, and offline always
                        // overwrites; for example, members normal then offline give offline.
                        for (int id : productModel.getDeviceIds()) {

                            UserProfile userProfile = LicenseSession.getProductsById().get(id);

                            if (userProfile != null) {

                                switch (userProfile.getStatus()) {

                                    case normal:

                                        temp = temp == null ? StatusLevel.normal : temp;
                                        break;

                                    case warning:

                                        temp = temp == null || userProfile.getStatus().ordinal() > temp.ordinal()
                                                ? StatusLevel.warning : temp;
                                        break;

                                    case critical:

                                        temp = temp == null || userProfile.getStatus().ordinal() > temp.ordinal()
                                                ? StatusLevel.critical : temp;
                                        break;

                                    case offline:

                                        temp = StatusLevel.offline;
                                        break;
                                }
                            }
                        }

                        // No device ids, or no member with a profile, give offline.
                        temp = temp == null ? StatusLevel.offline : temp;

                        // Maps the combined status to an icon in the same way as the device case.
                        switch (temp) {

                            case normal:

                                resId = R.drawable.map_icon_normal;
                                break;

                            case warning:

                                resId = R.drawable.map_icon_warning;
                                break;

                            case critical:

                                resId = R.drawable.map_icon_critical;
                                break;

                            default:

                                resId = R.drawable.map_icon_offline;
                                break;
                        }
                    } else {

                        resId = R.drawable.map_icon_offline;
                    }

                    break;

                default:

                    resId = R.drawable.map_icon_offline;
                    break;
            }
        } else {

            resId = R.drawable.map_icon_offline;
        }

        // A single setImageResource call covers every branch, so recycled rows never keep a stale
        // icon.
        holder.statusImage.setImageResource(resId);
    }

    //建立控件
    @Override
    public SiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.site_list_adapter, parent, false);

        SiteViewHolder siteViewHolder = new SiteViewHolder(v);

        return siteViewHolder;
    }

}
