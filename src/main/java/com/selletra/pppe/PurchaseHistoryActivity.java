/*
 * Shows the user's purchase history as a list. Each time the activity starts, two background
 * threads call the server: one parses order records into LicenseDetails entries, and the other
 * checks plan status through PowerPanelUtils.parsePlans. Each thread retries after two seconds
 * until it succeeds or the activity stops. A third chain of threads checks once a second until
 * both success flags are set, then hides the progress bar and builds the list on the UI thread.
 * The paused flag, set in onStop and cleared in onStart, ends every retry chain.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.BillingPeriod;
import com.selletra.powerpanellibrary.model.LicenseDetails;
import com.selletra.powerpanellibrary.model.LicenseKind;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends toolbar navigation clicks to the held activity's back handling.
 */
class BackClickListener implements View.OnClickListener
{
    public BackClickListener(AppCompatActivity context)
    {
        this.context = context;
    }

    @Override
    public void onClick(View view)
    {
        // Navigate back.
        context.onBackPressed();
    }

    private AppCompatActivity context;
}

public class PurchaseHistoryActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private LinearLayout listBorderLayout;
    private RelativeLayout noDataLayout;
    private ProgressBar progressBar;
    private BroadcastReceiver alertReceiver;
    /**
     * Set in onStop and cleared in onStart; each polling thread reads it before scheduling another
     * attempt.
     */
    private boolean paused = false;
    /**
     * Filled by the history thread and read by updateList on the UI thread once historyLoaded is
     * set.
     */
    List<LicenseDetails> purchases = new ArrayList<LicenseDetails>();
    /**
     * Set only by checkPurchaseStatus on success and reset by startLoading.
     */
    private boolean statusLoaded = false;
    /**
     * Set only by fetchPurchaseHistory on success and reset by startLoading.
     */
    private boolean historyLoaded = false;

    /**
     * Each call starts a new thread that checks both flags once; if either is unset, the thread
     * sleeps one second and calls this method again, so polling is a chain of short-lived threads.
     * When paused stops the chain, the progress bar stays visible until onStart begins a new load.
     */
    private void waitUntilReady()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (historyLoaded && statusLoaded) {
                    // Views may only be changed on the main thread, so the list update is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hide the progress bar.
                            progressBar.setVisibility(View.GONE);

                            // Update the order list.
                            updateList();
                        }
                    });
                } else {
                    // Ends the chain once the activity is stopped; otherwise another check follows
                    // after one second.
                    if (!paused) {
                        try {
                            Thread.sleep(1000);
                            waitUntilReady();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends request 19 with no parameters and expects JSON with a boolean "result" and a "msg"
     * object whose "body" string holds an array of orders. Only complete plan orders are kept.
     */
    private void fetchPurchaseHistory()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing first keeps a retry from adding duplicates of entries parsed in an
                // earlier attempt.
                purchases.clear();
                boolean result = false;
                // Without an OTP code and an activation code no request is made, so result stays
                // false and the method keeps retrying every two seconds.
                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getActivationCode() != null) {
                    ApiClient apiClient = new ApiClient(PurchaseHistoryActivity.this);
                    String resp = apiClient.requestApi(19, new ArrayList<>());
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        // A missing or null "result" counts as failure.
                        result = !jsonObject.isNull("result") && jsonObject.getBoolean("result");
                        if (result) {
                            if (!jsonObject.isNull("msg")) {
                                JSONObject msg = jsonObject.getJSONObject("msg");
                                if (!msg.isNull("body")) {
                                    // The body arrives as a string that encodes the array, so it
                                    // is parsed a second time.
                                    JSONArray orders = new JSONArray(msg.getString("body"));
                                    for (int i = 0; i < orders.length(); i++) {
                                        JSONObject el = orders.getJSONObject(i);
                                        // Orders missing any of these five fields are skipped
                                        // silently.
                                        if (!el.isNull("ItemType") && !el.isNull("OrderId") && !el.isNull("CreateTime") &&
                                                !el.isNull("Amount") && !el.isNull("Period")) {
                                            boolean valid = false;
                                            LicenseDetails purchase = new LicenseDetails();
                                            purchase.setLicenseKey(el.getString("OrderId"));
                                            // CreateTime is read as seconds and stored in
                                            // milliseconds as the expiry time, e.g. 1,600,000,000
                                            // becomes 1,600,000,000,000.
                                            purchase.setExpiryTime(1000 * el.getLong("CreateTime"));
                                            purchase.setPrice(el.getDouble("Amount"));
                                            // Integer division maps a Period of days to whole
                                            // years: 365 to 729 gives one year, 730 gives two,
                                            // 1095 gives three. Values below 365 or of 1460 and
                                            // above leave the billing period unset.
                                            switch (el.getInt("Period") / 365) {
                                                case 1:
                                                    purchase.setBillingPeriod(BillingPeriod.year);
                                                    break;
                                                case 2:
                                                    purchase.setBillingPeriod(BillingPeriod.twoYears);
                                                    break;
                                                case 3:
                                                    purchase.setBillingPeriod(BillingPeriod.threeYears);
                                                    break;
                                            }
                                            if (!el.isNull("CurrencyCode")) {
                                                purchase.setCurrency(el.getString("CurrencyCode"));
                                            }
                                            if (!el.isNull("CurrencySymbol")) {
                                                // The currency symbol is stored through setPlanName.
                                                purchase.setPlanName(el.getString("CurrencySymbol"));
                                            }
                                            int itemType = el.getInt("ItemType");
                                            // ItemType indexes LicenseKind by ordinal. A negative
                                            // or too-large value leaves the kind unset, and the
                                            // order is dropped.
                                            if (itemType >= 0 && LicenseKind.values().length > itemType) {
                                                LicenseKind licenseKind = LicenseKind.values()[itemType];
                                                purchase.setKind(licenseKind);
                                                // Only plan orders that carry a PlanInfoId become
                                                // valid, and that value is stored as the seat count.
                                                switch (licenseKind) {
                                                    case plan:
                                                        if (!el.isNull("PlanInfoId")) {
                                                            purchase.setSeats(el.getInt("PlanInfoId"));
                                                            valid = true;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (valid) {
                                                purchases.add(purchase);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Success depends only on the server's result flag. If parsing throws after result
                // was set, the history still counts as loaded, holding the orders added before the
                // error.
                if (result) {
                    historyLoaded = true;
                } else {
                    if (!paused) {
                        try {
                            Thread.sleep(2000);
                            // The retry runs on a fresh thread started from this one after the
                            // sleep.
                            fetchPurchaseHistory();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends request 51 and treats the boolean from parsePlans as success, retrying every two
     * seconds on failure while not paused.
     */
    private void checkPurchaseStatus()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getActivationCode() != null) {
                    ApiClient apiClient = new ApiClient(PurchaseHistoryActivity.this);
                    String resp = apiClient.requestApi(51, new ArrayList<>());
                    result = PowerPanelUtils.parsePlans(resp, getApplicationContext());
                }
                if (result) {
                    statusLoaded = true;
                } else {
                    if (!paused) {
                        try {
                            Thread.sleep(2000);
                            checkPurchaseStatus();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Called from onStart, so each return to the foreground reloads both data sets and shows only
     * the progress bar in the meantime.
     */
    private void startLoading()
    {
        // Initialize the loading flags.
        statusLoaded = false;
        // Both flags must be cleared before the threads start, or waitUntilReady could see stale
        // values from the previous load.
        historyLoaded = false;

        // Show or hide specific UIs.
        listBorderLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Initiate the fetching threads.
        fetchPurchaseHistory();
        checkPurchaseStatus();

        // Wait until all data have been fetched successfully.
        waitUntilReady();
    }

    /**
     * Runs on the UI thread after both loads succeed. It shows either the list or the no-data view
     * depending on whether any valid purchases were collected.
     */
    protected void updateList()
    {
        // Show or hide specific UIs.
        listBorderLayout.setVisibility(purchases.size() > 0 ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(purchases.size() > 0 ? View.GONE : View.VISIBLE);

        // Create and set the adapter of the list.
        OrderAdapter adapter = new OrderAdapter(purchases, this, this);
        // A new adapter is built on every load, so the list shows the purchases parsed in the
        // latest load.
        recyclerView.setAdapter(adapter);

        // Set to display in linear layout.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Only wires up views and the receiver; loading begins in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);

        // Set up the toolbar.
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.purchase_history));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(new BackClickListener(this));

        // Set up the background of the list border.
        listBorderLayout = findViewById(R.id.listBorder);
        listBorderLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast relies on the corner_radius_10 resource inflating to a GradientDrawable, which
        // is then filled white.
        GradientDrawable shape = (GradientDrawable) listBorderLayout.getBackground();
        shape.setColor(Color.WHITE);

        // Set up the list and its item decoration.
        recyclerView = findViewById(R.id.listView);
        ListDividerDecoration decoration = new ListDividerDecoration(this);
        // Zero left and right margins are set on the dividers.
        decoration.setLeftMargin(0.0F);
        decoration.setRightMargin(0.0F);
        recyclerView.addItemDecoration(decoration);

        // Get the no-data layout.
        noDataLayout = findViewById(R.id.noDataLayout);

        // Get the progress bar.
        progressBar = findViewById(R.id.progressBar);

        // Get the alert message broadcast receiver.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    /**
     * Setting paused makes every pending retry chain end after its current attempt. The alert
     * receiver is unregistered while the activity is not visible.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver); // Unregister the alert message broadcast receiver.
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paused must be cleared before startLoading, or the new threads would stop after their
        // first failed attempt.
        paused = false;
        startLoading(); // Initiate loading processes.
        // The alert receiver gets local broadcasts sent with the "alertMessage" action while the
        // activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage")); // Register the alert message broadcast receiver.
    }
}
