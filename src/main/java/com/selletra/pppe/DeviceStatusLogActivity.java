/*
 * Shows a device's status log as a filterable event list and a line chart of one measured
 * quantity, both built from the readings of the last day. Each resume starts a background fetch in
 * loadLogs, which parses the host's JSON reply into DeviceReading objects and hands them to the UI
 * thread, retrying every two seconds while nothing usable comes back. refreshLogs then cuts the
 * stored readings to the selected time range, filters them by status for the list, and passes the
 * range-limited set to buildChartSeries and drawChart. The status, type and range selectors only
 * change the filter fields and call refreshLogs again; only a resume triggers a new fetch.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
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

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.Alarm;
import com.selletra.powerpanellibrary.model.DeviceReading;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.TrialState;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the fetched readings in logEntries and the three filter choices in statusFilter,
 * typeFilter and rangeFilter, which the UI handlers change and refreshLogs reads.
 */
public class DeviceStatusLogActivity extends AppCompatActivity {
    // range
    private final int rangeHour1 = 0;
    /**
     * The range values select how many hours refreshLogs subtracts from endTime. Because these are
     * final ints set from constants, they can serve as switch case labels.
     */
    private final int rangeHour6 = 1;
    private final int rangeHour12 = 2;
    private final int rangeDay = 3;

    // type
    private final int typeVoltage = 0;
    /**
     * The type values equal the item orders in the type popup menu, so menuItem.getOrder() maps
     * straight onto them. They decide which reading fields buildChartSeries plots and which labels
     * drawChart uses.
     */
    private final int typeFrequency = 1;
    private final int typeUpsTemp = 2;
    private final int typeEnvHumidity = 3;

    // status
    private final int statusAll = 0;
    /**
     * The status values equal the item orders in the status popup, from 0 for all events to 5 for
     * hardware. refreshLogs maps each value other than statusAll to a StatusLevel.
     */
    private final int statusInfo = 1;
    private final int statusWarning = 2;
    private final int statusCritical = 3;
    private final int statusOffline = 4;
    private final int statusHardware = 5;

    private Toolbar toolbar;
    private LinearLayout statusSelector;
    private TextView statusText;
    private LinearLayout typeSelector;
    private TextView typeText;
    private LinearLayout rangeSelector;
    private TextView hourText;
    private TextView hour6Text;
    private TextView hour12Text;
    private TextView dayText;
    private LineChart chart;
    private RecyclerView logList;
    private RelativeLayout noDataLayout;
    private ProgressBar progressBar;

    private BroadcastReceiver alertReceiver;

    /**
     * Set in onPause and cleared in onResume. The background thread in loadLogs checks it before
     * scheduling another attempt, so retries stop while the activity is not in the foreground.
     */
    private boolean paused = false;

    /**
     * Replaced as a whole on the UI thread once a fetch succeeds. It keeps the host's order
     * because buildChartSeries sorts only its own copy.
     */
    private List<DeviceReading> logEntries = new ArrayList<>();
    private int statusFilter = statusAll; // event status type
    private int typeFilter = typeVoltage; // chart value type
    private int rangeFilter = rangeHour1; // chart range
    /**
     * Set to the time each request is made, so every range in refreshLogs counts back from the
     * moment of the last fetch, not from the current time. It stays null until the first request,
     * and then no range cut is applied.
     */
    private Date endTime;
    /**
     * When true, loadLogs keeps only the reading whose timestamp equals eventTime and up to 29
     * readings after it.
     */
    private boolean fromEvent = false;
    /**
     * Compared with exact equality against the epoch milliseconds parsed from each reading's
     * timestamp. The default of 0 matches no real reading.
     */
    private long eventTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_status_log);

        // The navigation icon must be set after setSupportActionBar, so the back arrow appears on
        // the toolbar that is now the action bar.
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.status_log));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        logList = findViewById(R.id.logListView);

        statusSelector = findViewById(R.id.statusSelectorButton);
        statusSelector.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterMenu(view, 1);
            }
        });
        statusText = findViewById(R.id.statusSelectText);

        typeSelector = findViewById(R.id.typeSelectorButton);
        typeSelector.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterMenu(view, 2);
            }
        });
        typeText = findViewById(R.id.typeSelectText);

        // mutate() gives each view its own copy of the drawable's state, so recolouring one
        // selector does not recolour other views that use the same resource.
        rangeSelector = findViewById(R.id.rangeSelectorLayout);
        rangeSelector.setBackgroundResource(R.drawable.corner_radius_7_5);
        ((GradientDrawable) rangeSelector.getBackground().mutate()).setColor(Color.parseColor("#eeeeee"));

        // Starts white because rangeFilter starts at rangeHour1. selectRange keeps the white
        // highlight on the selected range and grey on the others.
        hourText = findViewById(R.id.hourText);
        hourText.setBackgroundResource(R.drawable.corner_radius_5);
        ((GradientDrawable) hourText.getBackground().mutate()).setColor(Color.WHITE);
        hourText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRange(rangeHour1);
            }
        });
        hour6Text = findViewById(R.id.hour6Text);
        hour6Text.setBackgroundResource(R.drawable.corner_radius_5);
        ((GradientDrawable) hour6Text.getBackground().mutate()).setColor(Color.parseColor("#eeeeee"));
        hour6Text.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRange(rangeHour6);
            }
        });
        hour12Text = findViewById(R.id.hour12Text);
        hour12Text.setBackgroundResource(R.drawable.corner_radius_5);
        ((GradientDrawable) hour12Text.getBackground().mutate()).setColor(Color.parseColor("#eeeeee"));
        hour12Text.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRange(rangeHour12);
            }
        });
        dayText = findViewById(R.id.dayText);
        dayText.setBackgroundResource(R.drawable.corner_radius_5);
        ((GradientDrawable) dayText.getBackground().mutate()).setColor(Color.parseColor("#eeeeee"));
        dayText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRange(rangeDay);
            }
        });

        chart = findViewById(R.id.chart);
        configureChart();

        noDataLayout = findViewById(R.id.noDataLayout);
        progressBar = findViewById(R.id.progressBar);

        // The "fromEvent" and "time" extras switch loadLogs into its mode that starts at one event
        // and shows a short run of readings.
        fromEvent = getIntent().getBooleanExtra("fromEvent", false);
        eventTime = getIntent().getLongExtra("time", 0);

        // Created once here and registered or unregistered on each resume and pause.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Unregistering on pause pairs each registration in onResume with one removal, so the
        // receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Each resume fetches again, and the paused flag set in onPause stops any pending retry
        // loop.
        loadLogs();
        // Listens for local broadcasts with the action "alertMessage" only while the activity is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    /**
     * X-axis labels use text colour 0, which is fully transparent, so the axis line shows but its
     * time offsets do not. The Y axis starts at zero, only the left axis is drawn, and touch and
     * zoom are off, so the chart is a fixed picture.
     */
    private void configureChart() {
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setGranularity(1f);
        chart.getXAxis().setTextColor(0);
        chart.getXAxis().setAxisLineColor(getResources().getColor(R.color.borderGray));
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisLeft().setTextColor(Color.parseColor("#999999"));
        chart.getAxisLeft().setGridColor(getResources().getColor(R.color.borderGray));
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setTextColor(Color.parseColor("#999999"));
        chart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setTouchEnabled(false);
    }

    /**
     * Runs the fetch on a new thread and only posts to the UI thread to touch views. When an
     * attempt yields no events and the activity is not paused, the same thread sleeps two seconds
     * and calls loadLogs again, which starts a fresh thread. An empty OTP code therefore means
     * repeated attempts until onPause.
     */
    private void loadLogs() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The spinner appears only while the list is hidden, on the first load or after an
                // empty result. Reloads on resume keep an existing list on screen without a
                // spinner.
                if (logList.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
            }
        });

        // read logs from host
        new Thread(new Runnable() {
            public void run() {
                boolean hasEvents = false;
                final List<DeviceReading> newEntries = new ArrayList<>();

                // request log entries from host
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    // Every request covers the 24 hours before now, which is why rangeDay in
                    // refreshLogs includes everything fetched.
                    endTime = new Date();
                    Calendar startTime = Calendar.getInstance();
                    startTime.add(Calendar.DATE, -1);

                    // Sends request code 27 with three string arguments: the default product's
                    // access level, then the start and end as epoch seconds, which is why both
                    // times are divided by 1000.
                    String result = new ApiClient(DeviceStatusLogActivity.this).requestApi(27, new ArrayList<String>(Arrays.asList(Integer.toString(LicenseSession.getDefaultProduct().getAccessLevel()), Long.toString(startTime.getTimeInMillis() / 1000), Long.toString(endTime.getTime() / 1000))));

                    try {
                        JSONObject obj = new JSONObject(result);
                        // A missing or false "result" leaves hasEvents false and leads to a retry.
                        // A JSON error while parsing the reply also leaves it false, because the
                        // outer catch only swallows the exception.
                        hasEvents = (!obj.isNull("result") && obj.getBoolean("result"));
                        if (hasEvents) {
                            newEntries.clear();
                            // parse event readings from host
                            if (!obj.isNull("msg")) {
                                JSONObject msgObj = obj.getJSONObject("msg");
                                if (!msgObj.isNull("body")) {
                                    String body = msgObj.getString("body");
                                    // The "body" field is a string that itself holds a JSON array,
                                    // so it is parsed a second time.
                                    JSONArray bodyArray = new JSONArray(body);
                                    // Counts the readings kept in fromEvent mode. It stays 0 until
                                    // the exact event reading is found, so the readings before it
                                    // are skipped.
                                    int number = 0;
                                    for (int i = 0; i < bodyArray.length(); i++) {
                                        // A reading that fails to parse is dropped on its own and
                                        // the loop moves on to the next one.
                                        try {
                                            JSONObject resObj = bodyArray.getJSONObject(i);
                                            // Entries without both an id and a timestamp are
                                            // skipped, since DeviceReading needs both.
                                            if (!resObj.isNull("id") && !resObj.isNull("timestamp")) {
                                                long id = Long.parseLong(resObj.getString("id"));
                                                // The timestamp text is parsed with the UTC
                                                // formatter into epoch milliseconds. These are the
                                                // units used by the range cut, the chart offsets and
                                                // the eventTime match.
                                                long timestamp = PowerPanelUtils.utcDateFormat().parse(resObj.getString("timestamp")).getTime();
                                                DeviceReading reading = new DeviceReading(id, timestamp);
                                                // The event code is sent as a string, and an alarm
                                                // is set only when it is non-empty and its integer
                                                // value is a key in eventTypes. An unknown code
                                                // leaves the reading without an alarm.
                                                if (!resObj.isNull("Event") && !resObj.getString("Event").isEmpty() && PowerPanelUtils.eventTypes.containsKey(Integer.parseInt(resObj.getString("Event")))) {
                                                    reading.setAlarm(PowerPanelUtils.eventTypes.get(Integer.parseInt(resObj.getString("Event"))));
                                                }
                                                if (!resObj.isNull("ErrorCodeEvent")) {
                                                    // ErrorCodeEvent is a comma-separated list of codes
                                                    // shaped like "X.Y". For "A.1,B.2" with both "A" and
                                                    // "B" known, the alarms map gets the keys "A.1" and
                                                    // "B.2", each holding the alarm looked up by its
                                                    // part before the dot. Codes without exactly one
                                                    // dot, or with an unknown prefix, are ignored.
                                                    for (String errorCode : resObj.getString("ErrorCodeEvent").split(",")) {
                                                        String[] errorCodeParts = errorCode.split("\\.");
                                                        if (errorCodeParts.length == 2 && PowerPanelUtils.errorEvents.containsKey(errorCodeParts[0])) {
                                                            Alarm alarm = PowerPanelUtils.errorEvents.get(errorCodeParts[0]);
                                                            reading.getAlarms().put(errorCode, alarm);
                                                        }
                                                    }
                                                }
                                                // Each measurement is set only when present and
                                                // non-null, so missing fields stay null.
                                                // buildChartSeries uses those nulls to skip readings
                                                // for a chart type.
                                                if (!resObj.isNull("InVolt")) {
                                                    reading.setInputVoltage((float) resObj.getDouble("InVolt"));
                                                }
                                                if (!resObj.isNull("OutVolt")) {
                                                    reading.setOutputVoltage((float) resObj.getDouble("OutVolt"));
                                                }
                                                if (!resObj.isNull("InFreq")) {
                                                    reading.setInputFrequency((float) resObj.getDouble("InFreq"));
                                                }
                                                if (!resObj.isNull("OutFreq")) {
                                                    reading.setOutputFrequency((float) resObj.getDouble("OutFreq"));
                                                }
                                                if (!resObj.isNull("DevLoad")) {
                                                    reading.setLoad((float) resObj.getDouble("DevLoad"));
                                                }
                                                if (!resObj.isNull("SysTemp")) {
                                                    reading.setTemperature((float) resObj.getDouble("SysTemp"));
                                                }
                                                if (!resObj.isNull("EnvTemp")) {
                                                    reading.setEnvironmentTemperature((float) resObj.getDouble("EnvTemp"));
                                                }
                                                if (!resObj.isNull("EnvHumi")) {
                                                    reading.setEnvironmentHumidity((float) resObj.getDouble("EnvHumi"));
                                                }
                                                if (!resObj.isNull("BatRun")) {
                                                    reading.setBatteryRuntime(resObj.getInt("BatRun"));
                                                }
                                                if (!resObj.isNull("BatCap")) {
                                                    reading.setBatteryCapacity(resObj.getInt("BatCap"));
                                                }
                                                if (fromEvent) {
                                                    // Works in body order. With the event reading found
                                                    // first, number becomes 1, the next 29 readings
                                                    // bring it to 30, and the loop then breaks. If no
                                                    // timestamp matches eventTime exactly, the list
                                                    // stays empty.
                                                    if (eventTime == reading.getTimestamp() || (number > 0 && number < 30)) {
                                                        newEntries.add(reading);
                                                        number++;
                                                    }
                                                    if (number >= 30) {
                                                        break;
                                                    }
                                                } else {
                                                    newEntries.add(reading);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {}
                }

                // A successful reply with no matching readings still counts as having events, so
                // the empty list is shown with the no-data view rather than retried.
                if (hasEvents) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            logEntries = newEntries;
                            refreshLogs(true); // Display events
                        }
                    });
                } else if (!paused) {
                    // The retry runs on this background thread, so the sleep never blocks the UI.
                    try {
                        Thread.sleep(2000);
                        loadLogs();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Turns readings into one X series of time offsets and one or two Y series of values, then
     * hands them to drawChart. Readings that lack the values for the current type add no point,
     * which keeps every Y series the same length as the X series.
     */
    private void buildChartSeries(List<DeviceReading> readings) {
        // setup chart data
        List<Float> xValues = new ArrayList<>();
        List<List<Float>> yValues = new ArrayList<List<Float>>();
        List<Float> yValues1 = new ArrayList<Float>();
        List<Float> yValues2 = new ArrayList<Float>();

        // sort readings from oldest to newest
        Long startTime = null;
        // Sorts the caller's list in place. refreshLogs passes a fresh chartEntries list, so
        // logEntries keeps its order.
        Collections.sort(readings, new Comparator<DeviceReading>() {
            @Override
            public int compare(DeviceReading o1, DeviceReading o2) {
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });

        // fill values from readings
        for (DeviceReading reading : readings) {
            // Takes the oldest reading in the list as time zero, even if that reading is skipped
            // later for missing values.
            if (startTime == null) startTime = reading.getTimestamp();

            // get reading based on chart type
            switch (typeFilter) {
                case typeVoltage: {
                    if (reading.getInputVoltage() == null || reading.getOutputVoltage() == null) continue;
                    // X is the number of milliseconds since the first reading. Readings at T and
                    // T+60000 give x values 0 and 60000.
                    xValues.add((float) (reading.getTimestamp() - startTime));
                    yValues1.add(reading.getInputVoltage());
                    yValues2.add(reading.getOutputVoltage());
                } break;
                case typeFrequency: {
                    if (reading.getInputFrequency() == null || reading.getOutputFrequency() == null) continue;
                    xValues.add((float) (reading.getTimestamp() - startTime));
                    yValues1.add(reading.getInputFrequency());
                    yValues2.add(reading.getOutputFrequency());
                } break;
                case typeUpsTemp: {
                    if (reading.getTemperature() == null) continue;
                    xValues.add((float) (reading.getTimestamp() - startTime));
                    float temperature = reading.getTemperature();
                    // The temperature goes through celsiusToFahrenheit only when
                    // TrialState.isExpired() returns false, and is plotted unchanged otherwise.
                    if (!TrialState.isExpired()) {
                        temperature = (float) PowerPanelUtils.celsiusToFahrenheit(temperature);
                    }
                    yValues1.add(temperature);
                } break;
                case typeEnvHumidity: {
                    if (reading.getEnvironmentHumidity() == null) continue;
                    xValues.add((float) (reading.getTimestamp() - startTime));
                    yValues1.add(reading.getEnvironmentHumidity());
                } break;
            }
        }

        // add series for chart value type
        if (typeFilter == typeVoltage || typeFilter == typeFrequency) {
            yValues.add(yValues1);
            yValues.add(yValues2);
        } else {
            yValues.add(yValues1);
        }

        // Voltage and frequency always pass two Y series (input, then output), and the other types
        // pass one. drawChart uses that count to decide whether to add a second line.
        drawChart(xValues, yValues);
    }

    /**
     * Rebuilds the chart every time, and rebuilds the list and its visibility only when updateList
     * is true. A type change passes false so the list and its scroll position stay as they are.
     */
    private void refreshLogs(boolean updateList) {
        // get start time for range filter
        Date startTime = null;
        // Without an endTime no range cut applies and every stored reading is used.
        if (endTime != null) {
            switch (rangeFilter) {
                case rangeHour1: {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endTime);
                    cal.add(Calendar.HOUR, -1);
                    startTime = cal.getTime();
                } break;
                case rangeHour6: {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endTime);
                    cal.add(Calendar.HOUR, -6);
                    startTime = cal.getTime();
                } break;
                case rangeHour12: {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endTime);
                    cal.add(Calendar.HOUR, -12);
                    startTime = cal.getTime();
                } break;
                case rangeDay: {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endTime);
                    cal.add(Calendar.DATE, -1);
                    startTime = cal.getTime();
                } break;
            }
        }

        // filter readings for event list if needed
        StatusLevel levelFilter = null;
        // statusAll maps to no level, which lets every reading in range into the list.
        switch (statusFilter) {
            case statusInfo: levelFilter = StatusLevel.normal; break;
            case statusWarning: levelFilter = StatusLevel.warning; break;
            case statusCritical: levelFilter = StatusLevel.critical; break;
            case statusOffline: levelFilter = StatusLevel.offline; break;
            case statusHardware: levelFilter = StatusLevel.hardware; break;
        }

        List<DeviceReading> filteredEntries = new ArrayList<>();
        List<DeviceReading> chartEntries = new ArrayList<>();
        for (DeviceReading reading : logEntries) {
            // Readings older than the range start are dropped from both the chart and the list.
            // Readings after endTime cannot occur, since the request ended there.
            if (startTime != null && reading.getTimestamp() < startTime.getTime()) continue;
            // add reading to data source for chart
            chartEntries.add(reading);
            // add reading to data source for event list if needed
            if (updateList && (levelFilter == null || (reading.getAlarm() != null && reading.getAlarm().getLevel() != null && levelFilter == reading.getAlarm().getLevel())
                    || (levelFilter == StatusLevel.hardware && !reading.getAlarms().isEmpty()))) {
                // A reading passes when no level filter is set, when its alarm level equals the
                // filter, or, for the hardware filter only, when its alarms map from
                // ErrorCodeEvent is non-empty. Chart entries ignore the status filter entirely.
                filteredEntries.add(reading);
            }
        }

        // Only the list path hides the spinner, so the first successful fetch, which calls
        // refreshLogs(true), is what ends the loading state.
        if (updateList) {
            progressBar.setVisibility(View.GONE);
            // Exactly one of the list and the no-data view is visible after every list refresh.
            logList.setVisibility(filteredEntries.size() > 0 ? View.VISIBLE : View.GONE);
            noDataLayout.setVisibility(filteredEntries.size() > 0 ? View.GONE : View.VISIBLE);
            // display events in event list
            showLogList(filteredEntries);
        }

        // draw chart for specified type and time range
        buildChartSeries(chartEntries);
    }

    /**
     * Pairs X and Y by index into chart entries. The first series is drawn in blue and labelled
     * with the input or single-value label, and the second, when present, in red with the output
     * label. When there are no X values the chart is cleared, so an empty range shows the chart's
     * no-data state instead of stale lines.
     */
    private void drawChart(List<Float> xValues, List<List<Float>> yValues) {
        // draw chart for xValues and yValues
        if (xValues.size() > 0 && yValues.size() > 0) {
            LineData dataSets = new LineData();
            List<Float> values = yValues.get(0);
            List<Entry> entries = new ArrayList<>();

            // add an entry for each value
            for (int eventIndex = 0; eventIndex < xValues.size(); eventIndex++) {
                // Stops pairing when a Y series is shorter than the X series, so a point always
                // has both coordinates.
                if (values.size() > eventIndex) {
                    Entry value = new Entry(xValues.get(eventIndex), values.get(eventIndex));
                    entries.add(value);
                }
            }

            // add data set for values
            String chartLabel1 = "";
            switch (typeFilter) {
                case typeVoltage: chartLabel1 = getResources().getString(R.string.input_volt_detail); break;
                case typeFrequency: chartLabel1 = getResources().getString(R.string.input_freq_detail); break;
                case typeUpsTemp: chartLabel1 = getResources().getString(R.string.ups_temp_detail); break;
                case typeEnvHumidity: chartLabel1 = getResources().getString(R.string.env_humi_detail); break;
            }
            // Circles and value labels are switched off so only the lines are drawn.
            LineDataSet dataSet = new LineDataSet(entries, chartLabel1);
            dataSet.setColor(Color.parseColor("#007bd8"));
            dataSet.setDrawFilled(false);
            dataSet.setCircleRadius(0);
            dataSet.setDrawValues(false);
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSets.addDataSet(dataSet);

            // Only voltage and frequency produce a second series, so chartLabel2 needs only those
            // two cases.
            if (yValues.size() > 1) {
                values = yValues.get(1);
                entries = new ArrayList<>();

                for (int eventIndex = 0; eventIndex < xValues.size(); eventIndex++) {
                    if (values.size() > eventIndex) {
                        Entry value = new Entry(xValues.get(eventIndex), values.get(eventIndex));
                        entries.add(value);
                    }
                }

                // add data set for output values
                String chartLabel2 = "";
                switch (typeFilter) {
                    case typeVoltage: chartLabel2 = getResources().getString(R.string.output_volt_detail); break;
                    case typeFrequency: chartLabel2 = getResources().getString(R.string.output_freq_detail); break;
                }
                dataSet = new LineDataSet(entries, chartLabel2);
                dataSet.setColor(Color.parseColor("#e01b15"));
                dataSet.setDrawFilled(false);
                dataSet.setCircleRadius(0);
                dataSet.setDrawValues(false);
                dataSet.setMode(LineDataSet.Mode.LINEAR);
                dataSets.addDataSet(dataSet);
            }

            // assign data set to chart and refresh chart
            chart.setData(dataSets);
            // invalidate() makes the chart redraw with the new data set at once.
            chart.invalidate();
        } else {
            chart.clear();
        }
    }

    /**
     * Does nothing when the current range is chosen again. Otherwise it moves the white highlight
     * to the chosen text, stores the range and refreshes both the list and the chart from the
     * stored readings, without fetching again.
     */
    private void selectRange(int newRangeFilter) {
        // update range selectors for selected range
        if (rangeFilter != newRangeFilter) {
            ((GradientDrawable) hourText.getBackground().mutate()).setColor(newRangeFilter == rangeHour1 ? Color.WHITE : Color.parseColor("#eeeeee"));
            ((GradientDrawable) hour6Text.getBackground().mutate()).setColor(newRangeFilter == rangeHour6 ? Color.WHITE : Color.parseColor("#eeeeee"));
            ((GradientDrawable) hour12Text.getBackground().mutate()).setColor(newRangeFilter == rangeHour12 ? Color.WHITE : Color.parseColor("#eeeeee"));
            ((GradientDrawable) dayText.getBackground().mutate()).setColor(newRangeFilter == rangeDay ? Color.WHITE : Color.parseColor("#eeeeee"));
            // Must be set before refreshLogs, which reads rangeFilter to compute the start time.
            rangeFilter = newRangeFilter;
            refreshLogs(true);
        }
    }

    protected void showLogList(List<DeviceReading> readings) {
        // A new adapter and layout manager are created on each call, so the list always shows
        // exactly the readings passed in.
        LogListAdapter adapter = new LogListAdapter(readings, this, this);
        logList.setAdapter(adapter);
        logList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Builds the menu in code: filterMode 1 gives the status choices and 2 gives the chart types.
     * All items share id 0, so the choice is read from each item's order, which equals the
     * matching filter constant.
     */
    public void showFilterMenu(View v, int filterMode) {
        // create popup menu for filter edit controls
        PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
        // Any filterMode other than 1 or 2 shows an empty menu whose clicks change nothing.
        switch (filterMode) {
            case 1: {
                // status filter menu
                popup.getMenu().add(0, 0, 0, getResources().getString(R.string.all_event));
                // Orders 0 to 5 line up with statusAll through statusHardware.
                popup.getMenu().add(0, 0, 1, getResources().getString(R.string.info_event));
                popup.getMenu().add(0, 0, 2, getResources().getString(R.string.warning_event));
                popup.getMenu().add(0, 0, 3, getResources().getString(R.string.critical_event));
                popup.getMenu().add(0, 0, 4, getResources().getString(R.string.offline_event));
                popup.getMenu().add(0, 0, 5, getResources().getString(R.string.hardware_status_event));
            } break;
            case 2: {
                // type filter menu
                popup.getMenu().add(0, 0, 0, getResources().getString(R.string.voltage_log));
                popup.getMenu().add(0, 0, 1, getResources().getString(R.string.frequency_log));
                popup.getMenu().add(0, 0, 2, getResources().getString(R.string.ups_temp_detail));
                popup.getMenu().add(0, 0, 3, getResources().getString(R.string.env_humi_detail));
            } break;
        }
        // register listener for menu items
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (filterMode) {
                    case 1: {
                        // update status selector and refresh status list
                        statusText.setText(menuItem.getTitle());
                        // Stores the item's order directly as the filter value, which relies on
                        // the order numbers above matching the constants.
                        statusFilter = menuItem.getOrder();
                        refreshLogs(true);
                    } break;
                    case 2: {
                        // update type selector and refresh chart
                        typeText.setText(menuItem.getTitle());
                        typeFilter = menuItem.getOrder();
                        // A type change affects only the chart, so the list is not rebuilt.
                        refreshLogs(false);
                    } break;
                }
                return true;
            }
        });
        // inflate the menu
        popup.inflate(R.menu.empty_menu);
        // The menu is anchored to the tapped selector and aligned to its right edge.
        popup.show();
    }

    //# region ~Listener
    // back button click listener
    private View.OnClickListener backClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes through onBackPressed, so the toolbar arrow behaves the same as the system back
            // button.
            onBackPressed();
        }
    };
    //#endregion
}
