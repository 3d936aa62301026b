/*
 * Loads the available plans in the background, retrying every two seconds until they parse, then
 * lists them with one plan preselected. From here the user either saves the choice or, when there
 * are no plans, opens PurchasePlanActivity. showPlans reads the plans from LicenseSession, sorted
 * by id. It gives each plan that is not in use the access levels of unsubscribed products, up to
 * the plan's getTrialDays(), and records them in the static PlanDeviceActivity.planDevices map.
 * PlanAdapter.selectedPlan is static state shared by showPlans, the menu, savePlan and other
 * screens. savePlan sends the chosen plan and its regions, and on success restarts the app at
 * MainTabActivity.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LicenseState;
import com.selletra.powerpanellibrary.model.PlanDetails;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SelectPlanActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView messageView, actionButton;
    private RelativeLayout noDataLayout;
    private RecyclerView planList;
    private ProgressBar progressBar;
    /**
     * hasPlans decides what the action button does. isPaused is read by the background retry
     * thread to stop looping.
     */
    private boolean hasPlans = true, isPaused = false;
    private BroadcastReceiver alertReceiver;

    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.plan_setting) {
                // selectedPlan is static, so its value depends on the last showPlans run and on
                // anything else that sets it.
                if (PlanAdapter.selectedPlan != null) {
                    Intent subIntent = new Intent();
                    subIntent.setClass(SelectPlanActivity.this, PlanDeviceActivity.class);
                    startActivity(subIntent);
                }
                else {
                    PowerPanelUtils.showAlert(SelectPlanActivity.this, SelectPlanActivity.this, getResources().getString(R.string.select_one_plan), true);
                }
            }

            // Returns true for every item, so each click is reported as handled even when its id
            // is not plan_setting.
            return true;
        }
    };

    //Toolbar back button listener
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onBackPressed();
        }
    };

    //Wait for plans response
    private void waitForDevices() {
        // The visibility changes are posted to the UI thread because the retry path calls this
        // method again from a worker thread.
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                planList.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            }
        });

        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean result = false;

                // A request is made only when the OTP code is non-empty and an activation code
                // exists. Otherwise result stays false and the retry path runs.
                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getActivationCode() != null) {
                    ApiClient client = new ApiClient(SelectPlanActivity.this);

                    List<String> parameters = new ArrayList<>();
                    // Request 51 takes no parameters. showPlans later reads the plans from
                    // LicenseSession.getPlanDetailsById(), not from this response text.
                    String responseText = client.requestApi(51, parameters);
                    result = PowerPanelUtils.parsePlans(responseText, getApplicationContext());
                }

                if (result) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showPlans();
                        }
                    });
                }
                else {
                    // On failure, sleep 2 s and call waitForDevices again, which starts a new
                    // thread. Retrying ends on success, or once onStop sets isPaused.
                    if (!isPaused) {
                        //Waiting for device
                        try {
                            Thread.sleep(2000);
                            waitForDevices();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });

        t.start();
    }

    //Save Plan
    private void savePlan() {
        if (PlanAdapter.selectedPlan != null) {
            // A plan with no regions gets the select_device_valuable alert, and no request is
            // sent.
            if (!PlanAdapter.selectedPlan.getSupportedRegions().isEmpty()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                Thread apiThread = new Thread(new Runnable() {
                    public void run() {
                        boolean result = false;

                        if (!LicenseSession.getOtpCode().isEmpty()) {
                            ApiClient client = new ApiClient(SelectPlanActivity.this);

                            List<String> parameters = new ArrayList<>();
                            // The first parameter is the plan id; the second is the comma-joined
                            // region list built below.
                            parameters.add(Integer.toString(PlanAdapter.selectedPlan.getPlanId()));

                            //Add region id list
                            String listText = "";
                            for (Integer id : PlanAdapter.selectedPlan.getSupportedRegions()) {
                                if (id != null) {
                                    // A comma is added only between kept ids, and nulls are
                                    // skipped: regions [3, null, 7] produce "3,7".
                                    if (!listText.isEmpty()) {
                                        listText += ",";
                                    }
                                    listText += id;
                                }
                            }
                            parameters.add(listText);

                            // The save response goes through the same parsePlans as the initial
                            // load, and its boolean decides success.
                            String responseText = client.requestApi(53, parameters);
                            result = PowerPanelUtils.parsePlans(responseText, getApplicationContext());
                        }

                        // The spinner is hidden whether the save succeeded or failed.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        if (result) {
                            //Save package type
                            LicenseSession.savePackageType(PlanAdapter.selectedPlan.getPackageType(), getApplicationContext(), true);
                            // Done before navigating, so the timer reset happens before
                            // MainTabActivity starts.
                            PowerPanelUtils.resetSharedDeviceTimer(getApplicationContext());

                            //Show main home
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent mainIntent = new Intent();
                                    // NEW_TASK with CLEAR_TASK empties the back stack, so
                                    // MainTabActivity becomes the only screen; "toPage" 4 is
                                    // passed for it to read.
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    mainIntent.putExtra("toPage", 4);
                                    mainIntent.setClass(SelectPlanActivity.this, MainTabActivity.class);
                                    startActivity(mainIntent);
                                }
                            });
                        }
                        else {
                            PowerPanelUtils.showAlert(SelectPlanActivity.this, SelectPlanActivity.this, getResources().getString(R.string.save_plan_fail), true);
                        }

                    }
                });

                apiThread.start();
            }
            else {
                PowerPanelUtils.showAlert(this, this, getResources().getString(R.string.select_device_valuable), true);
            }
        }
        else {
            PowerPanelUtils.showAlert(this, this, getResources().getString(R.string.select_one_plan), true);
        }
    }

    //Show plans
    protected void showPlans() {
        List<PlanDetails> planItems = new ArrayList<>(LicenseSession.getPlanDetailsById().values());

        //Sort list by ID
        Collections.sort(planItems, new Comparator<PlanDetails>() {
            public int compare(PlanDetails item1, PlanDetails item2) {
                // Orders plans by ascending plan id, so the last item has the highest id.
                return (item1.getPlanId() - item2.getPlanId());
            }
        });
        progressBar.setVisibility(View.GONE);
        // With plans, the list and message are shown and the button reads save_change. With none,
        // only the no-data layout shows and the button reads purchase_plan.
        planList.setVisibility(planItems.size() > 0 ? View.VISIBLE : View.GONE);
        messageView.setVisibility(planItems.size() > 0 ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(planItems.size() > 0 ? View.GONE : View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(getResources().getString(planItems.size() > 0 ? R.string.save_change : R.string.purchase_plan));

        // Switches the action button between savePlan and opening PurchasePlanActivity.
        hasPlans = planItems.size() > 0;

        //Add region data to plans
        List<UserProfile> products = new ArrayList<>();
        for (Map.Entry<String, UserProfile> entry : LicenseSession.getProductsByName().entrySet()) {
            // Only products whose isSubscribed() is false can fill plans.
            if (!entry.getValue().isSubscribed())
                products.add(entry.getValue());
        }

        //Sort list by Region
        Collections.sort(products, new Comparator<UserProfile>() {
            public int compare(UserProfile item1, UserProfile item2) {
                // Ascending access level, so the lowest values are assigned to plans first.
                return (item1.getAccessLevel() - item2.getAccessLevel());
            }
        });

        // Both shared structures are reset before rebuilding, so entries from an earlier load do
        // not survive.
        PlanAdapter.selectedPlan = null;
        PlanDeviceActivity.planDevices.clear();
        for (PlanDetails item : planItems) {
            List<Integer> devices = new ArrayList<>();

            // A plan whose quota equals LicenseState.using keeps its own regions and becomes the
            // selection. If several do, the last one in id order wins.
            if (item.getQuota() == LicenseState.using) {
                PlanAdapter.selectedPlan = item;

                //Add region id list
                for (Integer id : item.getSupportedRegions()) {
                    devices.add(id);
                }
            }
            else {
                // Every other plan has its regions replaced by a new list, filled in the loop
                // below.
                item.setSupportedRegions(new ArrayList<>());

                //Fill the plan with devices up to its limit
                for (UserProfile entry : products) {
                    // Example: getTrialDays() is 2 and products have access levels 1, 4, 9, so
                    // devices and regions both become [1, 4]. Each plan starts again from the
                    // front of the same list, so plans can share devices.
                    if (devices.size() < item.getTrialDays()) {
                        devices.add(entry.getAccessLevel());

                        //Add region to plan
                        item.getSupportedRegions().add(entry.getAccessLevel());
                    }
                    else
                        break;
                }
            }
            // Keyed by plan id, for each plan including the in-use one.
            PlanDeviceActivity.planDevices.put(item.getPlanId(), devices);

        }

        //Select the last plan as default
        if (PlanAdapter.selectedPlan == null && planItems.size() > 0) {
            // When no plan is in use, the fallback is the highest-id plan, because planItems is
            // sorted ascending.
            PlanAdapter.selectedPlan = planItems.get(planItems.size() - 1);
        }

        PlanAdapter adapter = new PlanAdapter(planItems, this, this);

        planList.setAdapter(adapter);
        planList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_plan);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.select_plan));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        messageView = findViewById(R.id.selectMsg);

        planList = findViewById(R.id.listView);
        noDataLayout = findViewById(R.id.noDataLayout);
        actionButton = findViewById(R.id.settingButton);
        actionButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable)actionButton.getBackground();
        drawable.setColor(getResources().getColor(R.color.pppeRed));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasPlans keeps its initial true until showPlans runs, so an early tap goes to
                // savePlan, which alerts when nothing is selected.
                if (hasPlans)
                    savePlan();
                else {
                    Intent subIntent = new Intent();
                    subIntent.setClass(SelectPlanActivity.this, PurchasePlanActivity.class);
                    startActivity(subIntent);
                }
            }
        });

        progressBar  = findViewById(R.id.progressBar);

        // Plan loading starts only here, not in onStart.
        waitForDevices();
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit item is added only when PowerPanelUtils.hasUnverifiedDevice() is true;
        // returning true still shows the menu either way.
        if (PowerPanelUtils.hasUnverifiedDevice()) {
            getMenuInflater().inflate(R.menu.plan_setting_menu, menu);

            MenuItem menuItem = menu.findItem(R.id.plan_setting);
            SpannableString s = new SpannableString(getResources().getString(R.string.edit_edit));
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#007aff")), 0, s.length(), 0);
            // The true flag makes 17 a dip size rather than pixels.
            s.setSpan(new AbsoluteSizeSpan(17, true), 0, s.length(), 0);
            menuItem.setTitle(s);
        }

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The retry thread checks this after a failed attempt and stops scheduling new ones.
        isPaused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the flag lets a retry thread still running continue, but a loop that already
        // stopped is not restarted here.
        isPaused = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver,
                new IntentFilter("alertMessage"));
    }
}
