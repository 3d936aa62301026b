/*
 * Checks the failure path of a free trial on a device with no paid period. After the trial is
 * confirmed, the trial request must show among those the cloud object refused. The status screen
 * must then stay open, covered and without readings, and the device's trial must stay unused.
 */
package com.selletra.pppe;

import static com.selletra.pppe.StatusTest.openStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TrialTest extends AppRunner {

    @Test
    public void refusedTrialKeepsTheCoverAndShowsTheFailure() throws Exception {
        String me = "trial@example.com";
        cloud.addAccount(me, "Secret123", "Tia", "Trial", "Taiwan", false);
        // dcode is kept so the refused request can be matched, as its body ends with this device's
        // dcode.
        int dcode = cloud.addDevice(me, "TR-1", "UPS-1500", "Expired UPS").report(0, "{\"BatCap\":90}").dcode;
        StatusActivity status = openStatus(signIn(me, "Secret123"), "Expired UPS");
        waitFor("cover", () -> status.findViewById(R.id.statusCoverView).getVisibility() == View.VISIBLE);
        Dialog offer = ShadowDialog.getLatestDialog();

        offer.findViewById(R.id.trialButton).performClick();
        // The trial asks for confirmation before its request is sent.
        answerDialog(status.getString(R.string.get_free_trial_alert));
        assertTrue(cloud.refused.stream().anyMatch(r -> r.startsWith("license/trial/activate") && r.endsWith("\"dcode\":" + dcode + "}")));
        // After the refusal the offer's progress bar is gone and trialInProgress is cleared.
        assertEquals(View.GONE, offer.findViewById(R.id.progressBar).getVisibility());
        assertFalse(status.trialInProgress);
        assertFalse(status.isFinishing());
        assertEquals(View.VISIBLE, status.findViewById(R.id.statusCoverView).getVisibility());
        assertEquals("--", text(status, R.id.capacityValue));
        assertFalse(cloud.device("TR-1").trialUsed);
    }
}
