/*
 * Tests sign-in through Google, Facebook and Apple against the cloud. Before each test every
 * provider is signed out and holds no user to return. A test sets the profile or user its provider
 * will give and taps that provider's button. For Google and Facebook it then answers the screen
 * the sign-in screen started for a result. Depending on what the cloud knows of the provider id
 * and e-mail, the flow signs in, asks for a two-factor code, offers sign-up with a country, or
 * shows a dialog. The tests then check the cloud's accounts and links and the session.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.standin.CloudServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SocialSignInTest extends AppRunner {

    /** No provider remembers a user from an earlier test, and none signs anyone in until a test says who. */
    @Before
    public void providersSignedOut() {
        signOutProviders();
    }

    static void signOutProviders() {
        // Each provider's pending profile or user and Facebook's current token are cleared. The
        // Google client is signed out too, built on a throwaway activity because getClient needs a
        // context.
        GoogleSignIn.signInProfile = null;
        LoginManager.signInProfile = null;
        FirebaseAuth.signInUser = null;
        AccessToken.setCurrentAccessToken(null);
        GoogleSignIn.getClient(Robolectric.buildActivity(Activity.class).get(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    static JSONObject googleUser(String id, String email) throws JSONException {
        // Google's name keys are givenName and familyName; social sign-up stores givenName as the
        // account's first name.
        return new JSONObject().put("id", id).put("email", email).put("givenName", "Gia").put("familyName", "Ng");
    }

    static JSONObject facebookUser(String id, String email) throws JSONException {
        // Facebook's profile uses first_name and last_name instead.
        return new JSONObject().put("id", id).put("email", email).put("first_name", "Fay").put("last_name", "Bo");
    }

    /** Plays the provider's sign-in screen that the activity started for a result. */
    static void answerSignInScreen(Activity from, int resultCode, Intent data) {
        waitFor("the sign-in screen", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(from).getNextStartedActivityForResult();
        // Taking the intent off the started-activity queue as well means a later
        // assertNull(getNextStartedActivity()) sees only screens started afterwards.
        assertSame(screen.intent, shadowOf(from).getNextStartedActivity());
        shadowOf(from).receiveResult(screen.intent, resultCode, data);
    }

    /** Waits for a shown dialog holding the view. */
    static Dialog dialogWith(int viewId) {
        waitFor("a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog must be showing and hold the view, so a dismissed earlier dialog doesn't
            // satisfy the wait; the latest dialog is fetched again once it does.
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newGoogleUserSignsUpWithACountry() throws Exception {
        String email = "gia.new@example.com";
        GoogleSignIn.signInProfile = googleUser("g-new", email);
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.googleButton).performClick();
        answerSignInScreen(login, Activity.RESULT_OK, new Intent());
        // A Google user the cloud doesn't know gets a dialog whose no button leads on to social
        // sign-up.
        dialogWith(R.id.noButton).findViewById(R.id.noButton).performClick();

        SocialSignUpActivity signUp = next(login, SocialSignUpActivity.class);
        // The country picker indexes remoteNames, which fill in from the service, so the pick
        // waits until that list is not empty.
        waitFor("the country list", () -> !PowerPanelUtils.remoteNames.isEmpty());
        choose(signUp.findViewById(R.id.countryLayout), 1);
        signUp.findViewById(R.id.registerButton).performClick();
        next(signUp, MainTabActivity.class);

        CloudServer.Account account = cloud.account(email);
        assertEquals(PowerPanelUtils.remoteNames.get(1), account.country);
        assertEquals("Gia", account.first);
        JSONArray links = cloud.linkedSignIns(email);
        // The Google id is stored as the link's PId, under platform 1.
        assertEquals("g-new", links.getJSONObject(0).getString("PId"));
        assertEquals(1, links.getJSONObject(0).getInt("Platform"));

        // The next start signs in with what sign-up stored, and the Account tab names the account.
        MainTabActivity again = next(launch(), MainTabActivity.class);
        again.findViewById(R.id.accountTab).performClick();
        assertEquals(email, text(again, R.id.accountText));
    }

    @Test
    public void linkedFacebookAndAppleUsersSignIn() throws Exception {
        cloud.addAccount("fay.owner@example.com", "Secret123", "Fay", "Bo", "Japan", false);
        // The link's e-mail differs from the account's, so the account can only be found through
        // the Facebook id fb-1.
        cloud.addLink("fay.owner@example.com", 2, "fb-1", "fay@example.com");
        LoginManager.signInProfile = facebookUser("fb-1", "fay@example.com");
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.facebookButton).performClick();
        answerSignInScreen(login, Activity.RESULT_OK, new Intent());
        next(login, MainTabActivity.class);
        assertTrue(cloud.signedIn("fay.owner@example.com"));
        assertEquals("fay.owner@example.com", LicenseSession.getAccountId());

        // The session is reset so the next launch shows the sign-in screen again.
        LicenseSession.resetSession(RuntimeEnvironment.getApplication(), true);
        cloud.addAccount("ann.owner@example.com", "Secret123", "Ann", "Lee", "Japan", false);
        cloud.addLink("ann.owner@example.com", 0, "ap-1", "ann@relay.example.com");
        FirebaseAuth.signInUser = new FirebaseUser("ap-1", "ann@relay.example.com", "Ann Lee");
        login = next(launch(), LoginActivity.class);
        // Apple sign-in goes through FirebaseAuth and needs no answerSignInScreen step before the
        // tabs open.
        login.findViewById(R.id.appleButton).performClick();
        next(login, MainTabActivity.class);
        assertTrue(cloud.signedIn("ann.owner@example.com"));
    }

    @Test
    public void linkedAppleUserWithTwoFactorOnEntersTheMailedCode() throws Exception {
        String email = "tia.apple@example.com";
        // This account is added with its last flag true, unlike the others here, and its sign-in
        // stops at the two-factor screen.
        cloud.addAccount(email, "Secret123", "Tia", "Fu", "Japan", true);
        cloud.addLink(email, 0, "ap-tf", "tia@relay.example.com");
        FirebaseAuth.signInUser = new FirebaseUser("ap-tf", "tia@relay.example.com", "Tia Fu");
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.appleButton).performClick();
        TwoFactorActivity screen = next(login, TwoFactorActivity.class);
        // Until the code is entered the cloud has not signed the account in.
        assertFalse(cloud.signedIn(email));
        TwoFactorTest.submit(screen, TwoFactorTest.mailedCode(screen, email, 0));
        next(screen, MainTabActivity.class);
        assertTrue(cloud.signedIn(email));
        assertEquals(email, LicenseSession.getAccountId());
    }

    @Test
    public void cancelledSignInsLeaveTheSignInScreenAsItWas() {
        LoginActivity login = next(launch(), LoginActivity.class);
        View google = login.findViewById(R.id.googleButton);
        google.performClick();
        // The button stays disabled while a sign-in is pending.
        assertFalse(google.isEnabled());
        answerSignInScreen(login, Activity.RESULT_CANCELED, null);
        waitFor("Google's cancel", google::isEnabled);

        login.findViewById(R.id.facebookButton).performClick();
        answerSignInScreen(login, Activity.RESULT_CANCELED, null);
        // Each cancel is awaited through the Google button being enabled again.
        waitFor("Facebook's cancel", google::isEnabled);

        // No Firebase user is set, so Apple sign-in ends without one.
        login.findViewById(R.id.appleButton).performClick();
        waitFor("Apple's cancel", google::isEnabled);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar).getVisibility());
        // After all three cancels no progress shows and no screen has been started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void knownEmailsGetTheCombineOrTheAnotherAccountDialog() throws Exception {
        cloud.addAccount("kim.mail@example.com", "Secret123", "Kim", "Ho", "Japan", false);
        GoogleSignIn.signInProfile = googleUser("g-kim", "kim.mail@example.com");
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.googleButton).performClick();
        answerSignInScreen(login, Activity.RESULT_OK, new Intent());
        Dialog combine = dialogWith(R.id.msgContent1);
        // An e-mail the cloud knows but no link covers gets the combine dialog, whose message
        // starts with that address.
        assertTrue(((TextView) combine.findViewById(R.id.msgContent1)).getText().toString().startsWith("kim.mail@example.com"));
        combine.findViewById(R.id.okButton).performClick();

        cloud.addAccount("lee.mail@example.com", "Secret123", "Lee", "Ho", "Japan", false);
        cloud.addLink("lee.mail@example.com", 2, "fb-lee-old", "lee.mail@example.com");
        // Lee's account is already linked to another Facebook id, and this sign-in brings a new id
        // with the same e-mail.
        LoginManager.signInProfile = facebookUser("fb-lee-new", "lee.mail@example.com");
        login.findViewById(R.id.facebookButton).performClick();
        answerSignInScreen(login, Activity.RESULT_OK, new Intent());
        String another = RuntimeEnvironment.getApplication().getString(R.string.g1_social_another_dialog_msg);
        // dialogWith runs again on each poll, since the latest dialog with msgContent1 may still
        // be the combine one until the new dialog appears.
        waitFor("the another-account dialog", () -> another.contentEquals(
                ((TextView) dialogWith(R.id.msgContent1).findViewById(R.id.msgContent1)).getText()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
