/*
 * Shows an event log for the products in the current license session, fetched from a remote API
 * and narrowed on screen by status and time range. Each onStart calls loadEvents, which shows the
 * progress bar, then on a new thread requests the last 30 days of device events and parses them
 * into AlarmRecord objects. It hands that list to the UI thread, where filterEvents picks the
 * records matching statusFilter and rangeFilter and showEvents puts them in the RecyclerView.
 * Picking an item in either popup menu from showFilterMenu changes one filter and reruns
 * filterEvents on the events already loaded, without a new request. A failed request retries after
 * two seconds for as long as paused stays false.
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

public class GroupEventActivity extends AppCompatActivity {

    private RecyclerView eventList;
    private RelativeLayout statusView, rangeView, noDataLayout;

    private TextView statusText, rangeText;
    private ProgressBar progressBar;
    private LinearLayout eventView;

    private Toolbar toolbar;

    private BroadcastReceiver alertReceiver;
    /**
     * Set in onStop and cleared in onStart. A failed load retries only while this is false.
     */
    private boolean paused = false;

    /**
     * Full result of the last successful load; filterEvents always reads from this list, so
     * changing a filter never drops records, it only hides them.
     */
    private List<AlarmRecord> events = new ArrayList<>();
    /**
     * End of the last requested window, written on the loader thread; filterEvents measures the 3-
     * and 7-day cutoffs back from it rather than from the current time, and applies no cutoff
     * while it is null.
     */
    private Date queryDate;

    // 0: no limit
    // 1: info
    // 2: warning
    // 3: critical
    // 4: offline
    // 5: hardware problem
    private int statusFilter = 0;

    // 0: 3 days
    // 1: 7 days
    // 2: 30 days
    private int rangeFilter = 0;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GroupEventActivity.this.onBackPressed();
        }
    };

    /**
     * The visibility changes are posted with runOnUiThread because the retry path calls this
     * method again from a background thread.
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

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                boolean response = false;
                final List<AlarmRecord> loaded = new ArrayList<>();
                // With an empty OTP code no request is sent, response stays false and the method
                // goes straight to the retry path.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    List<String> params;
                    JSONObject returnData;
                    org.json.JSONArray deviceEvents;
                    queryDate = new Date();

                    // The window is the 30 days before now, sent as Unix seconds; for example an
                    // end of 1,700,000,000 gives a start of 1,697,408,000 (30 × 86,400 seconds
                    // earlier).
                    Calendar startDate = Calendar.getInstance();
                    startDate.add(Calendar.DATE, -30);

                    params = new ArrayList<>();
                    params.add(LicenseSession.getOtpCode());
                    params.add(Long.toString(startDate.getTimeInMillis() / 1000));
                    params.add(Long.toString(queryDate.getTime() / 1000));

                    // Request 12 takes the OTP code, start and end as its three parameters; the
                    // JSON reply counts as success only when its result is present and true.
                    String responseData = new ApiClient(GroupEventActivity.this).requestApi(12, params);

                    try {
                        returnData = new JSONObject(responseData);
                        response = !returnData.isNull("result") && returnData.getBoolean("result");
                        if (response) {
                            // The list is replaced only after a successful result, so failed
                            // attempts leave the previous list in place.
                            loaded.clear();
                            // The assignment inside the condition moves returnData onto the msg
                            // object; device_events is read as a string and parsed again as a JSON
                            // array.
                            if (!returnData.isNull("msg") && !(returnData = returnData.getJSONObject("msg")).isNull("device_events")) {
                                deviceEvents = new org.json.JSONArray(returnData.getString("device_events"));

                                for (int i = 0; i < deviceEvents.length(); i++) {
                                    returnData = deviceEvents.getJSONObject(i);

                                    // Entries without a serial number or a timestamp are skipped.
                                    if (returnData.isNull("sn") || returnData.isNull("ts")) {
                                        continue;
                                    }
                                    // An event is kept only when its serial maps to a known
                                    // product and that product's access level is among the current
                                    // product model's device IDs.
                                    UserProfile product = (UserProfile) LicenseSession.getProductsByName().get(returnData.getString("sn"));
                                    if (product != null && LicenseSession.getProductModel() != null &&
                                            LicenseSession.getProductModel().getDeviceIds().contains(product.getAccessLevel())) {
                                        // ts is in seconds; multiplying by 1000 gives the
                                        // milliseconds that Date expects.
                                        Date timestamp = new Date(Long.parseLong(returnData.getString("ts")) * 1000);
                                        // Entries with event_number are looked up in eventTypes;
                                        // entries without it are error reports, which need
                                        // ErrorCode, LevelCode and IsHardwareOccur plus an
                                        // ErrorCode known to errorEvents. Unknown codes in either
                                        // branch are dropped.
                                        if (!returnData.isNull("event_number")) {
                                            if (PowerPanelUtils.eventTypes.containsKey(returnData.getInt("event_number"))) {
                                                Alarm eventType = PowerPanelUtils.eventTypes.get(returnData.getInt("event_number"));
                                                // Each record is inserted at the index
                                                // countEntriesBefore returns for its timestamp, so
                                                // its position depends on the records already in the
                                                // list, not on the order the server sent them.
                                                loaded.add(PowerPanelUtils.countEntriesBefore(loaded, timestamp.getTime()),
                                                        new AlarmRecord(returnData.getString("sn"), timestamp.getTime(), eventType));
                                            }
                                        } else {
                                            if (!returnData.isNull("ErrorCode") &&
                                                    !returnData.isNull("LevelCode") &&
                                                    !returnData.isNull("IsHardwareOccur") &&
                                                    PowerPanelUtils.errorEvents.containsKey(returnData.get("ErrorCode"))) {
                                                Alarm errorInfo = PowerPanelUtils.errorEvents.get(returnData.getString("ErrorCode"));
                                                loaded.add(PowerPanelUtils.countEntriesBefore(loaded, timestamp.getTime()),
                                                        new AlarmRecord(returnData.getString("sn"), timestamp.getTime(), errorInfo,
                                                                returnData.getString("LevelCode"),
                                                                returnData.getBoolean("IsHardwareOccur")));
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                // The new list is published and filtered on the UI thread because filterEvents
                // ends in showEvents, which touches views.
                if (response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            events = loaded;
                            filterEvents();
                        }
                    });
                } else {
                    // The retry sleeps on this worker thread, then loadEvents starts a fresh
                    // thread. A failure after onStop ends the chain, and the next onStart begins a
                    // new load anyway.
                    if (!paused) {
                        try {
                            Thread.sleep(2000);
                            loadEvents();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Builds the visible list from events using the two filter indexes and passes it to
     * showEvents; it reads only memory and sends no request.
     */
    private void filterEvents() {
        List<AlarmRecord> newEvents = new ArrayList<>();
        Date filterDate = null;
        StatusLevel filterLevel = null;
        if (queryDate != null) {
            Calendar startDate = Calendar.getInstance();
            // Only ranges 0 and 1 set a cutoff; range 2 (30 days) leaves filterDate null, which
            // matches the 30-day window already requested. For example, with queryDate at noon on
            // day 10, range 0 drops anything before noon on day 7.
            switch (rangeFilter) {
                case 0:
                    startDate.setTime(queryDate);
                    startDate.add(Calendar.DATE, -3);
                    filterDate = startDate.getTime();
                    break;
                case 1:
                    startDate.setTime(queryDate);
                    startDate.add(Calendar.DATE, -7);
                    filterDate = startDate.getTime();
                    break;
            }
        }
        // The indexes follow the order of the status menu items, so index 1, shown as the info
        // entry, maps to StatusLevel.normal.
        switch (statusFilter) {
            case 0:
                filterLevel = null;
                break;
            case 1:
                filterLevel = StatusLevel.normal;
                break;
            case 2:
                filterLevel = StatusLevel.warning;
                break;
            case 3:
                filterLevel = StatusLevel.critical;
                break;
            case 4:
                filterLevel = StatusLevel.offline;
                break;
            case 5:
                filterLevel = StatusLevel.hardware;
                break;
        }

        for (AlarmRecord event : events) {
            if (filterDate != null && event.getTimestamp() < filterDate.getTime()) {
                continue;
            }
            // An event is kept when its alarm level equals the filter, and under the normal filter
            // an errorCode alarm that is not active is kept too. For example, an inactive
            // warning-level error code shows under both the normal and warning filters, while an
            // active one shows only under warning.
            if (filterLevel != null && (filterLevel != event.getAlarm().getLevel()
                    && (filterLevel != StatusLevel.normal ||
                    (event.getAlarm().getKind() != LogType.errorCode || event.isActive())))) {
                continue;
            }

            newEvents.add(event);
        }

        showEvents(newEvents);
    }

    /**
     * Hides the progress bar and shows either the list or, for an empty list, the no-data layout.
     * A new adapter and layout manager are attached on every call.
     */
    protected void showEvents(List<AlarmRecord> events) {
        progressBar.setVisibility(View.GONE);
        eventView.setVisibility(events.size() > 0 ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);

        EventListAdapter eventAdapter = new EventListAdapter(events, this, this);
        eventList.setAdapter(eventAdapter);

        eventList.setLayoutManager(new LinearLayoutManager(GroupEventActivity.this));
    }

    /**
     * menuType 1 builds the status menu and 2 builds the range menu; the same value decides which
     * filter the click listener changes.
     */
    public void showFilterMenu(View view, int menuType) {
        PopupMenu filterMenu = new PopupMenu(view.getContext(), view, Gravity.RIGHT);
        switch (menuType) {
            case 1:
                // Every item has id 0, and the order argument carries the filter index that the
                // listener reads back with getOrder. The order values must therefore stay equal to
                // the index meanings of statusFilter and rangeFilter.
                filterMenu.getMenu().add(Menu.NONE, 0, 0, getResources().getString(R.string.all_event));
                filterMenu.getMenu().add(Menu.NONE, 0, 1, getResources().getString(R.string.info_event));
                filterMenu.getMenu().add(Menu.NONE, 0, 2, getResources().getString(R.string.warning_event));
                filterMenu.getMenu().add(Menu.NONE, 0, 3, getResources().getString(R.string.critical_event));
                filterMenu.getMenu().add(Menu.NONE, 0, 4, getResources().getString(R.string.offline_event));
                filterMenu.getMenu().add(Menu.NONE, 0, 5, getResources().getString(R.string.hardware_status_event));
                break;
            case 2:
                filterMenu.getMenu().add(Menu.NONE, 0, 0, getResources().getString(R.string.day_3_event));
                filterMenu.getMenu().add(Menu.NONE, 0, 1, getResources().getString(R.string.day_7_event));
                filterMenu.getMenu().add(Menu.NONE, 0, 2, getResources().getString(R.string.day_30_event));
                break;
        }

        filterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (menuType) {
                    case 1:
                        // The chosen title is copied into the label so the control shows the
                        // active filter.
                        statusText.setText(item.getTitle());
                        statusFilter = item.getOrder();
                        break;
                    case 2:
                        rangeText.setText(item.getTitle());
                        rangeFilter = item.getOrder();
                        break;
                }
                // Refilters the loaded list at once; no new request is made.
                filterEvents();
                return true;
            }
        });

        filterMenu.inflate(R.menu.empty_menu);
        filterMenu.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_event);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.event_log));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        eventList = findViewById(R.id.eventListView);
        ListDividerDecoration itemDecoration = new ListDividerDecoration(this);
        eventList.addItemDecoration(itemDecoration);

        eventView = findViewById(R.id.eventView);
        eventView.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast requires corner_radius_10 to be a shape drawable; setColor then fills it white.
        // The same holds for the status and range backgrounds below.
        GradientDrawable roundRect = (GradientDrawable) eventView.getBackground();
        roundRect.setColor(Color.WHITE);

        statusView = findViewById(R.id.statusView);
        statusView.setBackgroundResource(R.drawable.corner_radius_12);
        roundRect = (GradientDrawable) statusView.getBackground();
        roundRect.setColor(Color.WHITE);
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu(v, 1);
            }
        });
        statusText = findViewById(R.id.statusText);

        rangeView = findViewById(R.id.rangeView);
        rangeView.setBackgroundResource(R.drawable.corner_radius_12);
        roundRect = (GradientDrawable) rangeView.getBackground();
        roundRect.setColor(Color.WHITE);
        rangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu(v, 2);
            }
        });
        rangeText = findViewById(R.id.rangeText);

        noDataLayout = findViewById(R.id.noDataLayout);
        progressBar = findViewById(R.id.progressBar);

        // Created once here, registered in onStart and unregistered in onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    /**
     * Unregisters the alert receiver that onStart registered, so no alerts are handled while the
     * activity is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
        // Every start reloads from the server, so returning to this screen refreshes the list
        // while both filters keep their last values.
        loadEvents();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
