/*
 * Shows the plan in use, links to the activate-plan and select-plan screens, and polls the server
 * for plan status in the background. Each onStart clears the paused flag and calls pollPlanStatus,
 * which runs one request on a worker thread. On success the worker writes the plan name to
 * planText on the UI thread; otherwise it sleeps two seconds and starts another worker. onStop
 * sets paused, which ends the chain at its next check, and unregisters the alert receiver.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.ArrayList;

/**
 * PlanSettingActivity: use to manage plan setting
 */

public class PlanSettingActivity extends AppCompatActivity {

    private Toolbar                     toolbar;
    private TextView                    planText;
    private LinearLayout                settingLayout;
    private RelativeLayout              activateLayout, selectLayout;
    private BroadcastReceiver           alertReceiver;
    /**
     * Set in onStop and cleared in onStart. The poll loop reads it on a worker thread to decide
     * whether to retry.
     */
    private boolean                     paused = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Get plan status from server, retrying every 2 seconds until it succeeds or the activity pauses
     */
    private void pollPlanStatus() {

        // Each call starts a new thread. A retry does not loop inside this thread but calls
        // pollPlanStatus again, so each attempt runs on a fresh thread and the previous thread
        // then ends.
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean                 bValid = false;

                // The request is sent only when the OTP code is non-empty and the activation code
                // is non-null. Otherwise bValid stays false, and the chain retries every 2 seconds
                // until paused.
                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getActivationCode() != null) {
                    // Request 51 is sent with an empty parameter list, and parsePlans returns a
                    // boolean. Only a true result ends the polling.
                    bValid = PowerPanelUtils.parsePlans(new ApiClient(getApplicationContext()).requestApi(51, new ArrayList<>()), getApplicationContext());
                }

                if (bValid) {
                    // planText is a view, so the update is posted to the UI thread instead of
                    // being made from the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            planText.setText(PowerPanelUtils.getUsingPlanName());
                        }
                    });
                }
                else {
                    // paused is checked only before sleeping. If the check passes just before
                    // onStop, one more attempt still starts after the sleep.
                    if (!paused) {
                        try {
                            Thread.sleep(2000);
                            pollPlanStatus();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            };
        });
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_setting);

        // Setup toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.plan_setting));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        //  Set objects
        settingLayout = findViewById(R.id.settingLayout);
        settingLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable layoutDrawable = (GradientDrawable)settingLayout.getBackground();
        layoutDrawable.setColor(Color.WHITE);

        activateLayout = findViewById(R.id.activateLayout);
        // Opens ActivatePlanActivity with no extras.
        activateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent  = new Intent();
                intent.setClass(view.getContext(), ActivatePlanActivity.class);
                startActivity(intent);
            }
        });

        selectLayout = findViewById(R.id.selectLayout);
        selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The select-plan screen opens only when hasUnverifiedDevice returns true;
                // otherwise an alert with the plan_add_device_alert string is shown.
                if (PowerPanelUtils.hasUnverifiedDevice()) {
                    Intent intent = new Intent();
                    intent.setClass(view.getContext(), SelectPlanActivity.class);
                    startActivity(intent);
                } else {
                    PowerPanelUtils.showAlert(PlanSettingActivity.this, PlanSettingActivity.this, getResources().getString(R.string.plan_add_device_alert), true);
                }
            }
        });
        planText = findViewById(R.id.planText);
        // Shows the locally known plan name at once; a successful poll started in onStart replaces
        // it later.
        planText.setText(PowerPanelUtils.getUsingPlanName());

        //  Set receivers
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        paused = true;
        //  Remove broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        paused = false;
        // Every start begins a new polling chain, so returning to this screen polls the plan
        // status again.
        pollPlanStatus();

        //  Add broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
