package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.selletra.powerpanellibrary.model.LicenseSession;

import org.junit.Test;

import java.util.Collections;

public class AccountTest extends AppRunner {

    /** Presses the toolbar item with the title. */
    private static void press(Activity screen, String title) {
        // Toolbar items may be added after the screen shows, so the lookup runs inside waitFor and
        // is retried each loop until a visible item with that title exists.
        Toolbar toolbar = screen.findViewById(R.id.my_toolbar);
        Menu menu = toolbar.getMenu();
        waitFor("toolbar item " + title, () -> {
            for (int i = 0; i < menu.size(); i++) {
                // getTitle returns a CharSequence, hence contentEquals rather than equals. Hidden
                // items are skipped, so a title kept in the menu but not shown is never pressed.
                if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                    // The toolbar's menu is an appcompat MenuBuilder; performItemAction returns
                    // true once it runs the item, which ends the wait.
                    return ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                }
            }
            return false;
        });
    }

    /** Signs in and opens a row of the account tab. */
    private static <T extends Activity> T accountRow(String email, int row, Class<T> screen) {
        // Every account made here gets the same password, which the tests type back in below.
        cloud.addAccount(email, "Secret123", "Abe", "Account", "Taiwan", false);
        MainTabActivity tabs = signIn(email, "Secret123");
        tabs.findViewById(R.id.accountTab).performClick();
        tabs.findViewById(row).performClick();
        // Waits for the row's click to start the given screen, then builds and returns it.
        return next(tabs, screen);
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        cloud.addAccount("forgot@account.test", "Secret123", "Fay", "Forgot", "Taiwan", false);
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.forgetLink).performClick();
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);

        // Submitting with no address gives the input alert before any request is made.
        forgot.findViewById(R.id.forgotSubmitButton).performClick();
        answerDialog(forgot.getString(R.string.input_account_alert));
        type(forgot, R.id.emailInput, "nobody@account.test");
        // An address the service does not know gives the failure alert, and the screen stays open.
        forgot.findViewById(R.id.forgotSubmitButton).performClick();
        answerDialog(forgot.getString(R.string.forgot_fail_alert));

        type(forgot, R.id.emailInput, "forgot@account.test");
        forgot.findViewById(R.id.forgotSubmitButton).performClick();
        answerDialog(forgot.getString(R.string.forgot_success_alert));
        // A successful reset returns to the sign-in screen, and the service records exactly one
        // "reset" mail.
        next(forgot, LoginActivity.class);
        assertEquals(Collections.singletonList("reset"), cloud.account("forgot@account.test").mails);
    }

    @Test
    public void changesThePassword() {
        ChangePasswordActivity change = accountRow("change@account.test", R.id.changeLayout, ChangePasswordActivity.class);
        type(change, R.id.currentInput, "Secret123");
        type(change, R.id.newInput, "Better456");
        type(change, R.id.confirmInput, "Better456");
        press(change, "done");
        waitFor("password changed", change::isFinishing);
        // The session keeps the new password only once the service accepted it and the screen
        // finished.
        assertEquals("Better456", LicenseSession.getPassword());

        // Signing in again from a reset session proves the service itself stores the new password,
        // not just the local session.
        LicenseSession.resetSession(change, true);
        signIn("change@account.test", "Better456");
        assertTrue(cloud.signedIn("change@account.test"));
    }

    @Test
    public void changePasswordChecksShowTheirMessages() {
        ChangePasswordActivity change = accountRow("checks@account.test", R.id.changeLayout, ChangePasswordActivity.class);
        // With the current password empty, that check fires first, even though the new password is
        // filled in.
        type(change, R.id.newInput, "Better456");
        press(change, "done");
        answerDialog(change.getString(R.string.input_password_alert));
        type(change, R.id.currentInput, "Secret123");
        // New and confirm differ by one character, which the app catches before any request is
        // sent.
        type(change, R.id.confirmInput, "Better457");
        press(change, "done");
        answerDialog(change.getString(R.string.input_password_confirm_alert));
        // A wrong current password passes the local checks and is rejected by the service.
        type(change, R.id.currentInput, "Wrong123");
        type(change, R.id.confirmInput, "Better456");
        press(change, "done");
        answerDialog(change.getString(R.string.change_password_fail));
        // After the failure the screen stays open and the session still holds the old password.
        assertFalse(change.isFinishing());
        assertEquals("Secret123", LicenseSession.getPassword());
    }

    @Test
    public void changesTheAccountEmail() {
        // The contact e-mail differs from the sign-in address, so the screen is seen to show the
        // contact address.
        cloud.addAccount("mail@account.test", "Secret123", "Mo", "Mail", "Taiwan", false).contactEmail = "old@account.test";
        MainTabActivity tabs = signIn("mail@account.test", "Secret123");
        tabs.findViewById(R.id.accountTab).performClick();
        tabs.findViewById(R.id.mailLayout).performClick();
        EmailSettingActivity mail = next(tabs, EmailSettingActivity.class);
        EditText input = mail.findViewById(R.id.emailInput);
        // The effective account id comes from the session once the account details have loaded;
        // the edit button is pressed only after that.
        waitFor("current e-mail", () -> "old@account.test".equals(LicenseSession.getEffectiveAccountId()));

        // The first press turns on editing and fills the field with the current address.
        mail.findViewById(R.id.editUpdateText).performClick();
        assertEquals("old@account.test", input.getText().toString());
        // An address without "@" is rejected with the input alert.
        input.setText("new.account.test");
        mail.findViewById(R.id.editUpdateText).performClick();
        answerDialog(mail.getString(R.string.input_email_alert));
        input.setText("new@account.test");
        mail.findViewById(R.id.editUpdateText).performClick();
        // The confirmation text is the string resource with %email replaced by the new address.
        answerDialog(mail.getString(R.string.email_setting_msg).replace("%email", "new@account.test"));
        waitFor("e-mail saved", mail::isFinishing);
        // The new address is saved on the service and in the session alike.
        assertEquals("new@account.test", cloud.account("mail@account.test").contactEmail);
        assertEquals("new@account.test", LicenseSession.getEffectiveAccountId());
    }

    @Test
    public void signsOutToTheSignInScreen() throws Exception {
        cloud.addAccount("out@account.test", "Secret123", "Otto", "Out", "Taiwan", false);
        MainTabActivity tabs = signIn("out@account.test", "Secret123");
        tabs.findViewById(R.id.accountTab).performClick();
        press(tabs, "logout");
        LoginActivity login = next(tabs, LoginActivity.class);

        // Sign-out reaches the service asynchronously, so the test waits for it.
        waitFor("signed out on the service", () -> !cloud.signedIn("out@account.test"));
        // Sign-out clears the OTP code to an empty string and removes the stored "otp.store"
        // entry.
        assertEquals("", LicenseSession.getOtpCode());
        assertNull(SignInTest.prefs().getString("otp.store", null));
        // The sign-in screen comes back with the last account's e-mail already filled in.
        assertEquals("out@account.test", ((EditText) login.findViewById(R.id.accountInput)).getText().toString());
        // A fresh launch lands on sign-in again, so no session survives the sign-out.
        next(launch(), LoginActivity.class);
    }
}
