/*
 * Drives a device's status screen through the app, using accounts and devices seeded in the cloud
 * object. openStatus waits until the app holds the device's web status, then taps its dashboard
 * row and returns the status screen; owner seeds one paid device and signs in. The tests read the
 * screen's views to check several things: reported readings, battery dates, the warning header,
 * device info, energy usage, the expired cover with its trial or purchase offer, and the
 * temperature unit.
 */
package com.selletra.pppe;

import static com.selletra.pppe.DashboardTest.slot;
import static com.selletra.pppe.DashboardTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.StatusLevel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StatusTest extends AppRunner {

    /**
     * Has no closing brace: each caller appends "}" alone, or more fields ending in "}", to make
     * the JSON complete.
     */
    static final String READINGS = "{\"PowSour\":0,\"BatCap\":87,\"BatRun\":42,\"OutVolt\":120,\"InSta\":4,\"OutSta\":9,\"BatSta\":0,"
            + "\"Load\":250,\"SysTemp\":25,\"BHI_Enable\":true,\"BHI\":72";

    /** Once the dashboard has the named device's web status (paid, offered a trial or reporting), taps it and shows its status screen. */
    static StatusActivity openStatus(MainTabActivity tabs, String name) {
        // waitFor polls LicenseSession until a product exists whose getEmail value equals name and
        // that is inactive, verified or not offline; only then does the row tap below reach a
        // screen with data.
        waitFor(name + "'s web status", () -> LicenseSession.getProductsByName().values().stream()
                .anyMatch(p -> p.getEmail().equals(name) && (!p.isActive() || p.isVerified() || p.getStatus() != StatusLevel.offline)));
        // slot finds the dashboard row showing name, and next returns the StatusActivity that the
        // click started.
        slot(dashboard(tabs).getView().findViewById(R.id.deviceView), name).performClick();
        return next(tabs, StatusActivity.class);
    }

    /** An account with one device on a paid period, reporting the given readings. */
    static MainTabActivity owner(String email, String sn, String readings) throws Exception {
        cloud.addAccount(email, "Secret123", "Sue", "Tan", "Taiwan", false);
        // report returns the device, so the firmware version is set on the same object whose
        // "2.1.0" the info screen is later expected to show.
        cloud.addDevice(email, sn, "UPS-1500", "Server UPS").report(0, readings).fw = "2.1.0";
        // The paid period keeps the status screen uncovered; the expired test omits it and sees
        // the cover.
        cloud.givePaidPeriod(sn, 30, 10);
        return signIn(email, "Secret123");
    }

    @Test
    public void statusShowsReadingsBatteryDatesAndLinks() throws Exception {
        cloud.addAccount("status1@example.com", "Secret123", "Sue", "Tan", "Taiwan", false);
        // Appending is_critical_update with the closing brace makes this device also raise the
        // critical firmware dialog checked below.
        cloud.addDevice("status1@example.com", "ST-1", "UPS-1500", "Server UPS").report(0, READINGS + ",\"is_critical_update\":true}");
        cloud.givePaidPeriod("ST-1", 30, 10);
        cloud.device("ST-1").batteryReplaced = 1705320000L; // 2024-01-15 12:00 UTC
        // With batteryMonths 12, the next replacement date is expected twelve months after the
        // replaced date set above, drawn in the red color.
        cloud.device("ST-1").batteryMonths = 12;
        cloud.device("ST-1").bhi = true;

        StatusActivity status = openStatus(signIn("status1@example.com", "Secret123"), "Server UPS");
        // Readings arrive asynchronously, so the first value is awaited before the rest are read
        // directly. Each is the reported number as the screen formats it, e.g. BatRun 42 becomes
        // "42 min" and OutVolt 120 becomes "120.0 V".
        waitFor("readings", () -> text(status, R.id.capacityValue).equals("87%"));
        assertEquals("Normal", text(status, R.id.stateText));
        assertEquals("AC", text(status, R.id.sourceValue));
        assertEquals("42 min", text(status, R.id.runtimeValue));
        assertEquals("120.0 V", text(status, R.id.voltageValue));
        assertEquals("250.0 W", text(status, R.id.upsLoad));
        assertEquals("72%", text(status, R.id.bhiValue));
        // The battery dates load apart from the readings, so each gets its own wait.
        waitFor("battery dates", () -> text(status, R.id.upsBRD).equals("2024/01/15"));
        waitFor("next battery date", () -> text(status, R.id.upsNextBRD).equals("2025/01/15"));
        assertEquals(status.getResources().getColor(R.color.pppeRed), ((TextView) status.findViewById(R.id.upsNextBRD)).getCurrentTextColor());
        // Opening the status screen is expected to make the service mark the app active for this
        // device.
        waitFor("app active at the service", () -> cloud.device("ST-1").appActive);

        // A critical firmware update is offered once.
        Dialog firmware = ShadowDialog.getLatestDialog();
        assertNotNull(firmware.findViewById(R.id.updateButton));
        // Closing the dialog by its cancel image leaves the status screen in front for the button
        // checks.
        firmware.findViewById(R.id.cancelImage).performClick();

        // The event and status buttons each start a screen; next checks the class of the activity
        // started.
        status.findViewById(R.id.eventButton).performClick();
        next(status, SummaryActivity.class);
        status.findViewById(R.id.statusButton).performClick();
        next(status, DeviceStatusLogActivity.class);
    }

    @Test
    public void warningHeaderNamesTheWarningEventOn() throws Exception {
        cloud.addAccount("status5@example.com", "Secret123", "Sue", "Tan", "Taiwan", false);
        // report gets 1 here instead of 0, and the payload carries only an event list; the header
        // must then show the ID_AVR_BUCK_ACTIVE string rather than "Normal".
        cloud.addDevice("status5@example.com", "ST-5", "UPS-1500", "Server UPS").report(1, "{\"event\":\"1,3\"}");
        cloud.givePaidPeriod("ST-5", 30, 10);
        StatusActivity status = openStatus(signIn("status5@example.com", "Secret123"), "Server UPS");
        waitFor("warning header", () -> text(status, R.id.stateText).equals(status.getString(R.string.ID_AVR_BUCK_ACTIVE)));
    }

    @Test
    public void deviceInfoShowsModelAndFirmware() throws Exception {
        StatusActivity status = openStatus(owner("info@example.com", "IN-1", READINGS + "}"), "Server UPS");
        waitFor("readings", () -> text(status, R.id.capacityValue).equals("87%"));
        // Settings are reached through the status screen's menu; its info row opens a screen
        // showing the model passed to addDevice and the firmware set in owner.
        tapMenu(status, "settings");
        DeviceSettingsActivity settings = next(status, DeviceSettingsActivity.class);
        settings.findViewById(R.id.infoLayout).performClick();
        DeviceInfoActivity info = next(settings, DeviceInfoActivity.class);
        assertEquals("UPS-1500", text(info, R.id.modelName));
        assertEquals("2.1.0", text(info, R.id.firmwareVersion));
    }

    @Test
    public void energyShowsAllAndTodayUsage() throws Exception {
        // The statistic array has two entries. The screen first shows the second as the cumulative
        // figures (9000 Wh), and shows the first (300 Wh) after todayLayout is tapped.
        String energy = READINGS + ",\"countrySelection\":\"Taiwan\",\"energyCost\":0.12,\"co2Emitted\":0.5,\"unit\":1,\"statistic\":["
                + "{\"averageConsumption\":12.5,\"cumulativeConsumption\":300,\"cost\":\"0.04\",\"co2\":0.2},"
                + "{\"averageConsumption\":20,\"cumulativeConsumption\":9000,\"cost\":\"1.08\",\"co2\":4.5}]}";
        StatusActivity status = openStatus(owner("energy@example.com", "EN-1", energy), "Server UPS");
        waitFor("readings", () -> text(status, R.id.capacityValue).equals("87%"));
        status.findViewById(R.id.energyButton).performClick();
        EnergyActivity usage = next(status, EnergyActivity.class);
        // Numbers gain one decimal ("9000.0 Wh"), while the cost string "1.08" is shown as
        // reported.
        assertEquals("9000.0 Wh", text(usage, R.id.cumulativeEnergy));
        assertEquals("1.08", text(usage, R.id.cumulativeCost));
        assertEquals("4.5 lb", text(usage, R.id.co2Value));
        assertEquals("Taiwan", text(usage, R.id.countrySelection));
        usage.findViewById(R.id.todayLayout).performClick();
        assertEquals("300.0 Wh", text(usage, R.id.cumulativeEnergy));
        assertEquals("12.5 Wh", text(usage, R.id.averageEnergy));
    }

    @Test
    public void expiredDeviceShowsCoverAndTrialOrPurchaseDialog() throws Exception {
        String me = "expired@example.com";
        cloud.addAccount(me, "Secret123", "Sue", "Tan", "Taiwan", false);
        // Neither device gets a paid period, so both open covered; EX-2 is marked as having used
        // its trial.
        cloud.addDevice(me, "EX-1", "UPS-1500", "Trial UPS").report(0, READINGS + "}");
        cloud.addDevice(me, "EX-2", "UPS-1500", "Used UPS").report(0, READINGS + "}").trialUsed = true;
        MainTabActivity tabs = signIn(me, "Secret123");

        StatusActivity trial = openStatus(tabs, "Trial UPS");
        waitFor("cover", () -> trial.findViewById(R.id.statusCoverView).getVisibility() == View.VISIBLE);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.trialButton));
        // The cover hides the readings, so capacity reads "--" although 87 was reported.
        assertEquals("--", text(trial, R.id.capacityValue));
        offer.findViewById(R.id.cancelImage).performClick();

        StatusActivity used = openStatus(tabs, "Used UPS");
        // getLatestDialog keeps returning the closed trial dialog until the second screen shows
        // its own, so the wait compares identities.
        waitFor("purchase offer", () -> ShadowDialog.getLatestDialog() != offer);
        // The second dialog has no trial button, only a purchase one.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.trialButton));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton));
        assertEquals(View.VISIBLE, used.findViewById(R.id.statusCoverView).getVisibility());
    }

    @Test
    public void temperatureFollowsTheUnitSetting() throws Exception {
        MainTabActivity tabs = owner("temp@example.com", "TE-1", READINGS + "}");
        // Runs option 1, then option 0. Option 1 shows Fahrenheit, turning the reported 25 °C into
        // 25 × 9 / 5 + 32 = 77.0 °F; option 0 shows Celsius.
        for (int order = 1; order >= 0; order--) {
            tabs.findViewById(R.id.settingTab).performClick();
            choose(tabs.findViewById(R.id.tempLayout), order);
            tabs.findViewById(R.id.dashboardTab).performClick();
            // A new status screen is opened each pass so it reads the unit chosen in that pass.
            StatusActivity status = openStatus(tabs, "Server UPS");
            waitFor("readings", () -> text(status, R.id.capacityValue).equals("87%"));
            assertEquals(order == 1 ? "77.0 °F" : "25.0 °C", text(status, R.id.upsTemp));
        }
        // The setting tab's text follows the last choice made, option 0.
        assertTrue(text(tabs, R.id.tempText).contains("°C"));
    }
}
