/*
 * onCreate takes the plan from LicenseSession's plan map, wires a BillingManager whose listener
 * carries a successful purchase into checkReceipt, and calls showPlan to build the feature list
 * and one button per active term. A button stores its product in pendingSku before opening the
 * store, so the worker thread in checkReceipt can read the price. The server's answer then decides
 * between consuming the purchase, whose completion shows the success dialog, and showing a failure
 * alert. The paused flag, kept by onStart and onStop, tells that alert whether the screen is
 * started.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.BillingManager;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PlanDetails;
import com.selletra.powerpanellibrary.model.PlanFeature;
import com.selletra.powerpanellibrary.model.PurchaseRecord;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

/**
 * PlanDetailActivity: shows one plan of PurchasePlanActivity (int extra "id" = plan id) with all
 * its features and add-ons, and buys one of its terms through Play Billing. A purchase is sent to
 * the server's receipt check (request 48) and is consumed only once the server accepts it.
 */
public class PlanDetailActivity extends AppCompatActivity {

    private Toolbar                     toolbar;
    private LinearLayout                purchaseLayout;
    private RecyclerView                listView;
    private ProgressBar                 progressBar;
    private BroadcastReceiver           alertReceiver;
    private BillingManager              billingManager;
    private PlanDetails                 plan;
    /**
     * The product of the last purchase flow opened; its price is sent with the receipt.
     */
    private SkuDetails                  pendingSku;
    private boolean                     paused = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Show the plan's features and one purchase button per active term
     */
    private void showPlan() {
        // Copied so that appending the add-ons leaves the plan's own feature list unchanged;
        // features come first and add-ons after.
        List<PlanFeature> features = new ArrayList<>(plan.getFeatures());
        features.addAll(plan.getAddOns());
        listView.setAdapter(new PurchaseDetailAdapter(features, this, 2));
        listView.setLayoutManager(new LinearLayoutManager(this));

        // Records that are not active get no button, so a plan whose terms are all inactive shows
        // its features with nothing to buy.
        for (PurchaseRecord record : plan.getPurchases()) {
            if (!record.isActive()) {
                continue;
            }
            final SkuDetails skuDetails = record.getSkuDetails();
            // Plan keys come in groups of 4: the first group is 1 year, the next 2 years, then 3.
            int years = PowerPanelUtils.planKeys.indexOf(skuDetails.getSku()) / 4 + 1;
            // Example for the year count above: a SKU at index 5 gives 5 / 4 + 1 = 2, and a SKU
            // missing from planKeys gives -1 / 4 + 1, which integer division makes 1.
            String amount = "";
            // With no currency code, the price is shown without a symbol.
            if (skuDetails.getPriceCurrencyCode() != null) {
                amount = Currency.getInstance(skuDetails.getPriceCurrencyCode()).getSymbol();
            }
            // Prices come in millionths of the currency unit, so 4990000 micros become 4.99 before
            // formatting.
            amount += PowerPanelUtils.decimalFormat.format(((double) skuDetails.getPriceAmountMicros()) / 1000000);

            TextView button = new TextView(this);
            button.setText(years + " " + getResources().getString(R.string.year_extend) + "  " + amount);
            button.setTextColor(Color.WHITE);
            // This padding and the bottom margin below are raw pixels, not dp.
            button.setPadding(30, 30, 30, 30);
            button.setBackgroundResource(R.drawable.corner_radius_10);
            ((GradientDrawable) button.getBackground().mutate()).setColor(getResources().getColor(R.color.pppeRed));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 20);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the last tapped term is remembered; checkReceipt sends its price for
                    // every purchase that arrives afterwards.
                    pendingSku = skuDetails;
                    billingManager.initiatePurchaseFlow(skuDetails);
                }
            });
            purchaseLayout.addView(button, params);
        }
    }

    /**
     * Sends the purchase to the server's receipt check (request 48) on a worker thread. Accepted:
     * the purchase is consumed. Refused: an alert, and the purchase stays with the store.
     */
    private void checkReceipt(final Purchase purchase) {
        // Shown on the calling UI thread before the worker starts; it stays up until the refusal
        // path or onConsumeFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                // Without an OTP code or a remembered product, no request is made and the purchase
                // is handled as refused.
                if (!LicenseSession.getOtpCode().isEmpty() && pendingSku != null) {
                    List<String> params = new ArrayList<>();
                    // Request 48's parameters, in order: the plan id, the purchase's original
                    // JSON, the signature as the text fragment ,"Signature":"…", and the price in
                    // currency units.
                    params.add(Integer.toString(plan.getPlanId()));
                    params.add(purchase.getOriginalJson());
                    params.add(",\"Signature\":\"" + purchase.getSignature() + "\"");
                    params.add(Double.toString(((double) pendingSku.getPriceAmountMicros()) / 1000000));
                    String response = new ApiClient(PlanDetailActivity.this).requestApi(48, params);
                    try {
                        JSONObject json = new JSONObject(response);
                        // A response that is not JSON, lacks "result" or has it null counts as
                        // false.
                        result = !json.isNull("result") && json.getBoolean("result");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                if (result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted back to the UI thread; the progress bar stays on until
                            // onConsumeFinished clears it.
                            billingManager.consumeAsync(purchase.getPurchaseToken());
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    // Called from the worker thread; !paused tells the alert whether the screen
                    // was between onStart and onStop when the check ended.
                    PowerPanelUtils.showAlert(PlanDetailActivity.this, PlanDetailActivity.this, getResources().getString(R.string.purchase_fail_msg), !paused);
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_detail);

        // A missing extra defaults to id 0; an id with no entry leaves plan null, which gives an
        // empty title and no features or buttons.
        plan = LicenseSession.getPlanDetailsByCode().get(getIntent().getIntExtra("id", 0));

        // Setup toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(plan != null ? plan.getDescription() : "");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        //  Set objects
        progressBar = findViewById(R.id.progressBar);
        purchaseLayout = findViewById(R.id.purchaseLayout);
        listView = findViewById(R.id.listView);

        // Built even when plan is null; its constructor starts the billing connection at once.
        billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // A cancelled or failed flow leaves the plan unpaid and the screen as it is.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Each purchase starts its own receipt thread, and all of them read the same
                    // pendingSku.
                    for (Purchase purchase : purchases) {
                        checkReceipt(purchase);
                    }
                }
            }

            @Override
            public void onConsumeFinished(String purchaseToken, int responseCode) {
                // The server has already accepted the receipt, so the plan is bought either way.
                progressBar.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(PlanDetailActivity.this);
                builder.setMessage(getResources().getString(R.string.purchase_success_msg)).setTitle(getResources().getString(R.string.success_alert));
                builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK closes this screen through onBackPressed.
                        onBackPressed();
                    }
                });
                Dialog dialog = builder.create();
                // A tap outside does not dismiss the dialog, so the success message is not lost by
                // accident.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            @Override
            public void onBillingClientSetupFinished() {
                // The plan's SKU details were already attached by PurchasePlanActivity.
            }
        });

        if (plan != null) {
            showPlan();
        }

        //  Set receivers
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set on stop, so an alert from a receipt check that ends while the screen is hidden is
        // told so.
        paused = true;

        //  Remove broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared again on start, along with registering the alert receiver, which listens only
        // while the screen is started.
        paused = false;

        //  Add broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
