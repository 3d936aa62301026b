/*
 * Tests a device's status log. upsWithLog seeds an account with one UPS, five timed readings and a
 * paid period. openLog reaches the log from the device's status screen. The tests then switch
 * range, chart type and status filter and read the list rows and the chart's series. The last test
 * opens one reading and checks its values and the hardware fault colour.
 */
package com.selletra.pppe;

import static com.selletra.pppe.StatusTest.openStatus;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 24 h status log of a device (list and line chart) and the detail of one reading. */
public class StatusLogTest extends AppRunner {
    /**
     * NOW is fixed once, in seconds, when the class loads, so each reading's age is an exact
     * offset back from it.
     */
    private static final long NOW = System.currentTimeMillis() / 1000, HOUR = 3600;

    /** A UPS on a paid period that has logged four readings over the last 20 hours (newest first). */
    private static void upsWithLog(String email, String sn) throws Exception {
        cloud.addAccount(email, "Secret123", "Ann", "Lee", "Taiwan", false);
        // The reading 30 hours back falls outside even the day range, so the day list has four
        // rows, not five.
        cloud.addDevice(email, sn, "UPS-1500", "Office UPS")
                .log(NOW - 600, "{InVolt:230,OutVolt:229,InFreq:50,OutFreq:50.1,DevLoad:30,SysTemp:35,EnvTemp:25,EnvHumi:40,BatRun:12,BatCap:100,Event:'0'}")
                .log(NOW - 3 * HOUR, "{InVolt:220,OutVolt:221,InFreq:49.9,OutFreq:50,SysTemp:30,EnvHumi:45,ErrorCodeEvent:'E01.1'}")
                .log(NOW - 9 * HOUR, "{InVolt:210,OutVolt:211,InFreq:49.8,OutFreq:50,SysTemp:28,EnvHumi:50}")
                .log(NOW - 20 * HOUR, "{InVolt:200,OutVolt:201,InFreq:49.7,OutFreq:50,SysTemp:20,EnvHumi:55,Event:'1'}")
                .log(NOW - 30 * HOUR, "{InVolt:190,OutVolt:191,SysTemp:10,EnvHumi:60}");
        cloud.givePaidPeriod(sn, 30, 20);
    }

    private static DeviceStatusLogActivity openLog(MainTabActivity tabs) {
        StatusActivity status = openStatus(tabs, "Office UPS");
        status.findViewById(R.id.statusButton).performClick();
        DeviceStatusLogActivity log = next(status, DeviceStatusLogActivity.class);
        // The list turns visible once readings have loaded.
        waitFor("readings", () -> log.findViewById(R.id.logListView).getVisibility() == View.VISIBLE);
        return log;
    }

    /** The chart's series: each label followed by its values, oldest first. */
    private static List<Object> series(DeviceStatusLogActivity log) {
        // Labels and values go into one flat list, e.g. the humidity label followed by 55, 50, 45,
        // 40.
        List<Object> out = new ArrayList<>();
        for (LineDataSet set : ((LineChart) log.findViewById(R.id.chart)).getData().getDataSets()) {
            out.add(set.getLabel());
            for (Entry e : set.getValues()) {
                out.add(e.getY());
            }
        }
        return out;
    }

    @Test
    public void statusLogShowsReadingsAndChartsByRangeAndType() throws Exception {
        upsWithLog("log1@example.com", "SN-LOG1");
        DeviceStatusLogActivity log = openLog(signIn("log1@example.com", "Secret123"));
        RecyclerView list = log.findViewById(R.id.logListView);
        // The default range shows only the reading 10 minutes back, charted as input 230 and
        // output 229.
        assertEquals(Arrays.asList("229.0V"), rows(list, R.id.voltageText));
        assertEquals(Arrays.asList(log.getString(R.string.input_volt_detail), 230f, log.getString(R.string.output_volt_detail), 229f), series(log));

        log.findViewById(R.id.dayText).performClick();
        // The day range lists the four readings within 24 hours, newest first.
        assertEquals(Arrays.asList("229.0V", "221.0V", "211.0V", "201.0V"), rows(list, R.id.voltageText));
        choose(log.findViewById(R.id.typeSelectorButton), 3);
        // Type 3 charts humidity oldest first, from 55 at 20 hours back to 40 at 10 minutes back.
        assertEquals(Arrays.asList(log.getString(R.string.env_humi_detail), 55f, 50f, 45f, 40f), series(log));
        choose(log.findViewById(R.id.typeSelectorButton), 2);
        assertEquals(Arrays.asList(log.getString(R.string.ups_temp_detail), 20f, 28f, 30f, 35f), series(log));
    }

    @Test
    public void statusLogFiltersByStatusAndRangeAndShowsFahrenheitBySetting() throws Exception {
        upsWithLog("log2@example.com", "SN-LOG2");
        MainTabActivity tabs = signIn("log2@example.com", "Secret123");
        tabs.findViewById(R.id.settingTab).performClick();
        // Entry 1 of the settings page's temperature row is chosen before the log opens and turns
        // temperatures to Fahrenheit.
        choose(tabs.getSupportFragmentManager().findFragmentByTag("page3").getView().findViewById(R.id.tempLayout), 1);
        tabs.findViewById(R.id.dashboardTab).performClick();
        DeviceStatusLogActivity log = openLog(tabs);
        RecyclerView list = log.findViewById(R.id.logListView);

        log.findViewById(R.id.hour6Text).performClick();
        // Six hours covers the readings 10 minutes and 3 hours back.
        assertEquals(2, rows(list, R.id.voltageText).size());
        choose(log.findViewById(R.id.typeSelectorButton), 2);
        // 30 °C becomes 30 × 9/5 + 32 = 86 °F, and 35 °C becomes 95 °F.
        assertEquals(Arrays.asList(log.getString(R.string.ups_temp_detail), 86f, 95f), series(log));
        log.findViewById(R.id.hour12Text).performClick();
        choose(log.findViewById(R.id.typeSelectorButton), 1);
        // Twelve hours adds the 9-hour reading: input 49.8, 49.9, 50 and output 50, 50, 50.1,
        // oldest first.
        assertEquals(Arrays.asList(log.getString(R.string.input_freq_detail), 49.8f, 49.9f, 50f,
                log.getString(R.string.output_freq_detail), 50f, 50f, 50.1f), series(log));

        log.findViewById(R.id.dayText).performClick();
        // Under the day range filters 2, 1 and 5 each leave one reading. Filter 5 shows the 3-hour
        // reading's error code E01.1 as E01 with its text.
        choose(log.findViewById(R.id.statusSelectorButton), 2);
        assertEquals(Arrays.asList("Utility power failure."), rows(list, R.id.eventText));
        choose(log.findViewById(R.id.statusSelectorButton), 1);
        assertEquals(Arrays.asList("Utility power restored."), rows(list, R.id.eventText));
        choose(log.findViewById(R.id.statusSelectorButton), 5);
        assertEquals(Arrays.asList("E01, Error E01."), rows(list, R.id.eventText));
        choose(log.findViewById(R.id.statusSelectorButton), 3);
        // Filter 3 matches no reading, so the no-data layout shows.
        assertEquals(View.VISIBLE, log.findViewById(R.id.noDataLayout).getVisibility());
    }

    @Test
    public void readingDetailShowsValuesAndHardwareFaultsInTheirLevelColour() throws Exception {
        upsWithLog("log3@example.com", "SN-LOG3");
        DeviceStatusLogActivity log = openLog(signIn("log3@example.com", "Secret123"));
        RecyclerView list = log.findViewById(R.id.logListView);
        log.findViewById(R.id.dayText).performClick();
        rows(list, R.id.voltageText);
        // Row 1 of the day list, newest first, is the reading 3 hours back.
        list.getChildAt(1).findViewById(R.id.logLayout).performClick();
        StatusLogDetailActivity detail = next(log, StatusLogDetailActivity.class);

        // The detail shows that reading's 220 V input, 30 °C temperature and 45 humidity.
        assertEquals("220.0", text(detail, R.id.inputVolt));
        assertEquals("30.0", text(detail, R.id.upsTemp));
        assertEquals("45.0", text(detail, R.id.envHumi));
        assertEquals(Arrays.asList("E01, Error E01."), rows(detail.findViewById(R.id.hardwareList), R.id.hardwareText));
        // The fault's image background carries its level colour.
        assertEquals(Color.parseColor("#DD3138"), ((ColorDrawable) detail.findViewById(R.id.hardwareImage).getBackground()).getColor());
    }
}
