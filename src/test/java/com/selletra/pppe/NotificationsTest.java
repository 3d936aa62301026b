/*
 * Covers the push notification settings, the messaging topic subscription at sign-in and sign-out,
 * and which screens show alert dialogs. dialogOn finds a shown dialog by unwrapping its context
 * down to the screen that owns it and matching the message text; pressOk waits for that dialog and
 * taps its positive button. pressBack and toggle drive the push settings screen, whose changes
 * reach the account's push array only when the screen is left. The alert test changes shared state
 * (the cloud's app version, the server time and the ready flag) and puts the version back in a
 * finally block.
 */
package com.selletra.pppe;

import static com.selletra.pppe.SharingTest.started;
import static com.selletra.pppe.SharingTest.tapSetting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.TrialState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NotificationsTest extends AppRunner {

    /** The dialog that shows the message on the given screen, or null. */
    private static Dialog dialogOn(Activity screen, String message) {
        // Dialogs are matched by owner and text, not by being the latest one, since several
        // screens may have shown dialogs during a test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            // A dialog's context may be a themed wrapper around the activity; unwrapping stops at
            // the screen itself or at the first context that is not a wrapper, which then fails
            // the owner check.
            while (owner != screen && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            TextView text = d.findViewById(android.R.id.message);
            // A dialog without the standard message view, or one no longer showing, is passed
            // over.
            if (owner == screen && d.isShowing() && text != null && text.getText().toString().contains(message)) {
                return d;
            }
        }
        return null;
    }

    private static void pressOk(Activity screen, String message) {
        waitFor("dialog \"" + message + "\"", () -> dialogOn(screen, message) != null);
        // button1 is the platform's positive button; the dialog is looked up again because the
        // wait only confirms that one exists.
        dialogOn(screen, message).findViewById(android.R.id.button1).performClick();
    }

    /** Taps the toolbar's back arrow. */
    private static void pressBack(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.my_toolbar);
        // Each ImageButton child of the toolbar is clicked, which is where the navigation arrow
        // sits.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static SwitchCompat toggle(Activity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void pushSettingsShowWhatTheServiceHoldsAndSaveOnBack() {
        // Setting slot 1 to 0 is what leaves the warning switch off; after warning is turned on
        // and hardware off, the saved array is expected as 1,1,1,1,0, so hardware is the last
        // slot.
        cloud.addAccount("nina1@notify.test", "Secret123", "Nina", "Noor", "Taiwan", false).push[1] = 0;
        MainTabActivity tabs = signIn("nina1@notify.test", "Secret123");
        tapSetting(tabs, R.id.pushLayout);
        PushNotificationActivity push = next(tabs, PushNotificationActivity.class);
        // The switches are read only once the select layout is visible, after the settings have
        // loaded.
        waitFor("settings loaded", () -> push.findViewById(R.id.selectLayout).getVisibility() == View.VISIBLE);
        assertTrue(toggle(push, R.id.infoSwitch).isChecked());
        assertFalse(toggle(push, R.id.warningSwitch).isChecked());

        toggle(push, R.id.warningSwitch).setChecked(true);
        toggle(push, R.id.hardwareSwitch).setChecked(false);
        // Nothing is saved while toggling; back triggers the save, and the test waits for the
        // screen to finish before reading the account.
        pressBack(push);
        waitFor("saved", push::isFinishing);
        assertArrayEquals(new int[]{1, 1, 1, 1, 0}, cloud.account("nina1@notify.test").push);
    }

    @Test
    public void theAccountsTopicIsSubscribedAfterSignInAndUnsubscribedAtSignOut() {
        // addAccount returns the account record, whose topic field names the messaging topic tied
        // to that account.
        String topic = cloud.addAccount("nina2@notify.test", "Secret123", "Nina", "Noor", "Taiwan", false).topic;
        MainTabActivity tabs = signIn("nina2@notify.test", "Secret123");
        assertTrue(FirebaseMessaging.topics.contains(topic));

        tabs.findViewById(R.id.accountTab).performClick();
        Toolbar toolbar = tabs.findViewById(R.id.my_toolbar);
        // The account tab fills the toolbar menu later, so item 0 titled "logout" is awaited
        // before it is triggered by id 0.
        waitFor("sign-out action", () -> toolbar.getMenu().findItem(0) != null && "logout".contentEquals(toolbar.getMenu().getItem(0).getTitle()));
        toolbar.getMenu().performIdentifierAction(0, 0);
        assertEquals(LoginActivity.class.getName(), started(tabs).getComponent().getClassName());
        // Unsubscription is checked right after the login screen starts, while the cloud session
        // end is awaited, as it may land later.
        assertFalse(FirebaseMessaging.topics.contains(topic));
        waitFor("session ended", () -> !cloud.signedIn("nina2@notify.test"));
    }

    @Test
    public void alertDialogsShowOnTheScreensThatRegisterTheReceiver() {
        cloud.addAccount("nina3@notify.test", "Secret123", "Nina", "Noor", "Taiwan", false);
        MainTabActivity tabs = signIn("nina3@notify.test", "Secret123");
        tapSetting(tabs, R.id.contactLayout);
        String version = cloud.appVersion;
        ContactUsActivity contact;
        try {
            // A day later the app comes back to the foreground, and a newer version is out.
            cloud.appVersion = "99.0";
            // These two lines stage the comeback described above, so the next screen checks the
            // app version again.
            TrialState.setServerTime(0L);
            PowerPanelUtils.ready = false;
            contact = next(tabs, ContactUsActivity.class);
            // The dialog is matched by the start of its message, which names version 99.0.
            pressOk(contact, "Version 99.0 of");
        } finally {
            // The version is put back even if the steps above fail, so later tests see the usual
            // value.
            cloud.appVersion = version;
        }
        // Confirming the update dialog opens the store listing for the app's package through a
        // market URI.
        Intent store = started(contact);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.selletra.pppe", store.getDataString());

        // A lost session: this screen leaves the sign-in dialog to those built to show it.
        LocalBroadcastManager.getInstance(contact).sendBroadcast(new Intent("alertMessage").putExtra("alertType", 2));
        // Alert type 2 brings up the session dialog: the tabs screen shows it, while the contact
        // screen, where the broadcast was sent, shows none.
        waitFor("sign-in dialog on the tabs", () -> dialogOn(tabs, tabs.getString(R.string.session_title)) != null);
        assertEquals(null, dialogOn(contact, contact.getString(R.string.session_title)));
    }

    @Test
    public void planExpiryAlertAfterSignInOpensThePlanSettings() throws Exception {
        cloud.addAccount("nina4@notify.test", "Secret123", "Nina", "Noor", "Taiwan", false);
        // With the device's trial already used and every plan ended, sign-in is expected to raise
        // the unverified message, whose OK leads to the plan settings.
        cloud.addDevice("nina4@notify.test", "SN-NT-4", "UPS-1500", "Old UPS").trialUsed = true;
        cloud.endPlans("nina4@notify.test");
        MainTabActivity tabs = signIn("nina4@notify.test", "Secret123");
        pressOk(tabs, tabs.getString(R.string.unverified_message));
        assertEquals(PlanSettingActivity.class.getName(), started(tabs).getComponent().getClassName());
    }
}
