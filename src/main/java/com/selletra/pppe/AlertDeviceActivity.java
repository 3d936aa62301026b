/*
 * Shows every product held in LicenseSession as a list sorted by email, inside a white rounded
 * RecyclerView with inset dividers, and returns when the toolbar back arrow is tapped. onCreate
 * builds the views and fills the list once through loadDevices, so the list does not refresh while
 * the screen stays open. An alert receiver for the "alertMessage" local broadcast listens only
 * between onResume and onPause.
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

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AlertDeviceActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private BroadcastReceiver receiver;

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Takes the values of the id-to-product map, sorts them and installs a fresh
     * DeviceSelectAdapter with a vertical LinearLayoutManager. recyclerView must already be
     * assigned, which is why onCreate calls this only after findViewById.
     */
    protected void loadDevices() {
        List<UserProfile> products = new ArrayList<>();
        for (Map.Entry<Integer, UserProfile> product: LicenseSession.getProductsById().entrySet()) {
            products.add(product.getValue());
        }
        Collections.sort(products, new Comparator<UserProfile>() {
            @Override
            public int compare(UserProfile o1, UserProfile o2) {
                // String.compareTo is case-sensitive, so "Bx" sorts before "ax" because uppercase
                // letters come before lowercase ones.
                return o1.getEmail().compareTo(o2.getEmail());
            }
        });

        DeviceSelectAdapter adapter = new DeviceSelectAdapter(products, this, this);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add_device);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(this.getResources().getString(R.string.devices_edit));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backListener);

        recyclerView = findViewById(R.id.deviceView);
        // mutate() gives this view its own drawable state, so setting the fill to white on the
        // next line does not recolor other views that load the same corner_radius_10 resource.
        recyclerView.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)recyclerView.getBackground().mutate()).setColor(Color.WHITE);

        com.selletra.powerpanellibrary.ListDividerDecoration dividerItemDecoration = new com.selletra.powerpanellibrary.ListDividerDecoration(this);
        dividerItemDecoration.setLeftMargin(15.0f);
        dividerItemDecoration.setRightMargin(15.0f);
        recyclerView.addItemDecoration( dividerItemDecoration);

        loadDevices();

        // The receiver is created once here, registered in onResume and unregistered in onPause.
        receiver = new PowerPanelUtils.AlertReceiver(this, true);
    }
    @Override
    public void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("alertMessage"));
    }
}
