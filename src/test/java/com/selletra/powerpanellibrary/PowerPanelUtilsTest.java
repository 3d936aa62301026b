/*
 * Checks the library's static parsers and request-signing helpers against hand-built service
 * replies, reading their effect from the static LicenseSession and from the model objects the test
 * puts there. Most replies carry a JSON array serialized as a string inside msg.body (or
 * msg.data), so the literals escape their quotes twice. Since LicenseSession is shared, each test
 * relies on AppRunner resetting the session before it, and within a test later checks see what
 * earlier calls left behind.
 */
package com.selletra.powerpanellibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LicenseState;
import com.selletra.powerpanellibrary.model.LoginProvider;
import com.selletra.powerpanellibrary.model.PlanLevel;
import com.selletra.powerpanellibrary.model.TrialState;
import com.selletra.powerpanellibrary.model.UserProfile;
import com.selletra.pppe.AppRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PowerPanelUtilsTest extends AppRunner {

    @Test
    public void signsPasswordsWithMd5AndHmac() {
        // RFC 4231, test case 2
        assertEquals("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea250554"
                        + "9758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737",
                PowerPanelUtils.hmacSha512Hex("what do ya want for nothing?", "Jefe"));
        // The expected signature is built with the same helper that the first assertion already
        // checked against a known answer, upper-cased, so a mismatch below points at signRequest
        // rather than at the HMAC itself.
        String hmac = PowerPanelUtils.hmacSha512Hex("password", "HMAC_KEY_PLACEHOLDER").toUpperCase();
        // With false, signRequest returns only the upper-case HMAC of the text.
        assertEquals(hmac, PowerPanelUtils.signRequest("password", false));
        // With true, a fixed 32-hex-digit upper-case value is put in front of the same HMAC, so
        // the result is 160 hex digits long.
        assertEquals("5F9706BFAF87B74CDA08AE7B830DC6D0" + hmac, PowerPanelUtils.signRequest("password", true));
    }

    @Test
    public void comparesVersionsPartByPartAsNumbers() {
        // The last token is static state; isAfter compares its argument against it.
        TrialState.setLastToken("1.9");
        // Parts are compared as numbers, not as text: 10 > 9, so "1.10" is later than "1.9" even
        // though "1.10" sorts before "1.9" as a string.
        assertTrue(TrialState.isAfter("1.10"));
        assertTrue(TrialState.isAfter("2.0"));
        assertFalse(TrialState.isAfter("1.9"));
        // A longer version is not later just for having more parts: 8 < 9 decides at the second
        // part.
        assertFalse(TrialState.isAfter("1.8.9"));
        TrialState.setLastToken("1.10");
        assertFalse(TrialState.isAfter("1.9"));
        // A null version is never later.
        assertFalse(TrialState.isAfter(null));
    }

    @Test
    public void parsesPlansKeepingThemOnFailureAndSkippingExpiredOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // The first plan has Status 1 and 200 days left; the second has Status 2 and 0 days left.
        // UsingDevices is itself a JSON array inside a string.
        String plans = "{\"result\":true,\"msg\":{\"body\":\"["
                + "{\\\"Id\\\":1,\\\"Package\\\":\\\"Premium\\\",\\\"PlanName\\\":\\\"Office\\\",\\\"Status\\\":1,\\\"UsingDevices\\\":\\\"[7,8]\\\",\\\"Level\\\":30,\\\"NodeTotal\\\":50,\\\"RemainDay\\\":200},"
                + "{\\\"Id\\\":2,\\\"Package\\\":\\\"Plus\\\",\\\"PlanName\\\":\\\"Old\\\",\\\"Status\\\":2,\\\"UsingDevices\\\":\\\"[]\\\",\\\"Level\\\":25,\\\"NodeTotal\\\":20,\\\"RemainDay\\\":0}]\"}}";
        assertTrue(PowerPanelUtils.parsePlans(plans, context));
        // Only plan 1 is stored, so the second plan is dropped while parsing still reports
        // success.
        assertEquals(Collections.singleton(1), LicenseSession.getPlanDetailsById().keySet());
        assertEquals(LicenseState.using, LicenseSession.getPlanDetailsById().get(1).getQuota());
        // The "[7,8]" string is parsed into a list of integers.
        assertEquals(java.util.Arrays.asList(7, 8), LicenseSession.getPlanDetailsById().get(1).getSupportedRegions());
        // The package type comes from the kept plan's "Premium" package.
        assertEquals(PlanLevel.premium, LicenseSession.getPackageType());

        // A reply with result false returns false and leaves the plans from the previous call in
        // place rather than clearing them.
        assertFalse(PowerPanelUtils.parsePlans("{\"result\":false}", context));
        assertEquals(1, LicenseSession.getPlanDetailsById().size());
    }

    @Test
    public void parsesFirmwareListAndCardInfoOnlyForCardModels() {
        // The second entry has no Version and is left out, yet the call still returns true.
        assertTrue(PowerPanelUtils.parseDeviceList("{\"result\":true,\"msg\":{\"body\":\"["
                + "{\\\"Id\\\":3,\\\"DeviceType\\\":2,\\\"Version\\\":\\\"1.10\\\",\\\"RegionCode\\\":1},"
                + "{\\\"Id\\\":4,\\\"DeviceType\\\":2}]\"}}"));
        assertEquals(1, LicenseSession.getRangeSettings().size());
        assertEquals("1.10", LicenseSession.getRangeSettings().get(0).getVersion());

        UserProfile card = new UserProfile();
        UserProfile ups = new UserProfile();
        // A priority is set beforehand so the test can show that a card-less model has it cleared,
        // not just left alone.
        ups.setPriority(5);
        LicenseSession.getProductsById().put(11, card);
        LicenseSession.getProductsById().put(12, ups);
        // Replies are matched to products by dcode: 11 and 12 refer to the two objects put in the
        // map above.
        assertTrue(PowerPanelUtils.parseCardInfo("{\"result\":true,\"msg\":{\"body\":\"["
                + "{\\\"dcode\\\":11,\\\"CardType\\\":4,\\\"CardDcode\\\":90,\\\"CardFWVersion\\\":\\\"2.1\\\"},"
                + "{\\\"dcode\\\":12,\\\"CardType\\\":0,\\\"CardDcode\\\":91,\\\"CardFWVersion\\\":\\\"2.2\\\"}]\"}}"));
        // CardType 4 counts as a card: its CardDcode becomes the priority and its firmware version
        // the note.
        assertEquals(Integer.valueOf(90), card.getPriority());
        assertEquals("2.1", card.getNote());
        // CardType 0 clears both fields, even the priority set earlier.
        assertNull(ups.getPriority());
        assertNull(ups.getNote());
    }

    @Test
    public void parsesLevelColoursAccountsAndModulesLeavingOutWhatTheyCannotRead() {
        // Colours are read from msg.data, not msg.body. An entry whose colour cannot be parsed is
        // dropped, not stored with a default.
        assertTrue(PowerPanelUtils.parseLevelColors("{\"result\":true,\"msg\":{\"data\":\"["
                + "{\\\"Level\\\":2,\\\"LevelCode\\\":\\\"2\\\",\\\"ColorCode\\\":\\\"#ff0000\\\"},"
                + "{\\\"Level\\\":1,\\\"LevelCode\\\":\\\"1\\\",\\\"ColorCode\\\":\\\"no colour\\\"}]\"}}"));
        // Entries are keyed by LevelCode as a string.
        assertEquals(Collections.singleton("2"), LicenseSession.getPriceTiersByKey().keySet());
        // The parsed colour int is stored in the min-quantity field; "#ff0000" equals Color.RED.
        assertEquals(Color.RED, (int) LicenseSession.getPriceTiersByKey().get("2").getMinQuantity());

        // Platform holds a LoginProvider ordinal; 9 is out of range, so that account is skipped.
        assertTrue(PowerPanelUtils.parseAccounts("[{\"Id\":1,\"PId\":\"g-1\",\"Platform\":" + LoginProvider.google.ordinal()
                + ",\"Email\":\"a@example.com\"},{\"Id\":2,\"PId\":\"x\",\"Platform\":9,\"Email\":\"b@example.com\"}]"));
        assertEquals(1, LicenseSession.getUserAccounts().size());
        assertEquals(LoginProvider.google, LicenseSession.getUserAccounts().get(0).getProvider());
        // A JSON object instead of an array still returns true but empties the account list.
        assertTrue(PowerPanelUtils.parseAccounts("{}"));
        assertTrue(LicenseSession.getUserAccounts().isEmpty());

        // Here body is an object whose Modules field holds the array as a string.
        assertTrue(PowerPanelUtils.parseModules("{\"result\":true,\"msg\":{\"body\":{\"Modules\":\"["
                + "{\\\"Module\\\":\\\"Battery Test\\\",\\\"Value\\\":\\\"1\\\"},{\\\"Module\\\":\\\"Firmware Update\\\",\\\"Value\\\":\\\"1\\\"},"
                + "{\\\"Module\\\":\\\"Global Map\\\",\\\"Value\\\":\\\"true\\\"}]\"}}}"));
        assertTrue(LicenseSession.isLicensed());
        assertTrue(LicenseSession.isVerified());
        assertFalse(LicenseSession.isTrialActive());
    }

    @Test
    public void appliesDeviceStatusWithAnEmptyEventList() throws Exception {
        UserProfile device = new UserProfile();
        device.setDisplayName("SN-STATUS");
        device.getDeviceIds().add(3);
        LicenseSession.getProductsByName().put("SN-STATUS", device);
        Map<String, JSONObject> status = new HashMap<>();
        // The device is found by its display name. An empty event string must still parse, and it
        // clears the device ids.
        status.put("SN-STATUS", new JSONObject("{\"device_status\":1,\"event\":\"\",\"isExpired\":true,\"canTrial\":true,\"trial_remainday\":12}"));
        PowerPanelUtils.applyDeviceStatusMap(status);
        assertTrue(device.getDeviceIds().isEmpty());
        assertTrue(device.isActive());
        assertTrue(device.isVerified());
        // trial_remainday ends up as the device's maximum device count.
        assertEquals(Integer.valueOf(12), device.getMaxDevices());
    }
}
