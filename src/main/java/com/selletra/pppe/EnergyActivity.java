/*
 * Shows energy-usage figures for a device, taken from JSON status strings that arrive as local
 * "deviceStatus" broadcasts and, once at creation, from LicenseSession. Each status passes through
 * handleDeviceStatus, which fills the country, cost, CO2 and unit views and stores two statistic
 * objects. showStatistic then renders whichever object the all/today radio choice selects.
 * resetViews clears everything when a status is empty or reports an upsState of 2. The status and
 * alert receivers are registered in onStart and removed in onStop, so updates arrive only while
 * the screen is started.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.PowerPanelUtils.AlertReceiver;
import com.selletra.powerpanellibrary.model.LicenseSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnergyActivity extends AppCompatActivity {

    private LinearLayout statisticLayout;
    private LinearLayout countryLayout;
    private LinearLayout costLayout;
    private LinearLayout co2Layout;

    private ImageView allButton;
    private ImageView todayButton;
    private TextView averageEnergy;
    private TextView cumulativeEnergy;
    private TextView cumulativeCost;
    private TextView co2Value;
    private TextView countrySelection;
    private TextView costKWh;
    private TextView co2Emitted;
    private TextView unitValue;

    private BroadcastReceiver alertReceiver;

    /**
     * Filled only from a "statistic" array with at least two entries and set back to null by
     * resetViews. Because showStatistic ignores null, toggling before data arrives changes only
     * the radio icons.
     */
    private JSONObject todayStats;
    private JSONObject allStats;

    /**
     * Starts true and is reset to true, so the overall figures are the ones shown first when
     * statistics arrive.
     */
    private boolean isAllSelected = true;
    private Toolbar toolbar;

    /**
     * Reads the "status" string extra and hands it to handleDeviceStatus. It is registered for the
     * "deviceStatus" action in onStart.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String status = bundle.getString("status");
            handleDeviceStatus(status);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.energy_usage));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        statisticLayout = findViewById(R.id.statisticLayout);
        statisticLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) statisticLayout.getBackground().mutate()).setColor(Color.WHITE);

        countryLayout = findViewById(R.id.countryLayout);
        countryLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) countryLayout.getBackground().mutate()).setColor(Color.WHITE);

        costLayout = findViewById(R.id.costLayout);
        costLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) costLayout.getBackground().mutate()).setColor(Color.WHITE);

        co2Layout = findViewById(R.id.co2Layout);
        co2Layout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) co2Layout.getBackground().mutate()).setColor(Color.WHITE);

        allButton = findViewById(R.id.allButton);
        todayButton = findViewById(R.id.todayButton);

        allLayout = findViewById(R.id.allLayout);
        allLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectStatistic(true);
            }
        });

        todayLayout = findViewById(R.id.todayLayout);
        todayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectStatistic(false);
            }
        });

        averageEnergy = findViewById(R.id.averageEnergy);
        cumulativeEnergy = findViewById(R.id.cumulativeEnergy);
        cumulativeCost = findViewById(R.id.cumulativeCost);
        co2Value = findViewById(R.id.co2Value);
        countrySelection = findViewById(R.id.countrySelection);
        costKWh = findViewById(R.id.costKWh);
        co2Emitted = findViewById(R.id.co2Emitted);
        unitValue = findViewById(R.id.unitValue);
        // Shows the last known status at once, as DeviceInfoActivity does, before the next broadcast.
        handleDeviceStatus(LicenseSession.getProductId());

        // Built here but registered in onStart, which runs after onCreate. This lets onStart and
        // onStop add and remove the same instance each time.
        alertReceiver = new AlertReceiver(EnergyActivity.this, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both receivers are removed on stop, so status and alert broadcasts stop reaching this
        // screen once it is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister calls in onStop, so every start re-adds the receivers that the
        // previous stop removed.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("deviceStatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private LinearLayout allLayout;
    private LinearLayout todayLayout;

    /**
     * Does nothing when the requested set is already selected; otherwise it swaps the radio icons
     * and renders the stored set. Example: with isAllSelected true, tapping today marks
     * todayButton active, renders todayStats and sets the flag false, and a second tap on today
     * does nothing. If the chosen set is null, the figure texts keep their previous values.
     */
    private void selectStatistic(boolean selectAll) {
        if (selectAll != isAllSelected) {
            JSONObject selectedStats;
            if (selectAll) {
                allButton.setImageResource(R.drawable.btn_radio_active);
                todayButton.setImageResource(R.drawable.btn_radio);
                selectedStats = allStats;
            }
            else {
                allButton.setImageResource(R.drawable.btn_radio);
                todayButton.setImageResource(R.drawable.btn_radio_active);
                selectedStats = todayStats;
            }
            showStatistic(selectedStats);
            isAllSelected = selectAll;
        }
    }

    /**
     * Also drops both stored sets, so later toggles show nothing new until a fresh statistic array
     * arrives.
     */
    private void resetViews() {
        isAllSelected = true;
        allButton.setImageResource(R.drawable.btn_radio_active);
        todayButton.setImageResource(R.drawable.btn_radio);
        averageEnergy.setText("");
        cumulativeEnergy.setText("");
        cumulativeCost.setText("");
        co2Value.setText("");
        countrySelection.setText("");
        costKWh.setText("");
        co2Emitted.setText("");
        unitValue.setText("");

        allStats = null;
        todayStats = null;
    }

    /**
     * An empty string or an upsState of 2 clears the screen. Otherwise each key that is present
     * and non-null updates its view, and missing keys leave the earlier text in place. Any
     * exception, including the one thrown by isEmpty on a null status or by malformed JSON, ends
     * the update silently, and views set before the failing key keep their new values.
     */
    private void handleDeviceStatus(String status) {
        try {
            if (!status.isEmpty()) {
                JSONObject statusObj = new JSONObject(status);
                if (!statusObj.isNull("upsState") && statusObj.getInt("upsState") == 2) {
                    resetViews();
                }
                else {
                    if (!statusObj.isNull("countrySelection")) {
                        countrySelection.setText(statusObj.getString("countrySelection"));
                    }

                    if (!statusObj.isNull("energyCost")) {
                        costKWh.setText(Double.toString(statusObj.getDouble("energyCost")));
                    }

                    if (!statusObj.isNull("co2Emitted")) {
                        co2Emitted.setText(Double.toString(statusObj.getDouble("co2Emitted")));
                    }

                    // Must run before the statistic block, because showStatistic reads this text
                    // to choose the CO2 unit. A unit of 1 gives the pound string; any other number
                    // gives the kilogram string.
                    if (!statusObj.isNull("unit")) {
                        unitValue.setText(statusObj.getInt("unit") == 1 ? getResources().getString(R.string.pound_unit) : getResources().getString(R.string.kilogram_unit));
                    }

                    if (!statusObj.isNull("statistic")) {
                        JSONArray statisticArray = statusObj.getJSONArray("statistic");
                        // An array with fewer than two entries leaves the stored sets and the
                        // shown figures unchanged.
                        if (statisticArray.length() > 1) {
                            // index 0 holds today's figures, index 1 the overall ones
                            todayStats = statisticArray.getJSONObject(0);
                            allStats = statisticArray.getJSONObject(1);
                            // Renders the set the radio currently selects, so a new broadcast
                            // refreshes the numbers without changing the user's choice.
                            showStatistic(isAllSelected ? allStats : todayStats);
                        }
                    }
                }
            }
            else {
                resetViews();
            }
        }
        catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * A null set does nothing. Energy values get the Wh label appended, so an averageConsumption
     * of 12.5 shows as "12.5 " followed by the wh_unit string, while cost is shown as its raw
     * string.
     */
    private void showStatistic(JSONObject statistic) {
        if (statistic != null) {
            try {
                if (!statistic.isNull("averageConsumption")) {
                    averageEnergy.setText(statistic.getDouble("averageConsumption") + " " + getResources().getString(R.string.wh_unit));
                }
                if (!statistic.isNull("cumulativeConsumption")) {
                    cumulativeEnergy.setText(statistic.getDouble("cumulativeConsumption") + " " + getResources().getString(R.string.wh_unit));
                }
                if (!statistic.isNull("cost")) {
                    cumulativeCost.setText(statistic.getString("cost"));
                }
                if (!statistic.isNull("co2")) {
                    // The label follows unitValue's text: lb when it matches the pound string,
                    // otherwise kg, which includes the empty text left by resetViews.
                    String unit = unitValue.getText().equals(getResources().getString(R.string.pound_unit)) ? getResources().getString(R.string.lb_unit) : getResources().getString(R.string.kg_unit);
                    co2Value.setText(statistic.getDouble("co2") + " " + unit);
                }
            }
            catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
