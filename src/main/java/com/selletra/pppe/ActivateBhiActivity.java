/*
 * Lets the user pick a date and send it as an activation request for the default profile held by
 * LicenseSession. Tapping the date row opens a date picker that stops at today, and the toolbar
 * done item asks for confirmation before calling sendActivation. sendActivation sends the request
 * on a worker thread and posts the progress bar changes back to the UI thread. On success it asks
 * for a device status refresh and closes the screen; on failure it shows an alert. The paused flag
 * and the alert receiver follow onStart and onStop.
 */
package com.selletra.pppe;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ActivateBhiActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RelativeLayout dateLayout;
    private TextView dateText;
    private ProgressBar progressBar;
    private Date selectedDate;
    private BroadcastReceiver receiver;
    /**
     * Written on the UI thread by onStop and onStart. Read by the worker thread in
     * sendActivation, which passes !paused to showAlert when reporting failure.
     */
    boolean paused = false;
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Sends the request on a new thread and posts every view change back with runOnUiThread,
     * because Android views may only be touched on the UI thread.
     */
    private void sendActivation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                boolean success = false;
                UserProfile profile = LicenseSession.getDefaultProduct();
                // Without an OTP code or a chosen date no request is sent, success stays false,
                // and the failure alert is shown.
                if (!LicenseSession.getOtpCode().isEmpty() && selectedDate != null) {
                    ApiClient apiClient = new ApiClient(ActivateBhiActivity.this);
                    // Parameters go in list order: the access level first, then the timestamp.
                    List<String> params = new ArrayList<String>();
                    params.add(Integer.toString(profile.getAccessLevel()));
                    // Turns the chosen date into epoch seconds and subtracts the profile's
                    // timezone offset, the inverse of the shift applyTimezone adds. Example:
                    // 1,700,000,000 s with timezoneHours 8 sends 1,700,000,000 − 28,800 =
                    // 1,699,971,200.
                    params.add(Long.toString((selectedDate.getTime() / 1000) -
                            (long)(profile.getTimezoneHours() * 3600)));
                    String data = apiClient.requestApi(59, params);

                    // Success needs a "result" key that is present, not null and true; a parse
                    // error or any other exception leaves success false.
                    try {
                        JSONObject json = new JSONObject(data);
                        success = !(json.isNull("result")) && json.getBoolean("result");
                    }
                    catch (Exception e) {}
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                if (success) {
                    // Refreshes device status from the worker thread, then closes the screen on
                    // the UI thread.
                    PowerPanelUtils.requestDeviceStatus(getApplicationContext(), true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
                else {
                    // Passes false when the activity has stopped while the request was running,
                    // because onStop sets paused to true.
                    PowerPanelUtils.showAlert(ActivateBhiActivity.this,
                            ActivateBhiActivity.this,
                            getResources().getString(R.string.activate_fail_msg), !paused);
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_bhi);
        toolbar = this.findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.activate_bhi));
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(navigationClickListener);

        dateLayout = findViewById(R.id.dateLayout);
        dateLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) dateLayout.getBackground().mutate()).setColor(Color.WHITE);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                UserProfile profile = LicenseSession.getDefaultProduct();
                // The picker opens on the date chosen before, or else on the profile's expiry
                // date, or else on today.
                if (selectedDate != null) {
                    calendar.setTime(selectedDate);
                }
                else if (profile.getExpiryDate() != null) {
                    calendar.setTime(profile.getExpiryDate());
                }
                DatePickerDialog dialog = new DatePickerDialog(ActivateBhiActivity.this,
                        R.style.CustomTimePickerTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                Calendar calendar = Calendar.getInstance();
                                // Only year, month and day are replaced on a fresh Calendar, so
                                // the current time of day is kept and ends up in the timestamp
                                // that is sent.
                                calendar.set(year, month, day);
                                selectedDate = calendar.getTime();
                                dateText.setText(PowerPanelUtils.dateFormat.format(calendar.getTime()));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // Dates later than now can't be picked.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });
        dateText = findViewById(R.id.dateText);
        // Fills in the profile's expiry date at the start, so the user can confirm without opening
        // the picker.
        if (LicenseSession.getDefaultProduct().getExpiryDate() != null) {
            this.selectedDate = LicenseSession.getDefaultProduct().getExpiryDate();
            dateText.setText(PowerPanelUtils.dateFormat.format(LicenseSession.getDefaultProduct().getExpiryDate()));
        }
        progressBar = this.findViewById(R.id.progressBar);
        // Registered in onStart and unregistered in onStop, for the "alertMessage" action.
        receiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds a single done item; its listener returns true to mark the click as handled.
        MenuItem confirm = menu.add("add");
        confirm.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        confirm.setIcon(R.drawable.btn_titlebar_done);
        confirm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The confirmation dialog appears only when a date is set; otherwise the
                    // msg_activate_bhi_1 alert is shown and nothing is sent.
                    if (selectedDate != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivateBhiActivity.this);
                        builder.setMessage(getResources().getString(R.string.msg_activate_bhi_2))
                                .setTitle(getResources().getString(R.string.notice_alert));
                        builder.setPositiveButton(getResources().getString(R.string.confirm_connect), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendActivation();
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                        // Create the AlertDialog
                        Dialog dialog = builder.create();
                        // Touches outside the dialog don't dismiss it.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                    else {
                        PowerPanelUtils.showAlert(ActivateBhiActivity.this, ActivateBhiActivity.this,
                                getResources().getString(R.string.msg_activate_bhi_1), true);
                    }
                    return true;
                }
            });
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the screen as stopped before unregistering, so a failure the worker thread reports
        // later passes false to showAlert.
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears paused and registers the same receiver again on each start, to match the
        // unregister in onStop.
        paused = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("alertMessage"));
    }
}
