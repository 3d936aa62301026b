/*
 * Drives the battery screens of a UPS against the fake cloud. The tests run a battery test that
 * passes or fails, and check that a start is refused once the account loses its modules. They also
 * save a battery replacement date and activate battery health with a picked date. Each test seeds
 * and signs in an account through DeviceSettingsTest's helpers, then opens a screen from the
 * device settings or status page. It checks both the views and the record the fake cloud keeps for
 * that serial.
 */
package com.selletra.pppe;

import static com.selletra.pppe.DeviceSettingsTest.owner;
import static com.selletra.pppe.DeviceSettingsTest.settings;
import static com.selletra.pppe.DeviceSettingsTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.selletra.powerpanellibrary.PowerPanelUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

public class BatteryTest extends AppRunner {

    /** Opens the battery test of a card UPS whose account has the "Battery Test" module. */
    private static BatteryTestActivity batteryTest(String email, String sn) throws Exception {
        // Module type 2 with firmware 1.0 puts a network card behind the UPS, and the module is
        // granted before the dashboard helper signs in.
        owner(email, sn, 2, "1.0");
        cloud.giveModules(email, "Battery Test");
        DeviceSettingsActivity settings = settings(DeviceSettingsTest.dashboard(email, sn), "Office UPS");
        // The row's visibility is waited on first, so the click never lands on a view that is
        // still hidden.
        waitFor("test row", () -> settings.findViewById(R.id.testLayout).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.testLayout).performClick();
        BatteryTestActivity test = next(settings, BatteryTestActivity.class);
        // The helper returns only once the never-run summary and the start button both show, so
        // every caller starts from a device with no test result.
        waitFor("no test yet", () -> text(test, R.id.testResult).equals(test.getString(R.string.never_summary))
                && test.findViewById(R.id.testButton).getVisibility() == View.VISIBLE);
        return test;
    }

    /** Picks a date in the date dialog last shown. */
    private static void pickDate(int year, int month, int day) {
        // Both checks matter: the latest dialog may still be an earlier one, or one created but
        // not yet shown.
        waitFor("date dialog", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so a month argument of 2 appears as 03 in the
        // text the callers compare.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive click posted, so the caller reads the
        // updated date views at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runsBatteryTestAndShowsResultAndDate() throws Exception {
        BatteryTestActivity test = batteryTest("battery1@dev.test", "SN-BAT-01");
        test.findViewById(R.id.testButton).performClick();
        waitFor("passed", () -> text(test, R.id.testResult).equals(test.getString(R.string.passed_test)));
        // The shown date must equal the date the test runs on, formatted with the same
        // PowerPanelUtils.dateFormat.
        assertEquals(PowerPanelUtils.dateFormat.format(new Date()), text(test, R.id.testDate));
        assertEquals(View.VISIBLE, test.findViewById(R.id.testButton).getVisibility());
    }

    @Test
    public void showsFailedResultAndRefusedStart() throws Exception {
        BatteryTestActivity test = batteryTest("battery2@dev.test", "SN-BAT-02");
        // The fake device is set to fail before start is tapped, so this run ends in the failed
        // summary with the button back.
        cloud.device("SN-BAT-02").batteryTestPasses = false;
        test.findViewById(R.id.testButton).performClick();
        waitFor("failed", () -> text(test, R.id.testResult).equals(test.getString(R.string.failed_test))
                && test.findViewById(R.id.testButton).getVisibility() == View.VISIBLE);

        // With the account's modules cleared, a second start raises the refusal alert and the
        // earlier failed result stays on screen.
        cloud.account("battery2@dev.test").modules.clear();
        test.findViewById(R.id.testButton).performClick();
        alert(test.getString(R.string.test_fail_msg));
        assertEquals(test.getString(R.string.failed_test), text(test, R.id.testResult));
    }

    @Test
    public void setsBatteryReplacementDate() throws Exception {
        // No Battery Test module is granted here, and the replacement row is clicked without
        // waiting on its visibility.
        owner("replace1@dev.test", "SN-REP-01", 2, "1.0");
        DeviceSettingsActivity settings = settings(DeviceSettingsTest.dashboard("replace1@dev.test", "SN-REP-01"), "Office UPS");
        settings.findViewById(R.id.replaceLayout).performClick();
        BatteryReplaceDateActivity replace = next(settings, BatteryReplaceDateActivity.class);
        replace.findViewById(R.id.dateLayout).performClick();
        pickDate(2024, 2, 15);
        assertEquals("2024/03/15", text(replace, R.id.replaceDate));
        // The next replacement date shown is the picked date plus three years, same month and day.
        assertEquals("2027/03/15", text(replace, R.id.newReplaceDate));
        pressAction(replace);
        waitFor("saved", replace::isFinishing);
        // batteryReplaced is kept in seconds, so it is multiplied by 1000 before it becomes a
        // Date.
        assertEquals("2024/03/15", PowerPanelUtils.dateFormat.format(new Date(cloud.device("SN-REP-01").batteryReplaced * 1000)));
        // A fresh screen must show the saved date and its derived replacement date, read back from
        // the stored value.
        settings.findViewById(R.id.replaceLayout).performClick();
        BatteryReplaceDateActivity again = next(settings, BatteryReplaceDateActivity.class);
        assertEquals("2024/03/15", text(again, R.id.replaceDate));
        assertEquals("2027/03/15", text(again, R.id.newReplaceDate));
    }

    @Test
    public void activatesBatteryHealthWithADate() throws Exception {
        // Module type -1 leaves this UPS without a card.
        owner("bhi1@dev.test", "SN-BHI-01", -1, null);
        StatusActivity status = status(DeviceSettingsTest.dashboard("bhi1@dev.test", "SN-BHI-01"), "Office UPS");
        waitFor("activate button", () -> status.findViewById(R.id.activateBhi).getVisibility() == View.VISIBLE);
        status.findViewById(R.id.activateBhi).performClick();
        ActivateBhiActivity bhi = next(status, ActivateBhiActivity.class);

        // Confirming before any date is picked raises the first message, and the fake cloud's bhi
        // flag stays false.
        pressAction(bhi);
        alert(bhi.getString(R.string.msg_activate_bhi_1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!cloud.device("SN-BHI-01").bhi);

        bhi.findViewById(R.id.dateLayout).performClick();
        pickDate(2023, 5, 1);
        pressAction(bhi);
        // With a date picked, confirming the second message activates battery health and stores
        // that date as the replacement time.
        alert(bhi.getString(R.string.msg_activate_bhi_2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("activated", bhi::isFinishing);
        assertTrue(cloud.device("SN-BHI-01").bhi);
        assertEquals("2023/06/01", PowerPanelUtils.dateFormat.format(new Date(cloud.device("SN-BHI-01").batteryReplaced * 1000)));
        // The status page hides its activate button once it sees the activation.
        waitFor("health bar", () -> status.findViewById(R.id.activateBhi).getVisibility() == View.INVISIBLE);
    }
}
