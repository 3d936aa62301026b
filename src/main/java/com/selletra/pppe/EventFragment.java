/*
 * Shows the session's device alarm records from the last 30 days, with three popup filters for
 * device, status level and day range. loadEvents shows a progress bar and fetches records on a
 * background thread through ApiClient request 12. It parses them into a list and, on success,
 * hands that list to applyFilters on the UI thread. On failure it retries every 2 seconds until
 * stopped becomes true. applyFilters narrows deviceEvents using filter indices taken from menu
 * item order and passes the result to showEvents, which installs a new EventListAdapter. Loading
 * starts from setUserVisibleHint once the view exists and page 2 is shown; hiding the page or
 * detaching sets stopped.
 */
package com.selletra.pppe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFragment extends Fragment {
    /**
     * This stays null until onCreateView runs; setUserVisibleHint checks it so loading never
     * starts before the views it touches exist.
     */
    private View rootView;

    private RecyclerView eventRecycler;

    private RelativeLayout deviceLayout;
    private TextView deviceText;
    private RelativeLayout statusLayout;
    private TextView statusText;
    private RelativeLayout rangeLayout;
    private TextView rangeText;

    private LinearLayout eventLayout;
    private RelativeLayout noDataLayout;
    private ProgressBar progressBar;

    /**
     * Each fetch resets this to the request time, and applyFilters measures its 3 or 7 day cut
     * back from it. While it is null, no date cut applies.
     */
    private Date endDate;

    /**
     * Written on the UI thread and read by the fetch thread before each retry; true ends the retry
     * loop.
     */
    private boolean stopped = false;
    /**
     * Sorted by getEmail, so menu item order i (from 1 up) corresponds to devices.get(i - 1).
     */
    private List<UserProfile> devices = new ArrayList<>();
    /**
     * Replaced as a whole on the UI thread after each successful fetch, and never changed in
     * place.
     */
    private List<AlarmRecord> deviceEvents = new ArrayList<>();
    /**
     * Order of the chosen device menu item, where 0 means all devices.
     */
    private int deviceFilterIndex = 0;
    /**
     * Order of the chosen status menu item, from 0 (all) to 5 (hardware), mapped to a StatusLevel
     * in applyFilters.
     */
    private int statusFilter = 0;
    /**
     * Order of the chosen range menu item: 0 is 3 days, 1 is 7 days and 2 is the full 30-day
     * fetch.
     */
    private int rangeFilter = 0;

    /**
     * Runs both from the UI and from its own worker thread when it retries, so the view toggles
     * below are posted to the UI thread instead of being run directly.
     */
    private void loadEvents() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    eventLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.GONE);
                }
            });
        }
        // Each call starts a fresh thread so the network request runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean apiState = false;
                final List<AlarmRecord> fetchedEvents = new ArrayList<>();
                // With an empty OTP code no request is made, apiState stays false, and the retry
                // branch runs again.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    endDate = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -30);
                    List<String> params = new ArrayList<>();
                    params.add(LicenseSession.getOtpCode());
                    // The API takes seconds, so milliseconds are divided by 1000; for example,
                    // 1,700,000,000,123 ms is sent as 1700000000.
                    params.add(Long.toString(calendar.getTimeInMillis() / 1000));
                    params.add(Long.toString(endDate.getTime() / 1000));
                    ApiClient apiClient = new ApiClient(getContext());
                    String info = apiClient.requestApi(12, params);
                    try {
                        JSONObject data = new JSONObject(info);
                        // The response counts as a success only when result is present and true; a
                        // missing or false result triggers a retry.
                        apiState = !data.isNull("result") && data.getBoolean("result");
                        if (apiState) {
                            // The list is replaced only after a successful result, so a failed
                            // request keeps the previous list.
                            fetchedEvents.clear();
                            if (!data.isNull("msg")) {
                                JSONObject msg = data.getJSONObject("msg");
                                if (!msg.isNull("device_events")) {
                                    // The field is read with getString and parsed again, which
                                    // works whether the array arrives as a JSON string or inline.
                                    JSONArray deviceEventsArr = new JSONArray(msg.getString("device_events"));
                                    for (int i = 0; i < deviceEventsArr.length(); i++) {
                                        JSONObject deviceEvent = deviceEventsArr.getJSONObject(i);
                                        // Entries missing either sn or ts are skipped.
                                        if (!deviceEvent.isNull("sn") &&
                                                !deviceEvent.isNull("ts")){
                                            // ts is in seconds; for example, "120" becomes 120000
                                            // ms, matching the millisecond timestamps used
                                            // everywhere else.
                                            long timestamp = Long.parseLong(deviceEvent.getString("ts")) * 1000;
                                            // An entry with event_number is a plain event; numbers
                                            // not found in eventTypes are dropped.
                                            if (!deviceEvent.isNull("event_number")) {
                                                if (PowerPanelUtils.eventTypes.containsKey(deviceEvent.getInt("event_number"))) {
                                                    Alarm alarm = PowerPanelUtils.eventTypes.get(deviceEvent.getInt("event_number"));
                                                    // Each record is inserted at the index that
                                                    // countEntriesBefore returns for its timestamp,
                                                    // rather than appended.
                                                    fetchedEvents.add(PowerPanelUtils.countEntriesBefore(fetchedEvents, timestamp), new AlarmRecord(deviceEvent.getString("sn"), timestamp, alarm));
                                                }
                                            } else if (!deviceEvent.isNull("ErrorCode") && !deviceEvent.isNull("LevelCode") && !deviceEvent.isNull("IsHardwareOccur")) {
                                                if (PowerPanelUtils.errorEvents.containsKey(deviceEvent.get("ErrorCode"))) {
                                                    Alarm alarm = PowerPanelUtils.errorEvents.get(deviceEvent.getString("ErrorCode"));
                                                    fetchedEvents.add(PowerPanelUtils.countEntriesBefore(fetchedEvents, timestamp), new AlarmRecord(deviceEvent.getString("sn"), timestamp, alarm, deviceEvent.getString("LevelCode"), deviceEvent.getBoolean("IsHardwareOccur")));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {}
                }
                // Parsing stops at the first exception, but because apiState may already be true,
                // the records parsed up to that point are still shown. When no activity is
                // attached, the results are dropped without a retry.
                if (apiState) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The swap happens on the UI thread so that applyFilters and the
                                // adapter never see a list that another thread is still changing.
                                deviceEvents = fetchedEvents;
                                applyFilters();
                            }
                        });
                    }
                } else {
                    if (!stopped) {
                        try {
                            // The wait runs on the worker thread, and loadEvents then starts a new
                            // thread; stopped is checked only before each wait.
                            Thread.sleep(2000);
                            loadEvents();
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    public static EventFragment newInstance() {
        EventFragment fragment = new EventFragment();
        return fragment;
    }

    /**
     * Keeps each record that passes all three active filters, in deviceEvents order, and shows the
     * result. It is called from the UI thread after a fetch or a menu choice.
     */
    private void applyFilters() {
        List<AlarmRecord> filteredEvents = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        UserProfile device = null;
        Date rangeDate = null;
        if (endDate != null) {
            // rangeFilter 2 matches no case, so rangeDate stays null and every fetched record
            // passes the date check.
            switch (rangeFilter) {
                case 1:
                    calendar.setTime(endDate);
                    calendar.add(Calendar.DATE, -7);
                    rangeDate = calendar.getTime();
                    break;
                case 0:
                    calendar.setTime(endDate);
                    calendar.add(Calendar.DATE, -3);
                    rangeDate = calendar.getTime();
                    break;
            }
        }
        // Menu order 1 picks devices.get(0). An index above devices.size() leaves device null,
        // which turns the device filter off instead of throwing.
        if (deviceFilterIndex > 0) {
            if (devices.size() >= deviceFilterIndex) {
                device = devices.get(deviceFilterIndex - 1);
            }
        }
        StatusLevel level = null;
        // These cases follow the item order built in showFilterMenu for menuType 1; 0 leaves level
        // null, meaning all levels.
        switch (statusFilter) {
            case 5:
                level = StatusLevel.hardware;
                break;
            case 4:
                level = StatusLevel.offline;
                break;
            case 3:
                level = StatusLevel.critical;
                break;
            case 2:
                level = StatusLevel.warning;
                break;
            case 1:
                level = StatusLevel.normal;
                break;
            case 0:
                break;
        }
        for (AlarmRecord event : deviceEvents) {
            boolean match = true;
            if (device != null) {
                // The device's getDisplayName is compared with the record's serial number.
                if (!device.getDisplayName().equals(event.getSerialNumber())) {
                    match = false;
                }
            }
            if (rangeDate != null) {
                if (event.getTimestamp() < rangeDate.getTime()) {
                    match = false;
                }
            }
            if (level != null) {
                if (level != event.getAlarm().getLevel()) {
                    // So with Normal selected, an inactive errorCode record passes whatever its
                    // own level is.
                    if (level == StatusLevel.normal && (event.getAlarm().getKind() == LogType.errorCode && !event.isActive())) {
                        // a restored error event also counts as normal
                    } else {
                        match = false;
                    }
                }
            }
            if (match) {
                filteredEvents.add(event);
            }
        }
        showEvents(filteredEvents);
    }

    /**
     * Rebuilds the list from the session's product map on each call so the device menu reflects
     * current products, ordered by the same getEmail text the menu shows.
     */
    private void sortDevices() {
        devices = new ArrayList(LicenseSession.getProductsByName().values());
        Collections.sort(devices, new Comparator<UserProfile>() {
            @Override
            public int compare(UserProfile t1, UserProfile t2) {
                return t1.getEmail().compareTo(t2.getEmail());
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the retry loop of any fetch still running once the fragment leaves its activity.
        stopped = true;
    }

    /**
     * Acts only once the view exists. Becoming visible as page 2 rebuilds devices and reloads;
     * anything else sets stopped to end the retry loop.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (rootView != null) {
            // Setting stopped back to false comes before loadEvents so that a fetch which fails
            // can retry again.
            if (isVisibleToUser && LicenseSession.getCurrentPage() == 2) {
                stopped = false;
                sortDevices();
                loadEvents();
            } else {
                stopped = true;
            }
        }
    }

    /**
     * Creates a new adapter on each call instead of updating the old one. An empty list hides the
     * event view and shows the no-data view. This must run on the UI thread.
     */
    protected void showEvents(List<AlarmRecord> events) {
        progressBar.setVisibility(View.GONE);
        eventLayout.setVisibility(events.size() > 0 ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);
        EventListAdapter adapter = new EventListAdapter (events, getContext(), getActivity());
        eventRecycler.setAdapter(adapter);
        eventRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Every item gets id 0 and differs only by order, so the click handler uses getOrder() as the
     * filter index. menuType 0, 1 and 2 correspond to the device, status and range filters.
     */
    public void showFilterMenu(View anchorView, final int menuType) {
        PopupMenu menu = new PopupMenu (anchorView.getContext(), anchorView, Gravity.RIGHT);
        switch (menuType) {
            case 0:
                menu.getMenu().add(0, 0, 0, getResources().getString(R.string.all_event));
                int idx = 1;
                // The index starts at 1 because order 0 is the all entry; applyFilters subtracts 1
                // to reach the device.
                for (UserProfile device: devices) {
                    menu.getMenu().add(0, 0, idx, device.getEmail());
                    idx++;
                }
                break;
            case 1:
                menu.getMenu().add(0, 0, 0, getResources().getString(R.string.all_event));
                menu.getMenu().add(0, 0, 1, getResources().getString(R.string.info_event));
                menu.getMenu().add(0, 0, 2, getResources().getString(R.string.warning_event));
                menu.getMenu().add(0, 0, 3, getResources().getString(R.string.critical_event));
                menu.getMenu().add(0, 0, 4, getResources().getString(R.string.offline_event));
                menu.getMenu().add(0, 0, 5, getResources().getString(R.string.hardware_status_event));
                break;
            case 2:
                // Orders 0, 1 and 2 map to the 3-day, 7-day and no-cut branches of applyFilters.
                menu.getMenu().add(0, 0, 0, getResources().getString(R.string.day_3_event));
                menu.getMenu().add(0, 0, 1, getResources().getString(R.string.day_7_event));
                menu.getMenu().add(0, 0, 2, getResources().getString(R.string.day_30_event));
                break;
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (menuType) {
                    case 0:
                        deviceText.setText(item.getTitle());
                        deviceFilterIndex = item.getOrder();
                        break;
                    case 1:
                        statusText.setText(item.getTitle());
                        statusFilter = item.getOrder();
                        break;
                    case 2:
                        rangeText.setText(item.getTitle());
                        rangeFilter = item.getOrder();
                        break;
                }
                // Re-filters the records already fetched, without a new request.
                applyFilters();
                return true;
            }
        });
        menu.inflate(R.menu.empty_menu);
        menu.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setting rootView here lets setUserVisibleHint start loading from now on.
        rootView = inflater.inflate(R.layout.fragment_event, container, false);

        eventRecycler = rootView.findViewById(R.id.eventListView);
        ListDividerDecoration dividerItemDecoration =
                new ListDividerDecoration(getContext());
        eventRecycler.addItemDecoration(dividerItemDecoration);

        eventLayout = rootView.findViewById(R.id.eventView);
        eventLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast relies on the corner_radius_10 drawable inflating to a GradientDrawable;
        // setColor then fills it white.
        GradientDrawable eventDrawable = (GradientDrawable) eventLayout.getBackground();
        eventDrawable.setColor(Color.WHITE);

        deviceLayout = rootView.findViewById(R.id.deviceView);
        deviceLayout.setBackgroundResource(R.drawable.corner_radius_12);
        GradientDrawable deviceDrawable = (GradientDrawable) deviceLayout.getBackground();
        deviceDrawable.setColor(Color.WHITE);
        // Tapping a filter box opens its menu, anchored on that box.
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterMenu(view, 0);
            }
        });
        deviceText = rootView.findViewById(R.id.deviceText);

        statusLayout = rootView.findViewById(R.id.statusView);
        statusLayout.setBackgroundResource(R.drawable.corner_radius_12);
        GradientDrawable statusDrawable = (GradientDrawable) statusLayout.getBackground();
        statusDrawable.setColor(Color.WHITE);
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterMenu(view, 1);
            }
        });
        statusText = rootView.findViewById(R.id.statusText);

        rangeLayout = rootView.findViewById(R.id.rangeView);
        rangeLayout.setBackgroundResource(R.drawable.corner_radius_12);
        GradientDrawable rangeDrawable = (GradientDrawable) rangeLayout.getBackground();
        rangeDrawable.setColor(Color.WHITE);
        rangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterMenu(view, 2);
            }
        });
        rangeText = rootView.findViewById(R.id.rangeText);

        noDataLayout = rootView.findViewById(R.id.noDataLayout);
        progressBar = rootView.findViewById(R.id.progressBar);
        return rootView;
    }
}
