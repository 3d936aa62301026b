/*
 * Checks event counting in two summaries: the device summary opened from its status screen, and
 * the account summary opened from the dashboard. withEvents seeds one device with events at fixed
 * offsets before NOW, so each window's expected count follows from which offsets fall inside it.
 * sum totals what a sparkline plots. The two account tests set a paid plan, which can switch to 30
 * days and drill down, against the standard plan, which does neither.
 */
package com.selletra.pppe;

import static com.selletra.pppe.StatusTest.openStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.selletra.standin.CloudServer;

import org.junit.Test;

public class SummaryTest extends AppRunner {

    /**
     * Seconds since the epoch, read once when the class loads, so every event offset in a run is
     * measured from the same instant.
     */
    static final long NOW = System.currentTimeMillis() / 1000, HOUR = 3600, DAY = 86400;

    /** An account whose device had an outage and a hardware error an hour ago, a buck two days ago
     *  and an overload three hours ago, a boost and an under voltage five days ago and a boost ten days ago. */
    static CloudServer.Device withEvents(String email, String sn) throws Exception {
        cloud.addAccount(email, "Secret123", "Eve", "Lin", "Taiwan", false);
        CloudServer.Device ups = cloud.addDevice(email, sn, "UPS-1500", "Lab UPS").report(0, "{\"BatCap\":90}");
        // event and errorEvent return the device, so calls chain; the hardware error shares the
        // outage's time.
        ups.event(NOW - HOUR, 0).errorEvent(NOW - HOUR, "E01", "1", true).event(NOW - 2 * DAY, 3).event(NOW - 3 * HOUR, 22);
        ups.event(NOW - 5 * DAY, 2).event(NOW - 5 * DAY, 8).event(NOW - 10 * DAY, 2);
        cloud.givePaidPeriod(sn, 30, 10);
        return ups;
    }

    /** The events a sparkline draws. */
    static float sum(LineChart chart) {
        float sum = 0;
        // Only the first data set is summed, giving the plotted event total, e.g. 4 for the 7-day
        // warning chart.
        for (Entry e : chart.getData().getDataSetByIndex(0).getValues()) {
            sum += e.getY();
        }
        return sum;
    }

    /** Opens the account's event summary from the dashboard and waits for its weekly counts. */
    static DashboardSummaryActivity accountSummary(MainTabActivity tabs) {
        dashboard(tabs).getView().findViewById(R.id.summaryButton).performClick();
        DashboardSummaryActivity summary = next(tabs, DashboardSummaryActivity.class);
        // The outage an hour ago is the only power failure in the week, so "1" shows the counts
        // have loaded.
        waitFor("weekly counts", () -> text(summary, R.id.powerFailAmount).equals("1"));
        return summary;
    }

    @Test
    public void deviceSummaryCountsItsOwnEventsByPeriodWithoutHardwareErrors() throws Exception {
        withEvents("sum1@example.com", "SU-1");
        // A second device's outage in the same account must not reach Lab UPS's counts, which stay
        // at 1.
        cloud.addDevice("sum1@example.com", "SU-2", "UPS-1500", "Other UPS").event(NOW - HOUR, 0);
        StatusActivity status = openStatus(signIn("sum1@example.com", "Secret123"), "Lab UPS");
        status.findViewById(R.id.eventButton).performClick();
        SummaryActivity summary = next(status, SummaryActivity.class);

        // The first window holds the events of the last two days: outage, overload and buck. The
        // boosts are older, so boost shows "Never".
        waitFor("3-day counts", () -> text(summary, R.id.buckTimes).equals("1"));
        assertEquals("1", text(summary, R.id.powerOutageTimes));
        assertEquals("Never", text(summary, R.id.boostTimes));
        assertEquals("1", text(summary, R.id.powerProblemTimes));
        assertEquals("1", text(summary, R.id.voltageRegulationTimes));

        // Option 1 takes in the five-day-old boost and under voltage, raising the problem and
        // regulation counts from 1 to 2.
        choose(summary.findViewById(R.id.selectorLayout), 1);
        assertEquals("1", text(summary, R.id.boostTimes));
        assertEquals("1", text(summary, R.id.underVoltageTimes));
        assertEquals("2", text(summary, R.id.powerProblemTimes));
        assertEquals("2", text(summary, R.id.voltageRegulationTimes));

        // Option 2 also reaches the ten-day-old boost, making 2; boostAmount is expected to start
        // with 5, the age of the newer boost.
        choose(summary.findViewById(R.id.selectorLayout), 2);
        assertEquals("2", text(summary, R.id.boostTimes));
        assertTrue("newest boost", text(summary, R.id.boostAmount).startsWith("5"));
    }

    @Test
    public void accountSummaryOnAPaidPlanSwitchesTo30DaysAndDrillsDown() throws Exception {
        String me = "sum2@example.com";
        withEvents(me, "SU-3");
        // The Advanced plan covering SU-3 enables the 30-day switch and the drill-down arrow
        // checked below.
        cloud.givePlan(me, "Advanced", 30, 0, "SU-3");
        DashboardSummaryActivity summary = accountSummary(signIn(me, "Secret123"));
        assertEquals("1", text(summary, R.id.buckAmount));
        assertEquals("1", text(summary, R.id.boostAmount));
        assertEquals("1", text(summary, R.id.overloadAmount));
        assertEquals("1", text(summary, R.id.criticalAmount));
        assertEquals("4", text(summary, R.id.warningAmount));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.powerFailArrow).getVisibility());
        assertEquals(4, sum(summary.findViewById(R.id.warningChart)), 0);
        assertEquals(1, sum(summary.findViewById(R.id.criticalChart)), 0);
        // One outage of four events: a quarter of the pie.
        assertEquals(25, ((PieChart) summary.findViewById(R.id.pieChart)).getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.01);

        // Thirty days take in the ten-day-old boost: boosts become 2 and the warning chart totals
        // 5 instead of 4.
        summary.findViewById(R.id.thirtyDaysLayout).performClick();
        assertEquals("2", text(summary, R.id.boostAmount));
        assertEquals(5, sum(summary.findViewById(R.id.warningChart)), 0);

        // The outage drill-down lists the outage alone, not the hardware error of the same hour.
        summary.findViewById(R.id.powerFailLayout).performClick();
        SummaryEventActivity events = next(summary, SummaryEventActivity.class);
        RecyclerView list = events.findViewById(R.id.eventListView);
        // The list loads in the background; a gone progress bar marks it done.
        waitFor("events", () -> events.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // laidOut lays the list out so its rows exist to be counted.
        assertEquals(1, laidOut(list).getChildCount());
    }

    @Test
    public void accountSummaryOnTheStandardPlanStaysOnSevenDaysWithoutDrillDown() throws Exception {
        withEvents("sum3@example.com", "SU-4");
        DashboardSummaryActivity summary = accountSummary(signIn("sum3@example.com", "Secret123"));
        // On the standard plan the outage row shows no arrow.
        assertEquals(View.INVISIBLE, summary.findViewById(R.id.powerFailArrow).getVisibility());

        summary.findViewById(R.id.thirtyDaysLayout).performClick();
        // Still 1, because the 30-day tap leaves the 7-day window in place.
        assertEquals("1", text(summary, R.id.boostAmount));
        summary.findViewById(R.id.powerFailLayout).performClick();
        // Runs queued main-thread work first, so any activity the tap would start is recorded
        // before the check that none was.
        shadowOf(summary.getMainLooper()).idle();
        assertNull(shadowOf(summary).getNextStartedActivity());
    }
}
