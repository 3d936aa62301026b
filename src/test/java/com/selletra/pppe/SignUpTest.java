/*
 * Drives the e-mail sign-up flow through its screens and checks what reaches the cloud. firstStep
 * fills the first sign-up screen, chooseOccupation and the country pick complete it, secondStep
 * moves on to the second screen, and chooseDevices makes the device choice there. Each picker
 * screen opens from a row of its parent and is answered by tapping list rows. It must then finish
 * so backTo can resume the parent. Tests read back the cloud's account record and mails, or answer
 * the alert dialog each failed check raises before tapping again.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.standin.CloudServer;

import org.junit.Test;

import java.util.Arrays;

public class SignUpTest extends AppRunner {

    /** Taps a row of the screen's list. */
    private static void pick(Activity screen, int listId, int row) {
        RecyclerView list = screen.findViewById(listId);
        // Rows exist only after the list is laid out, and getChildAt returns null for an index
        // past the laid-out children, so the click waits until the row is there.
        waitFor("list rows", () -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
    }

    /** From the sign-in screen to the first sign-up step, names, e-mail and password filled in. */
    private static SignUp1Activity firstStep(String email) {
        // With no session the app starts on the sign-in screen, so the launch is followed there
        // before the sign-up button is tapped.
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.signUpButton).performClick();
        SignUp1Activity step1 = next(login, SignUp1Activity.class);
        type(step1, R.id.firstNameInput, "Nina");
        type(step1, R.id.lastNameInput, "New");
        type(step1, R.id.emailSignUpInput, email);
        // Password and confirmation match, so a test that later empties one field gets only that
        // field's alert.
        type(step1, R.id.passwordSignUpInput, "Secret123");
        type(step1, R.id.confirmSignUpInput, "Secret123");
        return step1;
    }

    private static void chooseOccupation(SignUp1Activity step1, int row) {
        step1.findViewById(R.id.occupationLayout).performClick();
        OccupationActivity occupations = next(step1, OccupationActivity.class);
        // The occupation list is looked up under the countryView id, the same id the country
        // picker's list uses, so the toolbar title is what shows the occupation screen opened.
        assertEquals(occupations.getString(R.string.occupation_sign), ((Toolbar) occupations.findViewById(R.id.my_toolbar)).getTitle().toString());
        pick(occupations, R.id.countryView, row);
        // A pick closes the picker at once; backTo then resumes step 1 so its fields show the
        // choice.
        assertTrue(occupations.isFinishing());
        backTo(step1);
    }

    private static SignUp2Activity secondStep(String email) {
        SignUp1Activity step1 = firstStep(email);
        // Occupation row 0 is picked; the full sign-up test expects the stored occupation to be
        // the label at planLabelIds index 0.
        chooseOccupation(step1, 0);
        step1.findViewById(R.id.countryLayout).performClick();
        CountryActivity countries = next(step1, CountryActivity.class);
        pick(countries, R.id.countryView, 1);
        backTo(step1);
        // Country row 1 puts remoteNames entry 1 in the field, so the list's rows and remoteNames
        // share indexes.
        assertEquals(PowerPanelUtils.remoteNames.get(1), text(step1, R.id.countryInput));
        // Next is tapped only after both pickers, since step 1 otherwise stops on the occupation
        // or country alert.
        step1.findViewById(R.id.nextButton).performClick();
        return next(step1, SignUp2Activity.class);
    }

    private static void chooseDevices(SignUp2Activity step2, int... rows) {
        step2.findViewById(R.id.valuableDeviceLayout).performClick();
        ValuableDeviceActivity devices = next(step2, ValuableDeviceActivity.class);
        for (int row : rows) {
            pick(devices, R.id.valuableDeviceView, row);
        }
        // A row bound again keeps the check mark of its pick.
        RecyclerView list = devices.findViewById(R.id.valuableDeviceView);
        list.getAdapter().notifyDataSetChanged();
        laidOut(list);
        for (int row : rows) {
            assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.checkImage).getVisibility());
        }
        Toolbar toolbar = devices.findViewById(R.id.my_toolbar);
        // The select action lives in the toolbar menu, which can be filled after the screen
        // starts, so the test waits for the item before invoking it.
        waitFor("select action", () -> toolbar.getMenu().findItem(R.id.select_device) != null);
        toolbar.getMenu().performIdentifierAction(R.id.select_device, 0);
        // Invoking it closes the picker, and backTo returns to step 2 with the picks carried over.
        assertTrue(devices.isFinishing());
        backTo(step2);
    }

    @Test
    public void signsUpThenAsksForTheValidationMailAgain() {
        SignUp2Activity step2 = secondStep("nina@signup.test");
        chooseDevices(step2, 0, 2);
        // With rows 0 and 2 picked, the field lists the labels at labelIds 0 and 2 in that order,
        // joined by a comma and a space.
        String chosen = step2.getString(PowerPanelUtils.labelIds.get(0)) + ", " + step2.getString(PowerPanelUtils.labelIds.get(2));
        assertEquals(chosen, text(step2, R.id.valuableDeviceInput));
        // noLayout is the choice later checked by assertFalse(account.marketing).
        step2.findViewById(R.id.noLayout).performClick();
        step2.findViewById(R.id.agreeCheck).performClick();
        step2.findViewById(R.id.registerButton).performClick();
        // Registration ends in a success alert; once it is answered the app returns to the sign-in
        // screen.
        answerDialog(step2.getString(R.string.register_success_alert));
        LoginActivity login = next(step2, LoginActivity.class);

        CloudServer.Account account = cloud.account("nina@signup.test");
        assertEquals("Nina New", account.first + " " + account.last);
        assertEquals(step2.getString(PowerPanelUtils.planLabelIds.get(0)), account.occupation);
        assertEquals(PowerPanelUtils.remoteNames.get(1), account.country);
        assertFalse(account.marketing);
        // A new account starts unvalidated and has been sent exactly one validate mail.
        assertFalse(account.validated);
        assertEquals(Arrays.asList("validate"), account.mails);

        login.findViewById(R.id.resendLink).performClick();
        ResendMailActivity resend = next(login, ResendMailActivity.class);
        type(resend, R.id.emailInput, "nina@signup.test");
        resend.findViewById(R.id.resendSubmitButton).performClick();
        answerDialog(resend.getString(R.string.resend_msg_success));
        next(resend, LoginActivity.class);
        // The resend for the same address appends a second validate mail to the same account
        // record.
        assertEquals(Arrays.asList("validate", "validate"), account.mails);
    }

    @Test
    public void signUpChecksShowTheirMessages() {
        // The e-mail is already taken at the cloud, yet every check here is local: the test ends
        // with no screen started, so step 1 never submits.
        cloud.addAccount("taken@signup.test", "Secret123", "Tom", "Taken", "Taiwan", false);
        SignUp1Activity step1 = firstStep("taken@signup.test");
        String[][] fields = {{"firstNameInput", "input_first_name_alert"}, {"lastNameInput", "input_last_name_alert"},
                {"emailSignUpInput", "input_account_alert"}, {"passwordSignUpInput", "input_password_alert"},
                {"confirmSignUpInput", "input_password_confirm_alert"}};
        // Each field is emptied alone while the others stay filled, so the alert can only be that
        // field's. Field and alert names are resolved to resource ids at run time, and the kept
        // text is typed back before the next field.
        for (String[] field : fields) {
            int id = step1.getResources().getIdentifier(field[0], "id", step1.getPackageName());
            String kept = ((EditText) step1.findViewById(id)).getText().toString();
            type(step1, id, "");
            step1.findViewById(R.id.nextButton).performClick();
            answerDialog(step1.getString(step1.getResources().getIdentifier(field[1], "string", step1.getPackageName())));
            type(step1, id, kept);
        }
        // An address without an @ passes the empty check but fails the format check.
        type(step1, R.id.emailSignUpInput, "taken.signup.test");
        step1.findViewById(R.id.nextButton).performClick();
        answerDialog(step1.getString(R.string.input_email_alert));
        type(step1, R.id.emailSignUpInput, "taken@signup.test");
        // Secret124 against Secret123 fails the match check.
        type(step1, R.id.confirmSignUpInput, "Secret124");
        step1.findViewById(R.id.nextButton).performClick();
        answerDialog(step1.getString(R.string.input_password_confirm_alert));
        type(step1, R.id.confirmSignUpInput, "Secret123");
        // With every text field valid, the occupation and then the country are missing, and each
        // gives its own alert in that order.
        step1.findViewById(R.id.nextButton).performClick();
        answerDialog(step1.getString(R.string.input_occupation_alert));
        chooseOccupation(step1, 1);
        step1.findViewById(R.id.nextButton).performClick();
        answerDialog(step1.getString(R.string.input_country_alert));
        // No alert led anywhere: step 1 started no next screen.
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void secondStepChecksAndATakenEmailShowTheirMessages() {
        // An account with this e-mail exists before sign-up, so only the cloud can reject it.
        cloud.addAccount("again@signup.test", "Secret123", "Al", "Again", "Taiwan", false);
        SignUp2Activity step2 = secondStep("again@signup.test");
        // Agreement is checked before the device choice: with neither given, the agreement alert
        // comes first.
        step2.findViewById(R.id.registerButton).performClick();
        answerDialog(step2.getString(R.string.agree_msg_sign));
        step2.findViewById(R.id.agreeCheck).performClick();
        step2.findViewById(R.id.registerButton).performClick();
        answerDialog(step2.getString(R.string.select_backup_msg_sign));

        chooseDevices(step2, 1);
        // Once a device is picked, register reaches the cloud, which refuses the taken e-mail and
        // leaves the existing record's last name as it was.
        step2.findViewById(R.id.registerButton).performClick();
        answerDialog(step2.getString(R.string.register_fail_alert));
        assertEquals("Again", cloud.account("again@signup.test").last);
    }

    @Test
    public void resendMailAnswersEachCase() {
        cloud.addAccount("valid@signup.test", "Secret123", "Val", "Valid", "Taiwan", false);
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.resendLink).performClick();
        ResendMailActivity resend = next(login, ResendMailActivity.class);
        // An empty address gets the same account alert as sign-up's empty e-mail.
        resend.findViewById(R.id.resendSubmitButton).performClick();
        answerDialog(resend.getString(R.string.input_account_alert));
        type(resend, R.id.emailInput, "valid@signup.test");
        resend.findViewById(R.id.resendSubmitButton).performClick();
        // A known address and an unknown one get different failure messages.
        answerDialog(resend.getString(R.string.resend_msg_fail_1));
        type(resend, R.id.emailInput, "nobody@signup.test");
        resend.findViewById(R.id.resendSubmitButton).performClick();
        answerDialog(resend.getString(R.string.resend_msg_fail_2));
        // No case sends a mail.
        assertTrue(cloud.account("valid@signup.test").mails.isEmpty());
    }
}
