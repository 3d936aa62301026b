/*
 * Tests sign-in and app start against the fake cloud. It checks what a successful sign-in stores
 * and how a saved session restarts the app. It also covers how an outdated app version, bad input,
 * a locked account and an ended session are handled. Results are checked in the cloud, in the
 * static session and in the encrypted preferences, which are read with the file name and
 * encryption schemes given here.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.model.LicenseSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppRunner {

    /**
     * Opens the preferences file named after the package, with an AES-256 GCM master key, SIV key
     * encryption and GCM value encryption, so tests can read what sign-in and settings wrote.
     */
    static SharedPreferences prefs() throws Exception {
        return EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), RuntimeEnvironment.getApplication(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    @Test
    public void signsInAndStoresTheSession() throws Exception {
        cloud.addAccount("store@signin.test", "Secret123", "Sam", "Store", "Taiwan", false);
        signIn("store@signin.test", "Secret123");

        assertTrue(cloud.signedIn("store@signin.test"));
        assertEquals("store@signin.test", prefs().getString("account.store", null));
        // The session's one-time code must be non-empty and saved unchanged.
        assertFalse(LicenseSession.getOtpCode().isEmpty());
        assertEquals(LicenseSession.getOtpCode(), prefs().getString("otp.store", null));
    }

    @Test
    public void savedSessionStartKeepsSharedDevicesOfGroupsGrouped() throws Exception {
        cloud.addAccount("group@signin.test", "Secret123", "Gil", "Group", "Taiwan", false);
        cloud.addAccount("lend@signin.test", "Secret123", "Len", "Lend", "Taiwan", false);
        int own = cloud.addDevice("group@signin.test", "SN-SI-OWN", "UPS-1500", "Own UPS").dcode;
        int lent = cloud.addDevice("lend@signin.test", "SN-SI-LENT", "UPS-1500", "Lent UPS").dcode;
        cloud.addShare("lend@signin.test", "group@signin.test", "SN-SI-LENT", 1);
        // The group mixes an owned device with one shared in, so a start from the saved session
        // must keep both.
        cloud.addGroup("group@signin.test", "Rack", "SN-SI-OWN", "SN-SI-LENT");
        signIn("group@signin.test", "Secret123");

        MainActivity main = launch();
        // Watches the start screen until it starts the tab screen. Each intent it checks is
        // consumed, so other started screens are passed over.
        waitFor("tab screen", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainTabActivity.class.getName());
        });
        // Both group members' device codes must be among the session's region ids.
        assertTrue(LicenseSession.getRegionIds().contains(own));
        assertTrue(LicenseSession.getRegionIds().contains(lent));
    }

    @Test
    public void startWithAnEndedSessionLandsOnSignIn() throws Exception {
        cloud.addAccount("ended@signin.test", "Secret123", "Ed", "Ended", "Taiwan", false);
        signIn("ended@signin.test", "Secret123");
        // The session ends in the cloud only, so the saved session is refused on the next launch.
        cloud.endSessions("ended@signin.test");

        next(launch(), LoginActivity.class);
    }

    @Test
    public void newerAppVersionBlocksStartAndSignIn() throws Exception {
        cloud.addAccount("update@signin.test", "Secret123", "Uma", "Update", "Taiwan", false);
        // A required version higher than the app's own makes the app ask for an update.
        cloud.appVersion = "999.0";
        try {
            LoginActivity login = next(launch(), LoginActivity.class);
            String update = dialogMessage();
            assertTrue(update, update.contains("999.0"));
            ShadowDialog.getLatestDialog().dismiss();

            submitSignIn(login, "update@signin.test", "Secret123");
            waitFor("update dialog again", () -> update.equals(dialogMessage()));
            // The login button is enabled again once the attempt ends, and no screen was started.
            waitFor("sign-in done", () -> login.findViewById(R.id.loginButton).isEnabled());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // The cloud is reached from static helpers and outlives this test, so the raised
            // version is put back even when an assertion fails.
            cloud.appVersion = "0";
        }
    }

    @Test
    public void signInChecksShowTheirMessages() {
        cloud.addAccount("checks@signin.test", "Secret123", "Cy", "Checks", "Taiwan", false);
        cloud.addAccount("locked@signin.test", "Secret123", "Lo", "Locked", "Taiwan", false).locked = true;
        LoginActivity login = next(launch(), LoginActivity.class);

        // The checks run in this order: empty account, address without @, empty password, wrong
        // password, locked account. Each shows its own alert.
        submitSignIn(login, "", "Secret123");
        answerDialog(login.getString(R.string.input_account_alert));
        submitSignIn(login, "checks.signin.test", "Secret123");
        answerDialog(login.getString(R.string.input_email_alert));
        submitSignIn(login, "checks@signin.test", "");
        answerDialog(login.getString(R.string.input_password_alert));
        submitSignIn(login, "checks@signin.test", "Wrong123");
        answerDialog(login.getString(R.string.login_fail_alert));
        submitSignIn(login, "locked@signin.test", "Secret123");
        answerDialog(login.getString(R.string.login_lock_alert));

        assertFalse(cloud.signedIn("checks@signin.test"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rejectedSessionSignsInAgainSilentlyThenAsksToSignIn() {
        cloud.addAccount("renew@signin.test", "Secret123", "Ren", "Renew", "Taiwan", false);
        MainTabActivity tabs = signIn("renew@signin.test", "Secret123");
        String first = LicenseSession.getOtpCode();

        // With the session ended, the next request from the account tab is refused. The app then
        // signs in again with the saved account and gets a new one-time code.
        cloud.endSessions("renew@signin.test");
        tabs.findViewById(R.id.accountTab).performClick();
        waitFor("silent sign-in", () -> !LicenseSession.getOtpCode().isEmpty() && !LicenseSession.getOtpCode().equals(first));
        assertTrue(cloud.signedIn("renew@signin.test"));

        // Locking the account makes the silent sign-in fail. The session dialog appears, the app
        // returns through the start screen to sign-in, and the one-time code is cleared.
        cloud.account("renew@signin.test").locked = true;
        cloud.endSessions("renew@signin.test");
        tabs.findViewById(R.id.accountTab).performClick();
        answerDialog(tabs.getString(R.string.session_title));
        next(next(tabs, MainActivity.class), LoginActivity.class);
        assertEquals("", LicenseSession.getOtpCode());
    }
}
