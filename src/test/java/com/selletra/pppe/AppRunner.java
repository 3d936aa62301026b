package com.selletra.pppe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.standin.CloudServer;
import com.selletra.standin.DeviceApServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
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

    /** The screens that a test opened, closed after it as leaving the app would close them. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Left open, their receivers, timers and polls ran on into later tests: a "refreshDashboard"
     * reached every earlier test's dashboard, and their requests together overran the stand-in.
     * Then the session ends and the app's threads running at that moment are let finish (up to
     * 15 s in all): a device fetch still under way put the old account's devices in the next
     * test's session.
     */
    @After
    public void screensClosed() throws InterruptedException {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
        opened.clear();
        signedOut();
        long end = System.currentTimeMillis() + 15000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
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

    /** Waits for an alert dialog with the given message. */
    protected static AlertDialog alert(String message) {
        waitFor("alert " + message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message.equals(dialogMessage()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the app from its launcher activity. */
    protected static MainActivity launch() {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        opened.add(start);
        return start.get();
    }

    /** Signs in with e-mail and password from the app's start and returns the tab screen it opens. */
    protected static MainTabActivity signIn(String email, String password) {
        LoginActivity login = next(launch(), LoginActivity.class);
        submitSignIn(login, email, password);
        return next(login, MainTabActivity.class);
    }

    /** Types the e-mail and password on the sign-in screen and presses its sign-in button. */
    protected static void submitSignIn(LoginActivity login, String email, String password) {
        type(login, R.id.accountInput, email);
        type(login, R.id.passwordInput, password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Waits until the activity starts another one of the given class, then creates and shows it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        return open(from, expected).get();
    }

    /** As next(), but hands back the controller, so the test can take the screen through its lifecycle. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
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
        ActivityController<T> screen = Robolectric.buildActivity(expected, started[0]).setup();
        opened.add(screen);
        return screen;
    }

    /** The screen on top has finished: Android restarts the one below it. */
    protected static void backTo(Activity below) {
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(below);
    }

    /** The text of the text view with the id, in the view or on the screen. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Lays a list out and returns the text of the given view of each row, top to bottom. */
    protected static List<String> rows(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), textId));
        }
        return texts;
    }

    /** Lays the list out at the height its rows take, and returns it. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** Lays a two-per-row device list out and returns the name of each device slot it shows, row by row. */
    protected static List<String> deviceNames(RecyclerView list) {
        laidOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.deviceLayout1).getVisibility() == View.VISIBLE)
                names.add(text(row, R.id.deviceName1));
            if (row.findViewById(R.id.deviceLayout2).getVisibility() == View.VISIBLE)
                names.add(text(row, R.id.deviceName2));
        }
        return names;
    }

    /** The dashboard page of the tab screen. */
    protected static DashboardFragment dashboard(MainTabActivity tabs) {
        return (DashboardFragment) tabs.getSupportFragmentManager().findFragmentByTag("page0");
    }

    /** A UPS of the account with a paid period (an expired one offers no group entries). */
    protected static CloudServer.Device ups(String email, String sn, String name) {
        CloudServer.Device d = cloud.addDevice(email, sn, "UPS-1500", name);
        cloud.givePaidPeriod(sn, 30, 20);
        return d;
    }

    /** Presses the toolbar's first action (these screens add one each). */
    protected static void pressAction(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        waitFor("toolbar action", () -> toolbar.getMenu().size() > 0);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
    }

    /** Taps the menu button of the dashboard's first device and picks the item with the title. */
    protected static void rowMenu(Activity tabs, int title) {
        RecyclerView list = tabs.findViewById(R.id.deviceView);
        waitFor("device row", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.editImage1).performClick();
        pickItem(tabs.getString(title));
    }

    /** Picks the item with the given title in the popup menu last shown. */
    protected static void pickItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                popup.dismiss();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Picks the entry at the given position in the popup menu showing now. */
    protected static void choose(int position) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(position));
        // A tapped entry closes its menu; a menu left showing would be laid out in a later test.
        popup.dismiss();
    }

    /** Taps a filter (or a row that opens a menu) and picks the menu entry at the given position. */
    protected static void choose(View filter, int position) {
        filter.performClick();
        choose(position);
    }
}
