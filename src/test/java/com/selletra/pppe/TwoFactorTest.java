/*
 * Exercises two-factor sign-in through the Account tab's switch and through the sign-in screen.
 * Turning the switch either way asks for confirmation and opens the code screen. mailedCode waits
 * for the code the cloud object mails to the account, and submit types and sends it. Afterwards
 * the service's flag, the switch and LicenseSession must agree.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.selletra.powerpanellibrary.model.LicenseSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class TwoFactorTest extends AppRunner {

    /** Waits for the code the service mails to the account when the screen asks for one (code 77). */
    static String mailedCode(TwoFactorActivity screen, String email, int mailsBefore) {
        // mails is the account's list itself, so the wait sees mails as they arrive.
        List<String> mails = cloud.account(email).mails;
        // The countdown starts once the screen holds the code's id.
        waitFor("the code", () -> mails.size() > mailsBefore
                && !"05:00".contentEquals(((TextView) screen.findViewById(R.id.expireTime)).getText()));
        // Takes the newest mail and drops its first four characters, leaving the code.
        return mails.get(mails.size() - 1).substring(4);
    }

    /**
     * Types into the code field and presses submit; the outcome shows as an alert or as the screen
     * closing.
     */
    static void submit(Activity screen, String code) {
        type(screen, R.id.otpText, code);
        screen.findViewById(R.id.submitButton).performClick();
    }

    /** Taps the Account tab's two-factor switch, confirms, and returns the code screen it opens. */
    private static TwoFactorActivity toggle(MainTabActivity tabs, int confirmId) {
        tabs.findViewById(R.id.twoFactorSwitch).performClick();
        // confirmId picks the expected confirmation text, enabling or disabling; its positive
        // button accepts.
        alert(tabs.getString(confirmId)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return next(tabs, TwoFactorActivity.class);
    }

    @Test
    public void turnsTwoFactorSignInOnAndOff() {
        String email = "tf-toggle@example.com";
        cloud.addAccount(email, "Secret123", "Tia", "Fu", "Taiwan", false);
        MainTabActivity tabs = signIn(email, "Secret123");
        tabs.findViewById(R.id.accountTab).performClick();

        TwoFactorActivity on = toggle(tabs, R.string.two_factor_confirm);
        // mailsBefore is 0 because no mail was sent yet; the disable pass below uses 1 because
        // this pass sent one.
        submit(on, mailedCode(on, email, 0));
        alert(on.getString(R.string.two_factor_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the success alert closes the screen.
        waitFor("the screen to close", on::isFinishing);
        assertTrue(cloud.account(email).twoFactor);
        assertTrue(((SwitchCompat) tabs.findViewById(R.id.twoFactorSwitch)).isChecked());

        TwoFactorActivity off = toggle(tabs, R.string.two_factor_disable);
        submit(off, mailedCode(off, email, 1));
        // Disabling is expected to close the screen without a success alert being answered here.
        waitFor("the screen to close", off::isFinishing);
        assertFalse(cloud.account(email).twoFactor);
        assertFalse(LicenseSession.isTwoFactorEnabled());
    }

    @Test
    public void wrongCodeShowsItsMessageAndTheScreenTakesAnother() {
        String email = "tf-wrong@example.com";
        cloud.addAccount(email, "Secret123", "Tia", "Fu", "Taiwan", false);
        MainTabActivity tabs = signIn(email, "Secret123");
        tabs.findViewById(R.id.accountTab).performClick();

        TwoFactorActivity on = toggle(tabs, R.string.two_factor_confirm);
        String code = mailedCode(on, email, 0);
        // Picks a six-digit code that is sure to differ from the mailed one.
        submit(on, code.equals("000000") ? "111111" : "000000");
        alert(on.getString(R.string.two_factor_wrong)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(on.isFinishing());
        assertFalse(cloud.account(email).twoFactor);

        // The same mailed code is still accepted after a wrong attempt.
        submit(on, code);
        alert(on.getString(R.string.two_factor_success));
        assertTrue(cloud.account(email).twoFactor);
    }

    @Test
    public void accountTabReadsTheStateBackFromTheService() {
        String email = "tf-read@example.com";
        cloud.addAccount(email, "Secret123", "Tia", "Fu", "Taiwan", false);
        MainTabActivity tabs = signIn(email, "Secret123");
        // Changed at the service after sign-in, so the tab must fetch it to show it.
        cloud.account(email).twoFactor = true;
        tabs.findViewById(R.id.accountTab).performClick();

        SwitchCompat twoFactor = tabs.findViewById(R.id.twoFactorSwitch);
        waitFor("the switch to follow the service", twoFactor::isChecked);
        assertTrue(LicenseSession.isTwoFactorEnabled());
        Dialog shown = ShadowDialog.getLatestDialog();
        // Either no dialog was ever shown, or the latest one is closed.
        assertTrue("a change from the service asks nothing", shown == null || !shown.isShowing());
    }

    @Test
    public void signInWithTwoFactorOnAsksForTheMailedCode() {
        String email = "tf-login@example.com";
        // The final true creates the account with two-factor already on.
        cloud.addAccount(email, "Secret123", "Tia", "Fu", "Taiwan", true);
        LoginActivity login = next(launch(), LoginActivity.class);
        submitSignIn(login, email, "Secret123");

        TwoFactorActivity screen = next(login, TwoFactorActivity.class);
        // The password alone does not sign in; the service has a session only after the code.
        assertFalse(cloud.signedIn(email));
        submit(screen, mailedCode(screen, email, 0));
        next(screen, MainTabActivity.class);
        assertTrue(cloud.signedIn(email));
        assertEquals(email, LicenseSession.getAccountId());
    }
}
