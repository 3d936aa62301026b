/*
 * Lets the user view and change five push notification switches kept on the server, in the order
 * info, warning, critical, offline and hardware. Each start runs loadSettings, which fetches the
 * values on a worker thread and retries every two seconds until it succeeds or the activity stops.
 * It then fills the switches, records them in savedSettings and shows the switch layout. The back
 * arrow runs saveSettings, which submits the switches only when they differ from savedSettings and
 * closes the screen once the server accepts them. The paused, loaded and saving flags are shared
 * between these worker threads and the UI thread.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * <h1>PushNotificationActivity</h1>
 * The application's push notification activity, showing different alert message options.
 *
 */

public class PushNotificationActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout selectLayout;
    private SwitchCompat infoSwitch, warningSwitch, criticalSwitch, offlineSwitch, hardwareSwitch;
    private ProgressBar progressBar;
    private BroadcastReceiver alertReceiver;
    /**
     * paused is true between onStop and onStart and ends the load retry loop. loaded turns true
     * after the first successful fetch and makes the back arrow save. saving is true while a save
     * request runs and makes the back arrow do nothing.
     */
    private boolean paused = false, loaded = false, saving = false;

    /**
     * Last values known to the server, as five comma-joined 0/1 digits in switch order. They use
     * the same format as the state string in saveSettings, so the two are compared as plain
     * strings.
     */
    private String savedSettings = "1,1,1,1,1";

    /**
     * An empty OTP code skips the request and counts as a failure. On failure, unless paused, the
     * thread sleeps two seconds and calls this method again. That call starts a fresh thread and
     * lets the current one end, so retries do not nest. Example: while the server is unreachable,
     * an attempt runs about every two seconds until onStop.
     */
    private void loadSettings() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean dataDone = false;
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    ApiClient apiClient = new ApiClient(getApplicationContext());

                    List<String> parameterList = new ArrayList<>();
                    String responseString = apiClient.requestApi(87, parameterList); // Request the current push notification settings

                    try {
                        JSONObject responseObject = new JSONObject(responseString);
                        // Success needs a Flag key that is present and true. A missing Flag, or a
                        // response that is not JSON, leaves dataDone false and leads to a retry.
                        dataDone = !responseObject.isNull("Flag") && responseObject.getBoolean("Flag");

                        if (dataDone && !responseObject.isNull("Setting")) {
                            final JSONObject settings = responseObject.getJSONObject("Setting");

                            // Both UI posts come from this one worker thread, so the switches are
                            // set before the later post shows the layout.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each key that is present turns its switch on only for
                                        // the value 1. The first key restarts savedSettings and
                                        // later keys append to it; for example Normal=1,
                                        // Warning=0, Critical=1, Offline=1, Hardware=0 gives
                                        // "1,0,1,1,0".
                                        if (!settings.isNull("Normal")) {
                                            infoSwitch.setChecked(settings.getInt("Normal") == 1);
                                            savedSettings = Integer.toString(settings.getInt("Normal"));
                                        }
                                        if (!settings.isNull("Warning")) {
                                            warningSwitch.setChecked(settings.getInt("Warning") == 1);
                                            savedSettings += "," + Integer.toString(settings.getInt("Warning"));
                                        }
                                        if (!settings.isNull("Critical")) {
                                            criticalSwitch.setChecked(settings.getInt("Critical") == 1);
                                            savedSettings += "," + Integer.toString(settings.getInt("Critical"));
                                        }
                                        if (!settings.isNull("Offline")) {
                                            offlineSwitch.setChecked(settings.getInt("Offline") == 1);
                                            savedSettings += "," + Integer.toString(settings.getInt("Offline"));
                                        }
                                        if (!settings.isNull("Hardware")) {
                                            hardwareSwitch.setChecked(settings.getInt("Hardware") == 1);
                                            savedSettings += "," + Integer.toString(settings.getInt("Hardware"));
                                        }
                                    } catch (Exception e) {
                                        // A JSON error stops filling at that key, and switches not
                                        // yet reached keep their current state.
                                        e.getStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                if (dataDone) {
                    loaded = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else if (!paused) {
                    // paused is read only before this sleep, so one more attempt can start if
                    // onStop arrives during it.
                    try {
                        Thread.sleep(2000);
                        loadSettings();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Unchanged switches close the screen at once. Otherwise saving is set and the progress bar
     * shown on the UI thread before the worker starts, so back clicks are ignored for the whole
     * request.
     */
    private void saveSettings() {
        final String state = (infoSwitch.isChecked() ? "1" : "0") + "," + (warningSwitch.isChecked() ? "1" : "0") + "," + (criticalSwitch.isChecked() ? "1" : "0") + "," + (offlineSwitch.isChecked() ? "1" : "0") + "," + (hardwareSwitch.isChecked() ? "1" : "0");

        if (state.equals(savedSettings)) {
            onBackPressed();
        } else {
            saving = true;

            progressBar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean successful = false;

                    String[] stateArray = state.split(",");

                    // The state string always splits into five values. An empty OTP code skips the
                    // request and ends as a failure.
                    if (!LicenseSession.getOtpCode().isEmpty() && stateArray.length >= 5) {
                        ApiClient apiClient = new ApiClient(getApplicationContext());

                        List<String> parameterList = new ArrayList<>(Arrays.asList(stateArray).subList(0, 5));
                        String responseString = apiClient.requestApi(88, parameterList); // Submit the new push notification settings

                        try {
                            JSONObject responseObject = new JSONObject(responseString);
                            successful = !responseObject.isNull("Flag") && responseObject.getBoolean("Flag");
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }

                    // Cleared whatever the outcome, so a later back click can try again.
                    saving = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    // Failure covers an empty OTP code, a false or missing Flag, and a bad
                    // response. savedSettings is not updated, so the changed switches stay and the
                    // next back click submits them again.
                    if (successful) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        });
                    } else {
                        PowerPanelUtils.showAlert(PushNotificationActivity.this, PushNotificationActivity.this, getResources().getString(R.string.edit_push_fail), true);
                    }
                }
            }).start();
        }
    }

    /**
     * Closes without saving when settings never loaded, so unloaded defaults are never submitted.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!saving) {
                if (loaded) {
                    saveSettings();
                } else {
                    onBackPressed();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.push_notification));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(navigationClickListener);

        selectLayout = findViewById(R.id.selectLayout);
        // mutate gives this view its own drawable state, so setting the fill colour leaves other
        // views that use the same drawable resource unchanged.
        selectLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) selectLayout.getBackground().mutate()).setColor(Color.WHITE);

        infoSwitch = findViewById(R.id.infoSwitch);
        warningSwitch = findViewById(R.id.warningSwitch);
        criticalSwitch = findViewById(R.id.criticalSwitch);
        offlineSwitch = findViewById(R.id.offlineSwitch);
        hardwareSwitch = findViewById(R.id.hardwareSwitch);

        progressBar = findViewById(R.id.progressBar);

        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the retry loop after its current attempt; an attempt already in flight still runs
        // and may still update the switches.
        paused = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cleared before loadSettings so that a failed attempt retries.
        paused = false;

        // Runs on every start. This resumes a retry loop stopped by onStop and resets the
        // switches to the server values.
        loadSettings();

        // Listens for "alertMessage" local broadcasts from start until stop.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
