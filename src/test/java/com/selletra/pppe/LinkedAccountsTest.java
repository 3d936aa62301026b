/*
 * Tests linking and unlinking social sign-ins from the Account tab's Linked Accounts screen, with
 * the Google and Firebase sign-in results set in static fields before each switch is flipped.
 * Flipping a switch asks for confirmation; for Google, an answer from the sign-in screen and then
 * an e-mail choice follow. The tests check the cloud's link list, the account's contact e-mail and
 * LicenseSession's user accounts. Refused, cancelled and over-limit links must leave the switch
 * off and the cloud's list unchanged.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserAccount;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class LinkedAccountsTest extends AppRunner {

    @Before
    public void providersSignedOut() {
        // Providers are signed out before each test, so no sign-in remains from an earlier test.
        SocialSignInTest.signOutProviders();
    }

    /** Opens Linked Accounts from the Account tab. */
    private static SocialAccountActivity openLinkedAccounts(MainTabActivity tabs) {
        tabs.findViewById(R.id.accountTab).performClick();
        tabs.findViewById(R.id.socialAccountLayout).performClick();
        return next(tabs, SocialAccountActivity.class);
    }

    /** Flips a platform's switch and confirms the dialog that asks to link or unlink it. */
    private static void flipAndConfirm(SocialAccountActivity screen, int switchId, String question) {
        screen.findViewById(switchId).performClick();
        // Finds the shown dialog that holds msgContent and checks its question before confirming.
        Dialog confirm = SocialSignInTest.dialogWith(R.id.msgContent);
        assertEquals(question, ((TextView) confirm.findViewById(R.id.msgContent)).getText().toString());
        confirm.findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void linksGoogleTakesItsEmailForTheAccountAndUnlinksIt() throws Exception {
        String email = "link.owner@example.com";
        cloud.addAccount(email, "Secret123", "Lin", "Ko", "Taiwan", false);
        MainTabActivity tabs = signIn(email, "Secret123");
        SocialAccountActivity screen = openLinkedAccounts(tabs);

        // The next Google sign-in returns this id and e-mail.
        GoogleSignIn.signInProfile = SocialSignInTest.googleUser("g-link", "lin.g@example.com");
        flipAndConfirm(screen, R.id.googleSwitch, "Link Google?");
        SocialSignInTest.answerSignInScreen(screen, Activity.RESULT_OK, new Intent());
        Dialog select = SocialSignInTest.dialogWith(R.id.socialAccountSelect);
        assertEquals(email, ((TextView) select.findViewById(R.id.powerPanelEmail)).getText().toString());
        // Selecting the Google address and confirming makes it the account's contact e-mail, and
        // the session's effective account id follows it.
        select.findViewById(R.id.socialAccountSelect).performClick();
        select.findViewById(R.id.confirmButton).performClick();
        waitFor("the account e-mail", () -> "lin.g@example.com".equals(cloud.account(email).contactEmail));
        waitFor("the session to follow", () -> "lin.g@example.com".equals(LicenseSession.getEffectiveAccountId()));
        JSONArray links = cloud.linkedSignIns(email);
        // The cloud records the link under Google's id with Platform 1.
        assertEquals("g-link", links.getJSONObject(0).getString("PId"));
        assertEquals(1, links.getJSONObject(0).getInt("Platform"));
        screen.finish();

        // A later visit reads the service's list (74), which turns the switch on and brings the
        // link's id.
        LicenseSession.getUserAccounts().clear();
        SocialAccountActivity reopened = openLinkedAccounts(tabs);
        // The accounts are streamed from an array copy with nulls skipped, and one must carry the
        // link's Id. optJSONObject and optInt avoid checked exceptions inside the lambda.
        waitFor("the list (74)", () -> reopened.googleSwitch.isChecked() && Arrays.stream(LicenseSession.getUserAccounts().toArray(new UserAccount[0]))
                .anyMatch(a -> a != null && a.getId() == links.optJSONObject(0).optInt("Id")));
        flipAndConfirm(reopened, R.id.googleSwitch, "Unlink Google?");
        waitFor("the unlink (75)", () -> cloud.linkedSignIns(email).length() == 0);
        // Unlinking also signs Google out, empties the session's user accounts and turns the
        // switch off.
        waitFor("Google to be signed out", () -> GoogleSignIn.getLastSignedInAccount(reopened) == null);
        assertTrue(LicenseSession.getUserAccounts().isEmpty());
        assertFalse(reopened.googleSwitch.isChecked());

        // A link made on the screen can be undone there at once. Each choice of e-mail opens with
        // the account's own marked, even after the last one was left on the other: keeping it
        // keeps it.
        GoogleSignIn.signInProfile = SocialSignInTest.googleUser("g-link2", "lin.two@example.com");
        // Visit 0 cancels the e-mail choice after changing it, and visit 1 confirms it as offered.
        // Both visits end linked and are then unlinked again.
        for (int visit = 0; visit < 2; visit++) {
            flipAndConfirm(reopened, R.id.googleSwitch, "Link Google?");
            SocialSignInTest.answerSignInScreen(reopened, Activity.RESULT_OK, new Intent());
            Dialog choice = SocialSignInTest.dialogWith(R.id.socialAccountSelect);
            if (visit == 0) {
                choice.findViewById(R.id.socialAccountSelect).performClick();
                choice.findViewById(R.id.cancelButton).performClick();
            } else {
                choice.findViewById(R.id.confirmButton).performClick();
            }
            // The switch being enabled again marks the end of the link work, and the new link must
            // have a non-zero id in the session.
            waitFor("linked again", () -> cloud.linkedSignIns(email).length() == 1 && reopened.googleSwitch.isEnabled()
                    && Arrays.stream(LicenseSession.getUserAccounts().toArray(new UserAccount[0])).anyMatch(a -> a != null && a.getId() != 0));
            flipAndConfirm(reopened, R.id.googleSwitch, "Unlink Google?");
            waitFor("unlinked again", () -> cloud.linkedSignIns(email).length() == 0 && GoogleSignIn.getLastSignedInAccount(reopened) == null);
        }
        // Neither visit moved the contact e-mail away from the first link's address.
        assertEquals("lin.g@example.com", cloud.account(email).contactEmail);
    }

    @Test
    public void refusedOrCancelledLinksTurnTheSwitchBackOff() throws Exception {
        String email = "link.refused@example.com";
        cloud.addAccount(email, "Secret123", "Lin", "Ko", "Taiwan", false);
        cloud.addAccount("link.other@example.com", "Secret123", "Oli", "Ko", "Taiwan", false);
        // Another account already has a link for the id ap-taken.
        cloud.addLink("link.other@example.com", 0, "ap-taken", "taken@relay.example.com");
        MainTabActivity tabs = signIn(email, "Secret123");
        SocialAccountActivity screen = openLinkedAccounts(tabs);

        // The user leaves Google's screen without signing in.
        flipAndConfirm(screen, R.id.googleSwitch, "Link Google?");
        SocialSignInTest.answerSignInScreen(screen, Activity.RESULT_CANCELED, null);
        // After a cancelled sign-in the switches unlock, and the Google switch stays off.
        waitFor("the switches to unlock", screen.googleSwitch::isEnabled);
        assertFalse(screen.googleSwitch.isChecked());

        // This Apple ID already signs in to another account: the service refuses the link (73).
        FirebaseAuth.signInUser = new FirebaseUser("ap-taken", "taken@relay.example.com", "Oli Ko");
        flipAndConfirm(screen, R.id.appleSwitch, "Link Apple?");
        alert(screen.getString(R.string.social_combine_fail));
        assertFalse(screen.appleSwitch.isChecked());
        // The refusal adds no link for this account.
        assertEquals(0, cloud.linkedSignIns(email).length());

        // With one platform linked, a second one is refused at once.
        cloud.addLink(email, 2, "fb-own", "lin.fb@example.com");
        screen.finish();
        SocialAccountActivity reopened = openLinkedAccounts(tabs);
        waitFor("Facebook on", () -> reopened.facebookSwitch.isChecked());
        // With Facebook on, tapping Google shows the limit alert at once, with no confirmation
        // dialog, and the link count stays at 1.
        reopened.googleSwitch.performClick();
        alert(reopened.getString(R.string.social_limit_msg));
        assertFalse(reopened.googleSwitch.isChecked());
        assertEquals(1, cloud.linkedSignIns(email).length());
    }
}
