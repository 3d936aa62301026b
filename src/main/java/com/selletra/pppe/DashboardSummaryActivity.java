/*
 * Shows a dashboard summary of warning and critical events and four event-type counts for either
 * the last 7 or the last 30 days. When the activity starts, loadSummary fetches the data on a
 * worker thread, and parsePeriodData fills the timestamp fields and the summaries map. The UI
 * thread then runs updateSummaryViews, which draws the date range, the counts, the arrows and both
 * chart kinds from summaries.get(selectedPeriod). The period tabs change selectedPeriod and redraw
 * from data already loaded. Tapping a card opens SummaryEventActivity with the period and an event
 * or state code, and the stop/start callbacks switch retries and the alert receiver off and on.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PlanLevel;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.SummaryCounts;
import com.selletra.powerpanellibrary.model.TimedValue;
import com.selletra.powerpanellibrary.PowerPanelUtils.AlertReceiver;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardSummaryActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LinearLayout tabLayout;
    private RelativeLayout sevenDaysLayout;
    private RelativeLayout thirtyDaysLayout;
    private TextView timeText;
    private RelativeLayout warningLayout;
    private RelativeLayout criticalLayout;
    private RelativeLayout mainLayout;
    private LineChart warningChart, criticalChart;
    private PieChart pieChart;
    private RelativeLayout powerFailBorder, powerFailLayout;
    private RelativeLayout buckBorder, buckLayout;
    private RelativeLayout boostBorder, boostLayout;
    private RelativeLayout overloadBorder, overloadLayout;
    private TextView warningAmount, criticalAmount, powerFailAmount, buckAmount, boostAmount, overloadAmount;
    private ImageView warningArrow, criticalArrow, powerFailArrow, buckArrow, boostArrow, overloadArrow;

    private BroadcastReceiver alertReceiver;

    /**
     * End of the summary window in seconds, as sent by the server; updateSummaryViews multiplies
     * it by 1000 before building a Date. It stays null until a response carries it, and then the
     * range text has no end date.
     */
    Long endTimestamp = null;
    /**
     * Start of the 7-day window in seconds. It is only used when selectedPeriod is 0.
     */
    Long last7DaysTimestamp = null;
    /**
     * Start of the 30-day window in seconds. It is only used when selectedPeriod is 1.
     */
    Long last30DaysTimestamp = null;
    /**
     * Keyed by period, with 0 for weekly_data and 1 for monthly_data, so that
     * summaries.get(selectedPeriod) picks the matching counts. Each successful parse replaces the
     * entry for its key.
     */
    Map<Integer, SummaryCounts> summaries = new HashMap<>();
    int selectedPeriod = 0; // 0: last 7 days, 1: last 30 days

    /**
     * Set by onStop and cleared by onStart. A failed fetch reads it to decide whether to schedule
     * another attempt.
     */
    private boolean paused = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Fetches the summary on a worker thread and retries every 2 seconds until a response with
     * "result" true arrives or the activity is stopped. Each retry starts a new thread rather than
     * looping in this one.
     */
    private void loadSummary() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // read remote data
                boolean gotDate = false;
                // With an empty OTP code no request is made, so gotDate stays false and the method
                // keeps retrying until onStop sets paused.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    // Sends request 86 with no parameters and parses the reply text as JSON. Any
                    // parse or key error lands in the catch below, leaving gotDate at whatever it
                    // reached.
                    String apiPost = new ApiClient(getApplicationContext()).requestApi(86, new ArrayList<>());

                    try {
                        JSONObject json = new JSONObject(apiPost);

                        // Counts as success only when "result" is present and true. A missing or
                        // null "result" is treated as failure and triggers a retry.
                        gotDate = !json.isNull("result") && json.getBoolean("result");
                        if(gotDate && !json.isNull("msg")) {
                            JSONObject msgObject = json.getJSONObject("msg");
                            if(!msgObject.isNull("body")) {
                                JSONObject bodyObject = msgObject.getJSONObject("body");

                                // Each timestamp is optional, and a missing one leaves the earlier
                                // value in place. A later refresh can therefore keep a value from
                                // an earlier response.
                                if(!bodyObject.isNull("end_ts"))
                                    endTimestamp = bodyObject.getLong("end_ts");

                                if(!bodyObject.isNull("last_7_days_ts"))
                                    last7DaysTimestamp = bodyObject.getLong("last_7_days_ts");

                                if(!bodyObject.isNull("last_30_days_ts"))
                                    last30DaysTimestamp = bodyObject.getLong("last_30_days_ts");

                                if(!bodyObject.isNull("weekly_data")) {
                                    JSONObject weeklyObject = bodyObject.getJSONObject("weekly_data");
                                    // Weekly data is stored under key 0 and monthly data under key
                                    // 1. These keys match the values of selectedPeriod.
                                    parsePeriodData(0, weeklyObject);
                                }

                                if(!bodyObject.isNull("monthly_data")) {
                                    JSONObject monthlyObject = bodyObject.getJSONObject("monthly_data");
                                    parsePeriodData(1, monthlyObject);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                // Views may only be touched on the main thread, so the redraw is posted with
                // runOnUiThread, while the parsing above stays on this worker thread.
                if(gotDate) {
                    // Run view-related code back on the main thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateSummaryViews();
                        }
                    });
                } else {
                    // retry
                    if(!paused) {
                        try {
                            Thread.sleep(2000);
                            loadSummary();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Hides everything but the bottom x-axis line. Text color 0 is fully transparent, so the axis
     * labels are not visible. With touch and scaling turned off, the charts are static pictures of
     * the series.
     */
    private void styleLineChart(LineChart lineChart) {
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setGranularity(1f);
        lineChart.getXAxis().setTextColor(0);
        lineChart.getXAxis().setAxisLineColor(getResources().getColor(R.color.borderGray));

        lineChart.getAxisLeft().setEnabled(false);
        lineChart.getAxisRight().setEnabled(false);

        lineChart.getLegend().setEnabled(false);

        Description desc = new Description();
        desc.setText("");
        lineChart.setDescription(desc);

        lineChart.setScaleXEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setTouchEnabled(false);
    }

    /**
     * Copies one period's counts and its two chart series into a new SummaryCounts and stores it
     * under the key given by period. The JSON count keys are passed to SummaryCounts setters whose
     * names differ: for example, CriticalEventCount goes to setOnline, and updateSummaryViews
     * reads it back with getOnline for criticalAmount. Any change to this mapping must be made in
     * both places.
     */
    private void parsePeriodData(Integer period, JSONObject jsonObject) throws JSONException{
        SummaryCounts counts = new SummaryCounts();

        if(!jsonObject.isNull("CriticalEventCount"))
            counts.setOnline(jsonObject.getInt("CriticalEventCount"));

        if(!jsonObject.isNull("WarningEventCount"))
            counts.setOffline(jsonObject.getInt("WarningEventCount"));

        if(!jsonObject.isNull("UtilityPowerFailedCount"))
            counts.setPassed(jsonObject.getInt("UtilityPowerFailedCount"));

        if(!jsonObject.isNull("BuckCount"))
            counts.setWaiting(jsonObject.getInt("BuckCount"));

        if(!jsonObject.isNull("BoostCount"))
            counts.setFailed(jsonObject.getInt("BoostCount"));

        if(!jsonObject.isNull("OverloadCount"))
            counts.setNever(jsonObject.getInt("OverloadCount"));

        if(!jsonObject.isNull("CriticalEventChart")) {
            try {
                // The chart value is read as text and parsed as its own JSONArray. Points that
                // lack x or y are skipped. If parsing fails partway, the points already added are
                // kept unsorted, but the counts are still stored.
                JSONArray chartArray = new JSONArray(jsonObject.getString("CriticalEventChart"));
                for(int i=0; i<chartArray.length(); i++) {
                    JSONObject dataObject = chartArray.getJSONObject(i);
                    if(!dataObject.isNull("x") && !dataObject.isNull("y")) {
                        counts.getCompletedEntries().add(new TimedValue(dataObject.getLong("x"), dataObject.getInt("y")));
                    }
                }
                // Sorting by timestamp in ascending order puts the earliest point first.
                // updateLineCharts depends on this when it measures x offsets from the first
                // entry.
                Collections.sort(counts.getCompletedEntries(), new Comparator<TimedValue>() {
                    @Override
                    public int compare(TimedValue g1, TimedValue g2) {
                        return Long.compare(g1.getTimestamp(), g2.getTimestamp());
                    }
                });
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // Warning points go to the pending list, while critical points above go to the completed
        // list. updateLineCharts pairs pending with warningChart and completed with criticalChart.
        if(!jsonObject.isNull("WarningEventChart")) {
            try {
                JSONArray chartArray = new JSONArray(jsonObject.getString("WarningEventChart"));
                for(int i=0; i<chartArray.length(); i++) {
                    JSONObject dataObject = chartArray.getJSONObject(i);
                    if(!dataObject.isNull("x") && !dataObject.isNull("y")) {
                        counts.getPendingEntries().add(new TimedValue(dataObject.getLong("x"), dataObject.getInt("y")));
                    }
                }
                Collections.sort(counts.getPendingEntries(), new Comparator<TimedValue>() {
                    @Override
                    public int compare(TimedValue g1, TimedValue g2) {
                        return Long.compare(g1.getTimestamp(), g2.getTimestamp());
                    }
                });
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        summaries.put(period, counts);
    }

    /**
     * Slice labels are turned off, so the legend on the right is the only key to the four slices.
     * With touch enabled, tapping a slice shows the marker view inflated from chart_marker.
     */
    private void setupPieChart() {
        pieChart.setDrawEntryLabels(false);
        pieChart.setTransparentCircleRadius(0f);

        pieChart.getLegend().setEnabled(true);
        pieChart.getLegend().setTextColor(Color.parseColor("#999999"));
        pieChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        pieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        pieChart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);

        pieChart.getDescription().setEnabled(false);
        pieChart.setTouchEnabled(true);

        ChartValueMarker mv = new ChartValueMarker(this, R.layout.chart_marker);
        pieChart.setMarker(mv);
    }

    /**
     * Converts both series of the selected period into x/y lists and hands each pair to
     * populateLineChart. The x values are offsets from the first point. For example, sorted
     * timestamps 1000, 4600 and 8200 become x = 0, 3600 and 7200, which keeps the chart starting
     * at zero.
     */
    private void updateLineCharts() {

        // Warning chart
        List<Float> chartEntryX = new ArrayList<>();
        List<Float> chartEntryY = new ArrayList<>();

        Long firstTimestamp = null;
        // summaries.get(selectedPeriod) is assumed to be present here. This method is only called
        // from updateSummaryViews, whose catch handles the case where the period was never parsed.
        List<TimedValue> pendingEntries = summaries.get(selectedPeriod).getPendingEntries();
        if(pendingEntries != null) {
            for (TimedValue item : pendingEntries) {
                if(firstTimestamp == null)
                    firstTimestamp = item.getTimestamp();
                chartEntryX.add((float) item.getTimestamp() - firstTimestamp);
                chartEntryY.add((float)(item.getValue()));
            }
        }
        populateLineChart(chartEntryX, chartEntryY, warningChart);

        // critical chart
        chartEntryX.clear();
        chartEntryY.clear();

        firstTimestamp = null;
        List<TimedValue> completedEntries = summaries.get(selectedPeriod).getCompletedEntries();
        if(completedEntries != null) {
            for (TimedValue item : completedEntries) {
                if(firstTimestamp == null)
                    firstTimestamp = item.getTimestamp();
                chartEntryX.add((float) item.getTimestamp() - firstTimestamp);
                chartEntryY.add((float)(item.getValue()));
            }
        }
        populateLineChart(chartEntryX, chartEntryY, criticalChart);
    }

    /**
     * Redraws everything from the selected period's counts: the range text, six numbers, six
     * arrows and both chart kinds. Any exception, for example a period with no parsed data, stops
     * the redraw at that point, and the views keep what they already showed.
     */
    private void updateSummaryViews() {
        try {
            SimpleDateFormat startDateFormat = new SimpleDateFormat("MM/dd");
            startDateFormat.setTimeZone(TimeZone.getDefault());
            SimpleDateFormat simpleDateFormat;
            simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());

            String timeString = "";
            // The range text has the form "MM/dd - yyyy/MM/dd (offset)". Its start comes from the
            // timestamp of the selected period. A missing start or end leaves that side empty, but
            // the " - " separator is always added.
            if(selectedPeriod == 0 && last7DaysTimestamp != null) {
                Date date2 = new java.util.Date(last7DaysTimestamp * 1000L);
                timeString = startDateFormat.format(date2);
            } else if(selectedPeriod == 1 && last30DaysTimestamp != null) {
                Date date2 = new java.util.Date(last30DaysTimestamp * 1000L);
                timeString = startDateFormat.format(date2);
            }
            timeString = timeString + " - ";

            if(endTimestamp != null) {
                Date date = new java.util.Date(endTimestamp * 1000L);
                timeString = timeString + simpleDateFormat.format(date);
            }

            // Add time zone
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ZoneRules zoneRules = TimeZone.getDefault().toZoneId().getRules();
                ZoneOffset zoneOffset = zoneRules.getStandardOffset(Instant.now());
                timeString = timeString + " (" + zoneOffset.getId() + ")";
            }

            timeText.setText(timeString);

            // The card labels do not follow the SummaryCounts getter names: warning shows
            // getOffline, critical getOnline, power fail getPassed, buck getWaiting, boost
            // getFailed and overload getNever. This matches the setters used in parsePeriodData.
            warningAmount.setText(Integer.toString(summaries.get(selectedPeriod).getOffline()));
            criticalAmount.setText(Integer.toString(summaries.get(selectedPeriod).getOnline()));
            powerFailAmount.setText(Integer.toString(summaries.get(selectedPeriod).getPassed()));
            buckAmount.setText(Integer.toString(summaries.get(selectedPeriod).getWaiting()));
            boostAmount.setText(Integer.toString(summaries.get(selectedPeriod).getFailed()));
            overloadAmount.setText(Integer.toString(summaries.get(selectedPeriod).getNever()));

            // Plans whose PlanLevel ordinal comes after standard unlock the drill-down arrows, the
            // card taps and switching between periods. Reordering the PlanLevel enum changes who
            // gets these features.
            boolean isSayMaSpec = (LicenseSession.getPackageType().ordinal() > PlanLevel.standard.ordinal());

            // An arrow is shown only when the plan qualifies and its count is above zero, matching
            // the conditions under which a tap on that card opens the detail screen. INVISIBLE
            // keeps the arrow's space in the layout.
            warningArrow.setVisibility(isSayMaSpec && summaries.get(selectedPeriod).getOffline() > 0 ? View.VISIBLE : View.INVISIBLE);
            criticalArrow.setVisibility(isSayMaSpec && summaries.get(selectedPeriod).getOnline() > 0 ? View.VISIBLE : View.INVISIBLE);
            powerFailArrow.setVisibility(isSayMaSpec && summaries.get(selectedPeriod).getPassed() > 0 ? View.VISIBLE : View.INVISIBLE);
            buckArrow.setVisibility(isSayMaSpec && summaries.get(selectedPeriod).getWaiting() > 0 ? View.VISIBLE : View.INVISIBLE);
            boostArrow.setVisibility(isSayMaSpec && summaries.get(selectedPeriod).getFailed() > 0 ? View.VISIBLE : View.INVISIBLE);
            overloadArrow.setVisibility(isSayMaSpec && summaries.get(selectedPeriod).getNever() > 0 ? View.VISIBLE : View.INVISIBLE);

            updateLineCharts();
            updatePieChart();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Builds one filled, linear data set from paired x/y lists. Its color and fill drawable are
     * chosen by comparing the chart object with warningChart and criticalChart. If either list is
     * empty, the chart is cleared instead, so a period with no points shows the chart's empty
     * state rather than the old series.
     */
    private void populateLineChart(List<Float> chartEntryX, List<Float> chartEntryY, LineChart lineChart) {
        if(chartEntryX.size() > 0 && chartEntryY.size() > 0) {

            LineData lineData = new LineData();

            List<Entry> entries = new ArrayList<Entry>();

            int count = chartEntryX.size();
            for (int i = 0; i < count; ++i) {

                // Points are only made while a y value exists for index i. If the lists have
                // different lengths, the extra x values are dropped.
                if(chartEntryY.size() > i) {
                    entries.add(new Entry(chartEntryX.get(i), chartEntryY.get(i)));
                }
            }
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setDrawFilled(true);

            // The comparison is by object identity. A chart that is neither of the two fields
            // still gets a data set, but with the library's default color and no fill drawable.
            if(lineChart == warningChart) {
                dataSet.setColor(Color.parseColor("#fdc503"));
                dataSet.setFillDrawable(AppCompatResources.getDrawable(this.getApplicationContext(), R.drawable.warning_line_chart_background));
            } else if(lineChart == criticalChart) {
                dataSet.setColor(Color.parseColor("#d51f35"));
                dataSet.setFillDrawable(AppCompatResources.getDrawable(this.getApplicationContext(), R.drawable.critical_line_chart_background));
            }

            dataSet.setCircleRadius(0);
            dataSet.setDrawValues(false);
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            lineData.addDataSet(dataSet);
            lineChart.setData(lineData);
            lineChart.invalidate();
        } else {
            lineChart.clear();
        }
    }

    /**
     * Each slice is its count as a percentage of getTotal. For example, a passed count of 2 out of
     * a total of 8 gives 2 / 8 * 100 = 25. totalCount is a float, so the division is not integer
     * division and fractions are kept. Only the four event-type counts become slices.
     */
    private void updatePieChart() {
        float totalCount = summaries.get(selectedPeriod).getTotal();

        float powerFailValue = summaries.get(selectedPeriod).getPassed() / totalCount * 100;
        float buckValue = summaries.get(selectedPeriod).getWaiting() / totalCount * 100;
        float boostValue = summaries.get(selectedPeriod).getFailed() / totalCount * 100;
        float overloadValue = summaries.get(selectedPeriod).getNever() / totalCount * 100;

        PieData pieData = new PieData();
        List<PieEntry> entries = new ArrayList<PieEntry>();
        entries.add(new PieEntry(powerFailValue, getResources().getString(R.string.power_fail)));
        entries.add(new PieEntry(buckValue, getResources().getString(R.string.enable_buck)));
        entries.add(new PieEntry(boostValue, getResources().getString(R.string.enable_boost)));
        entries.add(new PieEntry(overloadValue, getResources().getString(R.string.overload_monitor)));

        // The colors are applied by position, so the first color goes to the power-fail slice and
        // the last to the overload slice. Adding or reordering entries requires the same change
        // here.
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#fdc503"));
        colors.add(Color.parseColor("#fdb703"));
        colors.add(Color.parseColor("#fd8e03"));
        colors.add(Color.parseColor("#d51f35"));

        PieDataSet pieDataSet = new PieDataSet(entries, "");
        pieDataSet.setColors(colors);
        pieData.addDataSet(pieDataSet);
        pieData.setDrawValues(false);

        pieChart.setData(pieData);
        pieChart.invalidate();
    }

    /**
     * Switches tabs and redraws from the data already loaded, without a new fetch. Taps on the
     * period that is already selected, and all taps on plans up to standard, are ignored, so those
     * plans stay on the 7-day view.
     */
    private void selectPeriod(int period) {
        boolean isSayMaSpec = (LicenseSession.getPackageType().ordinal() > PlanLevel.standard.ordinal());
        if(isSayMaSpec && period != selectedPeriod) {
            // The background resource is set again before each recolor, so getBackground returns a
            // fresh drawable. The cast assumes corner_radius_10 inflates to a GradientDrawable,
            // and the same pattern in onCreate relies on this. The selected tab gets the grey
            // color and the other tab gets white.
            sevenDaysLayout.setBackgroundResource(R.drawable.corner_radius_10);
            GradientDrawable sevenDaysBg = (GradientDrawable) sevenDaysLayout.getBackground();
            sevenDaysBg.setColor(period == 0 ? Color.parseColor("#f0f0f0"):getResources().getColor(R.color.colorWhite));

            thirtyDaysLayout.setBackgroundResource(R.drawable.corner_radius_10);
            GradientDrawable thirtyDaysBg = (GradientDrawable) thirtyDaysLayout.getBackground();
            thirtyDaysBg.setColor(period == 1 ? Color.parseColor("#f0f0f0"):getResources().getColor(R.color.colorWhite));

            selectedPeriod = period;
            updateSummaryViews();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_summary);

        // toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.summary_summary));
        setSupportActionBar(toolbar);

        // Add back button
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);

        toolbar.setNavigationOnClickListener(backClickListener);

        tabLayout = findViewById(R.id.tabLayout);
        // Each panel follows the same pattern: set the rounded-corner shape, then tint it through
        // GradientDrawable.setColor, so one shape resource can serve panels of different colors.
        tabLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable tabBg = (GradientDrawable) tabLayout.getBackground();
        tabBg.setColor(getResources().getColor(R.color.colorWhite));

        sevenDaysLayout = findViewById(R.id.sevenDaysLayout);
        sevenDaysLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable sevenDaysBg = (GradientDrawable) sevenDaysLayout.getBackground();
        // The 7-day tab starts grey because selectedPeriod starts at 0. This matches the colors
        // that selectPeriod applies for period 0.
        sevenDaysBg.setColor(Color.parseColor("#f0f0f0"));
        sevenDaysLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPeriod(0);
            }
        });

        thirtyDaysLayout = findViewById(R.id.thirtyDaysLayout);
        thirtyDaysLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable thirtyDaysBg = (GradientDrawable) thirtyDaysLayout.getBackground();
        thirtyDaysBg.setColor(getResources().getColor(R.color.colorWhite));
        thirtyDaysLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPeriod(1);
            }
        });

        timeText = findViewById(R.id.timeText);

        warningLayout = findViewById(R.id.warningLayout);
        warningLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable warningLayoutBg = (GradientDrawable) warningLayout.getBackground();
        warningLayoutBg.setColor(getResources().getColor(R.color.colorWhite));
        warningLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isSayMaSpec = (LicenseSession.getPackageType().ordinal() > PlanLevel.standard.ordinal());
                // A tap opens the detail screen only for plans above standard and only when the
                // shown count is not the text "0". Before the first load, the check runs against
                // whatever text the layout gave the view.
                if(isSayMaSpec && !warningAmount.getText().equals("0")) {
                    Intent intent = new Intent();
                    // Warning and critical cards send a "state" extra with the StatusLevel
                    // ordinal, while the four event cards send an "event" code instead. "day" is
                    // -7 or -30, depending on the selected tab.
                    intent.putExtra("state", StatusLevel.warning.ordinal());
                    intent.putExtra("day", selectedPeriod == 0 ? -7:-30);
                    intent.setClass(DashboardSummaryActivity.this, SummaryEventActivity.class);
                    startActivity(intent);
                }
            }
        });

        criticalLayout = findViewById(R.id.criticalLayout);
        criticalLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable criticalLayoutBg = (GradientDrawable) criticalLayout.getBackground();
        criticalLayoutBg.setColor(getResources().getColor(R.color.colorWhite));
        criticalLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isSayMaSpec = (LicenseSession.getPackageType().ordinal() > PlanLevel.standard.ordinal());
                if(isSayMaSpec && !criticalAmount.getText().equals("0")) {
                    Intent intent = new Intent();
                    intent.putExtra("state", StatusLevel.critical.ordinal());
                    intent.putExtra("day", selectedPeriod == 0 ? -7:-30);
                    intent.setClass(DashboardSummaryActivity.this, SummaryEventActivity.class);
                    startActivity(intent);
                }
            }
        });

        mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable mainLayoutBg = (GradientDrawable) mainLayout.getBackground();
        mainLayoutBg.setColor(getResources().getColor(R.color.colorWhite));

        // Warning chart
        warningChart = findViewById(R.id.warningChart);
        styleLineChart(warningChart);

        // Critical chart
        criticalChart = findViewById(R.id.criticalChart);
        styleLineChart(criticalChart);

        // Pie chart
        pieChart = findViewById(R.id.pieChart);
        setupPieChart();

        powerFailBorder = findViewById(R.id.powerFailBorder);
        powerFailBorder.setBackgroundResource(R.drawable.corner_radius_5);
        GradientDrawable powerFailBorderBg = (GradientDrawable) powerFailBorder.getBackground();
        powerFailBorderBg.setColor(getResources().getColor(R.color.borderGray));

        powerFailLayout = findViewById(R.id.powerFailLayout);
        powerFailLayout.setBackgroundResource(R.drawable.corner_radius_5);
        GradientDrawable powerFailLayoutBg = (GradientDrawable) powerFailLayout.getBackground();
        powerFailLayoutBg.setColor(getResources().getColor(R.color.colorWhite));
        powerFailLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isSayMaSpec = (LicenseSession.getPackageType().ordinal() > PlanLevel.standard.ordinal());
                if(isSayMaSpec && !powerFailAmount.getText().equals("0")) {
                    Intent intent = new Intent();
                    // The event-type cards send the codes 0, 3, 2 and 32 for power fail, buck,
                    // boost and overload. These numbers must match what SummaryEventActivity
                    // expects.
                    intent.putExtra("event", 0);
                    intent.putExtra("day", selectedPeriod == 0 ? -7:-30);
                    intent.setClass(DashboardSummaryActivity.this, SummaryEventActivity.class);
                    startActivity(intent);
                }
            }
        });

        buckBorder = findViewById(R.id.buckBorder);
        buckBorder.setBackgroundResource(R.drawable.corner_radius_5);
        GradientDrawable buckBorderBg = (GradientDrawable) buckBorder.getBackground();
        buckBorderBg.setColor(getResources().getColor(R.color.borderGray));

        buckLayout = findViewById(R.id.buckLayout);
        buckLayout.setBackgroundResource(R.drawable.corner_radius_5);
        GradientDrawable buckLayoutBg = (GradientDrawable) buckLayout.getBackground();
        buckLayoutBg.setColor(getResources().getColor(R.color.colorWhite));
        buckLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isSayMaSpec = (LicenseSession.getPackageType().ordinal() > PlanLevel.standard.ordinal());
                if(isSayMaSpec && !buckAmount.getText().equals("0")) {
                    Intent intent = new Intent();
                    intent.putExtra("event", 3);
                    intent.putExtra("day", selectedPeriod == 0 ? -7:-30);
                    intent.setClass(DashboardSummaryActivity.this, SummaryEventActivity.class);
                    startActivity(intent);
                }
            }
        });

        boostBorder = findViewById(R.id.boostBorder);
        boostBorder.setBackgroundResource(R.drawable.corner_radius_5);
        GradientDrawable boostBorderBg = (GradientDrawable) boostBorder.getBackground();
        boostBorderBg.setColor(getResources().getColor(R.color.borderGray));

        boostLayout = findViewById(R.id.boostLayout);
        boostLayout.setBackgroundResource(R.drawable.corner_radius_5);
        GradientDrawable boostLayoutBg = (GradientDrawable) boostLayout.getBackground();
        boostLayoutBg.setColor(getResources().getColor(R.color.colorWhite));
        boostLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isSayMaSpec = (LicenseSession.getPackageType().ordinal() > PlanLevel.standard.ordinal());
                if(isSayMaSpec && !boostAmount.getText().equals("0")) {
                    Intent intent = new Intent();
                    intent.putExtra("event", 2);
                    intent.putExtra("day", selectedPeriod == 0 ? -7:-30);
                    intent.setClass(DashboardSummaryActivity.this, SummaryEventActivity.class);
                    startActivity(intent);
                }
            }
        });

        overloadBorder = findViewById(R.id.overloadBorder);
        overloadBorder.setBackgroundResource(R.drawable.corner_radius_5);
        GradientDrawable overloadBorderBg = (GradientDrawable) overloadBorder.getBackground();
        overloadBorderBg.setColor(getResources().getColor(R.color.borderGray));

        overloadLayout = findViewById(R.id.overloadLayout);
        overloadLayout.setBackgroundResource(R.drawable.corner_radius_5);
        GradientDrawable overloadLayoutBg = (GradientDrawable) overloadLayout.getBackground();
        overloadLayoutBg.setColor(getResources().getColor(R.color.colorWhite));
        overloadLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isSayMaSpec = (LicenseSession.getPackageType().ordinal() > PlanLevel.standard.ordinal());
                if(isSayMaSpec && !overloadAmount.getText().equals("0")) {
                    Intent intent = new Intent();
                    intent.putExtra("event", 32);
                    intent.putExtra("day", selectedPeriod == 0 ? -7:-30);
                    intent.setClass(DashboardSummaryActivity.this, SummaryEventActivity.class);
                    startActivity(intent);
                }
            }
        });

        // These views are looked up after the click listeners are created. This works because the
        // listeners only read them when a tap happens, by which time onCreate has finished.
        warningAmount = findViewById(R.id.warningAmount);
        criticalAmount = findViewById(R.id.criticalAmount);
        powerFailAmount = findViewById(R.id.powerFailAmount);
        buckAmount = findViewById(R.id.buckAmount);
        boostAmount = findViewById(R.id.boostAmount);
        overloadAmount = findViewById(R.id.overloadAmount);

        warningArrow = findViewById(R.id.warningArrow);
        criticalArrow = findViewById(R.id.criticalArrow);
        powerFailArrow = findViewById(R.id.powerFailArrow);
        buckArrow = findViewById(R.id.buckArrow);
        boostArrow = findViewById(R.id.boostArrow);
        overloadArrow = findViewById(R.id.overloadArrow);

        // The receiver is only created here. It is registered in onStart and unregistered in
        // onStop.
        alertReceiver = new AlertReceiver(this, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Setting paused stops further retry threads from being scheduled. A fetch that is already
        // running can still finish and redraw the views.
        paused = true;
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh load runs on every start, including a return from SummaryEventActivity, so the
        // counts are refreshed each time the screen becomes visible. The receiver only listens for
        // the "alertMessage" action while the activity is started.
        paused = false;
        loadSummary();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
