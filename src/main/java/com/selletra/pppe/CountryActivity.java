/*
 * Sets up a single list screen in onCreate and leaves it through the toolbar's cancel icon. The
 * alert receiver is registered in onResume and unregistered in onPause, so it listens only while
 * the screen is in the foreground.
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

import java.util.List;

/**
 * Shows the country choices from PowerPanelUtils.remoteNames as a white rounded list, with rows
 * built by OptionListAdapter.
 */
public class CountryActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private RecyclerView countryList;

    private BroadcastReceiver alertReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        // Setting for Toolbar
        this.toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.country_country));
        setSupportActionBar(toolbar);  // set toolbar
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(onBackClick);


        this.countryList = findViewById(R.id.countryView);

        // Dividers are inset by 20 on each side so row separators stop short of the rounded white
        // background's edges.
        ListDividerDecoration decoration = new ListDividerDecoration(this);
        decoration.setLeftMargin(20f);
        decoration.setRightMargin(20f);
        countryList.addItemDecoration(decoration);
        countryList.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast relies on corner_radius_10 being a GradientDrawable shape; its fill is then set
        // to white.
        GradientDrawable buttonBg = (GradientDrawable) countryList.getBackground();
        buttonBg.setColor(Color.WHITE);

        // showCountries is called only here, so the adapter is built once from whatever
        // remoteNames holds when the activity is created.
        showCountries(PowerPanelUtils.remoteNames);


        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering in onPause mirrors the registration in onResume, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };




    protected void showCountries(List<String> countries) {
        // Each call swaps in a fresh adapter and layout manager for the given list instead of
        // updating an existing adapter.
        OptionListAdapter adapter = new OptionListAdapter(countries, this, this);
        this.countryList.setAdapter(adapter);
        this.countryList.setLayoutManager(new LinearLayoutManager(this));
    }

}
