/*
 * Tests a device's licence screens. With a paid period but no licences, the activation list is
 * empty and its save button is hidden. A licence number that the cloud's check refuses brings an
 * error without being activated.
 */
package com.selletra.pppe;

import static com.selletra.pppe.DashboardTest.tapMenu;
import static com.selletra.pppe.StatusTest.openStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class LicenceTest extends AppRunner {

    @Test
    public void licenceScreensOfADeviceListNoneAndShowTheRefusal() throws Exception {
        String me = "licence@example.com";
        cloud.addAccount(me, "Secret123", "Lee", "Cense", "Taiwan", false);
        cloud.addDevice(me, "LC-1", "UPS-1500", "Licence UPS");
        cloud.givePaidPeriod("LC-1", 30, 10);
        StatusActivity status = openStatus(signIn(me, "Secret123"), "Licence UPS");
        tapMenu(status, "settings");
        DeviceSettingsActivity settings = next(status, DeviceSettingsActivity.class);
        settings.findViewById(R.id.activateLicenseLayout).performClick();
        ActivateLicenseActivity activate = next(settings, ActivateLicenseActivity.class);
        RecyclerView licences = activate.findViewById(R.id.listView);
        waitFor("licence list", () -> licences.getAdapter() != null);
        // An adapter being set tells that the list has loaded before its item count is read.
        assertEquals(0, licences.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, activate.findViewById(R.id.saveButton).getVisibility());

        tapMenu(activate, "add");
        AddLicenseActivity add = next(activate, AddLicenseActivity.class);
        // Done with an empty field shows the input alert; a typed number is then sent for
        // checking.
        tapMenu(add, "done");
        answerDialog(add.getString(R.string.input_license_alert));
        type(add, R.id.licenseEdit, "LIC-0001");
        tapMenu(add, "done");
        answerDialog(add.getString(R.string.license_error_msg));
        // After the refusal, the progress bar is hidden again and the add screen stays open for
        // another try.
        assertEquals(View.GONE, add.findViewById(R.id.progressBar).getVisibility());
        assertFalse(add.isFinishing());
        // cloud.refused holds the refused requests as text starting with their path. The check
        // carried the number, and no refused license/activate request names it.
        assertTrue(cloud.refused.stream().anyMatch(r -> r.startsWith("license/check") && r.contains("\"LicenseNumber\":\"LIC-0001\"")));
        assertFalse(cloud.refused.stream().anyMatch(r -> r.startsWith("license/activate") && r.contains("LIC-0001")));
    }
}
