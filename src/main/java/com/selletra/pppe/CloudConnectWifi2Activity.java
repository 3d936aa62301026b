package com.selletra.pppe;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ModuleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Shows progress while the device joins the chosen network. It then moves on to naming the device,
 * or falls back to the setup page after repeated failed checks.
 */
public class CloudConnectWifi2Activity extends AppCompatActivity {

    private Toolbar toolbar;

    private TextView messageText;
    private ImageView statusImage;

    private Timer animTimer, checkTimer;
    private boolean animating = false, checking = false, started = false;

    private int attempts = 0, frame = 0;

    /**
     * Left empty so the system back key cannot leave mid-check. returnToWifiList calls super
     * directly when leaving is wanted.
     */
    @Override
    public void onBackPressed() {}

    // Go back, or return to the WiFi list
    private void returnToWifiList() {
        // A listed network without a password needed no extra input, so finishing returns to the
        // screen below. Otherwise the list activity is brought forward with CLEAR_TOP |
        // SINGLE_TOP, so the screens above it are finished rather than a new list being stacked.
        if (LicenseSession.getDeviceInfo().isVisible() && !LicenseSession.getDeviceInfo().isEnabled()) {
            super.onBackPressed();
        } else {
            Intent i = new Intent(CloudConnectWifi2Activity.this, CloudConnectWifi1Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    // Open setup page
    private void openSetUp() {
        Intent i = new Intent(CloudConnectWifi2Activity.this, CloudSetUpActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    // Run animation of the status icon
    private void animateIcon() {
        // Cycles frame 0→1→2→0, showing images 2, 3, 1. At one tick per 500 ms a full loop takes
        // 1.5 s.
        switch (frame) {
            case 2:
                frame = 0;
                statusImage.setImageResource(R.drawable.icon_setting_connecting_1);
                break;
            case 1:
                frame = 2;
                statusImage.setImageResource(R.drawable.icon_setting_connecting_3);
                break;
            case 0:
                frame = 1;
                statusImage.setImageResource(R.drawable.icon_setting_connecting_2);
                break;
        }
    }

    // Check if device is connected in the background
    private void checkDeviceConnected() {
        // Counted before the request, so the count includes checks whose response has not arrived
        // yet.
        attempts++;

        new Thread(new Runnable() {
            public void run() {
                ApiClient apiClient = new ApiClient(getApplicationContext(), 5000);

                List<String> params = new ArrayList<>();
                params.add(LicenseSession.getActiveProduct().getDisplayName());
                String response = apiClient.requestApi(70, params);

                boolean result = false;
                try {
                    JSONObject jObject = new JSONObject(response);
                    if (!jObject.isNull("result")) {
                        result = jObject.getBoolean("result");
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }

                // Only act while still checking
                if (checkTimer != null) {
                    // The checkTimer test above matters because onStop nulls it, so a response
                    // arriving after stopping does not navigate. attempts > 12 first holds on the
                    // 13th check, about 65 s after polling began (first check at 5 s, then every 5
                    // s).
                    if (result) {
                        // Connected, go to set up name screen
                        Intent i = new Intent();
                        i.setClass(CloudConnectWifi2Activity.this, QRAddNameActivity.class);
                        i.putExtra("rSN", LicenseSession.getActiveProduct().getPostcode());
                        i.putExtra("rType", ModuleType.wifiCard.ordinal());
                        startActivity(i);
                    } else if (attempts > 12) {
                        // Failed 12 times in a minute, go to default setting screen
                        openSetUp();
                    }
                }
            }
        }).start();
    }

    // Send WiFi password to the device in background
    private void sendWifiCredentials() {
        new Thread(new Runnable() {
            public void run() {
                List<String> params = new ArrayList<>();
                // The JSON is built by hand. JSONObject.quote adds the surrounding quotes and
                // escapes the value, so quotes or backslashes in the SSID or password keep it
                // valid. Example: {"ssid":"Home","password":"pw"}.
                String credentials = "{\"ssid\":" + JSONObject.quote(LicenseSession.getDeviceInfo().getTitle());

                // Add password if it is required
                if (LicenseSession.getDeviceInfo().isEnabled()){
                    credentials += ",\"password\":" + JSONObject.quote(LicenseSession.getDeviceInfo().getDescription());
                }

                // Add WiFi security type for networks not taken from the list
                if (!LicenseSession.getDeviceInfo().isVisible() && LicenseSession.getDeviceInfo().getCount() > 0){
                    // Security is sent one lower than stored, and only when above 0. A stored 1
                    // goes out as 0, so the sent value is never negative.
                    credentials += ",\"security\":" + (LicenseSession.getDeviceInfo().getCount() - 1);
                    credentials += ",\"encryption\":" + 0;
                }

                // The closing brace must come after all optional fields.
                credentials += "}";
                params.add(credentials);

                ApiClient apiClient = new ApiClient(getApplicationContext());
                String response = apiClient.requestApi(15, params);

                boolean result = false;
                try {
                    JSONObject jObject = new JSONObject(response);
                    if (!jObject.isNull("result")) {
                        result = jObject.getBoolean("result");
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }

                if (result) {
                    // onStart sends the credentials again on every start, so this guard keeps a
                    // second timer from starting while one runs, and none starts once the
                    // screen has stopped.
                    synchronized (CloudConnectWifi2Activity.this) {
                        if (!checking && started) {
                            checking = true;
                            checkTimer = new Timer();
                            // The first check runs 5 s after the credentials are accepted, then every
                            // 5 s.
                            checkTimer.schedule(new TimerTask() {
                                public void run() {
                                    checkDeviceConnected();
                                }
                            }, 5 * 1000, 5 * 1000);
                        }
                    }
                } else {
                    // A failed or unparsable response counts as rejection and leaves the screen.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            returnToWifiList();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect_wifi_2);

        // Set up toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.check_connect));
        setSupportActionBar(toolbar);

        // Find views
        statusImage = findViewById(R.id.connectImage);
        messageText = findViewById(R.id.connectMsg);

        // Replace SSID in the status message
        String message = messageText.getText().toString();
        messageText.setText(message.replace("%ssid", LicenseSession.getDeviceInfo().getTitle()));
    }

    @Override
    public synchronized void onStop() {
        super.onStop();
        started = false;

        // Cancel status animation
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
            animating = false;
        }

        // Cancel check connection result
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
            checking = false;
        }
    }

    /**
     * Credentials are resent every time the activity starts, including on return from the
     * background.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;

        // Send WiFi credentials
        sendWifiCredentials();

        // Run status animation in the foreground
        if(!animating){
            animating = true;

            animTimer = new Timer();
            animTimer.schedule(new TimerTask() {
                public void run() {
                    // Run in main UI
                    runOnUiThread(new Runnable() {
                        public void run() {
                            animateIcon();
                        }
                    });
                }
            }, 0, 500);
        }
    }
}
