/*
 * Collects a new group's name, time zone and, unless opened with the "fromAddToGroup" extra, its
 * devices, then creates the group with request 25 on a worker thread. The time zone and the device
 * ids live in the product model held by LicenseSession: the popup menu writes the time zone there,
 * and the device picker's selection is read back in onStart to show the device names. The
 * toolbar's edit_group item validates the form and calls addGroup, which splits the device ids by
 * subscription state, sends the request and parses "result". On success returnToMainTab runs on
 * the UI thread; on failure an alert is shown. The alert receiver is registered in onStart and
 * unregistered in onStop.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductModel;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Form for creating a group from a name, a time zone and,
 * unless opened from "add to group", the selected devices.
 */
public class AddGroupActivity extends AppCompatActivity {

    /**
     * Set true just before the worker thread starts and false once the response is parsed,
     * whatever the outcome; while true, the toolbar cancel button ignores clicks.
     */
    private boolean isSubmitting = false;
    /**
     * Passed to showAlert, including from the worker thread; onStop clears it and onRestart sets
     * it again.
     */
    private boolean isResumed = false;
    /**
     * Read from the launching intent in onCreate and false when the extra is absent; when true the
     * device row is hidden and a success opens MainTabActivity instead of going back.
     */
    private boolean fromAddToGroup = false;

    private BroadcastReceiver alertReceiver;
    private Toolbar toolbar;
    private LinearLayout nameLayout;
    private EditText nameEdit;
    private LinearLayout contentLayout;
    private RelativeLayout timeZoneLayout;
    private TextView timeZoneText;
    private View deviceLine;
    private RelativeLayout deviceLayout;
    private TextView deviceText;
    private ProgressBar progressBar;

    // Add group to system
    private void addGroup() {
        // Returns with no alert. The menu handler only reports a missing time zone when the
        // product model exists, so a null model or OTP code ends here silently.
        if (LicenseSession.getOtpCode() == null || LicenseSession.getProductModel() == null || LicenseSession.getProductModel().getTimeZone() == null) {
            return;
        }
        // Set before the thread starts so the cancel button is blocked for the whole request.
        isSubmitting = true;
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Default text for any failure, including a response that is not valid JSON; only
                // an "ExtMsg" entry replaces it with the group limit text.
                String errorMsg = getResources().getString(R.string.add_group_msg);
                boolean result = false;
                ApiClient apiClient = new ApiClient(getApplicationContext());
                ProductModel productModel = LicenseSession.getProductModel();
                String deviceIds = "";
                String subIds = "";
                // Splits the selected ids into two comma lists by subscription state; ids missing
                // from getProductsById are dropped. Example: ids [3, 5, 7] with 5 subscribed
                // and 7 unknown give deviceIds "3" and subIds "5".
                for (final int gid : productModel.getDeviceIds()) {
                    if (LicenseSession.getProductsById().containsKey(gid)) {
                        final UserProfile userProfile = (UserProfile) LicenseSession.getProductsById().get(gid);
                        if (userProfile.isSubscribed()) {
                            if (!subIds.isEmpty()) {
                                subIds += ",";
                            }
                            subIds += gid;
                        } else {
                            if (!deviceIds.isEmpty()) {
                                deviceIds += ",";
                            }
                            deviceIds += gid;
                        }
                    }
                }
                // Argument order is name, time zone, device list, subscription list; either list may
                // be empty.
                List<String> arguments = new ArrayList<>();
                arguments.add(nameEdit.getText().toString().trim());
                // The time zone goes as float text, for example -5 becomes "-5.0".
                arguments.add(Float.toString(productModel.getTimeZone()));
                arguments.add(deviceIds);
                arguments.add(subIds);
                // Blocking call with request code 25, made on this worker thread rather than the
                // UI thread.
                final String response = apiClient.requestApi(25, arguments);
                // Find errors or a success in response
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.isNull("result")) {
                        // result stays false when "result" is missing or null, so such a response
                        // is treated as a failure.
                        result = json.getBoolean("result");
                    }
                    // The group limit message is chosen only when the call failed and msg contains
                    // a non-null "ExtMsg"; any other content in msg keeps the default text.
                    if (!result && !json.isNull("msg")) {
                        JSONObject msg = json.getJSONObject("msg");
                        if (!msg.isNull("ExtMsg")) {
                            errorMsg = getResources().getString(R.string.group_limit_alert);
                        }
                    }
                } catch (Exception ignored) {
                }
                // Cleared before either outcome is handled, so the cancel button works again even
                // while the failure alert is showing.
                isSubmitting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // Navigation is posted to the UI thread, while the failure alert is requested from
                // this worker thread using isResumed as it stands now.
                if (result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            returnToMainTab();
                        }
                    });
                } else {
                    PowerPanelUtils.showAlert(AddGroupActivity.this, AddGroupActivity.this, errorMsg, isResumed);
                }
            }
        }).start();
    }

    // Return to main tab, or go back when not opened from "add to group"
    public void returnToMainTab() {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainTabActivity in the task is brought
        // forward and the activities above it, this one included, are finished instead of a new
        // instance being created.
        if (fromAddToGroup) {
            Intent intent = new Intent(this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        // Customize toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.add_group));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        // Read before the device row's visibility is set further down.
        fromAddToGroup = getIntent().getBooleanExtra("fromAddToGroup", false);
        // Customize name layout
        nameLayout = findViewById(R.id.nameLayout);
        // mutate gives this view its own copy of the drawable, so turning it white does not change
        // other views that share the same resource.
        nameLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) nameLayout.getBackground().mutate()).setColor(Color.WHITE);
        // Customize content layout
        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) contentLayout.getBackground().mutate()).setColor(Color.WHITE);
        // Customize time zone layout
        timeZoneLayout = findViewById(R.id.timeZoneLayout);
        timeZoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });
        deviceLine = findViewById(R.id.deviceLine);
        deviceLayout = findViewById(R.id.deviceLayout);
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the device picker; the chosen devices appear in deviceText when onStart
                // runs again on return.
                Intent intent = new Intent();
                intent.setClass(AddGroupActivity.this, GroupAddDeviceActivity.class);
                startActivity(intent);
            }
        });
        // Groups added from "add to group" carry no device selection, so the divider and the
        // device row are both hidden.
        deviceLine.setVisibility(fromAddToGroup ? View.GONE : View.VISIBLE);
        deviceLayout.setVisibility(fromAddToGroup ? View.GONE : View.VISIBLE);
        timeZoneText = findViewById(R.id.timeZoneText);
        deviceText = findViewById(R.id.deviceText);
        nameEdit = findViewById(R.id.nameEdit);
        progressBar = findViewById(R.id.progressBar);
        // True from creation; onStop clears it and onRestart sets it again.
        isResumed = true;
        //Create new alert receiver
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit_group item from this menu is the one that menuItemClickListener submits.
        getMenuInflater().inflate(R.menu.edit_group_menu, menu);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Worker threads that finish while the screen is stopped now pass false to showAlert.
        isResumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        isResumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Show the names of the selected devices
        if (LicenseSession.getProductModel() != null) {
            // onStart runs on first display and again on return from the device picker, so the
            // names follow the current selection.
            deviceText.setText(PowerPanelUtils.joinDeviceNames(this, LicenseSession.getProductModel().getDeviceIds()));
        }
        // Register to receive alert broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    // Show menu
    public void showMenu(View view) {
        // Each opening builds a fresh popup anchored on the time zone row.
        PopupMenu popup = new PopupMenu(view.getContext(), view, Gravity.RIGHT);
        int i = 0;
        for (String label : PowerPanelUtils.timeZoneLabels) {
            // All items share group 0 and id 0; only the order value i tells them apart, and the
            // click listener reads it back.
            popup.getMenu().add(0, 0, i, label);
            i++;
        }
        // The time zone is order minus 12: index 0 gives -12.0, index 12 gives 0.0, index 17 gives 5.0.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Set the time zone and its text
                LicenseSession.getProductModel().setTimeZone((float) (item.getOrder() - 12));
                timeZoneText.setText(PowerPanelUtils.formatUtcOffset(LicenseSession.getProductModel().getTimeZone()));
                return true;
            }
        });
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }

    // Handle menu item clicks
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Check edit group menu item clicks
            if (menuItem.getItemId() == R.id.edit_group) {
                // The keyboard is hidden before any alert is shown.
                PowerPanelUtils.hideKeyboard(AddGroupActivity.this);
                boolean submitRequest = true;
                String errorMsg = "";
                // The name is checked trimmed and sent trimmed; only name and time zone are validated
                // here.
                if (nameEdit.getText().toString().trim().isEmpty()) {
                    submitRequest = false;
                    errorMsg = getResources().getString(R.string.input_name_alert);
                } else if (LicenseSession.getProductModel() != null && LicenseSession.getProductModel().getTimeZone() == null) {
                    submitRequest = false;
                    errorMsg = getResources().getString(R.string.select_timezone_alert);
                }
                if (submitRequest) {
                    addGroup();
                } else {
                    // Passes true for isResumed, since this runs from a toolbar click while the
                    // screen is in front.
                    PowerPanelUtils.showAlert(AddGroupActivity.this, AddGroupActivity.this, errorMsg, true);
                }
            }
            // Returns true for every item, so clicks on other ids are consumed too.
            return true;
        }
    };

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // During a request the cancel icon does nothing, so the screen cannot be left through
            // the toolbar mid-request.
            if (!isSubmitting) {
                onBackPressed();
            }
        }
    };
}
