/*
 * Covers buying plans through the billing client against the test cloud, the purchase history with
 * its order detail, and the accounts that hide purchase rows. BillingClient's listed products and
 * recorded purchases are static collections read across tests, so the After method empties both.
 * Helpers build store entries from JSON, open the account tab for a fresh account, press through
 * the dialog before the purchase screen, and open the Advanced plan's detail with one- and
 * two-year terms listed. A plan is added only when the store holds a purchase and the cloud has
 * recorded its token as accepted.
 */
package com.selletra.pppe;

import static com.selletra.pppe.PlansTest.account;
import static com.selletra.pppe.PlansTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

public class PurchaseTest extends AppRunner {

    @After
    public void storeEmptied() {
        // Without clearing, a product or purchase from one test would show up in the next.
        BillingClient.listedProducts.clear();
        BillingClient.recordedPurchases.clear();
    }

    static SkuDetails product(String sku, long micros) throws Exception {
        // Prices are in micros, so 99990000 is shown as $99.99.
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\"}");
    }

    /** An account with the given own devices, signed in on its account tab. */
    static MainTabActivity accountTab(String email, String... sns) {
        account(email, sns);
        MainTabActivity tabs = signIn(email, "Secret123");
        tabs.findViewById(R.id.accountTab).performClick();
        return tabs;
    }

    /** Presses "understand" on the dialog that leads to the purchase screen, and shows that screen. */
    static PurchasePlanActivity purchaseScreen(MainTabActivity tabs) {
        // The latest dialog is accepted only once it has the understand button, so an earlier
        // unrelated dialog is not pressed.
        waitFor("purchase dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.understandButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.understandButton).performClick();
        return next(tabs, PurchasePlanActivity.class);
    }

    /** Opens the Advanced plan's detail, where the store lists its one- and two-year terms. */
    static PlanDetailActivity advancedDetail(MainTabActivity tabs) throws Exception {
        // Two SKUs for one plan: the detail screen shows them as the one- and two-year terms,
        // while the list shows a single Advanced row at the first term's price.
        BillingClient.listedProducts.add(product("plan_2_advanced", 99990000));
        BillingClient.listedProducts.add(product("plan_2_advanced_year_2", 179990000));
        tabs.findViewById(R.id.planLayout).performClick();
        PurchasePlanActivity purchase = purchaseScreen(tabs);
        List<View> plans = loaded(purchase);
        assertEquals(1, plans.size());
        assertEquals("Advanced", text(plans.get(0), R.id.nameText));
        assertEquals("$99.99", text(plans.get(0), R.id.amountText));
        plans.get(0).findViewById(R.id.listLayout).performClick();
        return next(purchase, PlanDetailActivity.class);
    }

    static Purchase bought(String sku, String token) throws Exception {
        // Adding to recordedPurchases is what lets the store report this purchase to the app.
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", "signature-" + token);
        BillingClient.recordedPurchases.add(purchase);
        return purchase;
    }

    @Test
    public void buysAPlanOnlyWithAPurchaseTheServerAccepts() throws Exception {
        String me = "buy@example.com";
        PlanDetailActivity detail = advancedDetail(accountTab(me, "BY-1"));
        LinearLayout terms = detail.findViewById(R.id.purchaseLayout);
        assertEquals(2, terms.getChildCount());
        // The second term's label begins with 2, matching the two-year SKU.
        assertTrue(((TextView) terms.getChildAt(1)).getText().toString().startsWith("2 "));

        // With no recorded purchase, tapping a term shows no dialog and adds no plan; idling the
        // main looper lets pending work run before the check.
        terms.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogMessage());
        assertEquals(1, cloud.plans(me).length());

        // Both halves are needed: the store holds the purchase, and the cloud knows token-1 as 365
        // days at 99.99.
        bought("plan_2_advanced", "token-1");
        cloud.recordPurchase(me, "token-1", 365, 99.99);
        terms.getChildAt(0).performClick();
        answerDialog(detail.getString(R.string.purchase_success_msg));
        assertTrue(detail.isFinishing());
        // The store purchase is removed once the server accepts it, and the new plan appears
        // second with 365 remaining days.
        assertTrue(BillingClient.recordedPurchases.isEmpty());
        JSONArray plans = cloud.plans(me);
        assertEquals(2, plans.length());
        assertEquals("Advanced", plans.getJSONObject(1).getString("Package"));
        assertEquals(365, plans.getJSONObject(1).getInt("RemainDay"));
    }

    @Test
    public void storePurchaseTheServerRefusesStaysUnpaid() throws Exception {
        String me = "refused@example.com";
        PlanDetailActivity detail = advancedDetail(accountTab(me, "RF-1"));
        // This token is never recorded in the cloud, so the server refuses it: the progress bar is
        // hidden again, the purchase stays in the store and no plan is added.
        Purchase purchase = bought("plan_2_advanced", "token-2");
        ((LinearLayout) detail.findViewById(R.id.purchaseLayout)).getChildAt(0).performClick();
        answerDialog(detail.getString(R.string.purchase_fail_msg));
        assertEquals(View.GONE, detail.findViewById(R.id.progressBar).getVisibility());
        assertTrue(BillingClient.recordedPurchases.contains(purchase));
        assertEquals(1, cloud.plans(me).length());
    }

    @Test
    public void showsPurchaseHistoryAndOrderDetail() throws Exception {
        String me = "history@example.com";
        MainTabActivity tabs = accountTab(me);
        tabs.findViewById(R.id.historyLayout).performClick();
        PurchaseHistoryActivity empty = next(tabs, PurchaseHistoryActivity.class);
        // The empty state is awaited before closing, and the history screen is opened anew after
        // the plan is given.
        waitFor("no orders", () -> empty.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
        empty.finish();

        // A plan given for 365 days at 49.99 yields one order dated today and priced $49.99.
        cloud.givePlan(me, "Plus", 365, 49.99);
        tabs.findViewById(R.id.historyLayout).performClick();
        PurchaseHistoryActivity history = next(tabs, PurchaseHistoryActivity.class);
        List<View> orders = loaded(history);
        assertEquals(1, orders.size());
        // Today's date goes through the app's own date format so the text matches exactly.
        String today = PowerPanelUtils.dateFormat.format(new Date());
        assertEquals("Plus", text(orders.get(0), R.id.typeText));
        assertEquals("$49.99", text(orders.get(0), R.id.priceText));
        assertEquals(today, text(orders.get(0), R.id.dateText));

        orders.get(0).findViewById(R.id.listLayout).performClick();
        OrderDetailActivity order = next(history, OrderDetailActivity.class);
        assertEquals("Plus", ((Toolbar) order.findViewById(R.id.my_toolbar)).getTitle().toString());
        assertEquals("USD $49.99", text(order, R.id.priceText));
        assertTrue(text(order, R.id.orderId).startsWith("GPA."));
        List<View> rows = loaded(order);
        assertEquals(5, rows.size());
        assertEquals(order.getString(R.string.plan_plan), text(rows.get(1), R.id.labelText));
        assertEquals("Plus", text(rows.get(1), R.id.valueText));
        // Row 3 joins the years, a translated word and the day count: for 365 days it reads "1 ",
        // the year text, " (365", the days text and ")".
        assertEquals("1 " + order.getString(R.string.year_extend) + " (365" + order.getString(R.string.days_order) + ")", text(rows.get(3), R.id.valueText));
        assertEquals(today, text(rows.get(4), R.id.valueText));
    }

    @Test
    public void buyingAPlanAsksForADeviceFirstAndMspRegionsHidePurchases() throws Exception {
        MainTabActivity tabs = accountTab("buyer@example.com");
        tabs.findViewById(R.id.planLayout).performClick();
        // An account without devices gets the add-device alert first; answering it still leads on
        // to the purchase dialog.
        answerDialog(tabs.getString(R.string.add_device_purchase_alert));
        purchaseScreen(tabs);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.purchaseTop).getVisibility());

        // Region 14 is marked true in the cloud's region map and given to the new account, whose
        // account tab must hide the purchase and settings rows but keep history.
        cloud.regions.put(14, true);
        cloud.addAccount("msp@example.com", "Secret123", "Mo", "Msp", "Taiwan", false).regionId = 14;
        // The first account's session is reset before the second signs in.
        LicenseSession.resetSession(tabs, true);
        MainTabActivity msp = signIn("msp@example.com", "Secret123");
        msp.findViewById(R.id.accountTab).performClick();
        waitFor("purchase rows hidden", () -> msp.findViewById(R.id.purchaseTop).getVisibility() == View.GONE);
        assertEquals(View.GONE, msp.findViewById(R.id.settingLayout).getVisibility());
        assertEquals(View.GONE, msp.findViewById(R.id.settingLine).getVisibility());
        assertEquals(View.VISIBLE, msp.findViewById(R.id.historyLayout).getVisibility());
    }
}
