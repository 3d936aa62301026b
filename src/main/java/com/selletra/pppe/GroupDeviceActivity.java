/*
 * Shows the devices of the session's current product model in two tabs, split by each product's
 * isSubscribed value, with the chosen tab's devices laid out two per row. loadGroupDevices
 * rebuilds both groups from LicenseSession, updates both tab counts and installs a new
 * DeviceListAdapter. It runs on every onStart, on a tab change through switchTab, and on a
 * "refreshDashboard" broadcast. The back button, event button and edit item do nothing while the
 * static navigating flag is set, and onStart clears that flag. The paused flag and the three
 * receivers follow the onStart and onStop pair.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductPair;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GroupDeviceActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout eventBorderLayout;
    private RelativeLayout eventButton;
    private RecyclerView deviceView;
    private RelativeLayout noDataLayout;
    private TextView deviceAmountText;
    private TextView shareAmountText;
    /**
     * Set in onStop and cleared in onStart. Its negation is passed to showAlert.
     */
    private boolean paused = false;
    /**
     * False shows the unsubscribed group, which is the default, and true shows the subscribed
     * group. Only switchTab changes it.
     */
    private boolean showingShared = false;
    private BroadcastReceiver alertReceiver;
    private BroadcastReceiver refreshDashboardReceiver;
    private BroadcastReceiver messageDialogReceiver;

    /**
     * Registered for "refreshDashboard" through refreshDashboardReceiver, and it reloads the whole
     * list on each broadcast.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadGroupDevices();
        }
    };

    /**
     * Registered for "messageDialog" through messageDialogReceiver. Passing !paused makes the
     * alert active only between onStart and onStop.
     */
    private BroadcastReceiver editGroupMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerPanelUtils.showAlert(GroupDeviceActivity.this, GroupDeviceActivity.this, getResources().getString(R.string.edit_group_msg), !paused);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (navigating == false) {
                onBackPressed();
            }
        }
    };

    /**
     * Static, so it is shared by every instance of this activity, and it is public. While it is
     * true, the back button, event button and edit item ignore taps. Only onStart in this class
     * sets it back to false.
     */
    public static boolean navigating = false;

    private void switchTab(boolean shared) {
        // Tapping the label of the tab already shown returns without recolouring or reloading.
        if (showingShared != shared) {
            showingShared = shared;

            // The inactive tab's label uses the eight-digit ARGB form of the same colour with an
            // alpha prefix, so it looks faded.
            deviceAmountText.setTextColor(Color.parseColor(shared ? "#4c231815" : "#231815"));
            shareAmountText.setTextColor(Color.parseColor(shared ? "#231815" : "#4c231815"));
            loadGroupDevices();
        }
    }

    protected void loadGroupDevices() {
        List<UserProfile> deviceGroup = new ArrayList<UserProfile>();
        List<UserProfile> shareGroup = new ArrayList<UserProfile>();

        // Without a product model both groups stay empty, both counts read "(0)" and the no-data
        // layout is shown.
        if (LicenseSession.getProductModel() != null) {
            Map<Integer, UserProfile> products = LicenseSession.getProductsById();
            for (Map.Entry<Integer, UserProfile> entry : products.entrySet()) {
                int productId = entry.getKey().intValue();
                if (LicenseSession.getProductModel().getDeviceIds().contains(productId)) {
                    boolean subscribed = entry.getValue().isSubscribed();
                    UserProfile value = entry.getValue();
                    // Subscribed products go to the share tab and all others to the device tab. A
                    // product outside the model's device ids goes to neither.
                    if (subscribed) {
                        shareGroup.add(value);
                    } else {
                        deviceGroup.add(value);
                    }
                }
            }

            Comparator<UserProfile> comparator = new Comparator<UserProfile>() {
                @Override
                public int compare(final UserProfile object1, final UserProfile object2) {
                    return object1.getEmail().compareTo(object2.getEmail());
                }
            };

            // Only the group on screen is sorted, by email. The other group is only counted.
            Collections.sort(showingShared ? shareGroup : deviceGroup, comparator);
        }

        // Both counts are set on every load, whichever tab is showing. For example, three
        // unsubscribed devices give the device label followed by " (3)".
        deviceAmountText.setText(getResources().getString(R.string.device_event) + " (" + Integer.toString(deviceGroup.size()) + ")");
        shareAmountText.setText(getResources().getString(R.string.share_device) + " (" + Integer.toString(shareGroup.size()) + ")");

        // Pack the shown products two per row
        List<ProductPair> deviceList = new ArrayList<ProductPair>();
        // The loop fills primary first and closes a pair on its secondary. Five products A to E
        // give pairs (A,B) and (C,D), plus a pair holding only E.
        ProductPair productPair = new ProductPair();
        List<UserProfile> productItems = showingShared ? shareGroup : deviceGroup;
        for (UserProfile product : productItems) {
            if (productPair.getPrimary() == null) {
                productPair.setPrimary(product);
            } else {
                productPair.setSecondary(product);
                deviceList.add(productPair);
                productPair = new ProductPair();
            }
        }

        // Adds the last half-filled pair when the count is odd. With an even count this pair is
        // still empty and is skipped.
        if (productPair.getPrimary() != null) {
            deviceList.add(productPair);
        }

        // An empty tab hides the list and shows noDataLayout instead.
        deviceView.setVisibility(deviceList.size() > 0 ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(deviceList.size() > 0 ? View.GONE : View.VISIBLE);

        DeviceListAdapter adapter = new DeviceListAdapter(deviceList, false, GroupDeviceActivity.this, GroupDeviceActivity.this);
        deviceView.setAdapter(adapter);
        deviceView.setLayoutManager(new LinearLayoutManager(GroupDeviceActivity.this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_device);

        toolbar = findViewById(R.id.my_toolbar);
        // The title is only set when a model exists. onStart sets it again so a renamed group
        // shows its new name.
        if (LicenseSession.getProductModel() != null) {
            toolbar.setTitle(LicenseSession.getProductModel().getName());
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        eventBorderLayout = findViewById(R.id.eventBorder);
        eventBorderLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable) eventBorderLayout.getBackground();
        drawable.setColor(Color.parseColor("#cccccc"));

        eventButton = findViewById(R.id.eventButton);
        eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while navigating is set, as the back button and edit item do.
                if (navigating == false) {
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), GroupEventActivity.class);
                    startActivity(intent);
                }
            }
        });

        eventButton.setBackgroundResource(R.drawable.corner_radius_10);
        drawable = (GradientDrawable) eventButton.getBackground();
        drawable.setColor(Color.parseColor("#f8f8f8"));

        deviceView = findViewById(R.id.deviceView);
        noDataLayout = findViewById(R.id.noDataLayout);

        deviceAmountText = findViewById(R.id.deviceAmount);
        deviceAmountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(false);
            }
        });

        shareAmountText = findViewById(R.id.shareAmount);
        shareAmountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(true);
            }
        });

        // Registered in onStart for "alertMessage" and unregistered in onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(GroupDeviceActivity.this, true);
        // These fields point to the same instances, so onStop unregisters exactly the receivers
        // that onStart registered.
        refreshDashboardReceiver = refreshReceiver;
        messageDialogReceiver = editGroupMessageReceiver;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit screen works on the same session group, and onStart shows its changes on return.
        MenuItem editItem = menu.add("edit");
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        editItem.setIcon(R.drawable.btn_titlebar_setting);
        editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (navigating == false) {
                    Intent intent = new Intent();
                    intent.setClass(GroupDeviceActivity.this, EditGroupActivity.class);
                    startActivity(intent);
                }
                // Returns true even when navigation is suppressed, so the click is always
                // consumed.
                return true;
            }
        });
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Set before the receivers are unregistered, so a messageDialog alert that arrives in
        // between is passed false.
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshDashboardReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageDialogReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears navigating and paused. It reloads before registering, so returning to this screen
        // shows current data. All three receivers are removed again in onStop.
        navigating = false;
        paused = false;
        if (LicenseSession.getProductModel() != null) {
            toolbar.setTitle(LicenseSession.getProductModel().getName());
        }
        loadGroupDevices();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshDashboardReceiver, new IntentFilter("refreshDashboard"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageDialogReceiver, new IntentFilter("messageDialog"));
    }
}
