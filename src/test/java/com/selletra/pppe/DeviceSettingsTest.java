/*
 * Tests the device settings and edit screens, and holds the setup helpers that BatteryTest
 * imports. owner seeds an account with one reporting, paid UPS and an optional network card.
 * dashboard signs in and waits until the session has that device's status, and status and settings
 * tap through from the dashboard to the status page and its action. The tests check which settings
 * rows show by card and modules, renaming with a time zone, and deleting own and shared devices.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import org.junit.Test;

public class DeviceSettingsTest extends AppRunner {

    /** Taps the dashboard's device with the given name and returns its status screen. */
    static StatusActivity status(MainTabActivity tabs, String name) {
        RecyclerView list = tabs.findViewById(R.id.deviceView);
        waitFor("device row", () -> list.getChildCount() > 0);
        // Only the first row is examined: a name matching slot 1 picks it, anything else picks
        // slot 2, so the device must sit in the first row.
        View row = list.getChildAt(0);
        boolean first = name.equals(text(row, R.id.deviceName1));
        row.findViewById(first ? R.id.deviceLayout1 : R.id.deviceLayout2).performClick();
        return next(tabs, StatusActivity.class);
    }

    /** Opens the settings of the device with the given name from the dashboard. */
    static DeviceSettingsActivity settings(MainTabActivity tabs, String name) {
        StatusActivity status = status(tabs, name);
        // The status page's action opens the device settings.
        pressAction(status);
        return next(status, DeviceSettingsActivity.class);
    }

    /** An account owning a reporting UPS with a paid period, behind a network card unless moduleType < 0. */
    static void owner(String email, String sn, int moduleType, String fw) throws Exception {
        cloud.addAccount(email, "Secret123", "Ann", "Lee", "Taiwan", false);
        // Code 0 with capacity 90 and upsState 0 makes a normal device, keyed in the session by
        // its serial.
        cloud.addDevice(email, sn, "UPS-1500", "Office UPS").report(0, "{\"BatCap\":90,\"upsState\":0}");
        cloud.givePaidPeriod(sn, 30, 20);
        // A negative moduleType skips the card, as the battery health, rename and delete tests
        // use.
        if (moduleType >= 0) {
            // The card address ends in the serial's last two characters, so SN-SET-01 gets
            // AA:BB:CC:01:00:01 and different serials get different cards.
            cloud.attachCard(sn, "AA:BB:CC:" + sn.substring(sn.length() - 2) + ":00:01", moduleType, fw);
        }
    }

    /** Signs in and waits until the dashboard knows the device's status and card. */
    static MainTabActivity dashboard(String email, String sn) {
        MainTabActivity tabs = signIn(email, "Secret123");
        // The wait needs the product present, isActive false and a high threshold set; before the
        // device loads, d is null and the wait goes on.
        waitFor("device status", () -> {
            UserProfile d = LicenseSession.getProductsByName().get(sn);
            return d != null && !d.isActive() && d.getHighThreshold() != null;
        });
        return tabs;
    }

    @Test
    public void showsRowsByCardAndModules() throws Exception {
        owner("settings1@dev.test", "SN-SET-01", 1, "1.0");
        cloud.addDevice("settings1@dev.test", "SN-SET-02", "UPS-900", "Plain UPS").report(0, "{\"upsState\":0}");
        cloud.givePaidPeriod("SN-SET-02", 30, 20);
        // Firmware 1.1 is newer than the card's 1.0, which the update mark below checks, and the
        // account holds both modules.
        cloud.addFirmware(5, "1.1", 1, "<p>Fixes</p>");
        cloud.giveModules("settings1@dev.test", "Battery Test", "Firmware Update");
        MainTabActivity tabs = dashboard("settings1@dev.test", "SN-SET-02");

        DeviceSettingsActivity card = settings(tabs, "Office UPS");
        waitFor("firmware row", () -> card.findViewById(R.id.firmwareLayout).getVisibility() == View.VISIBLE);
        waitFor("test row", () -> card.findViewById(R.id.testLayout).getVisibility() == View.VISIBLE);
        waitFor("update mark", () -> card.findViewById(R.id.updateImage).getVisibility() == View.VISIBLE);
        assertEquals("1.0", text(card, R.id.firmwareValue));

        // The UPS without a card still shows the test row but hides the firmware row.
        DeviceSettingsActivity plain = settings(tabs, "Plain UPS");
        waitFor("test row", () -> plain.findViewById(R.id.testLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, plain.findViewById(R.id.firmwareLayout).getVisibility());
    }

    @Test
    public void hidesTestAndFirmwareRowsWithoutModules() throws Exception {
        owner("settings2@dev.test", "SN-SET-03", 1, "1.0");
        // Left on by an earlier account in this process: the module check must turn them off.
        LicenseSession.setLicensed(true);
        LicenseSession.setVerified(true);
        MainTabActivity tabs = dashboard("settings2@dev.test", "SN-SET-03");
        DeviceSettingsActivity settings = settings(tabs, "Office UPS");
        waitFor("rows hidden", () -> settings.findViewById(R.id.testLayout).getVisibility() == View.GONE
                && settings.findViewById(R.id.firmwareLayout).getVisibility() == View.GONE);
    }

    @Test
    public void renamesDeviceAndSetsTimeZone() throws Exception {
        owner("rename1@dev.test", "SN-REN-01", -1, null);
        MainTabActivity tabs = dashboard("rename1@dev.test", "SN-REN-01");
        rowMenu(tabs, R.string.edit_edit);
        EditDeviceActivity left = next(tabs, EditDeviceActivity.class);
        // The time zone of the session's default product is noted here to compare after leaving
        // without saving.
        UserProfile device = LicenseSession.getDefaultProduct();
        float zone = device.getTimezoneHours();
        left.findViewById(R.id.timeZoneLayout).performClick();
        pickItem("UTC+08:00 (EAT/NST)");
        // Leaving by the back key drops the time zone picked but not saved.
        left.onBackPressed();
        assertEquals(zone, device.getTimezoneHours(), 0f);

        rowMenu(tabs, R.string.edit_edit);
        EditDeviceActivity edit = next(tabs, EditDeviceActivity.class);
        EditText name = edit.findViewById(R.id.nameEdit);
        assertEquals("Office UPS", name.getText().toString());

        // A name of only spaces is refused with an alert, and the cloud keeps the old name.
        name.setText("  ");
        pressAction(edit);
        alert(edit.getString(R.string.input_name_alert)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Office UPS", cloud.device("SN-REN-01").name);

        edit.findViewById(R.id.timeZoneLayout).performClick();
        pickItem("UTC+08:00 (EAT/NST)");
        assertEquals("UTC+08:00", text(edit, R.id.timeZoneText));
        name.setText("Server Room");
        pressAction(edit);
        waitFor("saved", edit::isFinishing);
        assertEquals("Server Room", cloud.device("SN-REN-01").name);
        // Saving stores 8 hours both at the fake cloud and in the session's product.
        assertEquals(8f, cloud.device("SN-REN-01").timeZone, 0f);
        assertEquals(8f, device.getTimezoneHours(), 0f);
    }

    @Test
    public void deletesOwnAndSharedDevice() throws Exception {
        owner("delete1@dev.test", "SN-DEL-01", -1, null);
        owner("delete2@dev.test", "SN-DEL-02", -1, null);
        // The first account owns one device and receives the second account's device as a share,
        // and the dashboard waits on the shared one.
        cloud.addShare("delete2@dev.test", "delete1@dev.test", "SN-DEL-02", 1);
        MainTabActivity tabs = dashboard("delete1@dev.test", "SN-DEL-02");
        rowMenu(tabs, R.string.delete_delete);
        alert(tabs.getString(R.string.delete_device_msg)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With its only own device deleted, the own tab shows the empty text and the session drops
        // that serial.
        waitFor("own device gone", () -> tabs.findViewById(R.id.noDeviceText).getVisibility() == View.VISIBLE);
        assertTrue(!LicenseSession.getProductsByName().containsKey("SN-DEL-01"));

        tabs.findViewById(R.id.shareAmount).performClick();
        rowMenu(tabs, R.string.delete_delete);
        alert(tabs.getString(R.string.delete_device_msg)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("shared device gone", () -> tabs.findViewById(R.id.noDeviceText).getVisibility() == View.VISIBLE);
        // Deleting the shared device removes the share on the owner's side, leaving it no shares.
        assertEquals(0, cloud.shares("delete2@dev.test").length());
    }
}
