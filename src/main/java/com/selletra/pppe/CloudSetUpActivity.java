/*
 * Polls every 3 s, while the screen is started, for a phone joined to a hotspot whose SSID starts
 * with the card prefix, then asks the device for its serial, model, firmware and MAC. A non-empty
 * serial makes the profile the active product and shows the setting button, which opens the WiFi
 * list. Any other outcome hides the button. Polling begins only once both location permissions are
 * granted and location service is on, since reading the connected SSID needs location access on
 * recent Android. onStart, the permission result, the settings dialog result and the settings
 * success listener all lead to startPolling. onStop stops polling and unregisters the alert
 * receiver that onStart registered.
 */
package com.selletra.pppe;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CloudSetUpActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView settingButton;
    private LinearLayout setupView;

    /**
     * Polling is true exactly while pollTimer holds a scheduled timer; stopPolling clears both
     * together so a later startPolling can create a fresh timer.
     */
    private Timer pollTimer;
    private boolean polling = false;

    /**
     * Built once in onCreate, then registered in each onStart and unregistered in each onStop, so
     * the two calls stay paired across restarts.
     */
    private BroadcastReceiver alertReceiver;

    // Fetch device info in background
    private void fetchDeviceInfo() {
        // The request runs on a new thread because the poll timer thread would otherwise block on
        // network I/O, and views may only be touched from the UI thread, hence the runOnUiThread
        // posts below.
        new Thread(new Runnable() {
            public void run() {
                // A fresh profile is built on every poll and published only when a serial was
                // read, so a failed poll never overwrites the active product.
                UserProfile profile = new UserProfile();
                boolean newDevice = false;

                // Check hot spot prefix
                String ssid = getCurrentSsid();
                // A non-matching SSID sends no request, leaves newDevice false and hides the
                // button.
                if (ssid.startsWith(PowerPanelUtils.getCardPrefix(getApplicationContext()))) {
                    ApiClient apiClient =
                            new ApiClient(getApplicationContext(), 2800);
                    String response = apiClient.requestApi(13,
                            new ArrayList<String>());

                    // Result becomes 1 only for a present, non-empty "sn"; model, firmware and MAC
                    // are optional. A parse failure before "sn" keeps 0, so {"model":"X"} or a
                    // non-JSON reply hides the button, while {"sn":"A1","mac":"M"} shows it with
                    // displayName A1 and postcode M.
                    int result = 0;
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (!jObject.isNull("sn") && !jObject.getString("sn").isEmpty()) {
                            result = 1;
                            // CloudConnectWifi2Activity later sends displayName as its connection
                            // check parameter and passes postcode as rSN, so these field mappings
                            // must stay in step with it.
                            profile.setDisplayName(jObject.getString("sn"));
                        }
                        if (!jObject.isNull("model")) {
                            profile.setAddress(jObject.getString("model"));
                        }
                        if (!jObject.isNull("firmware_version")) {
                            profile.setRegion(jObject.getString("firmware_version"));
                        }
                        if (!jObject.isNull("mac")) {
                            profile.setPostcode(jObject.getString("mac"));
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }

                    if (result == 1) newDevice = true;
                }

                // Both branches post to the UI thread, so the button tracks the latest poll,
                // showing or hiding every 3 s as the hotspot comes and goes.
                if (newDevice) {
                    // New device found, set device info and show setting button
                    LicenseSession.setActiveProduct(profile);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            settingButton.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // No new device found, hide setting button
                    runOnUiThread(new Runnable() {
                        public void run() {
                            settingButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    // Ask user to enable location service
    private void requestLocationSettings() {
        // These intervals and the high accuracy priority only shape the settings check: it fails,
        // and may offer a resolution, when the device's location mode cannot satisfy such a
        // request.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied, start polling
                startPolling();
            }
        });

        // A resolvable failure shows the system dialog, whose answer reaches onActivityResult
        // under request code 54321. Any other failure, or a failed dialog launch, leaves polling
        // off until the next onStart.
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(CloudSetUpActivity.this, 54321);
                    } catch (IntentSender.SendIntentException ex) {
                        // Do nothing
                    }
                }
            }
        });
    }

    // Get current SSID
    private String getCurrentSsid() {
        // Returned unchanged if the lookup throws, which the caller's prefix test then handles
        // like any non-matching SSID.
        String ssid = "";
        try{
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            ssid = wifiManager.getConnectionInfo().getSSID();
            // Android wraps UTF-8 SSIDs in double quotes, so "\"Home\"" becomes Home. The length
            // check stops a lone quote character from reaching substring(1, 0).
            if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1){
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }catch (Exception ex){
            ex.getStackTrace();
        }
        return ssid;
    }

    // Start polling in background
    private void startPolling() {
        // Makes repeated calls from the several start paths no-ops while a timer already runs, so
        // only one poll loop exists.
        if (!polling) {
            polling = true;
            pollTimer = new Timer();
            // Delay 0 runs the first poll at once, then every 3000 ms until stopPolling cancels
            // the timer.
            pollTimer.schedule(new TimerTask() {
                public void run() {
                    fetchDeviceInfo();
                }
            }, 0, 3 * 1000);
        }
    }

    // Stop polling
    private void stopPolling(){
        // Does nothing when no timer exists, so onStop can call it even if permissions or location
        // were never granted.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
            polling = false;
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled dialog or another request code leaves polling off; onStart will check
        // location again on the next start.
        if (requestCode == 54321 && resultCode == Activity.RESULT_OK) {
            // Location service is enabled, start fetching device info
            startPolling();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_up);

        // Set up toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.setup_title_2_setup));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        // Find setting button
        settingButton = findViewById(R.id.settingButton);
        settingButton.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast relies on corner_radius_10 inflating to a GradientDrawable, so the background
        // must be set first and the color then tints that rounded shape.
        GradientDrawable buttonBackground = (GradientDrawable) settingButton.getBackground();
        buttonBackground.setColor(Color.parseColor("#da232b"));
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switch to wifi list page
                Intent i = new Intent();
                i.setClass(CloudSetUpActivity.this, CloudConnectWifi1Activity.class);
                startActivity(i);
            }
        });

        // Find setUp layout
        setupView = findViewById(R.id.setupView);
        setupView.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable setUpBackground = (GradientDrawable) setupView.getBackground();
        setUpBackground.setColor(Color.WHITE);

        // Prepare to receive broadcast
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop fetching device info if the app is in background
        stopPolling();

        // Unregister alert broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result must be granted; one denial of either location permission keeps polling off
        // until the next onStart asks again.
        if (requestCode == 74565) {
            boolean granted = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted){
                // Location service is checked again here because permission alone does not turn
                // the service on.
                if (PowerPanelUtils.isLocationEnabled(this)) {
                    // location service is enabled, start polling
                    startPolling();
                } else {
                    requestLocationSettings();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check location service permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED){

            if (PowerPanelUtils.isLocationEnabled(this)) {
                // location service is enabled, start polling
                startPolling();
            } else {
                requestLocationSettings();
            }
        }else {
            // The answer arrives in onRequestPermissionsResult under request code 74565, which
            // then continues to the location check.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION} , 74565);
        }

        // Register alert broadcast
        IntentFilter alertIntentFilter = new IntentFilter("alertMessage");
        // Registered after the permission branch, on every start, so that onStop's unregister
        // always has a matching registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, alertIntentFilter);
    }
}
