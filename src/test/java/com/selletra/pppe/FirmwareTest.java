/*
 * Tests the firmware screen reached from a card UPS's settings. The cloud is given an owner, the
 * Firmware Update module and firmware releases, and the screen must offer the newest fitting
 * release, show its release note and run an update. One test removes the module between the offer
 * and the start, to check that a refused start leaves the card's firmware as it was.
 */
package com.selletra.pppe;

import static com.selletra.pppe.DeviceSettingsTest.owner;
import static com.selletra.pppe.DeviceSettingsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selletra.standin.CloudServer;

import org.junit.Test;

public class FirmwareTest extends AppRunner {

    /** Opens the firmware screen of a card UPS whose account has the "Firmware Update" module. */
    private static FirmwareUpdateActivity firmware(String email, String sn) {
        // The firmware row may not be visible yet when settings opens, so its visibility is waited
        // for before the tap.
        DeviceSettingsActivity settings = settings(DeviceSettingsTest.dashboard(email, sn), "Office UPS");
        waitFor("firmware row", () -> settings.findViewById(R.id.firmwareLayout).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.firmwareLayout).performClick();
        return next(settings, FirmwareUpdateActivity.class);
    }

    @Test
    public void offersNewerFirmwareWithItsReleaseNote() throws Exception {
        owner("firmware1@dev.test", "SN-FW-01", 3, "1.9");
        cloud.giveModules("firmware1@dev.test", "Firmware Update");
        // Of 1.8, 1.10 and 1.12 the offer must be 1.12, so versions compare by number per part; as
        // plain strings, 1.9 would sort above both 1.10 and 1.12.
        cloud.addFirmware(6, "1.8", 1, "<p>Old</p>");
        cloud.addFirmware(6, "1.10", 1, "<p>Fixes</p>");
        cloud.addFirmware(6, "1.12", 1, "<p>Faster <b>sync</b></p>");
        FirmwareUpdateActivity update = firmware("firmware1@dev.test", "SN-FW-01");
        waitFor("offer", () -> text(update, R.id.boldText).equals(update.getString(R.string.new_update_title)));
        // msgText1 ends with the installed version and msgText2 with the offered one.
        assertTrue(text(update, R.id.msgText1).endsWith(": 1.9"));
        assertTrue(text(update, R.id.msgText2).endsWith(": 1.12"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.updateButton).getVisibility());

        update.findViewById(R.id.releaseButton).performClick();
        ReleaseNoteActivity note = next(update, ReleaseNoteActivity.class);
        waitFor("release note", () -> text(note, R.id.versionText).equals(note.getString(R.string.version_help) + " 1.12"));
        // The note's HTML comes back as plain text with its tags dropped, and trim() ignores
        // surrounding whitespace.
        assertEquals("Faster sync", text(note, R.id.noteText).trim());
    }

    @Test
    public void offersFirmwareForARegionCodeAbove127() throws Exception {
        owner("firmware3@dev.test", "SN-FW-03", -1, null);
        // attachCard returns the cloud's card record, so setting region here changes what the
        // cloud reports. The value 200 is above 127, the largest Java byte value.
        cloud.attachCard("SN-FW-03", "AA:BB:CC:F3:00:03", 3, "1.9").region = 200;
        cloud.giveModules("firmware3@dev.test", "Firmware Update");
        cloud.addFirmware(6, "2.0", 200, "<p>Fixes</p>");
        FirmwareUpdateActivity update = firmware("firmware3@dev.test", "SN-FW-03");
        waitFor("offer", () -> text(update, R.id.boldText).equals(update.getString(R.string.new_update_title)));
        assertTrue(text(update, R.id.msgText2).endsWith(": 2.0"));
    }

    @Test
    public void upgradesFirmwareAfterARefusedStart() throws Exception {
        owner("firmware2@dev.test", "SN-FW-02", -1, null);
        CloudServer.Card card = cloud.attachCard("SN-FW-02", "AA:BB:CC:F2:00:02", 0, "2.0");
        cloud.giveModules("firmware2@dev.test", "Firmware Update");
        cloud.addFirmware(4, "2.1", 1, "<p>Fixes</p>");
        FirmwareUpdateActivity update = firmware("firmware2@dev.test", "SN-FW-02");
        waitFor("offer", () -> text(update, R.id.boldText).equals(update.getString(R.string.new_update_title)));

        // Clearing the account's modules at the cloud makes the next start request be refused.
        cloud.account("firmware2@dev.test").modules.clear();
        update.findViewById(R.id.updateButton).performClick();
        alert(update.getString(R.string.update_start_fail));
        // card is the cloud's own record, so its fw field shows whether the firmware really
        // changed.
        assertEquals("2.0", card.fw);

        cloud.giveModules("firmware2@dev.test", "Firmware Update");
        update.findViewById(R.id.updateButton).performClick();
        // The screen must pass through the updating title before it reaches the success title.
        waitFor("updating", () -> text(update, R.id.boldText).equals(update.getString(R.string.updating_title)));
        waitFor("updated", () -> text(update, R.id.boldText).equals(update.getString(R.string.update_success_title)));
        assertEquals("2.1", card.fw);
        assertTrue(text(update, R.id.msgText1).endsWith("2.1."));
    }
}
