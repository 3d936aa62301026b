/*
 * Lets the user rename the session's default product and pick its time zone, then saves both
 * through the API on a background thread. onCreate fills the name field from the product's email
 * value and the label from its time zone hours, and it keeps those hours for restoring later. The
 * time zone popup writes straight into the shared product, but the name stays in the text field
 * until a save succeeds. A successful save stores the name in the product and finishes, while back
 * or cancel put the opening time zone back. The saving flag ties these together: it blocks cancel
 * and the restore while a request runs.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditDeviceActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout nameLayout;
    private LinearLayout contentLayout;
    private RelativeLayout timeZoneLayout;
    private TextView timeZoneText;
    private EditText nameEdit;
    private ProgressBar progressBar;
    /**
     * Time zone hours captured when the screen opens. The popup writes into the product right
     * away, so leaving without a save uses this value to restore it.
     */
    private float timeZoneOffset;
    /**
     * Set on the UI thread when a request starts and cleared on the worker thread once its reply
     * is parsed. While it is true, cancel is ignored and onBackPressed skips the time zone
     * restore.
     */
    private boolean saving = false;
    /**
     * True from onCreate or onRestart until onStop. It is passed to showAlert when a save fails.
     */
    private boolean resumed = false;
    /**
     * Read once from the launching intent. When it is true the time zone row ignores taps, so only
     * the name can change.
     */
    private boolean fromGroup = false;
    private BroadcastReceiver alertReceiver;

    /**
     * Only the edit_device item acts, but every item returns true so the click counts as handled.
     * A name that is blank after trimming, such as three spaces, shows the input alert and sends
     * nothing.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.edit_device) {
                PowerPanelUtils.hideKeyboard(EditDeviceActivity.this);
                boolean validResult = true;
                String alertMsg = "";
                if (nameEdit.getText().toString().trim().isEmpty()) {
                    validResult = false;
                    alertMsg = getResources().getString(R.string.input_name_alert);
                }
                if (!validResult) {
                    PowerPanelUtils.showAlert(EditDeviceActivity.this, EditDeviceActivity.this, alertMsg, true);
                } else {
                    //Save name
                    saveDevice();
                }
            }
            return true;
        }
    };

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel leaves as the back key does, which first undoes any time zone chosen from the
            // popup.
            if (!saving) {
                onBackPressed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        //Setting up Toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.edit_device));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        nameLayout = findViewById(R.id.nameLayout);
        nameLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable nameLayoutDrawable = (GradientDrawable) nameLayout.getBackground();
        nameLayoutDrawable.setColor(0xffffffff);

        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable contentLayoutDrawable = (GradientDrawable) contentLayout.getBackground();
        contentLayoutDrawable.setColor(0xffffffff);

        timeZoneLayout = findViewById(R.id.timeZoneLayout);
        timeZoneText = findViewById(R.id.timeZoneText);
        nameEdit = findViewById(R.id.nameEdit);
        progressBar = findViewById(R.id.progressBar);

        fromGroup = getIntent().getExtras().getBoolean("fromGroup", false);

        if (LicenseSession.getDefaultProduct() != null) {
            UserProfile profile = LicenseSession.getDefaultProduct();
            // The name field is filled from the profile's email value, and a successful save
            // writes the trimmed name back into that same value.
            nameEdit.setText(profile.getEmail());
            timeZoneText.setText(PowerPanelUtils.formatUtcOffset(profile.getTimezoneHours()));
            timeZoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!fromGroup) {
                        showMenu(view);
                    }
                }
            });
            // Stays 0 when there is no default product, but onBackPressed then skips the restore
            // anyway.
            timeZoneOffset = profile.getTimezoneHours();
        }
        resumed = true;
        // Created once here. It is registered in onStart and unregistered in onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    /**
     * The back key and cancel undo unsaved changes. A save that went through leaves with finish()
     * instead, so what it saved stays.
     */
    @Override
    public void onBackPressed() {
        if (!saving && LicenseSession.getDefaultProduct() != null) {
            LicenseSession.getDefaultProduct().setTimezoneHours(timeZoneOffset);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_device_menu, menu);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared before the receiver is removed, so a save that fails while the screen is hidden
        // passes false to showAlert.
        resumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    /**
     * Builds the time zone popup from the shared label list. Every item uses id 0, so the order is
     * the only thing that tells items apart; it counts up from 0 in list order.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
        int i = 0;
        for (String label : PowerPanelUtils.timeZoneLabels) {
            popup.getMenu().add(Menu.NONE, 0, i, label);
            i++;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Writes into the product at once, so leaving unsaved has to restore timeZoneOffset.
                LicenseSession.getDefaultProduct().setTimezoneHours(item.getOrder()-12);
                timeZoneText.setText(PowerPanelUtils.formatUtcOffset(LicenseSession.getDefaultProduct().getTimezoneHours()));
                return true;
            }
        });
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }

    /**
     * Does nothing, and shows no alert, when there is no one-time code or no default product.
     * Otherwise it shows the spinner and, on a new thread, sends access level, time zone hours and
     * trimmed name, in that order, as request 26.
     */
    private void saveDevice() {

        if (LicenseSession.getOtpCode() != null) {
            if (LicenseSession.getDefaultProduct() != null) {
                saving = true;
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient apiClient = new ApiClient(getApplicationContext());
                        UserProfile profile = LicenseSession.getDefaultProduct();
                        final String nameInput = nameEdit.getText().toString().trim();
                        List<String> myList = new ArrayList<>();
                        myList.add(Integer.toString(profile.getAccessLevel()));
                        myList.add(Float.toString(profile.getTimezoneHours()));
                        myList.add(nameInput);
                        // The reply counts as success only when it parses as JSON with a non-null
                        // boolean result of true. A parse error, a missing key or false all leave
                        // result false.
                        String response = apiClient.requestApi(26, myList);
                        boolean result = false;
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.isNull("result") == false) {
                                result = object.getBoolean("result");
                            }
                        } catch (Exception exception) {

                        }
                        // Cleared on the worker thread before the spinner is hidden. Cancel
                        // therefore works again even after a failure, and a later back press
                        // restores the opening time zone.
                        saving = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        // The email value changes only on success. On failure the screen stays
                        // open with the field and the chosen time zone as they were.
                        if (result) {
                            LicenseSession.getDefaultProduct().setEmail(nameInput);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            PowerPanelUtils.showAlert(EditDeviceActivity.this, EditDeviceActivity.this, getResources().getString(R.string.edit_device_msg), resumed);
                        }
                    }
                }).start();
            }
        }
    }

}
