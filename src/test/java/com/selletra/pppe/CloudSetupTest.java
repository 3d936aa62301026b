/*
 * Walks the add-device flow for a cloud connector joining an open Wi-Fi network, from the card's
 * hotspot through network choice to naming, using the WifiSetupTest and QrAddTest helpers. It then
 * checks the configuration sent to the access point and the name stored in the fake cloud and in
 * the session.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selletra.powerpanellibrary.model.LicenseSession;

import org.junit.Test;

public class CloudSetupTest extends AppRunner {

    @Test
    public void setsUpCloudConnectorOnAnOpenNetworkAndNamesItsUps() throws Exception {
        accessPoint.addNetwork("Open-C1", null, true);
        WifiSetupTest.onCardHotspot("UPS-CLOUD-1", "AA:BB:CC:31:00:01", true, true);
        MainTabActivity tabs = WifiSetupTest.dashboard("cloud1@example.com");
        QrAddTest.pickAdd(tabs, 4);
        CloudSetUpActivity setUp = WifiSetupTest.go(tabs, CloudSetUpActivity.class);
        WifiSetupTest.pressSetup(setUp);
        CloudConnectWifi1Activity list = WifiSetupTest.go(setUp, CloudConnectWifi1Activity.class);
        WifiSetupTest.tapRow(list, R.id.wifiView, "Open-C1");
        CloudConnectWifi2Activity connect = WifiSetupTest.go(list, CloudConnectWifi2Activity.class);
        WifiSetupTest.name(connect, "Cloud UPS");

        assertEquals("Open-C1", accessPoint.lastConfig.getString("ssid"));
        // An open network sends no password key at all, rather than an empty one.
        assertFalse(accessPoint.lastConfig.has("password"));
        // The session's product for the serial reports the new name through getEmail.
        assertEquals("Cloud UPS", cloud.device("UPS-CLOUD-1").name);
        assertEquals("Cloud UPS", LicenseSession.getProductsByName().get("UPS-CLOUD-1").getEmail());
    }
}
