/*
 * Exercises the plan screens: plan settings reached from the account tab, choosing a plan,
 * assigning own devices to it, and entering a plan key. The helpers build an account with its
 * devices, sign in and open plan settings, and wait for a screen's RecyclerView adapter before
 * laying it out and collecting its child rows. plan looks a plan up by Id in the cloud's plan list
 * so a test can read what the app saved. The tests address rows by index, so each assertion relies
 * on the order the list shows on screen.
 */
package com.selletra.pppe;

import static com.selletra.pppe.DashboardTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.LicenseSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PlansTest extends AppRunner {

    /** Lays the list out and returns its rows. */
    static List<View> rows(RecyclerView list) {
        // Layout must run first: before it the RecyclerView has no children and the loop finds
        // nothing. Only attached children are returned, so rows beyond the viewport would be left
        // out.
        laidOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Waits until the screen's list has its adapter, then returns its rows. */
    static List<View> loaded(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.listView);
        // The adapter's arrival is the sign the screen has built its list; rows read earlier would
        // be missing.
        waitFor("list", () -> list.getAdapter() != null);
        return rows(list);
    }

    /** An account with the given own devices. */
    static void account(String email, String... sns) {
        cloud.addAccount(email, "Secret123", "Pat", "Plan", "Taiwan", false);
        for (String sn : sns) {
            // Every device gets model UPS-1500 and the name "UPS " plus its serial.
            cloud.addDevice(email, sn, "UPS-1500", "UPS " + sn);
        }
    }

    /** Signs in and opens the plan settings from the account tab. */
    static PlanSettingActivity planSettings(String email) {
        MainTabActivity tabs = signIn(email, "Secret123");
        tabs.findViewById(R.id.accountTab).performClick();
        tabs.findViewById(R.id.settingLayout).performClick();
        return next(tabs, PlanSettingActivity.class);
    }

    static JSONObject plan(String email, int id) throws Exception {
        JSONArray plans = cloud.plans(email);
        for (int i = 0; i < plans.length(); i++) {
            // Plans are matched by their numeric Id; finding none fails the test instead of
            // returning null.
            if (plans.getJSONObject(i).getInt("Id") == id) {
                return plans.getJSONObject(i);
            }
        }
        throw new AssertionError("no plan " + id);
    }

    @Test
    public void assignsOwnDevicesToThePlanInUseAndSavesIt() throws Exception {
        String me = "plan@example.com";
        account(me, "PL-1", "PL-2");
        // givePlan returns the new plan's id, used at the end to read the devices the app saved
        // into it.
        int advanced = cloud.givePlan(me, "Advanced", 30, 0);
        PlanSettingActivity settings = planSettings(me);
        waitFor("plan in use", () -> "Advanced".equals(text(settings, R.id.planText)));

        settings.findViewById(R.id.selectLayout).performClick();
        SelectPlanActivity select = next(settings, SelectPlanActivity.class);
        List<View> plans = loaded(select);
        // Two rows: the account's existing plan first, then the Advanced plan just given.
        assertEquals(2, plans.size());
        View chosen = plans.get(1);
        assertEquals("Advanced", text(chosen, R.id.nameText));
        // The plan in use shows the expiry label and the other the remaining-days label; tapping
        // the other row moves the expiry label to it.
        assertTrue(text(chosen, R.id.expireText).startsWith(select.getString(R.string.expire_date)));
        assertTrue(text(plans.get(0), R.id.expireText).startsWith(select.getString(R.string.remaining_days)));
        // The date goes with the choice, and each row is held once.
        plans.get(0).findViewById(R.id.listLayout).performClick();
        // Rows are read again after the tap, since the adapter rebinds them.
        plans = loaded(select);
        assertTrue(text(plans.get(0), R.id.expireText).startsWith(select.getString(R.string.expire_date)));
        assertTrue(text(plans.get(1), R.id.expireText).startsWith(select.getString(R.string.remaining_days)));
        plans.get(1).findViewById(R.id.listLayout).performClick();
        RecyclerView list = select.findViewById(R.id.listView);
        // After tapping back to the second row, the holder count checks that rebinding did not add
        // entries to holders.
        assertEquals(2, ((PlanAdapter) list.getAdapter()).holders.size());

        tapMenu(select, select.getString(R.string.edit_edit));
        PlanDeviceActivity devices = next(select, PlanDeviceActivity.class);
        // Each own device is tapped once, so both get selected; the message then reads 2 of the
        // plan's 10 device slots.
        for (View row : loaded(devices)) {
            row.findViewById(R.id.listLayout).performClick();
        }
        waitFor("selection count", () -> text(devices, R.id.selectMsg).endsWith(": 2 / 10"));
        // Back on plan selection, the settings button saves and returns to the main tabs with page
        // 4 requested.
        devices.finish();

        select.findViewById(R.id.settingButton).performClick();
        MainTabActivity main = next(select, MainTabActivity.class);
        assertEquals(4, main.getIntent().getIntExtra("toPage", -1));
        // UsingDevices is stored as a JSON array string of device codes, with PL-1's first.
        JSONArray using = new JSONArray(plan(me, advanced).getString("UsingDevices"));
        assertEquals(2, using.length());
        assertEquals(cloud.device("PL-1").dcode, using.getInt(0));
    }

    @Test
    public void planChoiceNeedsAnOwnDeviceAndKeepsToThePlanLimit() throws Exception {
        account("nodevice@example.com");
        PlanSettingActivity none = planSettings("nodevice@example.com");
        none.findViewById(R.id.selectLayout).performClick();
        // With no own device, choosing a plan stops at an alert asking to add one.
        answerDialog(none.getString(R.string.plan_add_device_alert));
        // The session is reset before the next account signs in.
        LicenseSession.resetSession(none, true);

        account("limit@example.com", "LM-1", "LM-2", "LM-3", "LM-4");
        PlanSettingActivity settings = planSettings("limit@example.com");
        settings.findViewById(R.id.selectLayout).performClick();
        SelectPlanActivity select = next(settings, SelectPlanActivity.class);
        assertEquals(1, loaded(select).size());
        tapMenu(select, select.getString(R.string.edit_edit));
        PlanDeviceActivity devices = next(select, PlanDeviceActivity.class);
        List<View> rows = loaded(devices);
        for (View row : rows) {
            row.findViewById(R.id.listLayout).performClick();
        }
        // Four devices but a limit of 3: the fourth tap is refused, so the count stops at 3 / 3
        // and the fourth row shows no activation text.
        waitFor("selection count", () -> text(devices, R.id.selectMsg).endsWith(": 3 / 3"));
        assertEquals(View.GONE, rows.get(3).findViewById(R.id.activateText).getVisibility());
        // A second pass toggles each row: the first three are cleared and the fourth, still
        // unselected, now fits and is selected, leaving 1 / 3; tapping it again empties the
        // selection.
        for (View row : rows) {
            row.findViewById(R.id.listLayout).performClick();
        }
        waitFor("selection cleared", () -> text(devices, R.id.selectMsg).endsWith(": 1 / 3"));
        rows.get(3).findViewById(R.id.listLayout).performClick();
        waitFor("selection empty", () -> text(devices, R.id.selectMsg).endsWith(": 0 / 3"));
        devices.finish();
        // Saving with no device selected is refused with an alert.
        select.findViewById(R.id.settingButton).performClick();
        answerDialog(select.getString(R.string.select_device_valuable));
    }

    @Test
    public void planKeyIsCheckedThenRefused() throws Exception {
        String me = "key@example.com";
        account(me);
        PlanSettingActivity settings = planSettings(me);
        settings.findViewById(R.id.activateLayout).performClick();
        ActivatePlanActivity activate = next(settings, ActivatePlanActivity.class);
        EditText key = activate.findViewById(R.id.planEdit);
        // Empty key first, then a key one character shorter than the later one, which is rejected
        // without reaching the server, then the longer key, which the server refuses.
        tapMenu(activate, "done");
        answerDialog(activate.getString(R.string.input_key_alert));
        key.setText("J14KEY000000001");
        tapMenu(activate, "done");
        answerDialog(activate.getString(R.string.activate_key_fail));
        // The shorter key never appears among the cloud's refused requests, so the app turned it
        // away itself.
        assertFalse(cloud.refused.toString().contains("J14KEY000000001"));

        key.setText("J14KEY0000000001");
        tapMenu(activate, "done");
        answerDialog(activate.getString(R.string.activate_key_fail));
        // The longer key reached plan/key/activate with its KeyNumber in the body and was refused
        // there; the screen stays open and the plan count is unchanged.
        assertTrue(cloud.refused.stream().anyMatch(r -> r.startsWith("plan/key/activate") && r.contains("\"KeyNumber\":\"J14KEY0000000001\"")));
        assertFalse(activate.isFinishing());
        assertEquals(1, cloud.plans(me).length());
    }
}
