/*
 * Lets the user choose which unsubscribed devices belong to the plan currently selected in
 * PlanAdapter. loadDevices collects the unsubscribed products from LicenseSession, sorts them by
 * access level and passes them to PlanDeviceAdapter through showDevices. The selection is stored
 * in the selected plan's supported-regions list, which holds device access levels and is capped by
 * the plan's trial days; a header text shows the count against that cap. A toolbar action opens a
 * popup with Select All, Clear and Reset, which edit that list directly, and a "planDevice"
 * broadcast refreshes the header.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PlanDetails;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PlanDeviceActivity: use to manage plan device list
 */

public class PlanDeviceActivity extends AppCompatActivity {

    /**
     * Maps a plan id to a saved list of access levels, and Reset copies an entry back into the
     * selected plan. Because the map is static, it is shared by every instance and outlives this
     * screen.
     */
    public static Map<Integer, List<Integer>>  planDevices = new HashMap<>();

    private Toolbar                     toolbar;
    private TextView                    selectMsgText;
    private RecyclerView                listView;
    /**
     * Rebuilt in place by loadDevices; Select All walks it in its sorted order.
     */
    private List<UserProfile>           devices = new ArrayList<>();
    /**
     * selectionReceiver redraws the header from the static selected plan when a "planDevice"
     * broadcast arrives. onCreate assigns it to planReceiver, which is the receiver that onStart
     * and onStop register and unregister.
     */
    private BroadcastReceiver           alertReceiver, planReceiver, selectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlanDetails record = PlanAdapter.selectedPlan;
            if (record != null) {
                // The header is the selected-plan string followed by the list size over the trial
                // days; for example, 2 entries and 5 trial days give ": 2 / 5".
                selectMsgText.setText(getResources().getString(R.string.selected_plan) + ": " + record.getSupportedRegions().size() + " / " + record.getTrialDays());
            }
        }
    };

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem menuItem) {
            // findViewById with the menu item's id finds the toolbar's action view, which anchors
            // the popup. The click is reported as handled for any item.
            if (menuItem.getItemId() == R.id.plan_device) {
                showMenu(findViewById(menuItem.getItemId()));
            }
            return true;
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Load available device list
     */
    protected void loadDevices() {
        // Cleared first so that repeated calls do not duplicate entries.
        devices.clear();
        for (Map.Entry<String, UserProfile> entry : LicenseSession.getProductsByName().entrySet()) {
            // Only products whose isSubscribed returns false are listed.
            if (!entry.getValue().isSubscribed())
                devices.add(entry.getValue());
        }

        Collections.sort(devices, new Comparator<UserProfile>() {
            @Override
            public int compare(UserProfile d1, UserProfile d2) {
                // Sorts in ascending order of access level; for example, levels 5, 1, 3 become 1,
                // 3, 5.
                return d1.getAccessLevel() - d2.getAccessLevel();
            }
        });

        showDevices(devices);
    }

    /**
     * Show plan device list
     */
    protected void showDevices(List<UserProfile> list) {

        // A new adapter is built on each call, with this activity passed both as the context and
        // as the third argument.
        PlanDeviceAdapter adapter = new PlanDeviceAdapter(list, this, this);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_device);

        // Start toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.plan_device));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);
        // Toolbar item clicks go to menuItemClickListener; the menu itself is inflated in
        // onCreateOptionsMenu.
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        //  Set objects
        selectMsgText = findViewById(R.id.selectMsg);
        // The header is drawn once here from the current selection; later changes reach it only
        // through the planDevice broadcast.
        PlanDetails record = PlanAdapter.selectedPlan;
        if (record != null) {
            selectMsgText.setText(getResources().getString(R.string.selected_plan) + ": " + record.getSupportedRegions().size() + " / " + record.getTrialDays());
        }
        listView = findViewById(R.id.listView);

        // Show device list
        loadDevices();

        //  Set receivers
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
        // planReceiver must be assigned here, before onStart registers it.
        planReceiver = selectionReceiver;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.plan_device_menu, menu);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        //  Remove broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(planReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        //  Add broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(planReceiver, new IntentFilter("planDevice"));
    }

    /**
     * Action menu button clicked
     */
    public void showMenu(View view) {

        // The popup is anchored to the toolbar action view, and the third argument sets the
        // popup's gravity.
        PopupMenu menu = new PopupMenu(view.getContext(), view, 5);

        // Add menu items
        menu.getMenu().add(0, 0, 0, getResources().getString(R.string.select_all));
        // All three items share id 0, so the listener tells them apart by their order values 0, 1
        // and 2.
        menu.getMenu().add(0, 0, 1, getResources().getString(R.string.clear_plan));
        menu.getMenu().add(0, 0, 2, getResources().getString(R.string.reset_plan));
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                List<Integer>                   list;
                // Every case dereferences PlanAdapter.selectedPlan, so nothing is done without a
                // selected plan.
                if (PlanAdapter.selectedPlan == null)
                    return true;
                switch (item.getOrder()) {
                    case 0:         // Select All
                        for (UserProfile device : devices) {
                            // Adding stops once the list size reaches the trial days. With trial
                            // days 3, a list holding [4] and devices sorted as 1, 2, 4, 5, levels
                            // 1 and 2 are added and then the loop breaks, giving [4, 1, 2].
                            if (PlanAdapter.selectedPlan.getSupportedRegions().size() >= PlanAdapter.selectedPlan.getTrialDays())
                                break;

                            // Levels already in the list are skipped, so running Select All again
                            // adds no duplicates.
                            if (!PlanAdapter.selectedPlan.getSupportedRegions().contains(device.getAccessLevel()))
                                PlanAdapter.selectedPlan.getSupportedRegions().add(device.getAccessLevel());
                        }
                        // The device list itself is unchanged, so only the adapter is rebuilt and
                        // nothing is reloaded.
                        showDevices(devices);
                        break;

                    case 1:         // Clear
                        PlanAdapter.selectedPlan.getSupportedRegions().clear();
                        // loadDevices re-reads the session products and rebuilds the device list.
                        loadDevices();
                        break;

                    case 2:         // Reset
                        // Without a saved entry for this plan id, the current list is left as it
                        // is, and only the device list is reloaded.
                        if (planDevices.containsKey(PlanAdapter.selectedPlan.getPlanId())) {
                            list = planDevices.get(PlanAdapter.selectedPlan.getPlanId());
                            // Cleared before copying, so the result matches the saved list
                            // exactly, including its order.
                            PlanAdapter.selectedPlan.getSupportedRegions().clear();
                            for (Integer num : list) {
                                PlanAdapter.selectedPlan.getSupportedRegions().add(num);
                            }
                        }
                        loadDevices();
                        break;
                }
                return true;
            }
        });

        // to show popup menu
        menu.inflate(R.menu.empty_menu);
        // The popup is inflated with the empty menu resource before show; its items were already
        // added above.
        menu.show();
    }
}
