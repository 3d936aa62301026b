package com.selletra.pppe;

import static com.selletra.pppe.SharingTest.signInWithStatus;
import static com.selletra.pppe.SharingTest.swipeLeft;
import static com.selletra.pppe.SharingTest.tapSetting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

public class AlertRulesTest extends AppRunner {

    /**
     * Fills in the rule's name and e-mail fields together, since every submit here needs both.
     */
    private static void type(AddOrUpdateAlertActivity screen, String name, String mail) {
        type(screen, R.id.nameInput, name);
        type(screen, R.id.mailInput, mail);
    }

    /** Opens the device picker, taps the rows given, and goes back. */
    private static AlertDeviceActivity pickDevices(AddOrUpdateAlertActivity screen, int... positions) {
        screen.findViewById(R.id.deviceLayout).performClick();
        AlertDeviceActivity picker = next(screen, AlertDeviceActivity.class);
        RecyclerView list = SharingTest.rows(picker, R.id.deviceView);
        for (int position : positions) {
            list.getChildAt(position).findViewById(R.id.listLayout).performClick();
        }
        picker.onBackPressed();
        return picker;
    }

    @Test
    public void listsAddsEditsAndDeletesEmailAlertRules() throws Exception {
        cloud.addAccount("amy1@alert.test", "Secret123", "Amy", "Ames", "Taiwan", false);
        cloud.addDevice("amy1@alert.test", "SN-ALERT-1", "UPS-1500", "Lab UPS").report(0, "{}");
        // The device gets a paid period, which makes it pickable for an alert rule.
        cloud.givePaidPeriod("SN-ALERT-1", 30, 10);
        MainTabActivity tabs = signInWithStatus("amy1@alert.test", "SN-ALERT-1");

        tapSetting(tabs, R.id.alertLayout);
        AlertSettingActivity rules = next(tabs, AlertSettingActivity.class);
        // With no rules yet, the empty-state layout shows instead of the list.
        waitFor("no rules yet", () -> rules.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
        pressAction(rules);
        AddOrUpdateAlertActivity add = next(rules, AddOrUpdateAlertActivity.class);
        assertEquals(add.getString(R.string.add_alert_title), ((Toolbar) add.findViewById(R.id.my_toolbar)).getTitle());
        type(add, "Night shift", "ops@alert.test");
        pickDevices(add, 0);
        ((SwitchCompat) add.findViewById(R.id.hardwareSwitch)).setChecked(false);
        pressAction(add);
        waitFor("rule added", add::isFinishing);
        JSONObject rule = cloud.alertRules("amy1@alert.test").getJSONObject(0);
        // Levels are stored as ';'-joined numbers: with Info, Warning, Critical and Offline on,
        // that is "0;1;2;3". The picked device is stored by its serial number.
        assertEquals("Night shift/ops@alert.test/0;1;2;3/SN-ALERT-1",
                rule.getString("Name") + "/" + rule.getString("Email") + "/" + rule.getString("AlertLevel") + "/" + rule.getString("DeviceSN"));

        tapSetting(tabs, R.id.alertLayout);
        AlertSettingActivity listed = next(tabs, AlertSettingActivity.class);
        RecyclerView list = SharingTest.rows(listed, R.id.alertListView);
        assertEquals("Night shift", text(list.getChildAt(0), R.id.nameText));
        // The list turns the same four levels into their names, joined by '/'.
        assertEquals("Info/Warning/Critical/Offline", text(list.getChildAt(0), R.id.alertText));
        list.getChildAt(0).findViewById(R.id.listLayout).performClick();
        AddOrUpdateAlertActivity edit = next(listed, AddOrUpdateAlertActivity.class);
        // The edit screen shows the picked device by its name, not its serial number.
        assertEquals("Lab UPS", text(edit, R.id.deviceText));
        assertFalse(((SwitchCompat) edit.findViewById(R.id.hardwareSwitch)).isChecked());
        type(edit, R.id.nameInput, "Day shift");
        ((SwitchCompat) edit.findViewById(R.id.infoSwitch)).setChecked(false);
        pressAction(edit);
        waitFor("rule updated", edit::isFinishing);
        rule = cloud.alertRules("amy1@alert.test").getJSONObject(0);
        // Turning Info off drops 0, leaving "1;2;3" under the new name.
        assertEquals("Day shift/1;2;3", rule.getString("Name") + "/" + rule.getString("AlertLevel"));

        // The swipe acts on the list screen opened before the edit; deleting brings back the empty
        // state and clears the rule on the service.
        swipeLeft(list, 0);
        waitFor("rule deleted", () -> listed.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, cloud.alertRules("amy1@alert.test").length());
    }

    @Test
    public void eachMissingFieldShowsItsMessageAndExpiredDevicesCannotBePicked() throws Exception {
        cloud.addAccount("amy2@alert.test", "Secret123", "Amy", "Ames", "Taiwan", false);
        cloud.addDevice("amy2@alert.test", "SN-ALERT-2A", "UPS-1500", "A UPS").report(0, "{}");
        cloud.addDevice("amy2@alert.test", "SN-ALERT-2B", "UPS-1500", "B UPS").report(0, "{}");
        cloud.givePaidPeriod("SN-ALERT-2A", 30, 10);
        // Only device A has a paid period, so B counts as expired.
        MainTabActivity tabs = signInWithStatus("amy2@alert.test", "SN-ALERT-2A", "SN-ALERT-2B");
        tapSetting(tabs, R.id.alertLayout);
        AlertSettingActivity rules = next(tabs, AlertSettingActivity.class);
        pressAction(rules);
        AddOrUpdateAlertActivity add = next(rules, AddOrUpdateAlertActivity.class);

        // An empty form gives the e-mail alert first, so the e-mail is checked before the name.
        pressAction(add);
        answerDialog(add.getString(R.string.input_email_alert));
        // An address without "@" gets the same alert.
        type(add, "Night shift", "ops-at-alert.test");
        pressAction(add);
        answerDialog(add.getString(R.string.input_email_alert));
        // A name of spaces only counts as missing once the address is valid.
        type(add, "   ", "ops@alert.test");
        pressAction(add);
        answerDialog(add.getString(R.string.input_name_alert));

        // The expired device is greyed out and a tap leaves it unpicked.
        type(add, "Night shift", "ops@alert.test");
        AlertDeviceActivity picker = pickDevices(add, 1);
        View expired = ((RecyclerView) picker.findViewById(R.id.deviceView)).getChildAt(1);
        assertEquals("B UPS", text(expired, R.id.listName));
        // The expired row's name is greyed to #999999 and its check mark stays hidden after the
        // tap.
        assertEquals(Color.parseColor("#999999"), ((TextView) expired.findViewById(R.id.listName)).getCurrentTextColor());
        assertEquals(View.GONE, expired.findViewById(R.id.checkImage).getVisibility());
        pressAction(add);
        // With nothing pickable chosen, submitting asks for a device.
        answerDialog(add.getString(R.string.select_device_valuable));

        pickDevices(add, 0);
        // Even with a device picked, turning all five switches off is rejected.
        for (int id : new int[]{R.id.infoSwitch, R.id.warningSwitch, R.id.criticalSwitch, R.id.offlineSwitch, R.id.hardwareSwitch}) {
            ((SwitchCompat) add.findViewById(id)).setChecked(false);
        }
        pressAction(add);
        answerDialog(add.getString(R.string.select_alert_msg));
        // None of the failed submits saved a rule on the service.
        assertEquals(0, cloud.alertRules("amy2@alert.test").length());
    }
}
