package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.standin.CloudServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Events of all devices (the Events tab) and of one device (status screen → summary → event log). */
public class EventsTest extends AppRunner {
    private static final long NOW = System.currentTimeMillis() / 1000, HOUR = 3600, DAY = 86400;

    /** Lays the list out and returns the text of the given view of each row, top to bottom. */
    static List<String> rows(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Taps a filter and picks the menu entry at the given position. */
    static void choose(View filter, int position) {
        filter.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(position));
    }

    /** Opens the status screen of the named device from the dashboard's tiles, as a tap on its tile. */
    private static CloudServer.Device ups(String email, String sn, String name) {
        CloudServer.Device d = cloud.addDevice(email, sn, "UPS-1500", name);
        cloud.givePaidPeriod(sn, 30, 20);
        return d;
    }

    @Test
    public void eventsTabListsEventsOfAllDevicesAndFilters() throws Exception {
        cloud.addAccount("events1@example.com", "Secret123", "Ann", "Lee", "Taiwan", false);
        ups("events1@example.com", "SN-EV1-A", "Office UPS").event(NOW - HOUR, 0).errorEvent(NOW - 2 * HOUR, "E01", "1", true)
                .errorEvent(NOW - DAY, "13", "1", false);
        ups("events1@example.com", "SN-EV1-B", "Lab UPS").event(NOW - 5 * DAY, 32);
        MainTabActivity tabs = signIn("events1@example.com", "Secret123");

        tabs.findViewById(R.id.eventTab).performClick();
        View page = tabs.getSupportFragmentManager().findFragmentByTag("page2").getView();
        RecyclerView list = page.findViewById(R.id.eventListView);
        waitFor("events", () -> page.findViewById(R.id.eventView).getVisibility() == View.VISIBLE);
        // The last 3 days, newest first; an error code is named before its text unless it is message-only.
        assertEquals(Arrays.asList("Utility power failure.", "E01, Error E01.", "Restored: Event 13."), rows(list, R.id.eventText));
        assertEquals(Arrays.asList("Office UPS", "Office UPS", "Office UPS"), rows(list, R.id.nameText));

        choose(page.findViewById(R.id.rangeView), 1);
        assertEquals(4, rows(list, R.id.eventText).size());
        choose(page.findViewById(R.id.statusView), 3);
        assertEquals(Arrays.asList("Lab UPS"), rows(list, R.id.nameText));
    }

    @Test
    public void eventsTabFiltersByDeviceStatusAndRange() throws Exception {
        cloud.addAccount("events3@example.com", "Secret123", "Ann", "Lee", "Taiwan", false);
        ups("events3@example.com", "SN-EV3-A", "Office UPS").event(NOW - HOUR, 1).errorEvent(NOW - 2 * HOUR, "E02", "2", false)
                .errorEvent(NOW - 3 * HOUR, "E01", "1", true).event(NOW - 20 * DAY, 36);
        ups("events3@example.com", "SN-EV3-B", "Lab UPS").event(NOW - 4 * HOUR, 0);
        MainTabActivity tabs = signIn("events3@example.com", "Secret123");
        tabs.findViewById(R.id.eventTab).performClick();
        View page = tabs.getSupportFragmentManager().findFragmentByTag("page2").getView();
        RecyclerView list = page.findViewById(R.id.eventListView);
        waitFor("events", () -> page.findViewById(R.id.eventView).getVisibility() == View.VISIBLE);

        // Devices are listed by name: 1 is "Lab UPS".
        choose(page.findViewById(R.id.deviceView), 1);
        assertEquals(Arrays.asList("Utility power failure."), rows(list, R.id.eventText));
        choose(page.findViewById(R.id.deviceView), 0);
        // Info also lists hardware faults that were restored.
        choose(page.findViewById(R.id.statusView), 1);
        assertEquals(Arrays.asList("Utility power restored.", "Restored: E02, Error E02."), rows(list, R.id.eventText));
        choose(page.findViewById(R.id.statusView), 5);
        assertEquals(Arrays.asList("Restored: E02, Error E02.", "E01, Error E01."), rows(list, R.id.eventText));
        choose(page.findViewById(R.id.statusView), 4);
        assertEquals(View.VISIBLE, page.findViewById(R.id.noDataLayout).getVisibility());
        choose(page.findViewById(R.id.rangeView), 2);
        assertEquals(Arrays.asList("Hardware fault."), rows(list, R.id.eventText));
    }

    @Test
    public void deviceEventLogListsTheDevicesEventsByStatusAndDays() throws Exception {
        cloud.addAccount("events2@example.com", "Secret123", "Ann", "Lee", "Taiwan", false);
        ups("events2@example.com", "SN-EV2-A", "Office UPS").event(NOW - HOUR, 0).event(NOW - 5 * DAY, 32).event(NOW - 20 * DAY, 1)
                .errorEvent(NOW - 2 * HOUR, "E01", "1", true).errorEvent(NOW - 10 * DAY, "13", "1", false);
        ups("events2@example.com", "SN-EV2-B", "Lab UPS").event(NOW - 2 * HOUR, 2);
        StatusActivity status = StatusTest.openStatus(signIn("events2@example.com", "Secret123"), "Office UPS");
        assertEquals(View.GONE, status.findViewById(R.id.statusCoverView).getVisibility());

        status.findViewById(R.id.eventButton).performClick();
        SummaryActivity summary = next(status, SummaryActivity.class);
        waitFor("summary", () -> "1".equals(((TextView) summary.findViewById(R.id.powerOutageTimes)).getText().toString()));
        summary.findViewById(R.id.eventButton).performClick();
        DeviceEventActivity log = next(summary, DeviceEventActivity.class);
        RecyclerView list = log.findViewById(R.id.eventListView);
        waitFor("events", () -> log.findViewById(R.id.eventView).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Utility power failure.", "E01, Error E01."), rows(list, R.id.eventText));

        choose(log.findViewById(R.id.rangeView), 1);
        assertEquals(Arrays.asList("Utility power failure.", "E01, Error E01.", "UPS overload."), rows(list, R.id.eventText));
        choose(log.findViewById(R.id.rangeView), 2);
        choose(log.findViewById(R.id.statusView), 1);
        assertEquals(Arrays.asList("Restored: Event 13.", "Utility power restored."), rows(list, R.id.eventText));
        choose(log.findViewById(R.id.statusView), 5);
        assertEquals(Arrays.asList("E01, Error E01.", "Restored: Event 13."), rows(list, R.id.eventText));
    }
}
