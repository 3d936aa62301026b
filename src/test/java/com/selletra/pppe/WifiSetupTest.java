/*
 * Walks the Wi-Fi card setup from the add menu. The phone is placed on the card's hotspot, the
 * setup screen waits for location and the card, and the network list leads to a password screen or
 * a hidden-network form. The connect screen then either ends on naming the device or goes back to
 * the list. The tests drive lifecycle calls themselves: go pauses the screen left, and returnTo
 * brings one back. accessPoint keeps the last config the card received, and the cloud object keeps
 * the card and device it learns.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.ModuleType;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.standin.CloudServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

public class WifiSetupTest extends AppRunner {

    /** The phone is on the card's hotspot (SSID with the card prefix); location permission and setting as given. */
    static void onCardHotspot(String sn, String mac, boolean permitted, boolean locationOn) {
        // sn and mac are what the card reports for this test.
        accessPoint.sn = sn;
        accessPoint.mac = mac;
        Application app = RuntimeEnvironment.getApplication();
        // The SSID is the card prefix plus "AP", matching the hotspot naming the app checks for.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(
                new WifiInfo.Builder().setSsid((PowerPanelUtils.getCardPrefix(app) + "AP").getBytes(StandardCharsets.UTF_8)).build());
        // When not permitted, nothing is granted here; the permission test grants both later.
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager location = app.getSystemService(LocationManager.class);
        // The location switch and the GPS provider both follow locationOn, so the app sees one
        // consistent state.
        shadowOf(location).setLocationEnabled(locationOn);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
    }

    /** Moves screens through their lifecycle as the system does when another screen covers them. */
    static Instrumentation lifecycle() {
        // A fresh Instrumentation for each call, used only to forward lifecycle callbacks to the
        // given activity.
        return new Instrumentation();
    }

    /** Goes on to the screen the activity starts; the one left pauses, as on a phone. */
    static <T extends Activity> T go(Activity from, Class<T> expected) {
        T to = next(from, expected);
        // The screen left is paused only after the new one is found, as when a new screen covers
        // it on a device.
        lifecycle().callActivityOnPause(from);
        return to;
    }

    /** Back on a screen left before: it starts again. */
    static void returnTo(Activity activity) {
        // Restart, start and resume, in the order the system calls them when a screen returns to
        // the front.
        lifecycle().callActivityOnRestart(activity);
        lifecycle().callActivityOnStart(activity);
        lifecycle().callActivityOnResume(activity);
    }

    /** Waits for the setup button (the card answered /about) and presses it. */
    static void pressSetup(Activity setUp) {
        View button = setUp.findViewById(R.id.settingButton);
        // The button becomes visible only after the card answered.
        waitFor("setup button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
    }

    /** Taps the list row showing the title, once the list shows it. */
    static void tapRow(Activity activity, int listId, String title) {
        RecyclerView list = activity.findViewById(listId);
        // A one-element array, because the lambda cannot assign a local variable.
        View[] row = new View[1];
        waitFor("row " + title, () -> {
            // Each poll measures and lays out the list at 1080 by 1920, since the list only
            // creates row views during layout; without it no row would ever be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                // If several rows show the title, the last one wins.
                if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.nameText)).getText())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
    }

    /** Presses the toolbar's menu item (Next). */
    static void pressMenu(Activity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        // invoke runs the item's action as a toolbar tap would.
        waitFor("menu item", () -> menu.findItem(id) != null);
        ((MenuItemImpl) menu.findItem(id)).invoke();
    }

    /** Names the device on the naming screen the setup ends on and returns to the tabs. */
    static void name(Activity from, String name) {
        // The connect screen ends the setup by opening the naming screen; confirming returns to
        // the tabs.
        QRAddNameActivity naming = go(from, QRAddNameActivity.class);
        type(naming, R.id.nameEdit, name);
        naming.findViewById(R.id.confirmButton).performClick();
        next(naming, MainTabActivity.class);
    }

    static MainTabActivity dashboard(String email) {
        // Each test passes its own email, creating a fresh account.
        cloud.addAccount(email, "Secret123", "Wes", "Fay", "Taiwan", false);
        return signIn(email, "Secret123");
    }

    /** Signs in to a new account and goes from the add menu's Wi-Fi setup to the networks the card finds. */
    static ConnectWifi1Activity networkList(String email) {
        MainTabActivity tabs = dashboard(email);
        // Option 1 of the add menu is the Wi-Fi setup.
        QrAddTest.pickAdd(tabs, 1);
        SetUpActivity setUp = go(tabs, SetUpActivity.class);
        pressSetup(setUp);
        return go(setUp, ConnectWifi1Activity.class);
    }

    @Test
    public void setsUpCardWifiAndNamesItsUps() throws Exception {
        // The card is known to the cloud; it learns the card's type and UPS from the setup.
        CloudServer.Card card = cloud.registerCard("AA:BB:CC:21:00:01", "", 0, null);
        // The last argument is true for networks listed by name and false in the hidden-network
        // test.
        accessPoint.addNetwork("Home-W1", "pw-w1", true);
        onCardHotspot("UPS-WIFI-1", "AA:BB:CC:21:00:01", true, true);
        ConnectWifi1Activity list = networkList("wifi1@example.com");
        tapRow(list, R.id.wifiView, "Home-W1");
        WifiPasswordActivity password = go(list, WifiPasswordActivity.class);
        // The message names the tapped network.
        assertEquals("Enter the password of Home-W1.", text(password, R.id.connectMsg));
        type(password, R.id.passwordEdit, "pw-w1");
        pressMenu(password, R.id.set_password);
        ConnectWifi2Activity connect = go(password, ConnectWifi2Activity.class);
        name(connect, "Lab UPS");

        // The card got the typed password, the cloud device got the given name, and the card's
        // module type became the Wi-Fi card's.
        assertEquals("pw-w1", accessPoint.lastConfig.getString("password"));
        assertEquals("Lab UPS", cloud.device("UPS-WIFI-1").name);
        assertEquals(ModuleType.wifiCard.ordinal(), card.moduleType);
    }

    @Test
    public void wrongPasswordReturnsToTheList() throws Exception {
        accessPoint.addNetwork("Home-W2", "pw-w2", true);
        onCardHotspot("UPS-WIFI-2", "AA:BB:CC:22:00:01", true, true);
        ConnectWifi1Activity list = networkList("wifi2@example.com");
        tapRow(list, R.id.wifiView, "Home-W2");
        WifiPasswordActivity password = go(list, WifiPasswordActivity.class);
        pressMenu(password, R.id.set_password);
        // With the password empty, Next only raises this alert and starts nothing.
        answerDialog(password.getString(R.string.input_password_alert));
        assertNull(shadowOf(password).peekNextStartedActivity());

        type(password, R.id.passwordEdit, "pw-wrong");
        pressMenu(password, R.id.set_password);
        ConnectWifi2Activity connect = go(password, ConnectWifi2Activity.class);
        // A wrong password sends the connect screen back to the list with FLAG_ACTIVITY_CLEAR_TOP,
        // so the earlier list is brought forward rather than stacked.
        Intent back = go(connect, ConnectWifi1Activity.class).getIntent();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals("pw-wrong", accessPoint.lastConfig.getString("password"));
        // No device is registered when the card could not connect.
        assertNull(cloud.device("UPS-WIFI-2"));
    }

    @Test
    public void hiddenNetworkNeedsNameAndThePasswordItsSecurityAsks() throws Exception {
        accessPoint.addNetwork("Hidden-W3", "pw-w3", false);
        onCardHotspot("UPS-WIFI-3", "AA:BB:CC:23:00:01", true, true);
        ConnectWifi1Activity list = networkList("wifi3@example.com");
        // A hidden network is reached through the others row, not a row of its own.
        tapRow(list, R.id.wifiView, list.getString(R.string.others_connect));
        WifiOthersActivity others = go(list, WifiOthersActivity.class);
        pressMenu(others, R.id.set_others);
        // With the name empty, Next raises this alert before anything else.
        answerDialog(others.getString(R.string.input_name_alert));
        type(others, R.id.nameEdit, "Hidden-W3");

        others.findViewById(R.id.securityLayout).performClick();
        SecurityActivity security = go(others, SecurityActivity.class);
        tapRow(security, R.id.securityView, "WPA2");
        // Picking a row finishes the security screen at once.
        assertTrue(security.isFinishing());
        // The form shows the chosen security once it is back in front.
        returnTo(others);
        assertEquals("WPA2", text(others, R.id.securityText));
        pressMenu(others, R.id.set_others);
        // With WPA2 chosen, the form now asks for a password.
        answerDialog(others.getString(R.string.input_password_alert));
        type(others, R.id.passwordEdit, "pw-w3");
        pressMenu(others, R.id.set_others);
        name(go(others, ConnectWifi2Activity.class), "Hidden UPS");

        // The config the card received carries the security and encryption numbers the form
        // derives from the WPA2 choice.
        assertEquals(2, accessPoint.lastConfig.getInt("security"));
        assertEquals(0, accessPoint.lastConfig.getInt("encryption"));
        assertEquals("Hidden UPS", cloud.device("UPS-WIFI-3").name);
    }

    @Test
    public void searchWaitsForLocationPermissionAndSetting() {
        // Neither location permission nor the location setting is on at first.
        onCardHotspot("UPS-WIFI-4", "AA:BB:CC:24:00:01", false, false);
        MainTabActivity tabs = dashboard("wifi4@example.com");
        QrAddTest.pickAdd(tabs, 1);
        SetUpActivity setUp = go(tabs, SetUpActivity.class);
        // The setup screen asks for location on opening; index 1 of the request is fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(setUp).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[1]);
        // Coarse granted but fine denied keeps the setup button gone, and no settings change is
        // requested.
        setUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Runs queued main-thread work before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, setUp.findViewById(R.id.settingButton).getVisibility());
        assertNull(shadowOf(setUp).getLastIntentSenderRequest());

        // The app is granted both permissions to match the all-granted result that follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        setUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With permission but location off, the app asks for a settings resolution through an
        // intent sender; sending it opens the location settings screen.
        waitFor("location settings", () -> shadowOf(setUp).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest resolution = shadowOf(setUp).getLastIntentSenderRequest();
        resolution.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(setUp.findViewById(R.id.settingButton).getVisibility() == View.VISIBLE);

        // Hotspot and location are now on, so reporting RESULT_OK for the settings request lets
        // the setup reach the card.
        onCardHotspot("UPS-WIFI-4", "AA:BB:CC:24:00:01", true, true);
        shadowOf(setUp).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        pressSetup(setUp);
        // Pauses setUp as leaving the screen would.
        lifecycle().callActivityOnPause(setUp);
    }
}
