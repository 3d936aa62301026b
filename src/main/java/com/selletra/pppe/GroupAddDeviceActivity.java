/*
 * Lists products from LicenseSession that can be selected for the session's current product model.
 * onCreate sets up the toolbar and a white, rounded RecyclerView with inset dividers, then calls
 * loadAddableDevices. That method filters the session's products, sorts them by email and installs
 * a DeviceSelectAdapter2 built from them. An alert receiver for "alertMessage" is registered in
 * onStart and removed in onStop.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GroupAddDeviceActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView deviceView;
    private BroadcastReceiver alertReceiver;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Rebuilds the list from LicenseSession on each call. With no product model the list stays
     * empty, and an adapter over the empty list is still installed.
     */
    protected void loadAddableDevices() {
        List<UserProfile> devices = new ArrayList<UserProfile>();
        if (LicenseSession.getProductModel() != null) {
            Map<Integer, UserProfile> products = LicenseSession.getProductsById();
            for (Map.Entry<Integer, UserProfile> entry : products.entrySet()) {
                // A product is kept when its id is not one of the region ids, or when the current
                // model's device ids already contain it. For example, id 7 that is also a region
                // id is dropped unless getDeviceIds contains 7.
                if (!LicenseSession.getRegionIds().contains(entry.getKey()) || LicenseSession.getProductModel().getDeviceIds().contains(entry.getKey())) {
                    devices.add(entry.getValue());
                }
            }
        }

        // Sorts by email in String's natural order, which is case-sensitive, so "Zed" sorts before
        // "amy". getEmail must return non-null for every listed product.
        Collections.sort(devices, new Comparator<UserProfile>() {
            @Override
            public int compare(final UserProfile object1, final UserProfile object2) {
                return object1.getEmail().compareTo(object2.getEmail());
            }
        });

        // A new adapter replaces any previous one each time the list is loaded.
        DeviceSelectAdapter2 adapter = new DeviceSelectAdapter2(devices, GroupAddDeviceActivity.this, GroupAddDeviceActivity.this);
        deviceView.setAdapter(adapter);
        deviceView.setLayoutManager(new LinearLayoutManager(GroupAddDeviceActivity.this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_add_device);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.devices_edit));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        deviceView = findViewById(R.id.deviceView);
        deviceView.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable) deviceView.getBackground();
        drawable.setColor(Color.WHITE);

        // Dividers are inset by 15 on each side so they do not touch the rounded edges.
        ListDividerDecoration itemSpacing = new ListDividerDecoration(GroupAddDeviceActivity.this);
        itemSpacing.setLeftMargin(15.0f);
        itemSpacing.setRightMargin(15.0f);
        deviceView.addItemDecoration(itemSpacing);

        // Runs once at creation only. The list is not reloaded when the screen returns from the
        // background.
        loadAddableDevices();

        // Registered for "alertMessage" in onStart and unregistered in onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(GroupAddDeviceActivity.this, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
