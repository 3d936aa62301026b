/*
 * Tests the event lists of the Events tab and of a single device's event log. Each test gives an
 * account UPS devices with timed events at the cloud and signs in. It then opens the list and
 * compares the rows' text and device names after choosing entries of the range, status and device
 * spinners. Event times are set relative to NOW, so whether an event falls inside a range depends
 * only on the hours and days subtracted from it.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

/** Events of all devices (the Events tab) and of one device (status screen → summary → event log). */
public class EventsTest extends AppRunner {
    /**
     * Epoch seconds taken once when the class loads and shared by every test. HOUR and DAY are
     * counts of seconds used to place events before NOW; for example, NOW - 5 * DAY is five days
     * back.
     */
    private static final long NOW = System.currentTimeMillis() / 1000, HOUR = 3600, DAY = 86400;

    /** Opens the Events tab and waits until it lists events. */
    private static View eventsPage(MainTabActivity tabs) {
        tabs.findViewById(R.id.eventTab).performClick();
        // The tab's fragment is found by its tag. The wait below treats eventView becoming visible
        // as the point where the list has loaded, so rows read after it are settled.
        View page = tabs.getSupportFragmentManager().findFragmentByTag("page2").getView();
        waitFor("events", () -> page.findViewById(R.id.eventView).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void eventsTabListsEventsOfAllDevicesAndFilters() throws Exception {
        cloud.addAccount("events1@example.com", "Secret123", "Ann", "Lee", "Taiwan", false);
        // Office UPS gets three events inside the default range, while Lab UPS gets one event five
        // days back, outside it.
        ups("events1@example.com", "SN-EV1-A", "Office UPS").event(NOW - HOUR, 0).errorEvent(NOW - 2 * HOUR, "E01", "1", true)
                .errorEvent(NOW - DAY, "13", "1", false);
        ups("events1@example.com", "SN-EV1-B", "Lab UPS").event(NOW - 5 * DAY, 32);
        View page = eventsPage(signIn("events1@example.com", "Secret123"));
        RecyclerView list = page.findViewById(R.id.eventListView);
        // The last 3 days, newest first; an error code is named before its text unless it is message-only.
        assertEquals(Arrays.asList("Utility power failure.", "E01, Error E01.", "Restored: Event 13."), rows(list, R.id.eventText));
        assertEquals(Arrays.asList("Office UPS", "Office UPS", "Office UPS"), rows(list, R.id.nameText));

        // Range entry 1 widens the list to take in the five-day-old Lab UPS event, giving 4 rows.
        choose(page.findViewById(R.id.rangeView), 1);
        assertEquals(4, rows(list, R.id.eventText).size());
        // Status entry 3 then leaves only that Lab UPS event.
        choose(page.findViewById(R.id.statusView), 3);
        assertEquals(Arrays.asList("Lab UPS"), rows(list, R.id.nameText));
    }

    @Test
    public void eventsTabFiltersByDeviceStatusAndRange() throws Exception {
        cloud.addAccount("events3@example.com", "Secret123", "Ann", "Lee", "Taiwan", false);
        // The event twenty days back shows only once range entry 2 is chosen, as the last
        // assertion shows.
        ups("events3@example.com", "SN-EV3-A", "Office UPS").event(NOW - HOUR, 1).errorEvent(NOW - 2 * HOUR, "E02", "2", false)
                .errorEvent(NOW - 3 * HOUR, "E01", "1", true).event(NOW - 20 * DAY, 36);
        ups("events3@example.com", "SN-EV3-B", "Lab UPS").event(NOW - 4 * HOUR, 0);
        View page = eventsPage(signIn("events3@example.com", "Secret123"));
        RecyclerView list = page.findViewById(R.id.eventListView);

        // Devices are listed by name: 1 is "Lab UPS".
        choose(page.findViewById(R.id.deviceView), 1);
        assertEquals(Arrays.asList("Utility power failure."), rows(list, R.id.eventText));
        // Device entry 0 goes back to both devices before the status filters are tried.
        choose(page.findViewById(R.id.deviceView), 0);
        // Info also lists hardware faults that were restored.
        choose(page.findViewById(R.id.statusView), 1);
        assertEquals(Arrays.asList("Utility power restored.", "Restored: E02, Error E02."), rows(list, R.id.eventText));
        // Status entry 5 lists the error events, restored or not, newest first.
        choose(page.findViewById(R.id.statusView), 5);
        assertEquals(Arrays.asList("Restored: E02, Error E02.", "E01, Error E01."), rows(list, R.id.eventText));
        // Status entry 4 matches nothing in the default range, so the no-data layout shows instead
        // of rows. Range entry 2 then brings in the twenty-day-old event.
        choose(page.findViewById(R.id.statusView), 4);
        assertEquals(View.VISIBLE, page.findViewById(R.id.noDataLayout).getVisibility());
        choose(page.findViewById(R.id.rangeView), 2);
        assertEquals(Arrays.asList("Hardware fault."), rows(list, R.id.eventText));
    }

    @Test
    public void deviceEventLogListsTheDevicesEventsByStatusAndDays() throws Exception {
        cloud.addAccount("events2@example.com", "Secret123", "Ann", "Lee", "Taiwan", false);
        // Events span one hour to twenty days back, so each range step adds rows. The default
        // range shows two, entry 1 adds the five-day event, and entry 2 reaches the ten- and
        // twenty-day ones.
        ups("events2@example.com", "SN-EV2-A", "Office UPS").event(NOW - HOUR, 0).event(NOW - 5 * DAY, 32).event(NOW - 20 * DAY, 1)
                .errorEvent(NOW - 2 * HOUR, "E01", "1", true).errorEvent(NOW - 10 * DAY, "13", "1", false);
        ups("events2@example.com", "SN-EV2-B", "Lab UPS").event(NOW - 2 * HOUR, 2);
        StatusActivity status = StatusTest.openStatus(signIn("events2@example.com", "Secret123"), "Office UPS");
        assertEquals(View.GONE, status.findViewById(R.id.statusCoverView).getVisibility());

        status.findViewById(R.id.eventButton).performClick();
        SummaryActivity summary = next(status, SummaryActivity.class);
        // Waiting until powerOutageTimes reads 1 makes sure the summary has loaded before its
        // event button is used.
        waitFor("summary", () -> "1".equals(text(summary, R.id.powerOutageTimes)));
        summary.findViewById(R.id.eventButton).performClick();
        DeviceEventActivity log = next(summary, DeviceEventActivity.class);
        RecyclerView list = log.findViewById(R.id.eventListView);
        waitFor("events", () -> log.findViewById(R.id.eventView).getVisibility() == View.VISIBLE);
        // Only Office UPS events show; Lab UPS's event two hours back is absent even though it is
        // inside the range.
        assertEquals(Arrays.asList("Utility power failure.", "E01, Error E01."), rows(list, R.id.eventText));

        choose(log.findViewById(R.id.rangeView), 1);
        assertEquals(Arrays.asList("Utility power failure.", "E01, Error E01.", "UPS overload."), rows(list, R.id.eventText));
        choose(log.findViewById(R.id.rangeView), 2);
        // With range entry 2 kept, status entry 1 yields the restored error and the restored
        // utility power, newest first.
        choose(log.findViewById(R.id.statusView), 1);
        assertEquals(Arrays.asList("Restored: Event 13.", "Utility power restored."), rows(list, R.id.eventText));
        choose(log.findViewById(R.id.statusView), 5);
        assertEquals(Arrays.asList("E01, Error E01.", "Restored: Event 13."), rows(list, R.id.eventText));
    }
}
