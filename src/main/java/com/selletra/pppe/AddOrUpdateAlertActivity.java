/*
 * Edits an alert rule held in the session's shared product group: its name, email, the status
 * levels that trigger it and the device serials it covers. onCreate decides between a new alert
 * and an edit by whether the session already holds a group. When there is none it creates one with
 * all five levels set, and it wires each switch to add or remove its level on that same shared
 * object. onStart fills the form from the group for edits and registers the alert receiver, which
 * onStop unregisters. The done item runs saveAlert, which validates the form and copies the text
 * fields into the group. submitAlert then sends the group on a background thread and closes the
 * screen on success.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductGroup;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddOrUpdateAlertActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LinearLayout inputLayout;
    private LinearLayout selectLayout;
    private RelativeLayout deviceLayout;
    private EditText nameInput, mailInput;
    private SwitchCompat infoSwitch, warningSwitch, criticalSwitch, offlineSwitch, hardwareSwitch;
    private TextView deviceText;
    private ProgressBar progressBar;

    /**
     * Set in onCreate only when the session held no group. It picks the request code and the
     * failure message, decides whether the id is sent, and decides whether populateFields fills
     * the form.
     */
    private boolean isNewAlert = false;
    /**
     * True from the start of submitAlert until its response has been parsed. While it is set, the
     * back arrow, the done item and the device picker do nothing, so none of them can start a
     * second submit.
     */
    private boolean isSubmitting = false;

    private BroadcastReceiver alertReceiver;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored during a submit so the screen does not close while its request is pending.
            if (!isSubmitting)
                onBackPressed();
        }
    };

    /**
     * Checks run in order: email, name, device serials, status levels. The first failure shows its
     * message and stops. The name must contain a non-whitespace character but is stored as typed.
     */
    private void saveAlert() {
        PowerPanelUtils.hideKeyboard(this);

        // An empty field fails here as well as a malformed one, so both cases get the same email
        // message.
        if (mailInput.getText().toString().isEmpty() || !PowerPanelUtils.isValidEmail(mailInput.getText().toString())) {
            PowerPanelUtils.showAlert(this, this, getResources().getString(R.string.input_email_alert), true);
            return;
        }

        if (nameInput.getText().toString().trim().isEmpty()) {
            PowerPanelUtils.showAlert(this, this, getResources().getString(R.string.input_name_alert), true);
            return;
        }

        // At least one serial is required. The serials are the entries that populateFields resolves
        // into deviceText.
        if (LicenseSession.getProductGroup().getDeviceSerials().isEmpty()) {
            PowerPanelUtils.showAlert(this, this, getResources().getString(R.string.select_device_valuable), true);
            return;
        }

        if (LicenseSession.getProductGroup().getAlertLevels().isEmpty()) {
            PowerPanelUtils.showAlert(this, this, getResources().getString(R.string.select_alert_msg), true);
            return;
        }

        // Name and email are written into the shared group only after every check passes, so a
        // failed check leaves the group's name and email unchanged.
        LicenseSession.getProductGroup().setName(nameInput.getText().toString());
        LicenseSession.getProductGroup().setEmail(mailInput.getText().toString());

        submitAlert();
    }

    private void submitAlert() {
        // Set before the thread starts so the guards see it at once. It is cleared on the worker
        // thread before the UI is updated.
        isSubmitting = true;
        progressBar.setVisibility(View.VISIBLE);

        Thread requestApi = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because requestApi returns the response directly. The
                // group is read here, after saveAlert has stored the name and email.
                ApiClient apiClient = new ApiClient(getApplicationContext());
                ProductGroup group = LicenseSession.getProductGroup();

                // Parameters are positional: the id (edits only), then name, email, levels and
                // serials. A new alert therefore sends four values and an edit sends five.
                List<String> params = new ArrayList<>();
                if (!isNewAlert)
                    params.add(Integer.toString(group.getId()));
                params.add(group.getName());
                params.add(group.getEmail());

                // Levels are sent as their enum ordinals, joined by ";" in list order. For
                // example, levels with ordinals 0 and 2 give "0;2". The first element starts the
                // string, so no leading separator appears.
                String levels = "";
                for (StatusLevel level : group.getAlertLevels()) {
                    if (levels.isEmpty()) {
                        levels = Integer.toString(level.ordinal());
                    }
                    else
                        levels = levels + ";" + level.ordinal();
                }

                params.add(levels);

                // Serials are joined the same way. For example, serials "A" and "B" give "A;B".
                String tags = "";
                for (String tag : group.getDeviceSerials()) {
                    if (tags.isEmpty()) {
                        tags = tag;
                    }
                    else
                        tags = tags + ";" + tag;
                }

                params.add(tags);

                // Request code 84 is used for a new alert and 85 for an edit.
                String response = apiClient.requestApi(isNewAlert ? 84 : 85, params);
                // Stays false unless the response parses as JSON with a non-null Flag. Unparsable
                // text, or a Flag that getBoolean cannot read, falls into the empty catch and
                // counts as failure.
                boolean flag = false;
                try {
                    JSONObject object = new JSONObject(response);
                    if (!object.isNull("Flag"))
                        flag = object.getBoolean("Flag");
                } catch (Exception ee) { }

                // Cleared before the result is shown, so after a failure the form accepts taps on
                // done, back and the device picker again.
                isSubmitting = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });

                // On success the screen closes through onBackPressed, run on the UI thread.
                if (flag) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
                else {
                    // The failure text is chosen by mode and shown with the same helper as the
                    // validation messages.
                    String alert = getResources().getString(isNewAlert ? R.string.add_alert_fail : R.string.edit_alert_fail);
                    PowerPanelUtils.showAlert(AddOrUpdateAlertActivity.this, AddOrUpdateAlertActivity.this, alert, true);
                }
            }
        });
        requestApi.start();
    }

    /**
     * Only edits are filled; a new alert keeps the layout's initial switch and text states. This
     * runs on every onStart, so deviceText is rebuilt from the group's current serials each time
     * the screen starts. The name and email fields are also reset to the values stored in the
     * group.
     */
    private void populateFields() {
        if (!isNewAlert) {
            nameInput.setText(LicenseSession.getProductGroup().getName());
            mailInput.setText(LicenseSession.getProductGroup().getEmail());

            // Each switch is set to whether its level is currently in the group's list.
            infoSwitch.setChecked(LicenseSession.getProductGroup().getAlertLevels().contains(StatusLevel.normal));
            warningSwitch.setChecked(LicenseSession.getProductGroup().getAlertLevels().contains(StatusLevel.warning));
            criticalSwitch.setChecked(LicenseSession.getProductGroup().getAlertLevels().contains(StatusLevel.critical));
            offlineSwitch.setChecked(LicenseSession.getProductGroup().getAlertLevels().contains(StatusLevel.offline));
            hardwareSwitch.setChecked(LicenseSession.getProductGroup().getAlertLevels().contains(StatusLevel.hardware));

            // Lists the emails of tagged products found in getProductsByName, joined by ", ".
            // Unknown serials and empty emails are skipped.
            String emails = "";
            for (String key : LicenseSession.getProductGroup().getDeviceSerials()) {
                if (LicenseSession.getProductsByName().containsKey(key)) {
                    UserProfile product = LicenseSession.getProductsByName().get(key);
                    if (!product.getEmail().isEmpty()) {
                        if (emails.isEmpty()) {
                            emails = product.getEmail();
                        }
                        else
                            emails = emails + ", " + product.getEmail();
                    }
                }
            }

            deviceText.setText(emails);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_or_update_alert);

        toolbar = findViewById(R.id.my_toolbar);
        // The title is chosen before the null check below replaces a missing group, so it still
        // tells an add from an edit.
        toolbar.setTitle(getResources()
                .getString(LicenseSession.getProductGroup() == null ? R.string.add_alert_title : R.string.edit_alert_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);

        // A missing group means a new alert. It starts with all five levels, and this object
        // becomes the shared group that the switches, populateFields, saveAlert and submitAlert
        // all read.
        if (LicenseSession.getProductGroup() == null) {
            LicenseSession.setProductGroup(new ProductGroup());
            LicenseSession.getProductGroup().getAlertLevels().add(StatusLevel.normal);
            LicenseSession.getProductGroup().getAlertLevels().add(StatusLevel.warning);
            LicenseSession.getProductGroup().getAlertLevels().add(StatusLevel.critical);
            LicenseSession.getProductGroup().getAlertLevels().add(StatusLevel.offline);
            LicenseSession.getProductGroup().getAlertLevels().add(StatusLevel.hardware);

            isNewAlert = true;
        }

        // Each card gets the rounded background and is then tinted white. mutate keeps the colour
        // change from reaching other views that share the same drawable resource.
        inputLayout = findViewById(R.id.inputLayout);
        inputLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) inputLayout.getBackground().mutate()).setColor(Color.WHITE);

        selectLayout = findViewById(R.id.selectLayout);
        selectLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) selectLayout.getBackground().mutate()).setColor(Color.WHITE);

        deviceLayout = findViewById(R.id.deviceLayout);
        deviceLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) deviceLayout.getBackground().mutate()).setColor(Color.WHITE);
        // The device picker cannot open during a submit, so the serials stay fixed while they are
        // being sent.
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSubmitting) {
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), AlertDeviceActivity.class);
                    startActivity(i);
                }
            }
        });

        nameInput = findViewById(R.id.nameInput);
        mailInput = findViewById(R.id.mailInput);

        infoSwitch = findViewById(R.id.infoSwitch);
        infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each switch edits the shared alert levels list directly, with no copy to commit.
                List<StatusLevel> levels = LicenseSession.getProductGroup().getAlertLevels();
                // add appends without checking membership, while remove drops the first matching
                // entry.
                if (isChecked)
                    levels.add(StatusLevel.normal);
                else
                    levels.remove(StatusLevel.normal);
            }
        });

        warningSwitch = findViewById(R.id.warningSwitch);
        warningSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<StatusLevel> levels = LicenseSession.getProductGroup().getAlertLevels();
                if (isChecked)
                    levels.add(StatusLevel.warning);
                else
                    levels.remove(StatusLevel.warning);
            }
        });

        criticalSwitch = findViewById(R.id.criticalSwitch);
        criticalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<StatusLevel> levels = LicenseSession.getProductGroup().getAlertLevels();
                if (isChecked)
                    levels.add(StatusLevel.critical);
                else
                    levels.remove(StatusLevel.critical);
            }
        });

        offlineSwitch = findViewById(R.id.offlineSwitch);
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<StatusLevel> levels = LicenseSession.getProductGroup().getAlertLevels();
                if (isChecked)
                    levels.add(StatusLevel.offline);
                else
                    levels.remove(StatusLevel.offline);
            }
        });

        hardwareSwitch = findViewById(R.id.hardwareSwitch);
        hardwareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<StatusLevel> levels = LicenseSession.getProductGroup().getAlertLevels();
                if (isChecked)
                    levels.add(StatusLevel.hardware);
                else
                    levels.remove(StatusLevel.hardware);
            }
        });

        deviceText = findViewById(R.id.deviceText);
        progressBar = findViewById(R.id.progressBar);

        // Built once here, but registered for "alertMessage" only between onStart and onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    /** Create the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // A single done action. When the bar lacks room it moves to the overflow menu and shows
        // the title "done".
        MenuItem item = menu.add("done");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.btn_titlebar_done);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Taps during a submit are ignored but still return true, so the click counts as
                // handled.
                if (!isSubmitting)
                    saveAlert();
                return true;
            }
        });

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so alert broadcasts reach this screen only
        // while it is started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Filled before the receiver is registered, so the form reflects the group each time the
        // screen starts again after another activity.
        populateFields();

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
