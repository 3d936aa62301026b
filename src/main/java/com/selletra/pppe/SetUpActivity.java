/*
 * Waits for the phone to be on a Wi-Fi network whose SSID starts with
 * PowerPanelUtils.getCardPrefix, and shows the setup button while that network answers with a
 * serial number. onStart checks both location permissions and then the location setting, asking
 * for whichever is missing. Every granted path (onStart, onRequestPermissionsResult, the settings
 * success listener or onActivityResult) ends in startPolling. Polling runs fetchDeviceInfo every 3
 * seconds on a Timer until onStop calls stopPolling. A successful reply is stored with
 * LicenseSession.setActiveProduct, and the button opens ConnectWifi1Activity.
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SetUpActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView setupButton;
    private LinearLayout setupView;
    /**
     * pollTimer is non-null only while polling. isPolling stops a second timer from starting when
     * several paths reach startPolling.
     */
    private Timer pollTimer;
    private boolean isPolling = false;
    private BroadcastReceiver alertReceiver;

    //Toolbar back button listener
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onBackPressed();
        }
    };

    //Fetch device info
    private void fetchDeviceInfo() {
        // Each timer tick starts its own thread, so a slow request does not hold up the next tick.
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean result = false;
                // A fresh profile on every attempt keeps fields from an earlier reply out of this
                // one.
                UserProfile deviceInfo = new UserProfile();

                String wifiSsid = getWifiSsid();

                // On any other network no request is sent, result stays false and the button is
                // hidden.
                if (wifiSsid.startsWith(PowerPanelUtils.getCardPrefix(getApplicationContext()))) {
                    ApiClient client = new ApiClient(getApplicationContext(), 2800);

                    List<String> parameters = new ArrayList<>();
                    String responseText = client.requestApi(13, parameters);

                    try {
                        // Text that is not JSON throws into the catch. "sn" is checked first, so a
                        // failure on a later field still leaves result true.
                        JSONObject jObject = new JSONObject(responseText);
                        // Only "sn" decides success. The model, firmware_version and mac fields
                        // are optional and are stored through setAddress, setRegion and setPostcode.
                        if (!jObject.isNull("sn")) {
                            result = true;
                            deviceInfo.setDisplayName(jObject.getString("sn"));
                        }
                        if (!jObject.isNull("model"))
                            deviceInfo.setAddress(jObject.getString("model"));
                        if (!jObject.isNull("firmware_version"))
                            deviceInfo.setRegion(jObject.getString("firmware_version"));
                        if (!jObject.isNull("mac"))
                            deviceInfo.setPostcode(jObject.getString("mac"));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                if (result) {
                    // Stored only on success. The button follows the latest poll, so it hides
                    // again once the device stops answering.
                    LicenseSession.setActiveProduct(deviceInfo);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setupButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setupButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        t.start();
    }

    //Request location settings
    private void requestLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        // These intervals only describe the request checked against the device settings; no
        // location updates are requested here.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startPolling();
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Other failures are ignored and polling stays off until the next onStart.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // 54321 is the request code that onActivityResult matches.
                        resolvable.startResolutionForResult(SetUpActivity.this, 54321);
                    } catch (IntentSender.SendIntentException ignored) {

                    }
                }
            }
        });
    }

    //Get wifi ssid
    private String getWifiSsid() {
        String ssid = "";
        try {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ssid = wifiManager.getConnectionInfo().getSSID();
            // Strips the quotes that getSSID adds around a plain name, so "\"Net\"" becomes "Net".
            // The length check keeps a single quote character from reaching substring(1, 0).
            if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1){
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return ssid;
    }

    private void startPolling() {
        if (!isPolling) {
            isPolling = true;

            pollTimer = new Timer();
            // First run at once, then every 3000 ms on the timer's own thread.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchDeviceInfo();
                }
            }, 0, 3000);
        }
    }

    //Stop poll
    private void stopPolling() {
        if (pollTimer != null) {
            // Cancelling stops future ticks, but a fetch thread already started keeps running and
            // may still change the button.
            pollTimer.cancel();
            pollTimer = null;
            isPolling = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 54321) {
            // Only RESULT_OK starts polling; a declined dialog leaves it off until the next
            // onStart runs its checks.
            if (resultCode == Activity.RESULT_OK) {
                //Start polling data
                startPolling();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_up);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.setup_title_2_setup));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        setupButton = findViewById(R.id.settingButton);
        setupButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable)setupButton.getBackground();
        drawable.setColor(Color.parseColor("#da232b"));
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent subIntent = new Intent();
                subIntent.setClass(SetUpActivity.this, ConnectWifi1Activity.class);
                startActivity(subIntent);
            }
        });

        setupView = findViewById(R.id.setupView);
        setupView.setBackgroundResource(R.drawable.corner_radius_10);
        drawable = (GradientDrawable)setupView.getBackground();
        drawable.setColor(Color.WHITE);
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 74565 is the code used by requestPermissions in onStart.
        if (requestCode == 74565) {
            boolean isAllowed = true;
            // Any single denial blocks polling. An empty grantResults leaves isAllowed true.
            for (int gResult: grantResults) {
                if (gResult != PackageManager.PERMISSION_GRANTED)
                    isAllowed = false;
            }

            //All permissions granted
            if (isAllowed) {
                //Check location setting
                if (PowerPanelUtils.isLocationEnabled(this)) {
                    startPolling();
                }
                else {
                    //Request Location
                    requestLocationSettings();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Polling needs both coarse and fine location; if either is missing, both are requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)  {
            //Check location setting
            if (PowerPanelUtils.isLocationEnabled(this)) {
                startPolling();
            }
            else {
                //Request Location
                requestLocationSettings();
            }
        }
        else {
            // The answer arrives in onRequestPermissionsResult, which repeats the location-setting
            // check.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 74565);
        }

        // Registered on every start and paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver,
                new IntentFilter("alertMessage"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Polling stops on stop and is restarted by the checks in onStart.
        stopPolling();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }
}
