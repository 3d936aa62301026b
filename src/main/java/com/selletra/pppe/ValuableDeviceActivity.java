/*
 * Screen listing the devices in PowerPanelUtils.labelIds so the user can mark valuable ones, with
 * the picks collected in the static selectedDevices list. onCreate styles the toolbar and list,
 * creates a fresh selectedDevices, and then calls setupDeviceList. That method seeds the list from
 * SignUp2Activity.selectedDeviceIndexes before attaching a ValuableDeviceAdapter. The toolbar's
 * select action hands the list back to SignUp2Activity by reference and closes the screen, while
 * cancel closes it without that hand-back. An alert receiver listens for local "alertMessage"
 * broadcasts only while the screen is resumed.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

public class ValuableDeviceActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private androidx.recyclerview.widget.RecyclerView deviceList;
    private BroadcastReceiver alertReceiver;

    /**
     * Static, so other code reaches it through the class; it is recreated empty in each onCreate
     * and must exist before setupDeviceList adds to it.
     */
    public static List<Integer> selectedDevices;

    protected void setupDeviceList(List<Integer> devices)
    {
        // Copies the earlier chosen indexes in, so those choices are present when the screen opens
        // again; the copy stays a separate list until the select action.
        for (Integer index : SignUp2Activity.selectedDeviceIndexes)
        {
            selectedDevices.add(index);
        }
        // The activity is passed as both the Context and the Activity argument.
        ValuableDeviceAdapter adapter = new ValuableDeviceAdapter(devices, this, this);
        deviceList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        deviceList.setLayoutManager(layoutManager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valuable_device);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.select_device_valuable));

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        deviceList = findViewById(R.id.valuableDeviceView);
        ListDividerDecoration itemDecoration = new ListDividerDecoration(this);
        itemDecoration.setLeftMargin(20f);
        itemDecoration.setRightMargin(20f);
        deviceList.addItemDecoration(itemDecoration);
        deviceList.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast holds only while corner_radius_10 inflates to a GradientDrawable; setting its
        // colour fills the rounded shape with white.
        GradientDrawable drawable = (GradientDrawable) deviceList.getBackground();
        drawable.setColor(Color.WHITE);

        // Must come before setupDeviceList, which adds into this list.
        selectedDevices = new ArrayList<Integer>();
        setupDeviceList(PowerPanelUtils.labelIds);

        // Created once here but registered only between onResume and onPause.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.select_device:
                    // Assigns the same list object, so after this both names refer to one list and
                    // a change through either shows in both.
                    SignUp2Activity.selectedDeviceIndexes = selectedDevices;
                    ValuableDeviceActivity.this.onBackPressed();
                    break;
            }
            return true;
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ValuableDeviceActivity.this.onBackPressed();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_device_menu, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so alerts are received only while the screen is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                alertReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver,
                new IntentFilter("alertMessage"));
    }
}
