package com.selletra.pppe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.standin.CloudServer;
import com.selletra.standin.DeviceApServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Starts the cloud and access-point stand-ins once, points the app's settings at them, and drives
 * the app's own screens from its start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {
    protected static final CloudServer cloud = new CloudServer();
    protected static final DeviceApServer accessPoint = new DeviceApServer(cloud, "AP0001", "CARD-1", "AA:BB:CC:DD:EE:01");

    static {
        try {
            cloud.start();
            accessPoint.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("pppe.api.url", cloud.url());
        System.setProperty("pppe.device.url", accessPoint.url());
    }

    /** Runs before the first test's Application is created, so the app never reaches the code's own hosts. */
    @BeforeClass
    public static void standInsStarted() {
    }

    /** Each test starts signed out, as a fresh install would. */
    @Before
    public void signedOut() {
        LicenseSession.resetSession(RuntimeEnvironment.getApplication(), true);
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The message of the alert dialog showing now, or null when none shows. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message == null ? null : message.getText().toString();
    }

    /** Waits until an alert dialog shows the message, then presses its positive button (OK, confirm). */
    protected static void answerDialog(String message) {
        waitFor("dialog \"" + message + "\"", () -> message.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher activity. */
    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Signs in with e-mail and password from the app's start and returns the tab screen it opens. */
    protected static MainTabActivity signIn(String email, String password) {
        LoginActivity login = next(launch(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.accountInput)).setText(email);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return next(login, MainTabActivity.class);
    }

    /** Waits until the activity starts another one of the given class, then creates and shows it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && !expected.getName().equals(intent.getComponent().getClassName())) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        assertNotNull(started[0]);
        return (T) Robolectric.buildActivity(expected, started[0]).setup().get();
    }
}
