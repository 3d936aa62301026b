/*
 * Checks the settings tab against the fake cloud: the temperature unit, the chosen language, the
 * version line with the support link, and the contact form. The settings helper creates an account
 * whose devices report a 25 °C system temperature under a paid period, signs in and opens the tab.
 * Each test acts on one row and confirms what is shown and what lands in the encrypted preferences
 * or the cloud. Some checks are repeated after a fresh launch.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class SettingsTest extends AppRunner {

    /** Signs in to a new account, with the devices reporting on a paid period, and shows the settings tab. */
    private static MainTabActivity settings(String email, String... devices) throws Exception {
        cloud.addAccount(email, "Secret123", "Sue", "Settings", "Taiwan", false);
        for (String sn : devices) {
            // Reports SysTemp 25 at time 0. The status screen later shows this as 77.0 °F.
            cloud.addDevice(email, sn, "UPS-1500", "Hall UPS").report(0, "{\"SysTemp\":25,\"BatCap\":90}");
            cloud.givePaidPeriod(sn, 30, 10);
        }
        MainTabActivity tabs = signIn(email, "Secret123");
        tabs.findViewById(R.id.settingTab).performClick();
        return tabs;
    }

    @Test
    public void fahrenheitSettingIsStoredAndShownOnTheStatusScreen() throws Exception {
        MainTabActivity tabs = settings("temp@settings.test", "SN-SET-TEMP");
        assertEquals(tabs.getString(R.string.temp_c_settings), text(tabs, R.id.tempText));
        // Option 1 of the temperature chooser is Fahrenheit.
        choose(tabs.findViewById(R.id.tempLayout), 1);
        assertEquals(tabs.getString(R.string.temp_f_settings), text(tabs, R.id.tempText));
        // Fahrenheit is stored as false under this key. Passing true as the default makes a
        // missing key fail the check as well.
        assertFalse(SignInTest.prefs().getBoolean("temp.setting.store", true));

        tabs.findViewById(R.id.dashboardTab).performClick();
        RecyclerView list = tabs.findViewById(R.id.deviceView);
        waitFor("device row", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.deviceLayout1).performClick();
        StatusActivity status = next(tabs, StatusActivity.class);
        // 25 × 9/5 + 32 = 77, shown with one decimal and the unit.
        waitFor("temperature in °F", () -> "77.0 °F".equals(text(status, R.id.upsTemp)));

        // A fresh launch must read the unit back from the preferences.
        MainTabActivity again = next(launch(), MainTabActivity.class);
        again.findViewById(R.id.settingTab).performClick();
        assertEquals(again.getString(R.string.temp_f_settings), text(again, R.id.tempText));
    }

    @Test
    public void chosenLanguageIsKeptAcrossARestart() throws Exception {
        MainTabActivity tabs = settings("lang@settings.test");
        assertEquals("English", text(tabs, R.id.currentLanguage));
        tabs.findViewById(R.id.languageLayout).performClick();
        LanguageSelectActivity languages = next(tabs, LanguageSelectActivity.class);
        RecyclerView list = languages.findViewById(R.id.languageView);
        // A row's position in the language list equals the code's index in languageCodes, so the
        // wait needs more rows than that index.
        int german = PowerPanelUtils.languageCodes.indexOf("de");
        waitFor("language rows", () -> list.getChildCount() > german);
        list.getChildAt(german).findViewById(R.id.languageLayout).performClick();
        assertEquals("de", SignInTest.prefs().getString("language.store", null));

        // The app starts again as a new process would: on the device's own language, nothing shown yet.
        RuntimeEnvironment.setQualifiers("en");
        PowerPanelUtils.ready = false;
        // Picking a language sends the app back to the start screen, which in turn leads on to the
        // tab screen.
        MainTabActivity restarted = next(next(languages, MainActivity.class), MainTabActivity.class);
        restarted.findViewById(R.id.settingTab).performClick();
        // The stored "de" wins over the English qualifier, and the language is shown under its own
        // name.
        assertEquals("Deutsch", text(restarted, R.id.currentLanguage));
        assertEquals("de", SignInTest.prefs().getString("language.store", null));
    }

    @Test
    public void showsTheVersionAndOpensTheLinks() throws Exception {
        MainTabActivity tabs = settings("links@settings.test");
        // Only the ending is checked, so the words before the version number may vary.
        assertTrue(text(tabs, R.id.versionText).endsWith(" 1.0"));
        tabs.findViewById(R.id.supportLink).performClick();
        Intent web = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/global/en"), web.getData());
    }

    @Test
    public void contactUsSendsTheMessage() throws Exception {
        MainTabActivity tabs = settings("contact@settings.test");
        tabs.findViewById(R.id.contactLayout).performClick();
        ContactUsActivity contact = next(tabs, ContactUsActivity.class);
        type(contact, R.id.messageEdit, "The battery beeps");
        contact.findViewById(R.id.sendButton).performClick();
        // The first send, with no category chosen, is refused with this message.
        answerDialog(contact.getString(R.string.msg_2_contact));

        // Option 1 of the category chooser is purchase.
        choose(contact.findViewById(R.id.categoryLayout), 1);
        assertEquals(contact.getString(R.string.purchase_purchase), text(contact, R.id.categoryText));
        contact.findViewById(R.id.sendButton).performClick();
        answerDialog(contact.getString(R.string.msg_4_contact));
        waitFor("back to settings", contact::isFinishing);
        // The cloud stores the message prefixed by the category label and a colon.
        assertEquals(Collections.singletonList("Purchase: The battery beeps"), cloud.account("contact@settings.test").feedback);
    }
}
