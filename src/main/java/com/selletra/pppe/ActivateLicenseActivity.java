/*
 * Lists the account's licenses that can be activated here and activates the one the user picks.
 * Each onStart runs loadLicenses, which sends request 32 on a worker thread, filters the reply
 * into ActivationStatus entries and hands them to showLicenses on the UI thread. While the query
 * fails and the screen is not stopped, it retries every 2 seconds. The static matchedLicense holds
 * the entry whose license number equals the session's selected status; it decides whether the save
 * button shows, both here and on each refreshList broadcast. Save runs onSaveClicked, which may
 * ask for confirmation before activateLicense sends request 30 and leaves the screen on success.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.ActivationStatus;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PurchaseSource;
import com.selletra.powerpanellibrary.model.ServiceLevel;
import com.selletra.powerpanellibrary.model.SlotState;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both network calls run on new threads, and the view changes they make are posted back through
 * runOnUiThread.
 */
public class ActivateLicenseActivity extends AppCompatActivity {

    /**
     * The entry the user will activate, or null. It is public and static, so it can be reached
     * without a reference to this activity. onStart clears it, and loadLicenses sets it from a
     * worker thread when an entry's license number equals the session status message.
     */
    public static ActivationStatus matchedLicense;

    private Toolbar toolbar;
    private TextView saveButton;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first successful load, and each call to showLicenses replaces it with a
     * new adapter.
     */
    private LicenseListAdapter adapter;

    /**
     * True from onStop until the next onStart. While set, a failed load is not retried and the
     * activation failure alert is requested as not shown.
     */
    private boolean paused = false;

    /**
     * Both receivers are built once in onCreate and listen for the "alertMessage" and
     * "refreshList" local broadcasts.
     */
    private BroadcastReceiver alertReceiver;
    private BroadcastReceiver refreshReceiver;

    /**
     * The toolbar's back arrow behaves like the system Back key.
     */
    private android.view.View.OnClickListener backClickListener = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_license);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.activate_license));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        saveButton = findViewById(R.id.saveButton);
        saveButton.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast needs corner_radius_10 to inflate as a GradientDrawable; any other drawable
        // type throws ClassCastException here.
        GradientDrawable drawable = (GradientDrawable)saveButton.getBackground();
        drawable.setColor(getResources().getColor(R.color.pppeRed));
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSaveClicked();
            }
        });

        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setBackgroundResource(R.drawable.corner_radius_10);
        // Uses the same cast as the save button, with the list tinted white instead.
        GradientDrawable listDrawable = (GradientDrawable)recyclerView.getBackground();
        listDrawable.setColor(Color.WHITE);

        // Dividers between rows are inset by 15 on each side.
        ListDividerDecoration mDecoration = new ListDividerDecoration(this);
        mDecoration.setLeftMargin(15);
        mDecoration.setRightMargin(15);
        recyclerView.addItemDecoration(mDecoration);

        // Clears the session's selected status. Until something sets it again, loadLicenses
        // matches no entry and matchedLicense stays null.
        LicenseSession.setActivationStatus(null);

        // Handles "alertMessage" broadcasts once onStart has registered it.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);

        // refreshListReceiver is a field initializer, so it already exists here. This field is the
        // one onStart and onStop register and unregister.
        refreshReceiver = refreshListReceiver;
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // The add action opens AddLicenseActivity. Coming back after this screen was stopped runs
        // onStart, which reloads the list.
        MenuItem addItem = menu.add("add");
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        addItem.setIcon(R.drawable.btn_titlebar_add);
        addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(ActivateLicenseActivity.this, AddLicenseActivity.class);
                startActivity(intent);
                return true;
            }
        });

        return true;
    }

    public void onStop() {

        super.onStop();

        paused = true;

        // Both receivers only listen between onStart and onStop.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    public void onStart() {

        super.onStart();

        // Cleared before loadLicenses starts, so that a failed first load is retried.
        paused = false;

        // A choice made before the stop is dropped. The next load sets it again if the session
        // still selects a listed license.
        matchedLicense = null;

        loadLicenses();

        // Registered after the load thread starts. On the first start, a refreshList that arrives
        // before showLicenses finds adapter null and is ignored.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("refreshList"));
    }

    private BroadcastReceiver refreshListReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            if (adapter != null) {

                adapter.notifyDataSetChanged();

                // With no matched license the button becomes INVISIBLE, so it keeps its space in
                // the layout.
                saveButton.setVisibility(matchedLicense != null ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    /**
     * Each call starts a new thread that makes one query attempt. On failure that thread sleeps
     * and calls loadLicenses again, so the retries form a chain of threads that ends at the first
     * success or once paused is set.
     */
    private void loadLicenses() {

        new Thread(new Runnable() {

            public void run() {

                // Starts true and is set false on each failure path: missing session values, a
                // reply that cannot be parsed, or a result that is absent or false.
                boolean success = true;
                List<ActivationStatus> licenses = new ArrayList<ActivationStatus>();

                // A missing OTP, activation code or region id sends no request and counts as a
                // failure. The loop then polls every 2 seconds until the session has these values
                // or the screen stops.
                if (LicenseSession.getOtpCode().isEmpty() || LicenseSession.getActivationCode() == null || LicenseSession.getRegionId() == null) {

                    success = false;
                }
                else {

                    // Query the licenses of the account
                    List<String> parameterList = new ArrayList<String>();
                    parameterList.add(Integer.toString(LicenseSession.getActivationCode()));
                    parameterList.add(Integer.toString(LicenseSession.getRegionId()));
                    ApiClient client = new ApiClient(ActivateLicenseActivity.this);
                    // Request 32 takes the activation code and region id as decimal strings. The
                    // reply's "result" says whether the query worked, and msg.body is a string
                    // that holds a JSON array of license items.
                    String returnString = client.requestApi(32, parameterList);
                    try {

                        JSONObject response = new JSONObject(returnString); // creates the master JSON object from the returnstring

                        success = false; // Stays false unless the server reports a result of true

                        if (!response.isNull("result")) { //checks to see if the JSON Object contains an object named "result"

                            if (response.getBoolean("result")) { //If the result is true the query succeeded.

                                success = true;

                                try {

                                    if (!response.isNull("msg")) { //Check if an object in the JSON Object is called "msg"

                                        JSONObject msg = response.getJSONObject("msg"); //create the JSON Object for an object named "msg" contained in the first JSON Object

                                        if (!msg.isNull("body")) { //Check if the "msg" JSON Object contains an element with the name "body"

                                            JSONArray body = new JSONArray(msg.getString("body")); //parses the string named "body" into a JSON array

                                            for (int index = 0; index < body.length(); ++index) {

                                                // Each item has its own try, so a malformed item is
                                                // skipped and the rest still load.
                                                try {

                                                    JSONObject item = body.getJSONObject(index);

                                                    // An item is kept only when all five fields are
                                                    // present, its LicenseType matches neither the card
                                                    // nor the trial ordinal, and its UsingStatus does
                                                    // not match the expired ordinal. Enum ordinals serve
                                                    // as the wire codes.
                                                    if (!item.isNull("LicenseNumber") && !item.isNull("LicenseType") && !item.isNull("UsingStatus") && !item.isNull("RemainDay") && !item.isNull("Level") &&
                                                            item.getInt("LicenseType") != PurchaseSource.card.ordinal() &&
                                                            item.getInt("LicenseType") != PurchaseSource.trial.ordinal() &&
                                                            item.getInt("UsingStatus") != SlotState.expired.ordinal()) {

                                                        // A license bound to this device is only listed while it is available
                                                        if (item.isNull("dcode") || item.getInt("dcode") != LicenseSession.getDefaultProduct().getAccessLevel() || item.getInt("UsingStatus") == SlotState.available.ordinal()) {

                                                            // The license number is stored as the entry's
                                                            // message, which onSaveClicked and activateLicense
                                                            // read back through getMessage.
                                                            ActivationStatus activationStatus = new ActivationStatus();
                                                            activationStatus.setMessage(item.getString("LicenseNumber"));

                                                            // Level is a ServiceLevel value (10, 20, 25, 30, 41),
                                                            // as in the plan and status replies; any other leaves
                                                            // no level set on the entry.
                                                            int nRawValue = item.getInt("Level");
                                                            if (nRawValue == ServiceLevel.level0.getValue()) {
                                                                activationStatus.setLevel(ServiceLevel.level0);
                                                            }
                                                            else if (nRawValue == ServiceLevel.level1.getValue()) {
                                                                activationStatus.setLevel(ServiceLevel.level1);
                                                            }
                                                            else if (nRawValue == ServiceLevel.level2.getValue()) {
                                                                activationStatus.setLevel(ServiceLevel.level2);
                                                            }
                                                            else if (nRawValue == ServiceLevel.level2plus.getValue()) {
                                                                activationStatus.setLevel(ServiceLevel.level2plus);
                                                            }
                                                            else if (nRawValue == ServiceLevel.level3.getValue()) {
                                                                activationStatus.setLevel(ServiceLevel.level3);
                                                            }
                                                            else if (nRawValue == ServiceLevel.level3a.getValue()) {
                                                                activationStatus.setLevel(ServiceLevel.level3a);
                                                            }

                                                            // UsingStatus values 0 to 6 each map to a SlotState;
                                                            // any other value leaves the state unset.
                                                            int nActivationStatus = item.getInt("UsingStatus");
                                                            switch (nActivationStatus) {

                                                                case 0:
                                                                    activationStatus.setState(SlotState.open);
                                                                    break;

                                                                case 1:
                                                                    activationStatus.setState(SlotState.binding);
                                                                    break;

                                                                case 2:
                                                                    activationStatus.setState(SlotState.available);
                                                                    break;

                                                                case 3:
                                                                    activationStatus.setState(SlotState.using);
                                                                    break;

                                                                case 4:
                                                                    activationStatus.setState(SlotState.waiting);
                                                                    break;

                                                                case 5:
                                                                    activationStatus.setState(SlotState.occupied);
                                                                    break;

                                                                case 6:
                                                                    activationStatus.setState(SlotState.expired);
                                                                    break;
                                                            }

                                                            // LicenseType values 0 to 3 each map to a
                                                            // PurchaseSource; any other value leaves the source
                                                            // unset.
                                                            switch (item.getInt("LicenseType")) {

                                                                case 0:
                                                                    activationStatus.setSource(PurchaseSource.mgtProduce);
                                                                    break;

                                                                case 1:
                                                                    activationStatus.setSource(PurchaseSource.appStore);
                                                                    break;

                                                                case 2:
                                                                    activationStatus.setSource(PurchaseSource.card);
                                                                    break;

                                                                case 3:
                                                                    activationStatus.setSource(PurchaseSource.trial);
                                                                    break;

                                                            }

                                                            // RemainDay is stored through setAttempts.
                                                            activationStatus.setAttempts(item.getInt("RemainDay"));

                                                            // dcode is copied only when present. onSaveClicked
                                                            // compares it with the default product's access
                                                            // level to decide whether to ask before activating.
                                                            if (!item.isNull("dcode")) {

                                                                activationStatus.setCode(item.getInt("dcode"));
                                                            }

                                                            // The entry is added before the match check, so a
                                                            // matched entry is always in the list passed to
                                                            // showLicenses.
                                                            licenses.add(activationStatus);

                                                            // For example, if the session status message is "A1"
                                                            // and this entry's license number is "A1", the entry
                                                            // becomes matchedLicense and the save button is
                                                            // shown on the UI thread. If several entries share
                                                            // that number, the last one wins.
                                                            if (LicenseSession.getActivationStatus() != null && LicenseSession.getActivationStatus().getMessage() != null &&
                                                                    activationStatus.getMessage().equals(LicenseSession.getActivationStatus().getMessage())) {

                                                                matchedLicense = activationStatus;

                                                                runOnUiThread(new Runnable() {

                                                                    public void run() {

                                                                        saveButton.setVisibility(View.VISIBLE);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                }
                                                catch (Exception error) {

                                                    error.getStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception bodyError) {

                                    // A malformed body still counts as an answered query
                                }
                            }
                        }
                    }
                    catch (Exception exception) {

                        // A reply that is not JSON, or whose result is not a boolean, counts as a
                        // failure and is retried.
                        success = false;
                    }
                }

                // Success means the server answered with a result of true, even if the body held
                // no usable items. In that case an empty list is shown rather than retried.
                if (success) {

                    runOnUiThread(new Runnable() {

                        public void run() {

                            // showLicenses sets the RecyclerView adapter, so it runs on the UI
                            // thread.
                            showLicenses(licenses);
                        }
                    });
                }
                else if (paused == false) {

                    // paused is read before the 2-second sleep. A retry that is already waiting
                    // when onStop runs still loads once more; only that attempt's own retry is
                    // skipped.
                    try {

                        Thread.sleep(2000);

                        loadLicenses();
                    }
                    catch (Exception error) {

                        error.getStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Acts only when a license is matched. A non-null code that differs from the default product's
     * access level asks the user first. For example, code 7 with access level 3 shows the dialog,
     * while code 3 or no code activates at once.
     */
    private void onSaveClicked() {

        if (matchedLicense != null) {

            if (matchedLicense.getCode() != null && matchedLicense.getCode() != LicenseSession.getDefaultProduct().getAccessLevel()) {

                // The other product is looked up by that code; if it is not found, its name in the
                // message is empty.
                UserProfile product = LicenseSession.getProductsById().get(matchedLicense.getCode());
                String oldName = product != null ? product.getEmail() : "";
                String newName = LicenseSession.getDefaultProduct().getEmail();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
                // The %old_name and %new_name placeholders in license_occupied_msg are replaced by
                // the two products' email values.
                builder.setMessage(getResources().getString(R.string.license_occupied_msg).replace("%old_name", oldName).replace("%new_name", newName)).setTitle(getResources().getString(R.string.alert_alert));
                builder.setPositiveButton(getResources().getString(R.string.yes_alert), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        activateLicense();
                    }
                });
                // No leaves the license as it is. The dialog cannot be dismissed by touching
                // outside it.
                builder.setNegativeButton(getResources().getString(R.string.no_alert), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            else {

                activateLicense();
            }
        }
    }

    /**
     * Sends request 30 with the license number, the activation code and the default product's
     * access level. The progress bar is hidden whatever the outcome. Success resets the shared
     * device timer and leaves the screen; any other outcome, including a reply that cannot be
     * parsed, requests the activate_fail_alert alert.
     */
    private void activateLicense() {

        // Checks the values the request needs. If any is null, nothing happens and no progress is
        // shown.
        if (LicenseSession.getOtpCode() != null && matchedLicense != null && matchedLicense.getMessage() != null) {

            progressBar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {

                public void run() {

                    // Stays false unless the reply carries a boolean result of true.
                    boolean success = false;

                    List<String> parameterList = new ArrayList<String>();
                    parameterList.add(matchedLicense.getMessage());
                    parameterList.add(Integer.toString(LicenseSession.getActivationCode()));
                    parameterList.add(Integer.toString(LicenseSession.getDefaultProduct().getAccessLevel()));
                    ApiClient client = new ApiClient(ActivateLicenseActivity.this);
                    String returnString = client.requestApi(30, parameterList);
                    try {

                        JSONObject response = new JSONObject(returnString);

                        if (!response.isNull("result")) {

                            success = response.getBoolean("result");
                        }
                    }
                    catch (Exception exception) {


                    }

                    runOnUiThread(new Runnable() {

                        public void run() {

                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    if (success) {

                        // The timer reset runs on the worker thread; only the back navigation is
                        // posted to the UI thread.
                        PowerPanelUtils.resetSharedDeviceTimer(ActivateLicenseActivity.this);

                        runOnUiThread(new Runnable() {

                            public void run() {

                                onBackPressed();
                            }
                        });
                    }
                    else {

                        // The last argument is true unless onStop has run since the last onStart.
                        PowerPanelUtils.showAlert(ActivateLicenseActivity.this, ActivateLicenseActivity.this, getResources().getString(R.string.activate_fail_alert), paused ? false : true);
                    }
                }
            }).start();
        }
    }

    /**
     * Sorts in place by getStateCode, highest first: codes 0, 3, 2 become 3, 2, 0. A new adapter
     * replaces any earlier one each time.
     */
    protected void showLicenses(List<ActivationStatus> licenses) {

        Collections.sort(licenses, new Comparator<ActivationStatus>() {

            public int compare(ActivationStatus s1, ActivationStatus s2) {

                return s2.getStateCode() - s1.getStateCode();
            }
        });

        adapter = new LicenseListAdapter(licenses, this, true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

}
