/*
 * Builds a list of purchasable plans by chaining background requests and polling until all data
 * has arrived, then hands the list to an adapter on the UI thread. onCreate starts the billing
 * client and then startLoading. loadPlans retries every two seconds until the plan list is stored
 * in LicenseSession's shared plan map, and then starts loadPlanFeatures and loadEventLimits. Those
 * two each retry on their own thread and attach feature and limit lists to the plans in that map.
 * Meanwhile showPlansWhenReady polls once a second until the features, limits and billing-setup
 * flags are all set, and populatePlanList then pairs plans with SKU details from the billing
 * manager. Setting paused in onPause ends every retry and poll loop at its next check, and
 * onResume starts the chain again if no list has been shown.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.BillingManager;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PlanDetails;
import com.selletra.powerpanellibrary.model.PlanFeature;
import com.selletra.powerpanellibrary.model.PlanLevel;
import com.selletra.powerpanellibrary.model.PurchaseRecord;
import com.selletra.powerpanellibrary.model.ServiceLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the available plans with their features and limits from the server, matches them with the
 * billing SKU details and shows them in the recycler view.
 */
public class PurchasePlanActivity extends AppCompatActivity {

    /**
     * Created in onCreate, registered in onResume for "alertMessage" broadcasts and unregistered
     * in onPause, so it only receives while the activity is in the foreground.
     */
    private BroadcastReceiver mAlertReceiver;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView messageView;

    /**
     * Supplies the SKU details map that populatePlanList looks up by plan key; its setup callback
     * is what sets billingReady.
     */
    private BillingManager billingHelper;
    /**
     * These flags are written by background threads and the billing callback and read by the
     * polling loop; showPlansWhenReady needs the first three true, and paused being true ends each
     * retry loop at its next check.
     */
    private boolean billingReady = false, featuresLoaded = false, limitsLoaded = false, paused = false;

    /**
     * Feature rows per package; each successful features load replaces the list for all six
     * packages, with an empty list for a package that had no rows.
     */
    private Map<PlanLevel, List<PlanFeature>> planFeatures = new HashMap<>();
    /**
     * Limit rows per service level; only levels present in a response are replaced, so a level
     * absent from a later response keeps its earlier list.
     */
    private Map<ServiceLevel, List<PlanFeature>> levelLimits = new HashMap<>();

    /**
     * Makes the toolbar's back arrow act like the system back button.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_plan);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.purchase_plan));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(navigationClickListener);

        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.listView);
        messageView = findViewById(R.id.purchasePlanMsg);

        // The setup callback below is the only place billingReady becomes true, so until billing
        // is set up the plan list is never shown.
        billingHelper = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            // The purchase and consume callbacks only print a marker; nothing in this activity
            // reacts to them.
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                System.out.println("onPurchasesUpdated");
            }

            @Override
            public void onConsumeFinished(String purchaseToken, int responseCode) {
                System.out.println("onConsumeFinished");
            }

            @Override
            public void onBillingClientSetupFinished() {
                billingReady = true;
            }
        });

        // Loading starts here, and is restarted from onResume only when the activity had been
        // paused and no list has been shown yet.
        startLoading();
        mAlertReceiver = new PowerPanelUtils.AlertReceiver(this, true);

    }

    /**
     * Runs one fetch on a new thread and, on failure, sleeps two seconds and calls itself, which
     * starts another thread; so the method returns at once and the chain ends only on success or
     * pause. Success starts the features and limits loads, which depend on the plan map filled
     * here.
     */
    private void loadPlans() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean finish = false;

                // Without an OTP code no request is made, finish stays false, and the fetch is
                // retried every two seconds until a code appears or the activity pauses.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    ApiClient apiClient = new ApiClient(PurchasePlanActivity.this);
                    String response = apiClient.requestApi(52, new ArrayList<>());

                    JSONObject jsonObject;
                    boolean success;
                    try {
                        // A response that is not valid JSON throws here, before finish is set, so
                        // it counts as a failure and is retried.
                        jsonObject = new JSONObject(response);

                        success = false;
                        if (!jsonObject.isNull("result")) {
                            success = jsonObject.getBoolean("result");
                        }

                        // A successful response counts as loaded, even if its body can't be parsed
                        finish = success;

                        if (success) {

                            // The shared map is emptied only after a successful result, so a
                            // failed request leaves the plans from an earlier load in place.
                            LicenseSession.getPlanDetailsByCode().clear();

                            if (!jsonObject.isNull("msg")) {
                                JSONObject msg = jsonObject.getJSONObject("msg");

                                if (!msg.isNull("body")) {

                                    JSONArray product = new JSONArray(msg.getString("body"));

                                    for (int i = 0; i < product.length(); i++) {
                                        JSONObject item = product.getJSONObject(i);

                                        // Items missing any of these four fields are skipped
                                        // without affecting the rest.
                                        if (!item.isNull("Id") && !item.isNull("Package") &&
                                                !item.isNull("PlanName") && !item.isNull("Level")) {
                                            int productId = item.getInt("Id");

                                            PlanDetails planDetails = new PlanDetails();
                                            planDetails.setPlanId(productId);
                                            planDetails.setDescription(item.getString("PlanName"));

                                            PlanLevel planLevel;
                                            // A package name outside these six leaves
                                            // setPackageType uncalled for this plan.
                                            switch (item.getString("Package")) {
                                                case "Standard":
                                                    planLevel = PlanLevel.standard;
                                                    planDetails.setPackageType(planLevel);
                                                    break;
                                                case "Advanced":
                                                    planLevel = PlanLevel.advanced;
                                                    planDetails.setPackageType(planLevel);
                                                    break;
                                                case "Plus":
                                                    planLevel = PlanLevel.plus;
                                                    planDetails.setPackageType(planLevel);
                                                    break;
                                                case "Premium":
                                                    planLevel = PlanLevel.premium;
                                                    planDetails.setPackageType(planLevel);
                                                    break;
                                                case "Superb":
                                                    planLevel = PlanLevel.superb;
                                                    planDetails.setPackageType(planLevel);
                                                    break;
                                                case "Prime":
                                                    planLevel = PlanLevel.prime;
                                                    planDetails.setPackageType(planLevel);
                                                    break;
                                            }

                                            // The plan is stored under its Id only if the level
                                            // number maps to a known ServiceLevel; a later item
                                            // with the same Id replaces the earlier one.
                                            ServiceLevel serviceLevel = ServiceLevel.fromValue(item.getInt("Level"));
                                            if (serviceLevel != null) {
                                                planDetails.setServiceLevel(serviceLevel);
                                                LicenseSession.getPlanDetailsByCode().put(productId, planDetails);
                                            }

                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                }

                // startLoading has already cleared featuresLoaded and limitsLoaded, and each of
                // these two loads sets its flag when it finishes on its own thread.
                if (finish) {
                    loadPlanFeatures();
                    loadEventLimits();
                } else {
                    // Once paused, a failed fetch ends the chain here; onResume then starts it
                    // over through startLoading if no list is shown.
                    if (!paused) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        // This call starts a fresh thread, so each retry runs on a new thread
                        // while the current one ends.
                        loadPlans();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches per-level limits for the session's region and turns them into rows that become each
     * plan's add-ons; it retries like loadPlans, and its outcome is what sets limitsLoaded.
     */
    private void loadEventLimits() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean finish = false;

                // A region is needed as well as an OTP code because each item is matched against
                // the region Id.
                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getRegionId() != null) {
                    ApiClient apiClient = new ApiClient(PurchasePlanActivity.this);
                    String response = apiClient.requestApi(40, new ArrayList<>());

                    JSONObject jsonObject;
                    boolean success;
                    try {
                        jsonObject = new JSONObject(response);

                        success = false;
                        if (!jsonObject.isNull("result")) {
                            success = jsonObject.getBoolean("result");
                        }

                        // A successful response counts as loaded, even if its body can't be parsed
                        finish = success;

                        if (success) {

                            if (!jsonObject.isNull("msg")) {
                                JSONObject msg = jsonObject.getJSONObject("msg");

                                if (!msg.isNull("body")) {

                                    // Holds one item per service level; if the body has two items
                                    // for the same level and region, the later one wins.
                                    Map<ServiceLevel, JSONObject> limits = new HashMap<>();

                                    JSONArray limitArr = new JSONArray(msg.getString("body"));

                                    for (int i = 0; i < limitArr.length(); i++) {

                                        JSONObject item = limitArr.getJSONObject(i);

                                        // Items for another region or without a Level are ignored;
                                        // with session region 3, for example, an item with
                                        // RegionId 5 is skipped.
                                        if (!item.isNull("RegionId") && item.getInt("RegionId") == LicenseSession.getRegionId().intValue() &&
                                                !item.isNull("Level")) {
                                            int level = item.getInt("Level");

                                            // Level numbers that match none of these five levels
                                            // are dropped.
                                            if (ServiceLevel.level1.getValue() == level) {
                                                limits.put(ServiceLevel.level1, item);
                                            } else if (ServiceLevel.level2.getValue() == level) {
                                                limits.put(ServiceLevel.level2, item);
                                            } else if (ServiceLevel.level2plus.getValue() == level) {
                                                limits.put(ServiceLevel.level2plus, item);
                                            } else if (ServiceLevel.level3.getValue() == level) {
                                                limits.put(ServiceLevel.level3, item);
                                            } else if (ServiceLevel.level3a.getValue() == level) {
                                                limits.put(ServiceLevel.level3a, item);
                                            }
                                        }
                                    }

                                    // This call is inside the try, so an exception while reading
                                    // items skips it, yet limitsLoaded still becomes true because
                                    // finish was set above.
                                    applyLevelLimits(limits);
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                }

                // Written on every pass, so limitsLoaded stays false while retries are still going
                // on.
                limitsLoaded = finish;

                if (!finish && !paused) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    loadEventLimits();
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches per-package feature values for the session's region, groups them by package name and
     * turns them into feature rows for each plan; it retries every two seconds like loadPlans, and
     * its outcome sets featuresLoaded.
     */
    private void loadPlanFeatures() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean finish = false;

                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getRegionId() != null) {
                    ApiClient apiClient = new ApiClient(PurchasePlanActivity.this);
                    String response = apiClient.requestApi(39, new ArrayList<>());

                    JSONObject jsonObject;
                    boolean success;
                    try {
                        jsonObject = new JSONObject(response);

                        success = false;
                        if (!jsonObject.isNull("result")) {
                            success = jsonObject.getBoolean("result");
                        }

                        // A successful response counts as loaded, even if its body can't be parsed
                        finish = success;

                        if (success) {

                            if (!jsonObject.isNull("msg")) {
                                JSONObject msg = jsonObject.getJSONObject("msg");

                                if (!msg.isNull("body")) {

                                    // One map per package, from module name to its value text;
                                    // rows naming any other package are dropped below.
                                    Map<String, String> standardFeatures = new HashMap<>();
                                    Map<String, String> advancedFeatures = new HashMap<>();
                                    Map<String, String> plusFeatures = new HashMap<>();
                                    Map<String, String> premiumFeatures = new HashMap<>();
                                    Map<String, String> superbFeatures = new HashMap<>();
                                    Map<String, String> primeFeatures = new HashMap<>();

                                    JSONArray featureArr = new JSONArray(msg.getString("body"));

                                    for (int i = 0; i < featureArr.length(); i++) {
                                        JSONObject item = featureArr.getJSONObject(i);

                                        // Keeps only rows for the session's region that have every
                                        // field and an IsShowItem above zero; an IsShowItem of 0
                                        // hides the row.
                                        if (!item.isNull("RegionId") && item.getInt("RegionId") == LicenseSession.getRegionId().intValue() &&
                                                !item.isNull("Package") && !item.isNull("Module") && !item.isNull("Value") &&
                                                !item.isNull("IsShowItem") && item.getInt("IsShowItem") > 0) {
                                            String pkg = item.getString("Package");
                                            String module = item.getString("Module");
                                            String value = item.getString("Value");

                                            // A module repeated within one package overwrites its
                                            // earlier value.
                                            if (pkg.equals("Standard")) {
                                                standardFeatures.put(module, value);
                                            } else if (pkg.equals("Advanced")) {
                                                advancedFeatures.put(module, value);
                                            } else if (pkg.equals("Plus")) {
                                                plusFeatures.put(module, value);
                                            } else if (pkg.equals("Premium")) {
                                                premiumFeatures.put(module, value);
                                            } else if (pkg.equals("Superb")) {
                                                superbFeatures.put(module, value);
                                            } else if (pkg.equals("Prime")) {
                                                primeFeatures.put(module, value);
                                            }
                                        }
                                    }
                                    // All six maps are passed even when empty, so every package
                                    // gets a fresh list, possibly empty.
                                    applyPlanFeatures(standardFeatures,
                                            advancedFeatures,
                                            plusFeatures,
                                            premiumFeatures,
                                            superbFeatures,
                                            primeFeatures);
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                }

                // showPlansWhenReady reads this flag; a failed pass leaves it false.
                featuresLoaded = finish;

                if (!finish && !paused) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    loadPlanFeatures();
                }
            }
        });
        thread.start();
    }

    /**
     * Clears the two load flags so that the poll cannot see results from an earlier run, starts
     * the chain, and then waits a second before polling.
     */
    private void startLoading() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                featuresLoaded = false;
                limitsLoaded = false;
                // loadPlans returns at once because it does its work on its own thread.
                loadPlans();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.getStackTrace();
                }
                showPlansWhenReady();
            }
        });
        thread.start();
    }

    /**
     * Runs on the startLoading thread and checks the three flags once a second by calling itself;
     * when all are set it posts populatePlanList to the UI thread, and if the activity pauses
     * first, polling stops without showing anything.
     */
    private void showPlansWhenReady() {
        if (featuresLoaded && limitsLoaded && billingReady) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter check stops the list being built twice when more than one poll
                    // gets here, such as after a pause and resume has started a second chain.
                    if (recyclerView.getAdapter() == null) {
                        populatePlanList();
                    }
                }
            });
        } else if (!paused) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.getStackTrace();
            }
            showPlansWhenReady();
        }
    }

    /**
     * Turns one limit item into up to five display rows in a fixed order, skipping null fields;
     * any exception leaves levelLimits for this level unchanged.
     */
    private void parseLevelLimits(ServiceLevel level, JSONObject item) {
        try {
            List<PlanFeature> limits = new ArrayList<>();

            if (!item.isNull("EventLogLimit")) {
                String statement = getResources().getString(R.string.event_log);
                // Values of 24 or more are shown in whole days, so 72 gives 3 and 50 gives 2 with
                // the remainder dropped; smaller values, such as 12, are shown in hours.
                String value = item.getInt("EventLogLimit") >= 24 ?
                        item.getInt("EventLogLimit") / 24 + getResources().getString(R.string.days_license) :
                        item.getInt("EventLogLimit") + getResources().getString(R.string.hr_purchase);
                PlanFeature limit = new PlanFeature(statement, value, true, true);
                limits.add(limit);
            }
            if (!item.isNull("EventLogRecordLimit")) {
                String statement = getResources().getString(R.string.event_log);
                String value = item.getInt("EventLogRecordLimit") + getResources().getString(R.string.records_purchase);
                PlanFeature limit = new PlanFeature(statement, value, true, true);
                limits.add(limit);
            }
            if (!item.isNull("StatusLogLimit")) {
                String statement = getResources().getString(R.string.status_log);
                String value = item.getInt("StatusLogLimit") + getResources().getString(R.string.hr_purchase);
                PlanFeature limit = new PlanFeature(statement, value, true);
                limits.add(limit);
            }
            if (!item.isNull("StatusLogRecordLimit")) {
                String statement = getResources().getString(R.string.status_log);
                String value = item.getInt("StatusLogRecordLimit") + getResources().getString(R.string.records_purchase);
                PlanFeature limit = new PlanFeature(statement, value, true);
                limits.add(limit);
            }
            if (!item.isNull("DataFrequency")) {
                // Integer division gives whole minutes: 300 gives 5, 90 gives 1, and anything
                // under 60 gives 0.
                int time = item.getInt("DataFrequency") / 60;
                String statement = getResources().getString(R.string.data_frequency);
                String value = time + getResources().getString(R.string.min_purchase);
                PlanFeature limit = new PlanFeature(statement, value, true, true);
                limits.add(limit);
            }

            levelLimits.put(level, limits);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Rebuilds the rows for each level present in this response, then gives every plan in the
     * shared map the list for its service level; plans whose level has no list are left as they
     * are.
     */
    private void applyLevelLimits(Map<ServiceLevel, JSONObject> limits) {

        if (limits.containsKey(ServiceLevel.level1)) {
            parseLevelLimits(ServiceLevel.level1, limits.get(ServiceLevel.level1));
        }
        if (limits.containsKey(ServiceLevel.level2)) {
            parseLevelLimits(ServiceLevel.level2, limits.get(ServiceLevel.level2));
        }
        if (limits.containsKey(ServiceLevel.level2plus)) {
            parseLevelLimits(ServiceLevel.level2plus, limits.get(ServiceLevel.level2plus));
        }
        if (limits.containsKey(ServiceLevel.level3)) {
            parseLevelLimits(ServiceLevel.level3, limits.get(ServiceLevel.level3));
        }
        if (limits.containsKey(ServiceLevel.level3a)) {
            parseLevelLimits(ServiceLevel.level3a, limits.get(ServiceLevel.level3a));
        }
        for (Map.Entry<Integer, PlanDetails> entry : LicenseSession.getPlanDetailsByCode().entrySet()) {
            PlanDetails plan = entry.getValue();
            if (levelLimits.containsKey(plan.getServiceLevel())) {
                List<PlanFeature> addOns = levelLimits.get(plan.getServiceLevel());
                plan.setAddOns(addOns);
            }
        }
    }

    /**
     * Maps known module names to rows in a fixed display order and ignores all other names. The
     * three limit modules show their value text, while the four on/off modules show an empty
     * value, with the flag true only for exactly "1", so "0" or "yes" give false.
     */
    private void buildPlanFeatures(PlanLevel level, Map<String, String> features) {
        List<PlanFeature> params = new ArrayList<>();

        if (features.containsKey("Plan Node Limit")) {
            params.add(new PlanFeature(getResources().getString(R.string.node_node), features.get("Plan Node Limit"), true, true));
        }
        if (features.containsKey("Group limit")) {
            params.add(new PlanFeature(getResources().getString(R.string.group_alert), features.get("Group limit"), true));
        }
        if (features.containsKey("Email limit")) {
            params.add(new PlanFeature(getResources().getString(R.string.email_recipient), features.get("Email limit"), true));
        }
        if (features.containsKey("Floor Map")) {
            if (features.get("Floor Map").equals("1")) {
                params.add(new PlanFeature(getResources().getString(R.string.device_map), "", true));
            } else {
                params.add(new PlanFeature(getResources().getString(R.string.device_map), "", false));
            }
        }
        if (features.containsKey("Global Map")) {
            if (features.get("Global Map").equals("1")) {
                params.add(new PlanFeature(getResources().getString(R.string.global_map), "", true));
            } else {
                params.add(new PlanFeature(getResources().getString(R.string.global_map), "", false));
            }
        }
        if (features.containsKey("Battery Test")) {
            if (features.get("Battery Test").equals("1")) {
                params.add(new PlanFeature(getResources().getString(R.string.battery_test), "", true));
            } else {
                params.add(new PlanFeature(getResources().getString(R.string.battery_test), "", false));
            }
        }
        if (features.containsKey("Share Device")) {
            if (features.get("Share Device").equals("1")) {
                params.add(new PlanFeature(getResources().getString(R.string.share_device), "", true));
            } else {
                params.add(new PlanFeature(getResources().getString(R.string.share_device), "", false));
            }
        }

        planFeatures.put(level, params);

    }

    /**
     * Rebuilds the lists for all six packages, then sets each plan's features from the list that
     * matches its package type.
     */
    private void applyPlanFeatures(Map<String, String> standardFeatures,
                                   Map<String, String> advancedFeatures,
                                   Map<String, String> plusFeatures,
                                   Map<String, String> premiumFeatures,
                                   Map<String, String> superbFeatures,
                                   Map<String, String> primeFeatures) {

        buildPlanFeatures(PlanLevel.standard, standardFeatures);
        buildPlanFeatures(PlanLevel.advanced, advancedFeatures);
        buildPlanFeatures(PlanLevel.plus, plusFeatures);
        buildPlanFeatures(PlanLevel.premium, premiumFeatures);
        buildPlanFeatures(PlanLevel.superb, superbFeatures);
        buildPlanFeatures(PlanLevel.prime, primeFeatures);

        for (Map.Entry<Integer, PlanDetails> entry : LicenseSession.getPlanDetailsByCode().entrySet()) {
            PlanDetails plan = entry.getValue();
            if (planFeatures.containsKey(plan.getPackageType())) {
                List<PlanFeature> features = planFeatures.get(plan.getPackageType());
                plan.setFeatures(features);
            }
        }
    }

    /**
     * Runs on the UI thread: it reveals the list and message views, keeps only plans that have
     * purchasable SKU details, and shows them.
     */
    private void populatePlanList() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);

        List<PlanDetails> plans = new ArrayList<>();

        int index = 0;
        List<PlanDetails> planList = new ArrayList<>(LicenseSession.getPlanDetailsByCode().values());
        // Sorted by ascending service level number, because a plan's position in this order
        // decides which plan keys it uses.
        Collections.sort(planList, new Comparator<PlanDetails>() {
            @Override
            public int compare(final PlanDetails object1, final PlanDetails object2) {
                return object1.getServiceLevel().getValue() - object2.getServiceLevel().getValue();
            }
        });
        // Plan keys come in groups of 4; the plan at position n uses keys n, n + 4, n + 8, ...
        for (PlanDetails planDetails : planList) {
            // Only the first four plans in this order can be shown, and only while both key lists
            // reach that position; index still advances for skipped plans, so positions stay tied
            // to the sort order.
            if (4 > index &&
                    PowerPanelUtils.planKeys.size() > index &&
                    PowerPanelUtils.planFlags.size() > index) {

                SkuDetails skuDetails = billingHelper.getSkuDetailsMap().get(PowerPanelUtils.planKeys.get(index));
                boolean flag = PowerPanelUtils.planFlags.get(index);
                // A plan is listed only when the billing manager has details for its first key,
                // and its later keys are not checked otherwise; with eight keys, the plan at
                // position 1 is dropped if key 1 has no details, even if key 5 does.
                if (skuDetails != null) {
                    planDetails.setSkuDetails(null);
                    planDetails.getPurchases().add(new PurchaseRecord(skuDetails, flag));

                    // The loop ends when either list is too short; with 8 keys, position 1 checks
                    // i = 5 and stops at 9.
                    for (int i = index + 4;
                         PowerPanelUtils.planKeys.size() > i && PowerPanelUtils.planFlags.size() > i;
                         i += 4) {

                        skuDetails = billingHelper.getSkuDetailsMap().get(PowerPanelUtils.planKeys.get(i));
                        flag = PowerPanelUtils.planFlags.get(i);
                        // Missing details for a later key skip only that record, and the plan
                        // stays listed.
                        if (skuDetails != null) {
                            planDetails.getPurchases().add(new PurchaseRecord(skuDetails, flag));
                        }
                    }

                    plans.add(planDetails);
                }
            }

            index++;
        }

        // The adapter receives plans in ascending service level order.
        Collections.sort(plans, new Comparator<PlanDetails>() {
            @Override
            public int compare(final PlanDetails object1, final PlanDetails object2) {
                return object1.getServiceLevel().getValue() - object2.getServiceLevel().getValue();
            }
        });

        showPlanList(plans);
    }

    /**
     * Creates a new adapter on each call; once an adapter is set, showPlansWhenReady and onResume
     * no longer build or reload the list.
     */
    protected void showPlanList(List<PlanDetails> plans) {
        PurchasePlanAdapter adapter = new PurchasePlanAdapter(plans, this, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Setting paused makes each retry and poll loop stop at its next check; a thread that is
     * already sleeping or waiting on a request finishes that step first.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAlertReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This lets loops still running continue, and starts a new load if the plans aren't shown
        // yet.
        boolean wasPaused = paused;
        paused = false;
        // The receiver is registered again on each resume to match the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAlertReceiver, new IntentFilter("alertMessage"));
        if (wasPaused && recyclerView.getAdapter() == null) {
            startLoading();
        }
    }

}
