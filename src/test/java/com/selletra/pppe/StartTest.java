/*
 * Checks where a launch lands: on sign-in with no session, and after signIn on the tabs. There
 * page 0 is current, the dashboard fragment is visible and the account's device is in the session
 * under its serial number.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.selletra.powerpanellibrary.model.LicenseSession;

import org.junit.Test;

public class StartTest extends AppRunner {

    @Test
    public void landsOnSignInWithoutSessionAndOnDashboardWithOne() {
        cloud.addAccount("start@example.com", "Secret123", "Ann", "Lee", "Taiwan", false);
        cloud.addDevice("start@example.com", "SN-START-1", "UPS-1500", "Office UPS");
        next(launch(), LoginActivity.class);

        // signIn leaves a stored session, so the next launch skips the sign-in screen.
        signIn("start@example.com", "Secret123");
        MainTabActivity tabs = next(launch(), MainTabActivity.class);
        assertEquals(0, LicenseSession.getCurrentPage());
        Fragment dashboard = tabs.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DashboardFragment).findFirst().orElse(null);
        assertTrue(dashboard != null && dashboard.isVisible());
        assertTrue(LicenseSession.getProductsByName().containsKey("SN-START-1"));
    }
}
