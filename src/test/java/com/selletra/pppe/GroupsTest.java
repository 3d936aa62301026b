/*
 * Tests creating, editing and filling device groups and listing a group's devices and events,
 * driving the screens through helpers that find rows, toolbar entries and popup-menu entries by
 * their text. Each test makes an account with UPS devices and groups at the cloud, signs in and
 * works the screens. It then checks both the group records the cloud holds, read through group(),
 * and the app's session in LicenseSession. Some tests delete a group at the cloud with
 * deleteAtTheCloud, after refreshed() has let the dashboard's loading end, to check that refused
 * changes leave the session's members alone.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.LicenseSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Groups: add, edit, add a device to one and remove it, a group's devices and its events. */
public class GroupsTest extends AppRunner {

    /** The account's group of that name at the cloud, or null. */
    static JSONObject group(String email, String name) {
        // Reads the cloud's groups anew on each call and returns the first whose gName matches
        // exactly. JSON errors become an unchecked exception, so the method can be called inside
        // waitFor lambdas.
        try {
            JSONArray groups = cloud.groups(email);
            for (int i = 0; i < groups.length(); i++) {
                if (groups.getJSONObject(i).getString("gName").equals(name))
                    return groups.getJSONObject(i);
            }
            return null;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the row of the list whose text view shows the text. */
    static void tap(RecyclerView list, int textId, String text) {
        // The row's position in rows(...) is used as the child index, so this relies on the shown
        // children each having that text view, in order. With duplicate texts, the first row is
        // tapped.
        waitFor(text, () -> rows(list, textId).contains(text));
        list.getChildAt(rows(list, textId).indexOf(text)).findViewById(R.id.listLayout).performClick();
    }

    /** Opens the named device's menu on a device list and picks the entry (an expired device's menu has none). */
    static void deviceMenu(RecyclerView list, String name, String entry) {
        // Each poll opens the row's menu again and checks the latest popup for the entry. A false
        // return makes waitFor retry, so a device whose menu lacks the entry runs into the wait's
        // time-out.
        waitFor(name + ": " + entry, () -> {
            if (!deviceNames(list).contains(name))
                return false;
            // The name is looked up first in the deviceName1 column and otherwise in deviceName2,
            // and the matching edit image opens the menu.
            int row = rows(list, R.id.deviceName1).indexOf(name);
            if (row >= 0) {
                list.getChildAt(row).findViewById(R.id.editImage1).performClick();
            } else {
                list.getChildAt(rows(list, R.id.deviceName2).indexOf(name)).findViewById(R.id.editImage2).performClick();
            }
            Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (entry.contentEquals(menu.getItem(i).getTitle()))
                    return true;
            }
            return false;
        });
        // The popup found in the last poll stays open for pickItem to choose from.
        pickItem(entry);
    }

    /** The toolbar entry with that title, or null. */
    static MenuItem entry(Activity activity, String title) {
        // Titles are CharSequences, so contentEquals compares their text, and the first match
        // wins.
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        }
        return null;
    }

    /** Taps the toolbar entry with that title. */
    static void toolbarEntry(Activity activity, String title) {
        // Waits for the entry, then fires it through the toolbar's MenuBuilder as a tap would.
        waitFor("menu " + title, () -> entry(activity, title) != null);
        ((MenuBuilder) ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu()).performItemAction(entry(activity, title), 0);
    }

    /** Waits until the dashboard's refreshes have ended, so the session's groups stay as they are. */
    static void refreshed() {
        // Scans every thread's stack for a frame whose class name is exactly RefreshTask's, and
        // waits until there is none.
        waitFor("dashboard refreshed", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(e -> e.getClassName().equals(RefreshTask.class.getName())));
    }

    /** Opens the named group from the dashboard's group list. */
    static ActivityController<GroupDeviceActivity> openGroup(MainTabActivity tabs, String name) {
        // Taps the group's row on the dashboard's group list and returns what open gives for the
        // GroupDeviceActivity it starts, so tests can pause or restart that screen.
        tap(dashboard(tabs).getView().findViewById(R.id.groupView), R.id.listName, name);
        return open(tabs, GroupDeviceActivity.class);
    }

    @Test
    public void addGroupChecksItsNameAndSavesTimeZoneAndMembersAlsoFromAddToGroup() throws Exception {
        String me = "g1@example.com";
        cloud.addAccount(me, "Secret123", "Gus", "Row", "Taiwan", false);
        int alpha = ups(me, "G1-A", "Alpha").dcode, bravo = ups(me, "G1-B", "Bravo").dcode;
        MainTabActivity tabs = signIn(me, "Secret123");

        // The add entry asks in a dialog what to add, and item 0 leads to AddGroupActivity.
        toolbarEntry(tabs, "add");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AddGroupActivity add = next(tabs, AddGroupActivity.class);
        // A name of only spaces counts as empty. With a name but no time zone the save is refused
        // again, so the name is checked before the time zone.
        type(add, R.id.nameEdit, "  ");
        toolbarEntry(add, add.getString(R.string.menu_save));
        answerDialog(add.getString(R.string.input_name_alert));
        type(add, R.id.nameEdit, "Rack 1");
        toolbarEntry(add, add.getString(R.string.menu_save));
        answerDialog(add.getString(R.string.select_timezone_alert));
        add.findViewById(R.id.timeZoneLayout).performClick();
        // Time-zone choice 20 shows as UTC+08:00 and is saved at the cloud as TimeZone 8.0.
        choose(20);
        assertEquals("UTC+08:00", text(add, R.id.timeZoneText));
        add.findViewById(R.id.deviceLayout).performClick();
        GroupAddDeviceActivity members = next(add, GroupAddDeviceActivity.class);
        RecyclerView choices = members.findViewById(R.id.deviceView);
        assertEquals(List.of("Alpha", "Bravo"), rows(choices, R.id.listName));
        tap(choices, R.id.listName, "Alpha");
        toolbarEntry(add, add.getString(R.string.menu_save));
        waitFor("group at the cloud", () -> group(me, "Rack 1") != null);
        assertEquals(8.0, group(me, "Rack 1").getDouble("TimeZone"), 0);
        // The cloud keeps members as a JSON array inside a string, hence getString and a bracketed
        // id; for example, "[5]" for a dcode of 5.
        assertEquals("[" + alpha + "]", group(me, "Rack 1").getString("devices"));
        waitFor("back", add::isFinishing);

        // The dashboard lists the group, and Alpha only through it.
        tabs.findViewById(R.id.dashboardTab).performClick();
        RecyclerView groups = dashboard(tabs).getView().findViewById(R.id.groupView), tiles = dashboard(tabs).getView().findViewById(R.id.deviceView);
        waitFor("group listed", () -> rows(groups, R.id.listName).contains("Rack 1"));
        // A grouped device no longer gets its own tile, which leaves Bravo alone.
        waitFor("Alpha grouped", () -> deviceNames(tiles).equals(List.of("Bravo")));

        // From a device's "add to group" a new group takes that device and leads back to the tabs.
        deviceMenu(tiles, "Bravo", tabs.getString(R.string.add_to_group));
        ActivityController<AddToGroupActivity> addTo = open(tabs, AddToGroupActivity.class);
        assertEquals(List.of("Rack 1"), rows(addTo.get().findViewById(R.id.listView), R.id.listName));
        addTo.get().findViewById(R.id.addLayout).performClick();
        AddGroupActivity add2 = next(addTo.get(), AddGroupActivity.class);
        // When opened from add-to-group, the new group's device row is hidden, since the device is
        // already given.
        assertEquals(View.GONE, add2.findViewById(R.id.deviceLayout).getVisibility());
        type(add2, R.id.nameEdit, "Rack 2");
        add2.findViewById(R.id.timeZoneLayout).performClick();
        // Choice 12 is the zone saved as TimeZone 0.0.
        choose(12);
        toolbarEntry(add2, add2.getString(R.string.menu_save));
        // Saving returns to MainTabActivity, and the add-to-group screen is then closed by hand.
        next(add2, MainTabActivity.class);
        addTo.pause().stop().destroy();
        assertEquals("[" + bravo + "]", group(me, "Rack 2").getString("devices"));
        assertEquals(0.0, group(me, "Rack 2").getDouble("TimeZone"), 0);
    }

    @Test
    public void editGroupFromItsScreenSavesNameTimeZoneAndMembers() throws Exception {
        String me = "g2@example.com";
        cloud.addAccount(me, "Secret123", "Gus", "Row", "Taiwan", false);
        int alpha = ups(me, "G2-A", "Alpha").dcode, bravo = ups(me, "G2-B", "Bravo").dcode;
        // Rack starts with Alpha as its only member.
        cloud.addGroup(me, "Rack", "G2-A");
        ActivityController<GroupDeviceActivity> screen = openGroup(signIn(me, "Secret123"), "Rack");

        toolbarEntry(screen.get(), "edit");
        EditGroupActivity left = next(screen.get(), EditGroupActivity.class);
        left.findViewById(R.id.timeZoneLayout).performClick();
        choose(21);
        // Leaving by the back key drops the time zone picked but not saved.
        left.onBackPressed();
        // getProductModel() is the session's model of the open group; its time zone still being 0
        // shows the abandoned pick was not kept.
        assertEquals(0f, LicenseSession.getProductModel().getTimeZone(), 0f);

        toolbarEntry(screen.get(), "edit");
        EditGroupActivity edit = next(screen.get(), EditGroupActivity.class);
        EditText name = edit.findViewById(R.id.nameEdit);
        assertEquals("Rack", name.getText().toString());
        // Blanking the name and saving brings the name alert. The name is then fixed, and choice
        // 21 is saved as TimeZone 9.0.
        name.setText(" ");
        toolbarEntry(edit, edit.getString(R.string.menu_save));
        answerDialog(edit.getString(R.string.input_name_alert));
        name.setText("Rack East");
        edit.findViewById(R.id.timeZoneLayout).performClick();
        choose(21);
        edit.findViewById(R.id.deviceLayout).performClick();
        GroupAddDeviceActivity members = next(edit, GroupAddDeviceActivity.class);
        tap(members.findViewById(R.id.deviceView), R.id.listName, "Bravo");
        toolbarEntry(edit, edit.getString(R.string.menu_save));
        waitFor("saved", edit::isFinishing);
        JSONObject saved = group(me, "Rack East");
        assertEquals(9.0, saved.getDouble("TimeZone"), 0);
        // Adding Bravo keeps Alpha, with the ids stored in the order alpha, bravo.
        assertEquals("[" + alpha + "," + bravo + "]", saved.getString("devices"));

        // Back on the group's screen the new name and both devices show.
        screen.pause().stop().restart().resume();
        assertEquals("Rack East", ((Toolbar) screen.get().findViewById(R.id.my_toolbar)).getTitle().toString());
        assertEquals(List.of("Alpha", "Bravo"), deviceNames(screen.get().findViewById(R.id.deviceView)));
    }

    @Test
    public void deviceMenuAddsTheDeviceToAGroupAndItsGroupRowRemovesIt() throws Exception {
        String me = "g3@example.com";
        cloud.addAccount(me, "Secret123", "Gus", "Row", "Taiwan", false);
        int alpha = ups(me, "G3-A", "Alpha").dcode;
        ups(me, "G3-B", "Bravo");
        // Rack is made with no members, so Alpha's menu can add to it.
        cloud.addGroup(me, "Rack");
        MainTabActivity tabs = signIn(me, "Secret123");
        RecyclerView tiles = dashboard(tabs).getView().findViewById(R.id.deviceView);

        deviceMenu(tiles, "Alpha", tabs.getString(R.string.add_to_group));
        ActivityController<AddToGroupActivity> addTo = open(tabs, AddToGroupActivity.class);
        tap(addTo.get().findViewById(R.id.listView), R.id.listName, "Rack");
        // The group record's text must hold the quoted member array with Alpha's id, and the
        // add-to-group screen closes afterwards.
        waitFor("added at the cloud", () -> group(me, "Rack").toString().contains("\"[" + alpha + "]\""));
        waitFor("back", addTo.get()::isFinishing);
        addTo.pause().stop().destroy();
        tabs.findViewById(R.id.dashboardTab).performClick();
        waitFor("Alpha grouped", () -> deviceNames(tiles).equals(List.of("Bravo")));

        ActivityController<GroupDeviceActivity> screen = openGroup(tabs, "Rack");
        RecyclerView list = screen.get().findViewById(R.id.deviceView);
        assertEquals(List.of("Alpha"), deviceNames(list));
        deviceMenu(list, "Alpha", tabs.getString(R.string.remove_from_group));
        // Removing its only member leaves the group's devices string as "[]", and the group screen
        // closes.
        waitFor("removed at the cloud", () -> group(me, "Rack").toString().contains("\"devices\":\"[]\""));
        waitFor("back", screen.get()::isFinishing);
        tabs.findViewById(R.id.dashboardTab).performClick();
        // Once ungrouped, Alpha gets its tile back, listed before Bravo.
        waitFor("Alpha ungrouped", () -> deviceNames(tiles).equals(List.of("Alpha", "Bravo")));
    }

    @Test
    public void addToGroupKeepsOneReceiverAndMembersChangeOnlyWhenTheCloudTakesIt() throws Exception {
        String me = "g4@example.com";
        cloud.addAccount(me, "Secret123", "Gus", "Row", "Taiwan", false);
        int alpha = ups(me, "G4-A", "Alpha").dcode;
        int gone = cloud.addGroup(me, "Gone");
        int rack = cloud.addGroup(me, "Rack");
        MainTabActivity tabs = signIn(me, "Secret123");
        // The dashboard's loading must end before the deletion, so the session still holds Gone
        // when the add-to-group list is built.
        refreshed();
        // Another phone of the account deletes "Gone" meanwhile.
        deleteAtTheCloud(gone);

        deviceMenu(dashboard(tabs).getView().findViewById(R.id.deviceView), "Alpha", tabs.getString(R.string.add_to_group));
        ActivityController<AddToGroupActivity> addTo = open(tabs, AddToGroupActivity.class);
        // The user looks at a new group and cancels it: the screen starts again.
        addTo.get().findViewById(R.id.addLayout).performClick();
        next(addTo.get(), AddGroupActivity.class);
        // The add-to-group screen is restarted before use, and the count check below requires that
        // adding Alpha afterwards records it only once.
        addTo.pause().stop().restart().resume();

        RecyclerView list = addTo.get().findViewById(R.id.listView);
        tap(list, R.id.listName, "Gone");
        // The cloud refuses to add to the deleted group, so the edit-group message shows and no
        // group in the session gains Alpha.
        answerDialog(tabs.getString(R.string.edit_group_msg));
        for (com.selletra.powerpanellibrary.model.ProductModel g : LicenseSession.getProductModels().values())
            assertTrue(g.getName() + " holds Alpha", g.getDeviceIds().isEmpty());

        tap(list, R.id.listName, "Rack");
        waitFor("back", addTo.get()::isFinishing);
        // getRegionIds() must hold Alpha's id exactly once after the single successful add.
        assertEquals(1, Collections.frequency(LicenseSession.getRegionIds(), alpha));
        addTo.pause().stop().destroy();

        // Removal that the cloud refuses, as "Rack" is deleted meanwhile, keeps the member.
        tabs.findViewById(R.id.dashboardTab).performClick();
        ActivityController<GroupDeviceActivity> screen = openGroup(tabs, "Rack");
        refreshed();
        // Rack is deleted only after the group screen has opened and loading has ended, so the
        // removal is refused while the screen still shows Alpha.
        deleteAtTheCloud(rack);
        deviceMenu(screen.get().findViewById(R.id.deviceView), "Alpha", tabs.getString(R.string.remove_from_group));
        answerDialog(tabs.getString(R.string.edit_group_msg));
        // After the refusal, the open group's model in the session still lists Alpha.
        assertEquals(List.of(alpha), LicenseSession.getProductModel().getDeviceIds());
    }

    /** Deletes the group as another phone of the signed-in account would. */
    static void deleteAtTheCloud(int group) throws Exception {
        // Posts a JSON body with the session's current otp code and the group id to the cloud's
        // group/delete path. The response is closed unread, and its status is not checked.
        new OkHttpClient().newCall(new Request.Builder().url(cloud.url() + "group/delete").post(RequestBody.create(
                "{\"otp\":\"" + LicenseSession.getOtpCode() + "\",\"gId\":" + group + "}", MediaType.get("application/json"))).build()).execute().close();
    }

    @Test
    public void groupScreenSplitsOwnAndSharedDevicesAndListsOnlyItsEvents() throws Exception {
        // A local clock in epoch seconds places each event relative to this test's own start.
        long now = System.currentTimeMillis() / 1000;
        String me = "g5@example.com", friend = "g5b@example.com";
        cloud.addAccount(me, "Secret123", "Gus", "Row", "Taiwan", false);
        cloud.addAccount(friend, "Secret123", "Fay", "Row", "Taiwan", false);
        ups(me, "G5-A", "Alpha").event(now - 3600, 0);
        ups(me, "G5-B", "Bravo").event(now - 1800, 0);
        ups(friend, "G5-S", "Shared").event(now - 7200, 2);
        // Shared belongs to the friend and is shared with me, so the Mixed group holds one own
        // device and one shared one.
        cloud.addShare(friend, me, "G5-S", 1);
        cloud.addGroup(me, "Mixed", "G5-A", "G5-S");
        GroupDeviceActivity screen = openGroup(signIn(me, "Secret123"), "Mixed").get();

        RecyclerView list = screen.findViewById(R.id.deviceView);
        // Each count label ends with its count in brackets. The own-device list shows first, and
        // tapping the shared count switches the list to shared devices.
        assertTrue(text(screen, R.id.deviceAmount).endsWith("(1)"));
        assertTrue(text(screen, R.id.shareAmount).endsWith("(1)"));
        assertEquals(List.of("Alpha"), deviceNames(list));
        screen.findViewById(R.id.shareAmount).performClick();
        assertEquals(List.of("Shared"), deviceNames(list));

        screen.findViewById(R.id.eventButton).performClick();
        GroupEventActivity events = next(screen, GroupEventActivity.class);
        waitFor("events", () -> events.findViewById(R.id.eventView).getVisibility() == View.VISIBLE);
        RecyclerView log = events.findViewById(R.id.eventListView);
        // Bravo's event is the newest, but Bravo is not in the group, so only Alpha's and Shared's
        // events show, newest first.
        assertEquals(List.of("Alpha", "Shared"), rows(log, R.id.nameText));
        assertEquals(List.of("Utility power failure.", "Voltage boost is active."), rows(log, R.id.eventText));
    }
}
