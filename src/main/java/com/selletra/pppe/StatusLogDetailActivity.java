/*
 * Shows one selected device reading in detail: a colored alarm-state banner, the reading time in
 * the device's time zone, electrical, battery and climate values, and a list of hardware alarm
 * messages. onCreate binds every view, fills them once through updateStatus, and builds an alert
 * receiver that onStart registers for "alertMessage" local broadcasts and onStop unregisters. The
 * reading comes from LicenseSession.getSelectedReading, so it must be selected before this screen
 * opens; a null selection leaves the layout's own texts. TrialState.isExpired picks both the
 * temperature unit in the titles and whether values are converted, so the titles and values agree.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.Alarm;
import com.selletra.powerpanellibrary.model.DeviceReading;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PriceTier;
import com.selletra.powerpanellibrary.model.TrialState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StatusLogDetailActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout stateLayout;
    private ImageView stateImage;
    private TextView stateText;
    private LinearLayout statusLayout;
    private TextView timeText;
    private TextView inputVoltText;
    private TextView outputVoltText;
    private TextView inputFreqText;
    private TextView outputFreqText;
    private TextView loadText;
    private TextView batteryCapacityText;
    private TextView runtimeText;
    private TextView upsTempTitle;
    private TextView upsTempText;
    private TextView envTempTitle;
    private TextView envTempText;
    private TextView envHumiText;
    private LinearLayout hardwareImageLayout;
    private TextView hardwareStatusText;
    private LinearLayout hardwareStatusLayout;
    private LinearLayout hardwareListLayout;
    private RecyclerView hardwareList;
    /**
     * Fallback gray: fills the hardware image strip when no alarm matched a price tier, and colors
     * the "--" status text when there are no alarms at all.
     */
    private final int defaultColor = Color.parseColor("#3b3b3b");
    /**
     * Built in onCreate, which always runs before onStart, so it is non-null when onStart
     * registers it; it stays registered only while the screen is started.
     */
    private BroadcastReceiver alertReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_log_detail);
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.status_log));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        stateLayout = findViewById(R.id.stateLayout);
        stateImage = findViewById(R.id.stateImg);
        stateText = findViewById(R.id.stateText);

        statusLayout = findViewById(R.id.statusLayout);
        // The drawable is cast to GradientDrawable so its fill can be set to white; the cast holds
        // only while corner_radius_10 inflates to a shape drawable.
        statusLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable statusBackground = (GradientDrawable) statusLayout.getBackground();
        statusBackground.setColor(Color.WHITE);

        timeText = findViewById(R.id.timeText);
        inputVoltText = findViewById(R.id.inputVolt);
        outputVoltText = findViewById(R.id.outputVolt);
        inputFreqText = findViewById(R.id.inputFreq);
        outputFreqText = findViewById(R.id.outputFreq);
        loadText = findViewById(R.id.loadText);
        batteryCapacityText = findViewById(R.id.batteryCapacity);
        runtimeText = findViewById(R.id.runtimeText);

        // Append the temperature unit to the titles
        upsTempTitle = findViewById(R.id.upsTempTitle);
        // With isExpired true the title gets "(°C)" and the raw value is shown; otherwise it gets
        // " (°F)" and updateStatus passes the value through celsiusToFahrenheit.
        upsTempTitle.setText(upsTempTitle.getText() + (TrialState.isExpired() ? "(°C)" : " (°F)"));
        envTempTitle = findViewById(R.id.envTempTitle);
        envTempTitle.setText(envTempTitle.getText() + (TrialState.isExpired() ? "(°C)" : " (°F)"));
        upsTempText = findViewById(R.id.upsTemp);
        envTempText = findViewById(R.id.envTemp);
        envHumiText = findViewById(R.id.envHumi);

        hardwareImageLayout = findViewById(R.id.hardwareImage);
        hardwareStatusText = findViewById(R.id.hardwareStatus);
        hardwareStatusLayout = findViewById(R.id.hardwareStatusLayout);
        hardwareListLayout = findViewById(R.id.hardwareListLayout);
        // Same white rounded-background treatment as the status card.
        hardwareListLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable hardwareLayoutBackground = (GradientDrawable) hardwareListLayout.getBackground();
        hardwareLayoutBackground.setColor(Color.WHITE);
        hardwareList = findViewById(R.id.hardwareList);

        // Fills the views from the selected reading; nothing else in this class calls it again.
        updateStatus();
        alertReceiver = new PowerPanelUtils.AlertReceiver(this,true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver is never left registered after
        // the screen stops.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Each value is written only when its getter returns non-null, so a missing value keeps the
     * layout's text instead of printing "null". Numbers use the plain toString forms, so a voltage
     * of 230 shows as "230.0" and a capacity of 95 as "95".
     */
    private void updateStatus() {
        DeviceReading deviceReading = LicenseSession.getSelectedReading();

        if (deviceReading != null) {
            // The offset label and the shift below read the same getTimezoneHours value, so the
            // shown time and its suffix always agree. For example, an offset of -5 shifts the
            // timestamp by -5 * 3600 * 1000 = -18,000,000 ms.
            String offset = "(" + PowerPanelUtils.formatUtcOffset(LicenseSession.getDefaultProduct().getTimezoneHours()) + ")";
            // Shift the timestamp by the device's time zone offset (hours)
            Date updateTime = new Date(deviceReading.getTimestamp() + (long) (LicenseSession.getDefaultProduct().getTimezoneHours() * 3600 * 1000));
            timeText.setText(PowerPanelUtils.getSlashDateTimeFormat().format(updateTime) + offset);

            Alarm state = deviceReading.getAlarm();
            // The banner is shown only when both the alarm and its level exist. The level picks
            // the background color and icon, and the text is replaced only when the alarm has one,
            // so a null text keeps the previous text.
            if (state != null && state.getLevel() != null) {
                stateLayout.setVisibility(View.VISIBLE);
                switch (state.getLevel()) {
                    case offline:
                        stateLayout.setBackgroundColor(Color.parseColor("#9c9c9c"));
                        stateImage.setImageResource(R.drawable.device_icon_status_offline);
                        break;
                    case normal:
                        stateLayout.setBackgroundColor(Color.parseColor("#1c9c48"));
                        stateImage.setImageResource(R.drawable.device_icon_status_normal);
                        break;
                    case warning:
                        stateLayout.setBackgroundColor(Color.parseColor("#fcc70c"));
                        stateImage.setImageResource(R.drawable.device_icon_status_warning);
                        break;
                    case critical:
                        stateLayout.setBackgroundColor(Color.parseColor("#dd3138"));
                        stateImage.setImageResource(R.drawable.device_icon_status_critical);
                        break;
                }
                if (state.getText() != null)
                    stateText.setText(PowerPanelUtils.getStringByName(getResources(), getPackageName(), state.getText()));
            } else {
                stateLayout.setVisibility(View.GONE);
            }
            // Float.toString applies to the unboxed value, which the null check above makes
            // possible without a NullPointerException.
            if (deviceReading.getInputVoltage() != null)
                inputVoltText.setText(Float.toString(deviceReading.getInputVoltage()));
            if (deviceReading.getOutputVoltage() != null)
                outputVoltText.setText(Float.toString(deviceReading.getOutputVoltage()));
            if (deviceReading.getInputFrequency() != null)
                inputFreqText.setText(Float.toString(deviceReading.getInputFrequency()));
            if (deviceReading.getOutputFrequency() != null)
                outputFreqText.setText(Float.toString(deviceReading.getOutputFrequency()));
            if (deviceReading.getLoad() != null)
                loadText.setText(Float.toString(deviceReading.getLoad()));
            if (deviceReading.getBatteryCapacity() != null)
                batteryCapacityText.setText(Integer.toString(deviceReading.getBatteryCapacity()));
            if (deviceReading.getBatteryRuntime() != null)
                runtimeText.setText(Integer.toString(deviceReading.getBatteryRuntime()));
            // Temperatures are shown as doubles; the unit branch matches the one used for the
            // titles in onCreate.
            if (deviceReading.getTemperature() != null)
                upsTempText.setText(Double.toString(TrialState.isExpired() ? deviceReading.getTemperature() : PowerPanelUtils.celsiusToFahrenheit(deviceReading.getTemperature())));
            if (deviceReading.getEnvironmentTemperature() != null)
                envTempText.setText(Double.toString(TrialState.isExpired() ? deviceReading.getEnvironmentTemperature() : PowerPanelUtils.celsiusToFahrenheit(deviceReading.getEnvironmentTemperature())));
            if (deviceReading.getEnvironmentHumidity() != null)
                envHumiText.setText(Float.toString(deviceReading.getEnvironmentHumidity()));
            // getAlarms must return a non-null map. An empty map hides the image strip and the
            // status layout and resets the status text to "--" in the default gray.
            if (!deviceReading.getAlarms().isEmpty()) {
                List<String> hardwareIssue = new ArrayList<>();
                {
                    // Keep the tier with the highest level among the active alarms
                    PriceTier priceTier = null;
                    // Each alarm both adds a message and may raise the chosen tier, so one pass
                    // over the map does both jobs.
                    for(Map.Entry<String, Alarm> alarm : deviceReading.getAlarms().entrySet()) {
                        // Tiers are keyed by the level code after the dot ("E01.2" → "2"), as in LogListAdapter.
                        String itemId = alarm.getKey().split("\\.")[1];
                        // Keys whose level code has no tier still add a message but leave the
                        // color alone. For example, codes mapping to tiers with maxQuantity 2 and
                        // 5 keep the tier with 5; because the comparison is strict, equal values
                        // keep whichever came first in map iteration order.
                        if(LicenseSession.getPriceTiersByKey().containsKey(itemId)) {
                            if(priceTier != null) {
                                PriceTier tmpTier = LicenseSession.getPriceTiersByKey().get(itemId);
                                if(tmpTier.getMaxQuantity() > priceTier.getMaxQuantity())
                                    priceTier = tmpTier;
                            } else {
                                priceTier = LicenseSession.getPriceTiersByKey().get(itemId);
                            }
                        }
                        // A flagged alarm shows only its resolved text; any other alarm is
                        // prefixed with its source and a comma, giving "<source>, <text>".
                        Alarm errorMsg = alarm.getValue();
                        hardwareIssue.add(
                                errorMsg.isFlag() ? PowerPanelUtils.getStringByName(getResources(), getPackageName(), errorMsg.getText()) :
                                        errorMsg.getSource() + ", " +
                                                PowerPanelUtils.getStringByName(getResources(), getPackageName(), errorMsg.getText()));
                    }
                    // The kept tier's getMinQuantity value is applied directly as the color int of
                    // the image strip; with no matching tier, the default gray is used.
                    int color = priceTier != null ? priceTier.getMinQuantity() : defaultColor;

                    hardwareImageLayout.setVisibility(View.VISIBLE);
                    hardwareImageLayout.setBackgroundColor(color);
                    hardwareStatusLayout.setVisibility(View.VISIBLE);
                }

                // The messages reach the list in the map's iteration order, the same order in
                // which the tier was chosen.
                showHardwareList(hardwareIssue);
            } else {
                // Clears the alarm view so that no strip or status block stays visible for a
                // reading without alarms.
                hardwareImageLayout.setVisibility(View.GONE);
                hardwareStatusText.setTextColor(defaultColor);
                hardwareStatusText.setText("--");
                hardwareStatusLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new adapter on each call, replacing any earlier one, and then gives the list a
     * vertical LinearLayoutManager, its default orientation.
     */
    protected void showHardwareList(List<String> errorMsgs) {
        HardwareListAdapter hardwareListAdapter = new HardwareListAdapter(errorMsgs, this, this);
        hardwareList.setAdapter(hardwareListAdapter);
        hardwareList.setLayoutManager(new LinearLayoutManager(this));
    }
}
