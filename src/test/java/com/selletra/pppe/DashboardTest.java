/*
 * Exercises the dashboard tab against the fake cloud: status counts, the own, group and shared
 * device lists with their filters, and cover overlays on expired devices. It also covers
 * pull-to-refresh, search, the session refreshes that sign-in starts, and a closed tab screen that
 * must ignore broadcasts. The device list puts two devices in each row, so the static helpers look
 * in both slots when finding a device, reading an image's resource or a cover view. The refresh
 * helper drives the swipe layout by hand, and the menu helper taps toolbar items by title.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selletra.powerpanellibrary.model.LicenseSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

public class DashboardTest extends AppRunner {

    /** The view of a slot that goes by id1 in the first slot of a row and id2 in the second. */
    static View in(View slot, int id1, int id2) {
        View v = slot.findViewById(id1);
        // Returns null when the slot has neither view, so a call chained on the result fails
        // there.
        return v != null ? v : slot.findViewById(id2);
    }

    static int drawn(ImageView image) {
        // Gives the resource id the drawable was created from, or 0 when there is no drawable, so
        // a comparison with an expected drawable fails instead of throwing.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The slot (deviceLayout1 or 2) that shows the named device. */
    static View slot(RecyclerView list, String name) {
        // The list is laid out first so its rows exist; only attached rows are searched, and a
        // name found in neither slot of any row ends in an AssertionError.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.deviceName1).equals(name))
                return row.findViewById(R.id.deviceLayout1);
            if (text(row, R.id.deviceName2).equals(name))
                return row.findViewById(R.id.deviceLayout2);
        }
        throw new AssertionError("no slot for " + name);
    }

    @Test
    public void dashboardCountsStatusesListsOwnDevicesAndGroupsAndRefreshes() throws Exception {
        String me = "dash1@example.com";
        cloud.addAccount(me, "Secret123", "Dan", "Ash", "Taiwan", false);
        // Report codes 0, 1 and 2 plus one device that never reports give one device each to
        // normal, warning, critical and offline, as the counts below check.
        cloud.addDevice(me, "D1-A", "UPS-1500", "Alpha").report(0, "{\"BatCap\":97}").batteryReplaced = 1577880000L; // 2020-01-01
        cloud.addDevice(me, "D1-B", "UPS-1500", "Bravo").report(1, "{\"BatCap\":40}");
        cloud.addDevice(me, "D1-C", "UPS-1500", "Charlie").report(2, "{}");
        cloud.addDevice(me, "D1-D", "UPS-1500", "Delta");
        // Putting Delta in a group keeps it out of the device list: three names are listed and the
        // group count ends with (1).
        cloud.addGroup(me, "Rack", "D1-D");

        MainTabActivity tabs = signIn(me, "Secret123");
        View page = dashboard(tabs).getView();
        waitFor("status counts", () -> text(page, R.id.warningText).equals("1") && text(page, R.id.criticalText).equals("1"));
        assertEquals("1", text(page, R.id.normalText));
        assertEquals("1", text(page, R.id.offlineText));
        waitFor("group", () -> text(page, R.id.groupAmount).endsWith("(1)"));
        RecyclerView devices = page.findViewById(R.id.deviceView);
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), deviceNames(devices));
        assertTrue(text(page, R.id.deviceAmount).endsWith("(3)"));
        View alpha = slot(devices, "Alpha");
        assertEquals("97%", text(alpha, R.id.batteryCapacity1));
        // Its battery is past its replacement date (36 months), and the model has no picture of its own.
        waitFor("battery due", () -> drawn(slot(devices, "Alpha").findViewById(R.id.batteryImage1)) == R.drawable.dashboard_icon_battery_full_error);
        waitFor("device image", () -> drawn(slot(devices, "Alpha").findViewById(R.id.deviceImage1)) == R.drawable.dashboard_default_device);

        // Echo reports code 0, so after the pull the normal count rises from 1 to 2.
        cloud.addDevice(me, "D1-E", "UPS-1500", "Echo").report(0, "{}");
        pull(dashboard(tabs));
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Echo"), deviceNames(devices));
        // A new device restarts the web status timer, which brings its status.
        waitFor("new device's status", () -> text(page, R.id.normalText).equals("2"));

        // A pull whose fetches fail, with the cloud out of reach, still stops its spinner.
        System.setProperty("pppe.api.url", "http://127.0.0.1:1/");
        try {
            pull(dashboard(tabs));
        } finally {
            System.setProperty("pppe.api.url", cloud.url());
        }
    }
    @Test
    public void statusFiltersSharedTabAndExpiredCovers() throws Exception {
        String me = "dash2@example.com", friend = "dash2b@example.com";
        cloud.addAccount(me, "Secret123", "Dan", "Ash", "Taiwan", false);
        cloud.addAccount(friend, "Secret123", "Fay", "Ash", "Taiwan", false);
        cloud.addDevice(me, "D2-N", "UPS-1500", "Normal").report(0, "{}");
        cloud.addDevice(me, "D2-W", "UPS-1500", "Warn").report(1, "{}");
        // Only Normal and Warn get a paid period; Trial and Locked have none, and Locked is marked
        // as having used its trial, which decides the cover each one gets.
        cloud.givePaidPeriod("D2-N", 30, 10);
        cloud.givePaidPeriod("D2-W", 30, 10);
        cloud.addDevice(me, "D2-T", "UPS-1500", "Trial").report(0, "{}");
        cloud.addDevice(me, "D2-L", "UPS-1500", "Locked").report(0, "{}").trialUsed = true;
        cloud.addDevice(friend, "D2-S", "UPS-1500", "Shared").report(2, "{}");
        // The shared device counts in the totals, giving normal 3 and critical 1, while the own
        // list holds only the four own devices in name order.
        cloud.addShare(friend, me, "D2-S", 1);

        View page = dashboard(signIn(me, "Secret123")).getView();
        RecyclerView devices = page.findViewById(R.id.deviceView);
        waitFor("statuses", () -> text(page, R.id.normalText).equals("3") && text(page, R.id.criticalText).equals("1"));
        assertEquals(List.of("Locked", "Normal", "Trial", "Warn"), deviceNames(devices));
        assertTrue(text(page, R.id.shareAmount).endsWith("(1)"));

        // Expired devices get a cover: a trial offer while one can be had, else locked.
        waitFor("covers", () -> in(slot(devices, "Trial"), R.id.coverLayout1, R.id.coverLayout2).getVisibility() == View.VISIBLE);
        assertEquals("Get free trial", ((TextView) in(slot(devices, "Trial"), R.id.coverText1, R.id.coverText2)).getText().toString());
        View locked = slot(devices, "Locked");
        assertEquals(View.VISIBLE, in(locked, R.id.coverLayout1, R.id.coverLayout2).getVisibility());
        assertEquals("Locked", ((TextView) in(locked, R.id.coverText1, R.id.coverText2)).getText().toString());
        assertEquals(View.GONE, in(slot(devices, "Normal"), R.id.coverLayout1, R.id.coverLayout2).getVisibility());

        // Each icon tap narrows the list: warning leaves only Warn, and critical adds nothing on
        // the own tab since no own device is critical.
        page.findViewById(R.id.warningImage).performClick();
        assertEquals(List.of("Warn"), deviceNames(devices));
        page.findViewById(R.id.criticalImage).performClick();
        assertEquals(List.of("Warn"), deviceNames(devices));
        // On the shared tab with both filters on only the critical shared device shows; tapping
        // both icons again before returning to the own tab brings back all four.
        page.findViewById(R.id.shareAmount).performClick();
        assertEquals(List.of("Shared"), deviceNames(devices));
        page.findViewById(R.id.warningImage).performClick();
        page.findViewById(R.id.criticalImage).performClick();
        page.findViewById(R.id.deviceAmount).performClick();
        assertEquals(4, deviceNames(devices).size());
    }
    /** Pulls the dashboard down to refresh it, and waits until the spinner goes. */
    static void pull(DashboardFragment page) throws Exception {
        // Refreshing is switched on first so the wait below passes only once the refresh handler
        // turns the spinner off.
        page.swipeRefresh.setRefreshing(true);
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
        // fetches it and onRefresh is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.swipeRefresh)).onRefresh();
        waitFor("refreshed", () -> !page.swipeRefresh.isRefreshing());
    }

    /** Taps the toolbar menu item with the given title. */
    static void tapMenu(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        // The toolbar menu is filled after the activity starts, so the helper waits for at least
        // one item.
        waitFor("menu", () -> menu.size() > 0);
        for (int i = 0; i < menu.size(); i++) {
            // Every item whose title matches is tapped, not just the first; a title that matches
            // nothing taps nothing.
            if (title.contentEquals(menu.getItem(i).getTitle()))
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        }
    }

    /** Taps the dashboard's search entry in the tab screen's toolbar. */
    static SearchActivity openSearch(MainTabActivity tabs) {
        tapMenu(tabs, "search");
        return next(tabs, SearchActivity.class);
    }

    /** Types in the search box and taps the one device it leaves. */
    static StatusActivity searchAndOpen(MainTabActivity tabs, String query, String name) {
        SearchActivity search = openSearch(tabs);
        EditText box = search.findViewById(R.id.searchText);
        // The host reports an activity's focus only as a test sets it.
        shadowOf(search).setCurrentFocus(box);
        box.setText(query);
        RecyclerView list = laidOut(search.findViewById(R.id.searchView));
        // Exactly one row must remain after the query, and it must carry the expected name before
        // it is tapped.
        assertEquals(1, list.getChildCount());
        assertEquals(name, text(list.getChildAt(0), R.id.searchName));
        list.getChildAt(0).performClick();
        return next(search, StatusActivity.class);
    }

    @Test
    public void searchFindsADeviceAndOpensItsStatusAgainWithItsReadings() throws Exception {
        String me = "search@example.com";
        cloud.addAccount(me, "Secret123", "Sam", "Ash", "Taiwan", false);
        cloud.addDevice(me, "S-K", "UPS-1500", "Kilo").report(0, "{\"BatCap\":60}");
        cloud.addDevice(me, "S-L", "UPS-1500", "Lima").report(0, "{\"BatCap\":55}");
        cloud.givePaidPeriod("S-L", 30, 10);

        // Both "LI" and later "lima" lead to Lima while Kilo is left out, so the search matches
        // regardless of case.
        StatusActivity status = searchAndOpen(signIn(me, "Secret123"), "LI", "Lima");
        // The status toolbar's title is the serial, not the device name.
        assertEquals("S-L", ((Toolbar) status.findViewById(R.id.my_toolbar)).getTitle());
        waitFor("readings", () -> text(status, R.id.capacityValue).equals("55%"));
        // Opening the status page also marks the app active for this device at the fake cloud.
        waitFor("app active at the service", () -> cloud.device("S-L").appActive);

        // Back from a search goes to the tab screen; the same device opened again keeps its readings.
        status.onBackPressed();
        StatusActivity again = searchAndOpen(next(status, MainTabActivity.class), "lima", "Lima");
        assertEquals("55%", text(again, R.id.capacityValue));
    }
    @Test
    public void signingInStartsTheSessionRefreshes() throws Exception {
        // A fresh install has no level colours yet.
        LicenseSession.getPriceTiersByKey().clear();
        String me = "timers@example.com";
        cloud.addAccount(me, "Secret123", "Tim", "Ash", "Taiwan", false);
        cloud.giveModules(me, "Battery Test");
        // A warning report carrying an error event stamped now, in seconds, gives the device the
        // hardware fault E01 to show.
        cloud.addDevice(me, "TI-1", "UPS-1500", "Fault UPS").report(1, "{}").errorEvent(System.currentTimeMillis() / 1000, "E01", "1", true);
        cloud.givePaidPeriod("TI-1", 30, 10);

        MainTabActivity tabs = signIn(me, "Secret123");
        waitFor("web status", () -> text(dashboard(tabs).getView(), R.id.warningText).equals("1"));
        waitFor("modules", LicenseSession::isLicensed);
        // The tiers were cleared above, so this passes only once sign-in has loaded them again.
        waitFor("level colours", () -> !LicenseSession.getPriceTiersByKey().isEmpty());
        StatusActivity status = StatusTest.openStatus(tabs, "Fault UPS");
        TextView fault = status.findViewById(R.id.hardwareStatus);
        waitFor("hardware fault", () -> fault.getText().toString().equals("E01"));
        // The fault text colour is compared as an exact ARGB int from getCurrentTextColor.
        assertEquals(0xFFDD3138, fault.getCurrentTextColor());
    }
    @Test
    public void aClosedTabScreenTakesNoMoreBroadcasts() throws Exception {
        String me = "closed@example.com";
        cloud.addAccount(me, "Secret123", "Cal", "Ash", "Taiwan", false);
        cloud.addDevice(me, "CL-1", "UPS-1500", "Kept").report(0, "{}");
        MainTabActivity tabs = signIn(me, "Secret123");
        // A second tab screen is set up and pulled, so it has joined a refresh before it is
        // paused, stopped and destroyed.
        ActivityController<MainTabActivity> closed = Robolectric.buildActivity(MainTabActivity.class).setup();
        pull(dashboard(closed.get()));
        closed.pause().stop().destroy();
        // The live dashboard's refresh broadcasts "webStatus" and "refreshDashboard" listeners run.
        pull(dashboard(tabs));
        // Idling runs what the refresh posted to the main thread before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The live list must still hold the single device once, whatever the destroyed screen was
        // registered for.
        assertEquals(List.of("Kept"), deviceNames(dashboard(tabs).getView().findViewById(R.id.deviceView)));
    }
}
