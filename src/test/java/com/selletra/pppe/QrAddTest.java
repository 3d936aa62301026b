package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.selletra.powerpanellibrary.model.LicenseSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class QrAddTest extends AppRunner {
    /**
     * Twenty characters. Tests build bad codes from it by dropping its first character or by
     * turning its 'a' into 'b'.
     */
    private static final String KEY = "abcdefghij0123456789";

    /** Opens the dashboard's add menu and picks an entry: 1 Wi-Fi setup, 2 card QR, 3 UPS QR. */
    static void pickAdd(MainTabActivity tabs, int which) {
        Menu menu = ((Toolbar) tabs.findViewById(R.id.my_toolbar)).getMenu();
        // The toolbar menu is filled after the activity starts, so the titles are searched only
        // once it holds more than one item.
        waitFor("add menu", () -> menu.size() > 1);
        for (int i = 0; i < menu.size(); i++) {
            // Every item titled "add" is invoked, and its dialog list is then clicked at position
            // which, with the same value passed as the row id.
            if ("add".contentEquals(menu.getItem(i).getTitle())) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    /** The camera decodes a QR code: its text reaches the scanner through zxing's own callback. */
    static void scan(QRScannerActivity scanner, String text) {
        DecoratedBarcodeView view = scanner.findViewById(R.id.qr_scanner_view);
        // Reads zxing's private callback field by reflection, so the result goes through the same
        // handler a real camera frame reaches.
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        // Only the text and the QR format are set: no raw bytes, result points or source image.
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    /** Scans a well-formed code and confirms adding the card it names. */
    static void scanAndAdd(QRScannerActivity scanner, String text) {
        scan(scanner, text);
        // Only the dialog's fixed ending is awaited, so callers need not spell out the MAC and
        // code lines above it.
        waitFor("confirmation", () -> dialogMessage() != null && dialogMessage().endsWith("Add this device?"));
        answerDialog(dialogMessage());
    }

    static QRScannerActivity scanner(String email, int which) {
        cloud.addAccount(email, "Secret123", "Quinn", "Ray", "Taiwan", false);
        // Camera permission is granted on the application shadow before sign-in, so it is already
        // held when the scanner opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainTabActivity tabs = signIn(email, "Secret123");
        pickAdd(tabs, which);
        return next(tabs, QRScannerActivity.class);
    }

    static String shown(QRAddResultActivity result) {
        // Joins both message lines with one space, which is the text the result assertions compare
        // against.
        return ((TextView) result.findViewById(R.id.msgText1)).getText() + " " + ((TextView) result.findViewById(R.id.msgText2)).getText();
    }

    @Test
    public void addsCardByQrAndNamesItsUps() {
        // The UPS has no owner. The card registered next has type 2, matching menu entry 2, and is
        // bound to this UPS.
        cloud.addDevice(null, "UPS-QR-1", "OR1500", "");
        cloud.registerCard("00:11:22:A8:00:01", KEY, 2, "UPS-QR-1");
        QRScannerActivity scanner = scanner("qr1@example.com", 2);
        scan(scanner, "rmc://001122A80001/" + KEY);
        // The digits 001122A80001 come back as the colon-separated MAC 00:11:22:A8:00:01.
        answerDialog("MAC address: 00:11:22:A8:00:01\nSecurity code: " + KEY + "\nAdd this device?");
        QRAddNameActivity name = next(scanner, QRAddNameActivity.class);
        type(name, R.id.nameEdit, "Rack UPS");
        name.findViewById(R.id.confirmButton).performClick();
        next(name, MainTabActivity.class);
        assertEquals("Rack UPS", cloud.device("UPS-QR-1").name);
        // The tab screen's dashboard refills the session's devices on a worker thread.
        waitFor("the UPS in the session", () -> LicenseSession.getProductsByName().get("UPS-QR-1") != null);
        assertEquals("Rack UPS", LicenseSession.getProductsByName().get("UPS-QR-1").getEmail());
    }

    @Test
    public void badCodesShowTheirMessages() {
        cloud.registerCard("00:11:22:A8:00:02", KEY, 2, null);
        cloud.registerCard("00:11:22:A8:00:03", KEY, 3, null);
        QRScannerActivity scanner = scanner("qr2@example.com", 2);
        // Wrong scheme and no code part: the code is refused with the generic failure message
        // before any confirmation appears.
        scan(scanner, "https://example.com/001122A80002");
        answerDialog(scanner.getString(R.string.qr_fail_msg));
        // A 19-character code gets the same refusal, so the code's form is checked before the
        // cloud is asked.
        scan(scanner, "rmc://001122A80002/" + KEY.substring(1));
        answerDialog(scanner.getString(R.string.qr_fail_msg));
        // The code has the same length with its leading 'a' turned into 'b'. It passes the form
        // check and is confirmed, but the cloud refuses the add.
        scanAndAdd(scanner, "rmc://001122A80002/" + KEY.replace('a', 'b'));
        answerDialog("Could not add RCCARD100. Please try again.");
        // This card was registered with type 3 but is scanned from menu entry 2, so the app
        // reports a mismatch.
        scanAndAdd(scanner, "rmc://001122A80003/" + KEY);
        answerDialog("This QR code does not match RCCARD100.");
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void cardsWithoutUpsOrAlreadyBoundShowTheResult() {
        cloud.registerCard("00:11:22:A8:00:04", KEY, 3, null);
        QRScannerActivity scanner = scanner("qr3@example.com", 3);
        // A type-3 card without a UPS, scanned from entry 3: the first add shows the result screen
        // saying no UPS came with it.
        scanAndAdd(scanner, "rmc://001122A80004/" + KEY);
        QRAddResultActivity result = next(scanner, QRAddResultActivity.class);
        assertEquals("RCCARD100EMB was added without a UPS. Connect a UPS to the card to monitor it.", shown(result));
        result.findViewById(R.id.okButton).performClick();

        MainTabActivity tabs = next(result, MainTabActivity.class);
        pickAdd(tabs, 3);
        scanner = next(tabs, QRScannerActivity.class);
        scanAndAdd(scanner, "rmc://001122A80004/" + KEY);
        assertEquals("RCCARD100EMB was added. Connect a UPS to the card to monitor it.", shown(next(scanner, QRAddResultActivity.class)));

        // Clears the session so that a second account signs in and finds the card already bound
        // elsewhere.
        LicenseSession.resetSession(RuntimeEnvironment.getApplication(), true);
        scanner = scanner("qr3b@example.com", 3);
        scanAndAdd(scanner, "rmc://001122A80004/" + KEY);
        assertEquals("RCCARD100EMB is already added to another account. Ask the owner to remove it first.",
                shown(next(scanner, QRAddResultActivity.class)));
    }

    @Test
    public void nameIsCheckedAndARefusalKeepsTheScreen() {
        cloud.addAccount("qr4owner@example.com", "Secret123", "Olga", "Orr", "Taiwan", false);
        cloud.addDevice("qr4owner@example.com", "UPS-QR-4", "OR1500", "Owner's UPS");
        cloud.registerCard("00:11:22:A8:00:05", KEY, 2, "UPS-QR-4");
        QRScannerActivity scanner = scanner("qr4@example.com", 2);
        scanAndAdd(scanner, "rmc://001122A80005/" + KEY);
        QRAddNameActivity name = next(scanner, QRAddNameActivity.class);
        // A name of only spaces counts as empty and raises the input alert.
        type(name, R.id.nameEdit, "   ");
        name.findViewById(R.id.confirmButton).performClick();
        answerDialog(name.getString(R.string.input_name_alert));

        // This UPS belongs to another account, so naming fails: the cloud keeps the old name and
        // the naming screen stays open.
        type(name, R.id.nameEdit, "Taken UPS");
        name.findViewById(R.id.confirmButton).performClick();
        answerDialog(name.getString(R.string.add_fail_msg));
        assertEquals("Owner's UPS", cloud.device("UPS-QR-4").name);
        assertNull(shadowOf(name).getNextStartedActivity());
    }
}
