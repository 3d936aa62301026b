/*
 * Shows how many power events a device had over the last 3, 7 or 30 days, and how long ago each
 * kind last happened. Each time the screen starts, loadEvents fetches a 30-day window of events on
 * a worker thread and fills the shared LicenseSession event list. If the fetch fails it tries
 * again every two seconds until it succeeds or the screen stops. On success, computeStats runs on
 * the UI thread and tallies the list into three UsageCounters; updateViews then shows whichever of
 * them the period menu selects. The paused flag, set in onStop and cleared in onStart, is what
 * ends the retry loop.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.Alarm;
import com.selletra.powerpanellibrary.model.AlarmRecord;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LogType;
import com.selletra.powerpanellibrary.model.UsageCounters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SummaryActivity is the activity of showing the summary information.
 */
public class SummaryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private BroadcastReceiver alertReceiver;
    /**
     * Index of the chosen period: 0 is 3 days, 1 is 7 days, 2 is 30 days. showMenu sets it from
     * the picked item's order, and updateViews reads it to choose a counter set.
     */
    private int selectedPeriod = 0;

    private LinearLayout eventBorderLayout;
    private RelativeLayout eventButtonLayout;
    private LinearLayout summaryLayout;
    private TextView selectPeriodText;
    private LinearLayout selectorLayout;
    private TextView powerOutageTimes;
    private TextView powerOutageAmount;
    private TextView underVoltageTimes;
    private TextView underVoltageAmount;
    private TextView overVoltageTimes;
    private TextView overVoltageAmount;
    private TextView powerProblemTimes;
    private TextView boostTimes;
    private TextView boostAmount;
    private TextView buckTimes;
    private TextView buckAmount;
    private TextView voltageRegulationTimes;

    /**
     * These three are filled together by computeStats and stay null until the first successful
     * load. While they are null, updateViews leaves every view as the layout set it.
     */
    private UsageCounters eventStats3Days;
    private UsageCounters eventStats7Days;
    private UsageCounters eventStats30Days;

    /**
     * Written on the UI thread in onStart and onStop, and read by the loader thread when it
     * decides whether to schedule another attempt.
     */
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.device_events_status));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        summaryLayout = findViewById(R.id.summaryLayout);

        summaryLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast needs corner_radius_10 to inflate as a GradientDrawable; any other drawable
        // type throws ClassCastException here.
        GradientDrawable shape = (GradientDrawable)summaryLayout.getBackground();
        shape.setColor(Color.WHITE);

        selectPeriodText = findViewById(R.id.selectPeriod);
        selectorLayout = findViewById(R.id.selectorLayout);
        selectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        powerOutageTimes = findViewById(R.id.powerOutageTimes);
        powerOutageAmount = findViewById(R.id.powerOutageAmount);
        underVoltageTimes = findViewById(R.id.underVoltageTimes);
        underVoltageAmount = findViewById(R.id.underVoltageAmount);
        overVoltageTimes = findViewById(R.id.overVoltageTimes);
        overVoltageAmount = findViewById(R.id.overVoltageAmount);
        powerProblemTimes = findViewById(R.id.powerProblemTimes);
        boostTimes = findViewById(R.id.boostTimes);
        boostAmount = findViewById(R.id.boostAmount);
        buckTimes = findViewById(R.id.buckTimes);
        buckAmount = findViewById(R.id.buckAmount);
        voltageRegulationTimes = findViewById(R.id.voltageRegulationTimes);

        eventBorderLayout = findViewById(R.id.eventBorder);

        eventBorderLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable border = (GradientDrawable)eventBorderLayout.getBackground();
        border.setColor(Color.parseColor("#cccccc"));

        eventButtonLayout = findViewById(R.id.eventButton);

        eventButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), DeviceEventActivity.class);
                startActivity(intent);
            }
        });

        eventButtonLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable button = (GradientDrawable)eventButtonLayout.getBackground();
        button.setColor(Color.WHITE);

        // Clears the shared list so computeStats finds null until a successful response replaces
        // it with a fresh list.
        LicenseSession.setEvents(null);

        // Created once, registered in onStart and unregistered in onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the shared event list along with the screen, so no other screen reads events from
        // this load.
        LicenseSession.setEvents(null);
    }

    // Stops the reload loop and stops listening for alert messages
    @Override
    public void onStop(){
        super.onStop();
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    // Reloads the events and listens for alert messages again
    @Override
    public void onStart(){
        super.onStart();
        paused = false;
        // Runs on every start, so returning from DeviceEventActivity or from the background
        // fetches the data again.
        loadEvents();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));

    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Each call starts a new thread. On failure, that thread sleeps and calls loadEvents again, so
     * there is at most one attempt in flight at a time.
     */
    private void loadEvents(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // With no OTP code, no request is sent, success stays false, and the method falls
                // into the two-second retry while the screen is visible.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -30);
                    List<String> apiParams = new ArrayList<>();
                    // Both bounds are in epoch seconds. The start is 30 days before now, which is
                    // why computeStats gives the 30-day counter no age test.
                    String endTime = Long.toString(new Date().getTime()/1000);
                    apiParams.add(LicenseSession.getOtpCode());
                    apiParams.add(Long.toString(calendar.getTimeInMillis() / 1000));
                    apiParams.add(endTime);
                    ApiClient apiClient = new ApiClient(SummaryActivity.this);
                    String message = apiClient.requestApi(12, apiParams);
                    // Any exception stops parsing. success keeps the value it had at that moment,
                    // so a failure before "result" is read leads to the retry below.
                    try {
                        JSONObject responseObject = new JSONObject(message);
                        // A missing or null "result" counts as failure, the same as false.
                        success = !responseObject.isNull("result") && responseObject.getBoolean("result");
                        if (success) {
                            // The shared list is replaced only after a successful response, so a
                            // failed attempt leaves the previous list (or null) in place.
                            LicenseSession.setEvents(new ArrayList<AlarmRecord>());
                            if (!responseObject.isNull("msg")) {
                                JSONObject msgObject = responseObject.getJSONObject("msg");
                                if (!msgObject.isNull("device_events")) {
                                    // getString returns the text of the field whether it holds an
                                    // array or a string containing one, and the JSONArray
                                    // constructor parses either.
                                    JSONArray jsonArray = new JSONArray(msgObject.getString("device_events"));
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        if (!jsonObject.isNull("sn") && !jsonObject.isNull("ts")) {
                                            // Keeps only records whose serial matches the default
                                            // product's display name; records for other devices
                                            // are skipped.
                                            boolean modelMatches = LicenseSession.getDefaultProduct().getDisplayName().equals(jsonObject.getString("sn"));
                                            if (!modelMatches) continue;
                                            // The "ts" value is in seconds and is turned into
                                            // milliseconds to match Date.getTime in computeStats
                                            // and updateViews.
                                            long timeStamp = Long.parseLong(jsonObject.getString("ts")) * 1000;
                                            if (!jsonObject.isNull("event_number")) {
                                                // Event numbers that have no entry in eventTypes are
                                                // dropped rather than stored with no alarm.
                                                if (!PowerPanelUtils.eventTypes.containsKey(jsonObject.getInt("event_number")))
                                                    continue;
                                                Alarm event = PowerPanelUtils.eventTypes.get(jsonObject.getInt("event_number"));
                                                // Each record goes at the index countEntriesBefore
                                                // returns for its timestamp instead of being
                                                // appended, so the list's order depends on that
                                                // call, not on the response order.
                                                LicenseSession.getEvents().add(PowerPanelUtils.countEntriesBefore(LicenseSession.getEvents(), timeStamp), new AlarmRecord(jsonObject.getString("sn"), timeStamp, event));
                                            } else if (!jsonObject.isNull("ErrorCode") && !jsonObject.isNull("LevelCode") && !jsonObject.isNull("IsHardwareOccur") && PowerPanelUtils.errorEvents.containsKey(jsonObject.get("ErrorCode"))) {
                                                Alarm alarm = PowerPanelUtils.errorEvents.get(jsonObject.getString("ErrorCode"));
                                                LicenseSession.getEvents().add(PowerPanelUtils.countEntriesBefore(LicenseSession.getEvents(), timeStamp), new AlarmRecord(jsonObject.getString("sn"), timeStamp, alarm, jsonObject.getString("LevelCode"), jsonObject.getBoolean("IsHardwareOccur")));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // computeStats writes to views, so it is posted to the UI thread instead of
                // running on this worker.
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            computeStats();
                        }
                    });
                } else if (!paused) {
                    // paused is checked only before the sleep. The new loadEvents call starts a
                    // fresh thread, and this one ends.
                    try {
                        Thread.sleep(2000);
                        loadEvents();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Rebuilds all three counter sets from the shared list and then refreshes the views. If the
     * list is null, nothing changes, including the views.
     */
    private void computeStats() {
        List<AlarmRecord> services = LicenseSession.getEvents();
        if (services != null) {
            eventStats3Days = new UsageCounters();
            eventStats7Days = new UsageCounters();
            eventStats30Days = new UsageCounters();
            // The list is newest first, so it is walked from its end: the time a counter keeps
            // is that of its newest record.
            for (int i = services.size() - 1; i >= 0; i--) {
                AlarmRecord log = services.get(i);
                // Both windows are measured from the current time, in milliseconds. 3 days is
                // 259,200,000 ms and 7 days is 604,800,000 ms, so the int products do not
                // overflow. For example, a code 8 record 5 days old fails day3 and passes day7, so
                // it raises errorCount in the 7-day and 30-day sets only.
                boolean day3 = new Date().getTime() - log.getTimestamp() <= 3 * 24 * 60 * 60 * 1000;
                boolean day7 = new Date().getTime() - log.getTimestamp() <= 7 * 24 * 60 * 60 * 1000;
                // The stored code picks the counter pair: 8 uses errorCount/startTime, 6
                // connectCount/endTime, 3 lostCount/lastSeen, 0 retryCount/sentBytes and 2
                // sessionCount/receivedBytes. Any other code is ignored. updateViews reads the
                // same pairs.
                // Hardware error records (errorCode alarms) carry code 0 too, so only event alarms count.
                switch (log.getAlarm().getKind() == LogType.event ? log.getAlarm().getCode() : -1) {
                    case 8:
                        //under voltage
                        if (day3) {
                            eventStats3Days.setStartTime(log.getTimestamp());
                            eventStats3Days.setErrorCount(eventStats3Days.getErrorCount() + 1);
                        }
                        if (day7) {
                            eventStats7Days.setStartTime(log.getTimestamp());
                            eventStats7Days.setErrorCount(eventStats7Days.getErrorCount() + 1);
                        }
                        // The 30-day set takes every matching record, relying on the request
                        // window that started 30 days back.
                        eventStats30Days.setStartTime(log.getTimestamp());
                        eventStats30Days.setErrorCount(eventStats30Days.getErrorCount() + 1);
                        break;
                    case 6:
                        //over voltage
                        if (day3) {
                            eventStats3Days.setEndTime(log.getTimestamp());
                            eventStats3Days.setConnectCount(eventStats3Days.getConnectCount() + 1);
                        }
                        if (day7) {
                            eventStats7Days.setEndTime(log.getTimestamp());
                            eventStats7Days.setConnectCount(eventStats7Days.getConnectCount() + 1);
                        }
                        eventStats30Days.setEndTime(log.getTimestamp());
                        eventStats30Days.setConnectCount(eventStats30Days.getConnectCount() + 1);
                        break;
                    case 3:
                        //buck
                        if (day3) {
                            eventStats3Days.setLastSeen(log.getTimestamp());
                            eventStats3Days.setLostCount(eventStats3Days.getLostCount() + 1);
                        }
                        if (day7) {
                            eventStats7Days.setLastSeen(log.getTimestamp());
                            eventStats7Days.setLostCount(eventStats7Days.getLostCount() + 1);
                        }
                        eventStats30Days.setLastSeen(log.getTimestamp());
                        eventStats30Days.setLostCount(eventStats30Days.getLostCount() + 1);
                        break;
                    case 0:
                        //power outage
                        if (day3) {
                            eventStats3Days.setSentBytes(log.getTimestamp());
                            eventStats3Days.setRetryCount(eventStats3Days.getRetryCount() + 1);
                        }
                        if (day7) {
                            eventStats7Days.setSentBytes(log.getTimestamp());
                            eventStats7Days.setRetryCount(eventStats7Days.getRetryCount() + 1);
                        }
                        eventStats30Days.setSentBytes(log.getTimestamp());
                        eventStats30Days.setRetryCount(eventStats30Days.getRetryCount() + 1);
                        break;
                    case 2:
                        //boost
                        if (day3) {
                            eventStats3Days.setReceivedBytes(log.getTimestamp());
                            eventStats3Days.setSessionCount(eventStats3Days.getSessionCount() + 1);
                        }
                        if (day7) {
                            eventStats7Days.setReceivedBytes(log.getTimestamp());
                            eventStats7Days.setSessionCount(eventStats7Days.getSessionCount() + 1);
                        }
                        eventStats30Days.setReceivedBytes(log.getTimestamp());
                        eventStats30Days.setSessionCount(eventStats30Days.getSessionCount() + 1);
                        break;
                }
            }
            // The views are refreshed only after all three sets are rebuilt, so switching periods
            // later needs no new pass over the list.
            updateViews();
        }
    }

    /**
     * Fills the counts and "last happened" texts from the counter set for selectedPeriod, using
     * the same counter pairs computeStats writes.
     */
    private void updateViews() {
        long now = new Date().getTime();
        UsageCounters counters = null;
        // An index outside 0 to 2 leaves counters null, and no view is updated.
        switch (selectedPeriod) {
            case 0:
                counters = eventStats3Days;
                break;
            case 1:
                counters = eventStats7Days;
                break;
            case 2:
                counters = eventStats30Days;
                break;
        }
        if (counters != null) {
            // A zero count shows the never_summary string instead of "0".
            underVoltageTimes.setText(counters.getErrorCount() > 0 ? Integer.toString(counters.getErrorCount()) : getResources().getString(R.string.never_summary));
            powerOutageTimes.setText(counters.getRetryCount() > 0 ? Integer.toString(counters.getRetryCount()) : getResources().getString(R.string.never_summary));
            overVoltageTimes.setText(counters.getConnectCount() > 0 ? Integer.toString(counters.getConnectCount()) : getResources().getString(R.string.never_summary));
            boostTimes.setText(counters.getSessionCount() > 0 ? Integer.toString(counters.getSessionCount()) : getResources().getString(R.string.never_summary));
            buckTimes.setText(counters.getLostCount() > 0 ? Integer.toString(counters.getLostCount()) : getResources().getString(R.string.never_summary));

            // Each time field holds a timestamp in milliseconds, and the text is the time elapsed
            // since then. For example, a record from 90,061,000 ms ago shows as 1 day, 1 hour, 1
            // minute and 1 second. A null or zero value shows none_summary.
            powerOutageAmount.setText(counters.getSentBytes() != null && counters.getSentBytes() > 0 ? formatDuration(now - counters.getSentBytes()) : getResources().getString(R.string.none_summary));
            underVoltageAmount.setText(counters.getStartTime() != null && counters.getStartTime() > 0 ? formatDuration(now - counters.getStartTime()) : getResources().getString(R.string.none_summary));
            overVoltageAmount.setText(counters.getEndTime() != null && counters.getEndTime() > 0 ? formatDuration(now - counters.getEndTime()) : getResources().getString(R.string.none_summary));
            boostAmount.setText(counters.getReceivedBytes() != null && counters.getReceivedBytes() > 0 ? formatDuration(now - counters.getReceivedBytes()) : getResources().getString(R.string.none_summary));
            buckAmount.setText(counters.getLastSeen() != null && counters.getLastSeen() > 0 ? formatDuration(now - counters.getLastSeen()) : getResources().getString(R.string.none_summary));

            // Power problems add up outage, under-voltage and over-voltage counts, and voltage
            // regulation adds boost and buck. For example, 2 under-voltage plus 1 outage shows 3.
            int totalPowerProblems = counters.getErrorCount() + counters.getRetryCount() + counters.getConnectCount();
            int totalVoltageRegulation = counters.getSessionCount() + counters.getLostCount();
            powerProblemTimes.setText(totalPowerProblems > 0 ? Integer.toString(totalPowerProblems) : getResources().getString(R.string.never_summary));
            voltageRegulationTimes.setText(totalVoltageRegulation > 0 ? Integer.toString(totalVoltageRegulation) : getResources().getString(R.string.never_summary));
        }
    }

    /**
     * Builds the period menu in code on every tap and anchors it to the tapped view.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v, android.view.Gravity.RIGHT);
        // All three items share id 0, so only their order values 0, 1 and 2 tell them apart. Those
        // values match the cases in updateViews.
        popup.getMenu().add(0, 0, 0, getResources().getString(R.string.day_3_event));
        popup.getMenu().add(0, 0, 1, getResources().getString(R.string.day_7_event));
        popup.getMenu().add(0, 0, 2, getResources().getString(R.string.day_30_event));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                selectPeriodText.setText(item.getTitle());
                // The item's order becomes the period index, and the views update at once from
                // counters already computed.
                selectedPeriod = item.getOrder();
                updateViews();
                return true;
            }
        });
        // The empty menu resource adds no items, so the menu keeps only the three added above.
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }

    /**
     * Takes milliseconds and truncates them to whole seconds. It then peels off days, hours,
     * minutes and seconds, each followed by its suffix and joined with no separator. Units that
     * are zero are skipped: 3,600,000 ms gives "1" plus the hour suffix only. Anything under one
     * second returns an empty string.
     */
    private String formatDuration(long interval){
        interval = interval / 1000;
        String duration = "";
        String dySuffix = getResources().getString(R.string.day_summary);
        String hrSuffix = getResources().getString(R.string.hour_summary);
        String minSuffix = getResources().getString(R.string.minute_summary);
        String secSuffix = getResources().getString(R.string.second_summary);
        if (interval >= 24 * 3600) {
            duration += (interval / (3600 * 24)) + dySuffix;
            interval = interval % (3600 * 24);
        }
        if (interval >= 3600) {
            duration += (interval / 3600) + hrSuffix;
            interval = interval % 3600;
        }
        if (interval >= 60) {
            duration += (interval / 60) + minSuffix;
            interval = interval % 60;
        }
        if (interval > 0) duration += interval + secSuffix;
        return duration;
    }

}
