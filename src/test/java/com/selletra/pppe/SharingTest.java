/*
 * Covers sharing devices between accounts against the fake cloud: sending shares, the share limit,
 * stopping a share, and a recipient accepting, rejecting or removing shares. Each test seeds
 * accounts, reporting devices, plans and shares, then signs in. It waits until the session holds
 * every named device with normal status, then drives the dashboard row menu, the sharing screens
 * or swipe gestures. In the cloud a share's status is 0 when sent but not yet answered, 1 when
 * accepted and 2 when rejected. The tests read that JSON array back to check each outcome.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class SharingTest extends AppRunner {

    /** Accounts named after their e-mail: "fred1@share.test" is Fred Lee. */
    private static void accounts(String... emails) {
        for (String email : emails) {
            // The first name is the e-mail's first letter in capitals plus its next three
            // characters. Each e-mail therefore needs at least four characters and always yields a
            // four-letter name.
            cloud.addAccount(email, "Secret123", email.substring(0, 1).toUpperCase() + email.substring(1, 4), "Lee", "Taiwan", false);
        }
    }

    /** Signs in and waits until the web status has reached the given devices (each reporting normal). */
    static MainTabActivity signInWithStatus(String email, String... sns) {
        MainTabActivity tabs = signIn(email, "Secret123");
        // Passes only when every serial has a product in the session whose status is normal. An
        // empty list of serials passes at once.
        waitFor("device status", () -> {
            for (String sn : sns) {
                UserProfile d = LicenseSession.getProductsByName().get(sn);
                if (d == null || d.getStatus() != StatusLevel.normal) {
                    return false;
                }
            }
            return true;
        });
        return tabs;
    }

    /** Opens the settings tab and taps one of its rows. */
    static void tapSetting(MainTabActivity tabs, int row) {
        tabs.findViewById(R.id.settingTab).performClick();
        // The row is looked up inside the view of the fragment tagged "page3", which is the page
        // the settings tab shows.
        tabs.getSupportFragmentManager().findFragmentByTag("page3").getView().findViewById(row).performClick();
    }

    /** The list, once it shows rows. */
    static RecyclerView rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // The list fills after the screen opens, so it is returned only once a first row is laid
        // out.
        waitFor("rows", () -> list.getChildCount() > 0);
        return list;
    }

    /** Drags the row from its right edge to the left, as a finger does. */
    static void swipeLeft(RecyclerView list, int row) {
        View child = list.getChildAt(row);
        // The touch starts five pixels inside the row's right edge, halfway down the row.
        float y = child.getTop() + child.getHeight() / 2f, x = child.getRight() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, each step left by a tenth of the start x. From x = 1075 each
            // step is 107.5 px, and the tenth move lands at 0.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // Advances the main looper two seconds so the swipe's follow-up work has run before the
        // caller looks for a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The next activity the screen started. */
    static Intent started(Activity from) {
        // A one-element array lets the lambda keep the intent. getNextStartedActivity hands each
        // intent out only once, so it is stored when first seen.
        Intent[] next = new Intent[1];
        waitFor("started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static JSONObject share(String owner, int index) {
        try {
            return cloud.shares(owner).getJSONObject(index);
        } catch (Exception e) {
            // Turns JSON errors into an assertion failure, so callers, including wait conditions,
            // need not handle a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void sharesADeviceWithAnotherAccount() throws Exception {
        accounts("owen1@share.test", "fred1@share.test");
        cloud.addDevice("owen1@share.test", "SN-SHARE-1", "UPS-1500", "Lab UPS").report(0, "{\"BatCap\":90}");
        cloud.givePlan("owen1@share.test", "Plus", 30, 0, "SN-SHARE-1");
        MainTabActivity tabs = signInWithStatus("owen1@share.test", "SN-SHARE-1");

        rowMenu(tabs, R.string.share_device);
        ShareListActivity list = next(tabs, ShareListActivity.class);
        assertEquals("Lab UPS", text(list, R.id.deviceName));
        waitFor("empty share list", () -> list.findViewById(R.id.noShareLayout).getVisibility() == View.VISIBLE);
        pressAction(list);
        AddShareActivity add = next(list, AddShareActivity.class);
        type(add, R.id.accountInput, "fred1@share.test");
        pressAction(add);
        waitFor("share sent", add::isFinishing);

        JSONArray shares = cloud.shares("owen1@share.test");
        assertEquals(1, shares.length());
        // The share records Fred's first name and starts at status 0.
        assertEquals("Fred", shares.getJSONObject(0).getString("SharedFirstName"));
        assertEquals(0, shares.getJSONObject(0).getInt("status"));
    }

    @Test
    public void atMostThreeSharesThatWereNotRejected() throws Exception {
        accounts("owen2@share.test", "fred2@share.test", "gina2@share.test", "hank2@share.test", "ivan2@share.test");
        cloud.addDevice("owen2@share.test", "SN-SHARE-2", "UPS-1500", "Lab UPS").report(0, "{}");
        cloud.givePlan("owen2@share.test", "Plus", 30, 0, "SN-SHARE-2");
        // Statuses 0, 1 and 2: one pending, one accepted and one rejected share.
        cloud.addShare("owen2@share.test", "fred2@share.test", "SN-SHARE-2", 0);
        cloud.addShare("owen2@share.test", "gina2@share.test", "SN-SHARE-2", 1);
        cloud.addShare("owen2@share.test", "hank2@share.test", "SN-SHARE-2", 2);
        MainTabActivity tabs = signInWithStatus("owen2@share.test", "SN-SHARE-2");

        // Two open shares and a rejected one: a third may be added.
        rowMenu(tabs, R.string.share_device);
        ShareListActivity list = next(tabs, ShareListActivity.class);
        // The list counts every share, the rejected one included.
        waitFor("three shares", () -> list.shares.size() == 3);
        pressAction(list);
        AddShareActivity add = next(list, AddShareActivity.class);
        type(add, R.id.accountInput, "ivan2@share.test");
        pressAction(add);
        // The rejected share is left out of the limit of three, so this share is allowed.
        waitFor("share sent", add::isFinishing);

        // Now three are open: the list refuses a fourth.
        rowMenu(tabs, R.string.share_device);
        ShareListActivity full = next(tabs, ShareListActivity.class);
        // The statuses are now 0, 1, 2 and a new 0. Three shares are open, so the add action is
        // refused.
        waitFor("four shares", () -> full.shares.size() == 4);
        pressAction(full);
        waitFor("limit notice", () -> full.getString(R.string.share_limit_msg).equals(dialogMessage()));
        assertNull(shadowOf(full).getNextStartedActivity());
    }

    @Test
    public void sharingNeedsAPlanAboveAdvancedActivatedOnTheDevice() throws Exception {
        // A plan above "advanced" that does not cover this (paid) device: it cannot be shared.
        accounts("owen3@share.test", "fred3@share.test");
        cloud.addDevice("owen3@share.test", "SN-SHARE-3", "UPS-1500", "Lab UPS").report(0, "{}");
        cloud.givePaidPeriod("SN-SHARE-3", 30, 20);
        // The Plus plan is given without naming this device, so the plan is not active on it.
        cloud.givePlan("owen3@share.test", "Plus", 30, 0);
        MainTabActivity tabs = signInWithStatus("owen3@share.test", "SN-SHARE-3");
        rowMenu(tabs, R.string.share_device);
        // A notice appears in place of the share list, and no screen is started.
        waitFor("trial notice", () -> tabs.getString(R.string.share_trial_body).equals(dialogMessage()));
        assertNull(shadowOf(tabs).getNextStartedActivity());

        // The lowest plan: the share offers the upgrade, which opens the purchase screen.
        cloud.addDevice("fred3@share.test", "SN-SHARE-3B", "UPS-1500", "Desk UPS").report(0, "{}");
        // Fred has a paid period but no plan.
        cloud.givePaidPeriod("SN-SHARE-3B", 30, 20);
        LicenseSession.resetSession(tabs, true);
        MainTabActivity fred = signInWithStatus("fred3@share.test", "SN-SHARE-3B");
        rowMenu(fred, R.string.share_device);
        // Answering the upgrade prompt opens the purchase screen. Neither account gains a share.
        answerDialog(fred.getString(R.string.share_alert_body));
        assertEquals(PurchasePlanActivity.class.getName(), started(fred).getComponent().getClassName());
        assertEquals(0, cloud.shares("owen3@share.test").length() + cloud.shares("fred3@share.test").length());
    }

    @Test
    public void ownerSeesWhoADeviceIsSharedWithAndStopsASharing() throws Exception {
        accounts("owen4@share.test", "fred4@share.test", "gina4@share.test");
        cloud.addDevice("owen4@share.test", "SN-SHARE-4", "UPS-1500", "Lab UPS").report(0, "{}");
        cloud.givePlan("owen4@share.test", "Premium", 30, 0, "SN-SHARE-4");
        cloud.addShare("owen4@share.test", "fred4@share.test", "SN-SHARE-4", 1);
        cloud.addShare("owen4@share.test", "gina4@share.test", "SN-SHARE-4", 0);
        MainTabActivity tabs = signInWithStatus("owen4@share.test", "SN-SHARE-4");

        tapSetting(tabs, R.id.shareLayout);
        ShareDeviceActivity sharing = next(tabs, ShareDeviceActivity.class);
        RecyclerView mine = rows(sharing, R.id.toListView);
        assertEquals("Lab UPS", text(mine.getChildAt(0), R.id.deviceName));
        // The line joins the full names of all recipients with a comma and a space, accepted and
        // pending alike.
        waitFor("share users", () -> "Fred Lee, Gina Lee".equals(text(mine.getChildAt(0), R.id.shareUsers)));

        mine.getChildAt(0).findViewById(R.id.listLayout).performClick();
        ShareListActivity list = next(sharing, ShareListActivity.class);
        RecyclerView people = rows(list, R.id.listView);
        assertEquals(2, people.getChildCount());
        // Fred's share has status 1, so the accepted label follows his name.
        assertEquals("Fred Lee " + list.getString(R.string.accepted_share), ((TextView) people.getChildAt(0).findViewById(R.id.userName)).getText()
                + " " + ((TextView) people.getChildAt(0).findViewById(R.id.shareState)).getText());
        // Swiping Fred's row asks to stop that share. Answering removes it from the list and the
        // cloud, leaving Gina's share as index 0.
        swipeLeft(people, 0);
        answerDialog(list.getString(R.string.stop_share_msg));
        waitFor("one share left", () -> list.shares.size() == 1);
        assertEquals(1, cloud.shares("owen4@share.test").length());
        assertEquals("Gina", share("owen4@share.test", 0).optString("SharedFirstName"));
    }

    @Test
    public void recipientAcceptsAndRejectsSharesOnTheDashboard() throws Exception {
        accounts("owen5@share.test", "fred5@share.test");
        cloud.addDevice("owen5@share.test", "SN-SHARE-5A", "UPS-1500", "A UPS").report(0, "{}");
        cloud.addDevice("owen5@share.test", "SN-SHARE-5B", "UPS-1500", "B UPS").report(0, "{}");
        cloud.givePlan("owen5@share.test", "Plus", 30, 0, "SN-SHARE-5A", "SN-SHARE-5B");
        cloud.addShare("owen5@share.test", "fred5@share.test", "SN-SHARE-5A", 0);
        cloud.addShare("owen5@share.test", "fred5@share.test", "SN-SHARE-5B", 0);
        MainTabActivity tabs = signInWithStatus("fred5@share.test", "SN-SHARE-5A", "SN-SHARE-5B");

        // Each dashboard row here holds two devices: slot 1 for A and slot 2 for B.
        tabs.findViewById(R.id.shareAmount).performClick();
        RecyclerView list = rows(tabs, R.id.deviceView);
        waitFor("share offers", () -> list.getChildAt(0).findViewById(R.id.shareNotAcceptLayout1).getVisibility() == View.VISIBLE
                && list.getChildAt(0).findViewById(R.id.shareNotAcceptLayout2).getVisibility() == View.VISIBLE);
        // The dashboard relies on the answer's refresh broadcast to redraw.
        AtomicInteger refreshes = new AtomicInteger();
        LocalBroadcastManager.getInstance(tabs).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.incrementAndGet();
            }
        }, new IntentFilter("refreshDashboard"));
        // Rejecting B, which is share index 1, sets that share's status to 2 and empties slot 2.
        list.getChildAt(0).findViewById(R.id.shareRejectLayout2).performClick();
        waitFor("refresh after the rejection", () -> refreshes.get() > 0);
        waitFor("B UPS gone", () -> list.getChildAt(0).findViewById(R.id.deviceLayout2).getVisibility() != View.VISIBLE);
        assertEquals(2, share("owen5@share.test", 1).optInt("status"));
        // Accepting A sets its status to 1 and hides the pending offer while A stays in slot 1.
        list.getChildAt(0).findViewById(R.id.shareAcceptLayout1).performClick();
        waitFor("A accepted", () -> list.getChildAt(0).findViewById(R.id.shareNotAcceptLayout1).getVisibility() == View.GONE);
        assertEquals(1, share("owen5@share.test", 0).optInt("status"));
        assertEquals("A UPS", text(list.getChildAt(0), R.id.deviceName1));
    }

    @Test
    public void recipientAnswersAndRemovesSharesInTheSharingScreen() throws Exception {
        accounts("owen6@share.test", "fred6@share.test");
        cloud.addDevice("owen6@share.test", "SN-SHARE-6A", "UPS-1500", "A UPS").report(0, "{}");
        cloud.addDevice("owen6@share.test", "SN-SHARE-6B", "UPS-1500", "B UPS").report(0, "{}");
        cloud.givePlan("owen6@share.test", "Superb", 30, 0, "SN-SHARE-6A", "SN-SHARE-6B");
        cloud.addShare("owen6@share.test", "fred6@share.test", "SN-SHARE-6A", 1);
        cloud.addShare("owen6@share.test", "fred6@share.test", "SN-SHARE-6B", 0);
        cloud.givePlan("fred6@share.test", "Plus", 30, 0);
        MainTabActivity tabs = signInWithStatus("fred6@share.test", "SN-SHARE-6A", "SN-SHARE-6B");

        tapSetting(tabs, R.id.shareLayout);
        ShareDeviceActivity sharing = next(tabs, ShareDeviceActivity.class);
        sharing.findViewById(R.id.fromShareLayout).performClick();
        RecyclerView shared = rows(sharing, R.id.fromListView);
        waitFor("two shared devices", () -> shared.getChildCount() == 2);
        assertEquals("Owen Lee", text(shared.getChildAt(0), R.id.userName));
        // Row 0 is A, already accepted, so it has no accept controls. Row 1 is B, still pending.
        assertEquals(View.GONE, shared.getChildAt(0).findViewById(R.id.acceptLayout).getVisibility());
        assertEquals(View.VISIBLE, shared.getChildAt(1).findViewById(R.id.acceptLayout).getVisibility());

        shared.getChildAt(1).findViewById(R.id.shareRejectLayout).performClick();
        // Rejecting B marks it 2 in the cloud, removes its row and drops it from the session's
        // products.
        waitFor("B rejected", () -> share("owen6@share.test", 1).optInt("status") == 2 && shared.getChildCount() == 1);
        assertFalse(LicenseSession.getProductsByName().containsKey("SN-SHARE-6B"));

        // Removing the accepted A share, by swipe and then the dialog, empties the screen's shared
        // list. The cloud's share count for Owen drops from two to one.
        swipeLeft(shared, 0);
        answerDialog(sharing.getString(R.string.remove_share_msg));
        waitFor("A removed", () -> sharing.sharedDevices.isEmpty());
        assertEquals(1, cloud.shares("owen6@share.test").length());
    }
}
