/*
 * Shows alarm events for the license session's devices over a recent window of days, filtered by
 * status level, event number and a device chosen from a popup menu. onStart rebuilds the device
 * list and onResume starts loadEvents. loadEvents shows the spinner, fetches events through
 * ApiClient on a background thread, then on the UI thread stores them in the events field and runs
 * filterEvents. filterEvents passes the subset matching the chosen device to showEvents. The
 * level, event and day filters come from intent extras read once in onCreate, while the device
 * filter is the selectedIndex field set by the menu. A failed fetch retries every two seconds
 * until onPause sets paused.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.model.Alarm;
import com.selletra.powerpanellibrary.model.AlarmRecord;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LogType;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryEventActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView eventList;
    private LinearLayout eventView;
    private RelativeLayout deviceView;
    private RelativeLayout noDataLayout;
    private ProgressBar progressBar;
    private TextView deviceText;
    private BroadcastReceiver alertReceiver;
    /**
     * Sorted by getEmail in loadDevices; the menu item with order n refers to devices.get(n - 1).
     */
    private List<UserProfile> devices = new ArrayList<>();
    /**
     * Holds every loaded event regardless of device; it is replaced as a whole on the UI thread
     * after each successful fetch, never appended to.
     */
    private List<AlarmRecord> events = new ArrayList<>();
    /**
     * 0 means all devices; it is set from the order of the clicked menu item.
     */
    private int selectedIndex = 0;
    /**
     * Null means no level filter; otherwise only alarms with this exact level are kept.
     */
    private StatusLevel stateFilter = null;
    /**
     * Null means no event-number filter; set from a non-negative "event" intent extra.
     */
    private Integer eventFilter = null;
    /**
     * Days added to the current time to get the window start; -7 unless a negative "day" extra
     * overrides it.
     */
    private int dayOffset = -7;
    private Date endTime;
    /**
     * Set in onPause and cleared in onResume; the background retry branch reads it to decide
     * whether to fetch again.
     */
    private boolean paused = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Runs in two phases: the view reset is posted to the main thread, then the request and
     * parsing run on a new thread so the network call stays off the UI thread.
     */
    private void loadEvents() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                eventView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean finished = false;
                final List<AlarmRecord> loaded = new ArrayList<>();
                // With an empty code no request is made and finished stays false, so the retry
                // branch below runs.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    endTime = new Date();
                    Calendar startTime = Calendar.getInstance();
                    // With dayOffset -7 the start is exactly seven days before now; the API takes
                    // both bounds in whole seconds, hence the division by 1000.
                    startTime.add(Calendar.DAY_OF_MONTH, dayOffset);
                    List<String> parameters = new ArrayList<>();
                    parameters.add(LicenseSession.getOtpCode());
                    parameters.add(Long.toString(startTime.getTimeInMillis() / 1000));
                    parameters.add(Long.toString(endTime.getTime() / 1000));
                    // Request number 12 receives the code, the start seconds and the end seconds,
                    // in that order.
                    String result = new ApiClient(getApplicationContext()).requestApi(12, parameters);
                    try {
                        JSONObject jEvents = new JSONObject(result);
                        // A missing or null "result" counts as failure and leads to a retry.
                        finished = (jEvents.isNull("result")) ? false : jEvents.getBoolean("result");
                        if (finished) {
                            try {
                                // The list is replaced only after a successful response. A parse
                                // error part way through leaves the earlier records in it.
                                if (!jEvents.isNull("msg")) {
                                    jEvents = jEvents.getJSONObject("msg");
                                    if (!jEvents.isNull("device_events")) {
                                        // device_events is read as a string and parsed again as an
                                        // array.
                                        JSONArray jDevicesEvents = new JSONArray(jEvents.getString("device_events"));
                                        for (int i = 0; i < jDevicesEvents.length(); i++) {
                                            JSONObject jDeviceEvents = jDevicesEvents.getJSONObject(i);
                                            if (!(jDeviceEvents.isNull("sn") || jDeviceEvents.isNull("ts"))) {
                                                // ts is in seconds, so "1000" becomes 1,000,000 ms
                                                // before it is compared with the window start;
                                                // records at or before the start are dropped.
                                                long timestamp = Long.parseLong(jDeviceEvents.getString("ts")) * 1000;
                                                if (timestamp > startTime.getTimeInMillis()) {
                                                    Alarm alarm = null;
                                                    // Records with event_number are looked up in
                                                    // eventTypes. Records without it must carry
                                                    // ErrorCode, LevelCode and IsHardwareOccur and are
                                                    // looked up in errorEvents instead. Codes missing
                                                    // from either map are skipped without notice.
                                                    if (!jDeviceEvents.isNull("event_number")) {
                                                        if (PowerPanelUtils.eventTypes.containsKey(jDeviceEvents.getInt("event_number"))) {
                                                            alarm = PowerPanelUtils.eventTypes.get(jDeviceEvents.getInt("event_number"));
                                                            if (stateFilter != null) {
                                                                // StatusLevel is an enum, so this reference
                                                                // comparison is the same as equality.
                                                                if (alarm.getLevel() != stateFilter) {
                                                                    alarm = null;
                                                                }
                                                            }
                                                            if (alarm != null) {
                                                                if (eventFilter != null) {
                                                                    if (alarm.getCode() != eventFilter) {
                                                                        alarm = null;
                                                                    }
                                                                }
                                                            }
                                                            if (alarm != null) {
                                                                // Each record is inserted at the index
                                                                // countEntriesBefore returns for its timestamp
                                                                // rather than appended, so the list order comes from
                                                                // that helper, not from the response order.
                                                                loaded.add(PowerPanelUtils.countEntriesBefore(loaded, timestamp), new AlarmRecord(jDeviceEvents.getString("sn"), timestamp, alarm));
                                                            }
                                                        }
                                                    } else {
                                                        if (!(jDeviceEvents.isNull("ErrorCode") || jDeviceEvents.isNull("LevelCode") || jDeviceEvents.isNull("IsHardwareOccur"))) {
                                                            if (PowerPanelUtils.errorEvents.containsKey(jDeviceEvents.get("ErrorCode"))) {
                                                                alarm = PowerPanelUtils.errorEvents.get(jDeviceEvents.getString("ErrorCode"));
                                                                if (stateFilter != null) {
                                                                    if (alarm.getLevel() != stateFilter) {
                                                                        alarm = null;
                                                                    }
                                                                }
                                                                if (alarm != null) {
                                                                    if (eventFilter != null) {
                                                                        // Error-code alarms carry code 0, which is no event number.
                                                                        if (alarm.getKind() != LogType.event || alarm.getCode() != eventFilter) {
                                                                            alarm = null;
                                                                        }
                                                                    }
                                                                }
                                                                if (alarm != null) {
                                                                    // This form also keeps the raw LevelCode string and
                                                                    // the IsHardwareOccur flag with the record.
                                                                    loaded.add(PowerPanelUtils.countEntriesBefore(loaded, timestamp), new AlarmRecord(jDeviceEvents.getString("sn"), timestamp, alarm, jDeviceEvents.getString("LevelCode"), jDeviceEvents.getBoolean("IsHardwareOccur")));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // the events parsed before the error are still shown
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Only a successful response replaces events; on failure the previous list stays
                // and the progress bar shown in the first phase remains visible.
                if (finished) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            events = loaded;
                            filterEvents();
                        }
                    });
                } else {
                    // retry until the request succeeds or the activity is paused
                    if (!paused) {
                        try {
                            // After two seconds loadEvents is called again, which starts a new
                            // thread and re-shows the progress bar; this thread then ends. The
                            // paused check comes before the sleep, so at most one more fetch
                            // follows a pause.
                            Thread.sleep(2000);
                            loadEvents();
                        }
                        catch (Exception e) { e.getStackTrace(); }
                    }
                }

            }
        }).start();
    }

    /**
     * Must run on the UI thread because it ends in showEvents, which changes views. With
     * selectedIndex 2 and three devices, only events whose serial number equals
     * devices.get(1).getDisplayName() are kept.
     */
    private void filterEvents() {
        UserProfile filterDevice = null;
        List<AlarmRecord> filtered = new ArrayList<>();

        // An index past the end of devices, such as after a reload shrinks the list, falls back to
        // showing all events.
        if ((selectedIndex > 0) && (devices.size() >= selectedIndex)) {
            filterDevice = devices.get(selectedIndex - 1);
        }

        for (AlarmRecord event : events) {
            if ((filterDevice == null) || (filterDevice.getDisplayName().equals(event.getSerialNumber()))) {
                filtered.add(event);
            }
        }

        showEvents(filtered);
    }

    private void loadDevices() {
        // Copies the session's products into a new list. Sorting by getEmail fixes the order that
        // both showMenu and filterEvents depend on for index matching.
        devices = new ArrayList<UserProfile>(LicenseSession.getProductsByName().values());
        Collections.sort(devices, new Comparator<UserProfile>() {
            @Override
            public int compare(UserProfile p1, UserProfile p2) {
                return p1.getEmail().compareTo(p2.getEmail());
            }
        });
    }

    protected void showEvents(List<AlarmRecord> events) {
        progressBar.setVisibility(View.GONE);
        // An empty list hides the event panel and shows the no-data layout instead.
        eventView.setVisibility((events.size() > 0) ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility((events.size() > 0) ? View.GONE : View.VISIBLE);
        // A new adapter and layout manager are set on each call, so every filter change rebuilds
        // the list.
        eventList.setAdapter(new EventListAdapter(events, this, this));
        eventList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_event);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.event_summary));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        eventList = findViewById(R.id.eventListView);
        ListDividerDecoration itemDecoration = new ListDividerDecoration(this);
        eventList.addItemDecoration(itemDecoration);

        eventView = findViewById(R.id.eventView);
        // mutate() gives this view its own drawable state, so the colour change does not reach
        // other views using the same resource; -1 as an ARGB int is opaque white.
        eventView.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) eventView.getBackground().mutate()).setColor(-1);

        deviceView = findViewById(R.id.deviceView);
        deviceView.setBackgroundResource(R.drawable.corner_radius_12);
        ((GradientDrawable) deviceView.getBackground().mutate()).setColor(-1);

        deviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        deviceText = findViewById(R.id.deviceText);
        noDataLayout = findViewById(R.id.noDataLayout);
        progressBar = findViewById(R.id.progressBar);

        if (getIntent() != null) {
            int state = getIntent().getIntExtra("state", -1);
            // Only the ordinals of the five listed levels are accepted; the default -1 or any
            // other value leaves stateFilter null.
            if ((state >= 0) && ((state == StatusLevel.normal.ordinal()) || ((state == StatusLevel.warning.ordinal())) || ((state == StatusLevel.critical.ordinal())) || ((state == StatusLevel.offline.ordinal())) || ((state == StatusLevel.hardware.ordinal())))) {
                stateFilter = StatusLevel.values()[state];
            }
            // Any non-negative "event" extra becomes the event-number filter.
            state = getIntent().getIntExtra("event", -1);
            if (state >= 0) {
                eventFilter = state;
            }
            // Only negative "day" values are used; the default 0 or a positive value keeps the
            // seven-day window, while day -30 widens it to thirty days.
            state = getIntent().getIntExtra("day", 0);
            if (state < 0) {
                dayOffset = state;
            }
        }

        // Created once here, then registered in onResume and unregistered in onPause, so
        // "alertMessage" broadcasts reach it only while the activity is in the foreground.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Devices are reloaded on every start, before onResume loads the events, so the menu and
        // the device filter reflect the current session.
        loadDevices();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears paused and starts a fresh fetch, so returning to the screen refreshes
        // the events.
        paused = false;
        loadEvents();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
    public void showMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.RIGHT);

        // Order 0 is the all-events entry and devices follow with orders 1 to n in list order.
        // Every item has id 0, so the order is what identifies the choice.
        popupMenu.getMenu().add(0, 0, 0, getResources().getString(R.string.all_event));
        int index = 1;
        for (UserProfile device : devices) {
            popupMenu.getMenu().add(0, 0, index, device.getEmail());
            index++;
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The title becomes the device label, and the order maps back to the index that
                // filterEvents checks.
                deviceText.setText(item.getTitle());
                selectedIndex = item.getOrder();
                filterEvents();
                return true;
            }
        });

        popupMenu.inflate(R.menu.empty_menu);

        popupMenu.show();
    }
}
