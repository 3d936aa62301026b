/*
 * Shows device event records as a filterable list. onStart calls refresh, which reuses the cached
 * events when present and otherwise runs loadEvents. loadEvents fetches on worker threads,
 * retrying every two seconds until it succeeds or the activity stops, then runs applyFilters on
 * the main thread. applyFilters narrows the cache by product serial number, start time and alarm
 * level, and showEvents rebuilds the adapter and toggles the list and the empty view. The two
 * popup menus write statusIndex and rangeIndex and refilter at once, with no new server request.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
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

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.Alarm;
import com.selletra.powerpanellibrary.model.AlarmRecord;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LogType;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event log for the default product. It loads up to 30 days of device events into the
 * LicenseSession events list, then filters that cached list locally by status and time range.
 */
public class DeviceEventActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private LinearLayout eventLayout;
    private RelativeLayout statusLayout;
    private TextView statusText;
    private RelativeLayout rangeLayout;
    private TextView rangeText;
    private RelativeLayout noDataLayout;

    private ProgressBar progressBar;

    private RecyclerView eventList;

    private BroadcastReceiver alertReceiver;

    /**
     * Set in onStop and cleared in onStart. While it is true, a failed load is not retried.
     */
    private boolean isPaused = false;
    /**
     * Menu orders picked in showFilterMenu. statusIndex 0 means all levels, and 1 to 5 select a
     * StatusLevel in applyFilters. rangeIndex 0 and 1 limit the list to 3 and 7 days, and any
     * other value sets no start time. Both start at 0, so before any choice the filter is all
     * levels over 3 days.
     */
    private int statusIndex = 0, rangeIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_event);

        // Setting for Toolbar
        this.toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.event_log));
        setSupportActionBar(toolbar);  // set toolbar
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(onBackClick);


        // Event list
        this.eventList = findViewById(R.id.eventListView);
        ListDividerDecoration decoration = new ListDividerDecoration(this);
        this.eventList.addItemDecoration(decoration);
        this.eventLayout = findViewById(R.id.eventView);
        this.eventLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable eventBg = (GradientDrawable) this.eventLayout.getBackground();
        eventBg.setColor(Color.WHITE);


        // Filters
        this.statusLayout = findViewById(R.id.statusView);
        this.statusLayout.setBackgroundResource(R.drawable.corner_radius_12);
        GradientDrawable statusBg = (GradientDrawable) statusLayout.getBackground();
        statusBg.setColor(Color.WHITE);
        this.statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu(v, 1);
            }
        });
        this.statusText = findViewById(R.id.statusText);

        this.rangeLayout = findViewById(R.id.rangeView);
        this.rangeLayout.setBackgroundResource(R.drawable.corner_radius_12);
        GradientDrawable rangeBg = (GradientDrawable) rangeLayout.getBackground();
        rangeBg.setColor(Color.WHITE);
        this.rangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu(v, 2);
            }
        });
        this.rangeText = findViewById(R.id.rangeText);


        this.noDataLayout = findViewById(R.id.noDataLayout);


        // Progress bar
        this.progressBar = findViewById(R.id.progressBar);



        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        isPaused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        isPaused = false;
        // refresh runs on every start, so returning to the screen reapplies the current filters to
        // the cache; a fetch happens only while the cached list is null.
        refresh();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };


    private void loadEvents() {
        // loadEvents is also called from a worker thread during retries, so view changes are
        // posted with runOnUiThread rather than made directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                eventLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
            }
        });

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean isOk = false;
                // Without an OTP code no request is made and isOk stays false, so the retry path
                // below keeps polling every two seconds until a code appears or the activity
                // stops.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    ApiClient ac = new ApiClient(DeviceEventActivity.this);

                    // The window is sent to request 12 as seconds: 30 days before now, then now.
                    // Dividing by 1000 drops the milliseconds, so 5,000,999 ms is sent as "5000".
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -30);
                    List<String> parms = new ArrayList<>();
                    parms.add(LicenseSession.getOtpCode());
                    parms.add(Long.toString(cal.getTimeInMillis() / 1000));
                    parms.add(Long.toString((new Date()).getTime() / 1000));
                    String response = ac.requestApi(12, parms);
                    try {
                        JSONObject result = new JSONObject(response);

                        // Only a present, true "result" counts as success; anything else,
                        // including a parse exception before this point, leads to a retry.
                        if (!result.isNull("result") && result.getBoolean("result")) {
                            isOk = true;
                        }
                        if (isOk) {
                            // The cache is replaced with an empty list only after success, so a
                            // failed request leaves the earlier list untouched. Once it is
                            // non-null, refresh stops fetching.
                            LicenseSession.setEvents(new ArrayList());
                            if (!result.isNull("msg")) {
                                JSONObject msg = result.getJSONObject("msg");
                                if (!msg.isNull("device_events")) {

                                    JSONArray deviceEvents = new JSONArray(msg.getString("device_events"));
                                    for (int i = 0; i < deviceEvents.length(); i++) {
                                        JSONObject event = deviceEvents.getJSONObject(i);
                                        // Entries missing a serial number or timestamp are
                                        // skipped; a ts of 90 becomes 90000 ms below.
                                        if (!event.isNull("sn") && !event.isNull("ts")) {
                                            long timestamp = Long.parseLong(event.getString("ts")) * 1000; // the api gives the timestamp in seconds
                                            if (!event.isNull("event_number")) {
                                                int eventNumber = event.getInt("event_number");
                                                // Event numbers absent from eventTypes are dropped;
                                                // an entry with an event_number never falls through
                                                // to the error-code branch.
                                                if (PowerPanelUtils.eventTypes.containsKey(eventNumber)) {
                                                    Alarm alarm = PowerPanelUtils.eventTypes.get(eventNumber);
                                                    // Each record goes in at the index
                                                    // countEntriesBefore computes from the current list
                                                    // and this timestamp, so the list order follows
                                                    // timestamps rather than response order.
                                                    int index = PowerPanelUtils.countEntriesBefore(LicenseSession.getEvents(), timestamp);
                                                    LicenseSession.getEvents().add(index, new AlarmRecord(event.getString("sn"), timestamp, alarm));
                                                }
                                            }
                                            else {
                                                // Error-code entries are kept only when ErrorCode,
                                                // LevelCode and IsHardwareOccur are all present and
                                                // the code is a key of errorEvents.
                                                if (!event.isNull("ErrorCode") && !event.isNull("LevelCode") && !event.isNull("IsHardwareOccur") && PowerPanelUtils.errorEvents.containsKey(event.get("ErrorCode"))) {
                                                    String errorCode = event.getString("ErrorCode");
                                                    Alarm alarm = PowerPanelUtils.errorEvents.get(errorCode);

                                                    int index = PowerPanelUtils.countEntriesBefore(LicenseSession.getEvents(), timestamp);
                                                    String levelCode = event.getString("LevelCode");
                                                    // Unlike event-number records, these also carry the
                                                    // LevelCode text and the IsHardwareOccur flag.
                                                    LicenseSession.getEvents().add(index, new AlarmRecord(event.getString("sn"), timestamp, alarm, levelCode, event.getBoolean("IsHardwareOccur")));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // a successful result stays successful even if reading the events fails
                    }
                }

                if (isOk) {
                    // Filtering touches views through showEvents, so it is posted to the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyFilters();
                        }
                    });
                } else {
                    // isPaused is checked before the sleep, so a stop during the two-second wait
                    // still starts one more attempt. That attempt stops retrying if it also fails
                    // while paused.
                    if (!isPaused) {
                        // try to query again after 2 seconds
                        try {
                            Thread.sleep(2000);
                            // Each retry runs on a new thread started by loadEvents, and this
                            // thread then ends.
                            loadEvents();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });
        th.start();
    }

    private void applyFilters() {
        List<AlarmRecord> allEvents = LicenseSession.getEvents();
        Date now = new Date();
        // With no cached list nothing changes, so the spinner or the previous list stays as it is.
        if (allEvents != null) {
            List<AlarmRecord> events = new ArrayList<>();

            Date startTime = null;
            UserProfile product = LicenseSession.getDefaultProduct();
            // A time bound is set only for a default product with a non-empty display name.
            // rangeIndex 2 sets none, so every cached event from the 30-day fetch passes the time
            // check.
            if (product != null && !product.getDisplayName().isEmpty()) {
                Calendar cal = Calendar.getInstance();
                switch (this.rangeIndex) {
                    case 0:
                        cal.setTime(now);
                        // Calendar.add steps back three calendar days at the same clock time, not
                        // a count of 72-hour blocks across a DST change.
                        cal.add(Calendar.DATE, -3);
                        startTime = cal.getTime();
                        break;
                    case 1:
                        cal.setTime(now);
                        cal.add(Calendar.DATE, -7);
                        startTime = cal.getTime();
                        break;
                }
            }


            StatusLevel level = null;
            // Status orders map 1 to normal, 2 to warning, 3 to critical, 4 to offline and 5 to
            // hardware; 0 or any other value leaves level null and keeps all levels.
            switch (this.statusIndex) {
                case 1:
                    level = StatusLevel.normal;
                    break;
                case 2:
                    level = StatusLevel.warning;
                    break;
                case 3:
                    level = StatusLevel.critical;
                    break;
                case 4:
                    level = StatusLevel.offline;
                    break;
                case 5:
                    level = StatusLevel.hardware;
                    break;
            }

            for (AlarmRecord event: allEvents) {
                // When a default product exists, only events whose serial number equals its
                // display name are kept, even when that name is empty and no time bound was set.
                if (product != null && !product.getDisplayName().equals(event.getSerialNumber())) {
                    continue;
                }
                // Events exactly at startTime are kept; only earlier ones are dropped.
                if (startTime != null && event.getTimestamp() < startTime.getTime()) {
                    continue;
                }

                // A record is dropped when a level is chosen and differs from its alarm's level,
                // except that the normal filter also keeps error-code alarms that are not active.
                // For example, with the info filter an inactive warning-level error-code record is
                // kept, while an active one is dropped.
                if (level != null && level != event.getAlarm().getLevel() &&
                        (level != StatusLevel.normal || (event.getAlarm().getKind() != LogType.errorCode || event.isActive()))) {
                    continue;
                }
                events.add(event);
            }

            showEvents(events);
        }
    }

    private void refresh() {
        if (LicenseSession.getEvents() != null) {
            // apply filters
            applyFilters();
        } else {
            // get data from server
            this.loadEvents();
        }
    }

    protected void showEvents(List<AlarmRecord> events) {
        this.progressBar.setVisibility(View.GONE);
        // An empty result hides the list and shows noDataLayout instead; the spinner is hidden
        // either way.
        this.eventLayout.setVisibility(events.size() > 0 ? View.VISIBLE : View.GONE);
        this.noDataLayout.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);

        // A new adapter is built on every filter change rather than updating the old one.
        DeviceEventAdapter adapter = new DeviceEventAdapter(events, this, this);
        this.eventList.setAdapter(adapter);
        this.eventList.setLayoutManager(new LinearLayoutManager(this));
    }


    public void showFilterMenu(View v, final int menuType) {
        final PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
        // Item orders here must match the mappings in applyFilters: status orders 0 to 5 and range
        // orders 0 to 2. All IDs are 0, so the order is what the click handler reads.
        switch (menuType) {
            case 1: // Status menu
                popup.getMenu().add(Menu.NONE, 0, 0, getResources().getString(R.string.all_event));
                popup.getMenu().add(Menu.NONE, 0, 1, getResources().getString(R.string.info_event));
                popup.getMenu().add(Menu.NONE, 0, 2, getResources().getString(R.string.warning_event));
                popup.getMenu().add(Menu.NONE, 0, 3, getResources().getString(R.string.critical_event));
                popup.getMenu().add(Menu.NONE, 0, 4, getResources().getString(R.string.offline_event));
                popup.getMenu().add(Menu.NONE, 0, 5, getResources().getString(R.string.hardware_status_event));
                break;
            case 2: // Range menu
                popup.getMenu().add(Menu.NONE, 0, 0, getResources().getString(R.string.day_3_event));
                popup.getMenu().add(Menu.NONE, 0, 1, getResources().getString(R.string.day_7_event));
                popup.getMenu().add(Menu.NONE, 0, 2, getResources().getString(R.string.day_30_event));
                break;
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (menuType) {
                    case 1: // Status menu
                        // The label shows the picked title directly, so it always matches the menu
                        // strings.
                        statusText.setText(item.getTitle());
                        statusIndex = item.getOrder();
                        break;
                    case 2: // Range menu
                        rangeText.setText(item.getTitle());
                        rangeIndex = item.getOrder();
                        break;
                }
                // Refiltering reads only the cached list, so a choice made while the first load is
                // pending shows nothing until loadEvents calls applyFilters with the stored
                // indexes.
                applyFilters();
                return true;
            }
        });
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }
}
