/*
 * Device settings screen with entries for firmware update, battery test, battery replacement date,
 * device info and license activation, each opening its own activity on click. On each resume it
 * first redraws the update marker and replacement date from cached LicenseSession data, then
 * starts four background loaders that call ApiClient.requestApi with request codes 34, 35, 38 and
 * 45. Each loader parses its reply and posts view changes through runOnUiThread. A failed attempt
 * sleeps 2 seconds and starts a new thread to try again unless the paused flag is set. The
 * firmware text is refreshed only once both the model loader and the firmware loader have
 * succeeded.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.RangeSetting;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.TrialState;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceSettingsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LinearLayout contentLayout;
    private RelativeLayout firmwareLayout;
    private TextView firmwareValue;
    private ImageView updateImage;
    private RelativeLayout testLayout;
    private RelativeLayout replaceLayout;
    private TextView replaceDateView;
    private RelativeLayout infoLayoutView;
    private View firmwareLine;
    private View testLine;
    private BroadcastReceiver alertReceiver;
    /**
     * Written on the UI thread by onPause and onResume and read by the loader threads to decide
     * whether to schedule another attempt.
     */
    private boolean paused = false;
    /**
     * Each loader clears its own flag when it starts and sets it from the parse result;
     * updateFirmwareValue needs both flags true.
     */
    private boolean modelLoaded = false;
    private boolean firmwareLoaded = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Runs requestApi on a new thread so the call stays off the UI thread. With an empty OTP code
     * it returns without retrying, and firmwareLoaded stays false until the next resume starts a
     * new chain.
     */
    private void loadFirmwareInfo() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Cleared first so the firmware text cannot be shown from a flag left true by an
                // earlier resume.
                firmwareLoaded = false;
                String identifier = LicenseSession.getOtpCode();
                if (identifier.isEmpty()) {
                    return;
                }
                ApiClient api = new ApiClient(DeviceSettingsActivity.this);
                List<String> params = new ArrayList<String>();
                params.add(identifier);
                String data = api.requestApi(34, params);
                firmwareLoaded = PowerPanelUtils.parseDeviceList(data);
                if (firmwareLoaded) {
                    // Views may only be changed on the UI thread, so the update is posted there.
                    DeviceSettingsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateFirmwareValue();
                        }
                    });
                } else {
                    // The flag is checked before the sleep, so a pause that happens during the
                    // 2-second wait still lets one more attempt start.
                    if (!paused) {
                        try {
                            Thread.sleep(2000);
                            loadFirmwareInfo();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Same pattern as loadFirmwareInfo, with request 35 and parseCardInfo. Both loaders call
     * updateFirmwareValue, so the one that finishes second is the one that fills in the text.
     */
    private void loadModelInfo() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                modelLoaded = false;
                String identifier = LicenseSession.getOtpCode();
                if (identifier.isEmpty()) {
                    return;
                }
                ApiClient api = new ApiClient(DeviceSettingsActivity.this);
                List<String> params = new ArrayList<String>();
                params.add(identifier);
                String data = api.requestApi(35, params);
                modelLoaded = PowerPanelUtils.parseCardInfo(data);
                if (modelLoaded) {
                    DeviceSettingsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateFirmwareValue();
                        }
                    });
                } else {
                    if (!paused) {
                        try {
                            // Delay 2 seconds for next call.
                            Thread.sleep(2000);
                            loadModelInfo();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sends request 38 with an empty parameter list and does not need the OTP code, so it keeps
     * retrying until parseModules succeeds or the screen is paused. On success it applies the same
     * visibility rules as onCreate, now based on refreshed data.
     */
    private void loadFeatureVisibility() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ApiClient api = new ApiClient(getApplicationContext());
                List<String> params = new ArrayList<String>();
                String data = api.requestApi(38, params);
                if (PowerPanelUtils.parseModules(data)) {
                    DeviceSettingsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Firmware features
                            if (PowerPanelUtils.isCardModel(LicenseSession.getDefaultProduct()) && LicenseSession.isVerified()) {
                                firmwareLayout.setVisibility(View.VISIBLE);
                                firmwareLine.setVisibility(View.VISIBLE);
                            } else {
                                firmwareLayout.setVisibility(View.GONE);
                                firmwareLine.setVisibility(View.GONE);
                            }

                            if (LicenseSession.isLicensed()) {
                                testLine.setVisibility(View.VISIBLE);
                                testLayout.setVisibility(View.VISIBLE);
                            } else {
                                testLine.setVisibility(View.GONE);
                                testLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    if (!paused) {
                        try {
                            // Delay 2 seconds for next call.
                            Thread.sleep(2000);
                            loadFeatureVisibility();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sends request 45 with the activation code and the profile's access level as decimal strings.
     * An empty OTP code or a null activation code counts as a failure, so unlike the model and
     * firmware loaders it keeps retrying every 2 seconds while the screen is resumed.
     */
    private void loadBatteryReplaceDate() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                boolean isOK = false;
                UserProfile profile = LicenseSession.getDefaultProduct();
                String identifier = LicenseSession.getOtpCode();
                if (identifier.isEmpty()) {
                    isOK = false;
                } else if (LicenseSession.getActivationCode() == null) {
                    isOK = false;
                } else {
                    List<String> params = new ArrayList<String>();
                    params.add(Integer.toString(LicenseSession.getActivationCode()));
                    params.add(Integer.toString(profile.getAccessLevel()));
                    ApiClient api = new ApiClient(DeviceSettingsActivity.this);
                    String data = api.requestApi(45, params);
                    JSONObject jData;
                    try {
                        jData = new JSONObject(data);
                        // A missing or JSON-null "result" counts as failure, just like false.
                        isOK = !jData.isNull("result") && jData.getBoolean("result") ? true : false;
                        if (isOK && !jData.isNull("msg")) {
                            jData = jData.getJSONObject("msg");
                            if (!jData.isNull("data")) {
                                // "data" holds a JSON array encoded as a string, so it is read as
                                // a string and parsed a second time.
                                JSONArray devices = new JSONArray(jData.getString("data"));
                                for (int c = 0; c < devices.length(); c++) {
                                    jData = devices.getJSONObject(c);
                                    if (!jData.isNull("BR_Date")) {
                                        // BR_Date is in seconds, and multiplying by 1000L gives
                                        // the milliseconds Date expects; a value of 90 becomes
                                        // 90000 ms.
                                        Date date = new Date(jData.getLong("BR_Date") * 1000L);
                                        profile.applyTimezone(date);
                                    }
                                    if (!jData.isNull("BR_Months")) {
                                        profile.setRetryLimit(jData.getInt("BR_Months"));
                                        // Only the first entry that has BR_Months is used. Entries
                                        // before it can still apply their BR_Date.
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure keeps the result flag as already read.
                    }
                }

                // isOK only reflects "result", so the date is redrawn even when "msg" or "data"
                // was absent.
                if (isOK) {
                    DeviceSettingsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateReplaceDate();
                        }
                    });
                } else {
                    if (!paused) {
                        try {
                            // Delay 2 seconds for next call.
                            Thread.sleep(2000);
                            loadBatteryReplaceDate();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Until both loaders have succeeded during this resume, the text set in onCreate stays on
     * screen.
     */
    private void updateFirmwareValue() {
        if (modelLoaded && firmwareLoaded) {
            firmwareValue.setText(LicenseSession.getDefaultProduct().getNote());
            updateUpdateImage();
        }
    }

    /**
     * Called once in onResume with cached profile data and again after loadBatteryReplaceDate
     * succeeds. A null priority leaves the view untouched, and a null expiry date shows "-".
     */
    private void updateReplaceDate() {
        UserProfile profile = LicenseSession.getDefaultProduct();
        if (profile.getPriority() != null) {
            if (profile.getExpiryDate() != null) {
                replaceDateView.setText(PowerPanelUtils.dateFormat.format(profile.getExpiryDate()));
            } else {
                replaceDateView.setText("-");
            }
        }
    }

    /**
     * Shows the update marker when a range setting matches the profile and offers a newer version.
     * A match needs the high threshold to equal the device type, and the low threshold to equal
     * the region code or both to be null. For example, a profile with high "A" and low null
     * matches a setting with type "A" and a null region, but not one with region "B". A profile
     * with a null note always hides the marker.
     */
    private void updateUpdateImage() {
        boolean isUpdated = false;
        UserProfile profile = LicenseSession.getDefaultProduct();
        if (profile.getNote() != null) {
            for (RangeSetting ranSet : LicenseSession.getRangeSettings()) {
                boolean isSuited = false;
                if (profile.getHighThreshold() != null
                        && ranSet.getDeviceType() != null
                        && profile.getHighThreshold().equals(ranSet.getDeviceType())
                        && ((profile.getLowThreshold() != null && ranSet.getRegionCode() != null
                        && profile.getLowThreshold().equals(ranSet.getRegionCode()))
                        || (profile.getLowThreshold() == null && ranSet.getRegionCode() == null))) {
                    isSuited = true;
                }
                if (ranSet.getVersion() != null && isSuited) {
                    // A newer version than the installed one is available.
                    isUpdated = TrialState.isAfter(ranSet.getVersion(), profile.getNote());
                    if (isUpdated) {
                        // Stops at the first match that is newer, so a later match that is not
                        // newer cannot reset the result to false.
                        break;
                    }
                }
            }
        }
        updateImage.setVisibility(isUpdated ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_settings);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.device_setting));
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable) contentLayout.getBackground();
        drawable.setColor(0xffffffff);

        // Firmware upgrade.
        firmwareLine = findViewById(R.id.firmwareLine);
        firmwareLayout = findViewById(R.id.firmwareLayout);
        firmwareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the update screen only when the firmware version is known and the device
                // is not offline; otherwise the tap does nothing.
                if (LicenseSession.getDefaultProduct().getNote() != null &&
                        LicenseSession.getDefaultProduct().getStatus() != StatusLevel.offline) {
                    Intent intent = new Intent();
                    intent.setClass(DeviceSettingsActivity.this, FirmwareUpdateActivity.class);
                    startActivity(intent);
                }
            }
        });
        firmwareValue = findViewById(R.id.firmwareValue);
        // Shows the cached version right away; updateFirmwareValue replaces it once both loaders
        // succeed.
        firmwareValue.setText(LicenseSession.getDefaultProduct().getNote());
        // Firmware features
        if (PowerPanelUtils.isCardModel(LicenseSession.getDefaultProduct()) && LicenseSession.isVerified()) {
            firmwareLayout.setVisibility(View.VISIBLE);
            firmwareLine.setVisibility(View.VISIBLE);
        } else {
            firmwareLayout.setVisibility(View.GONE);
            firmwareLine.setVisibility(View.GONE);
        }

        updateImage = findViewById(R.id.updateImage);

        // Test battery.
        testLine = findViewById(R.id.testLine);
        testLayout = findViewById(R.id.testLayout);
        testLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DeviceSettingsActivity.this, BatteryTestActivity.class);
                startActivity(intent);
            }
        });

        // Uses the cached license state; loadFeatureVisibility applies these rules again after
        // fresh module data arrives.
        if (LicenseSession.isLicensed()) {
            testLine.setVisibility(View.VISIBLE);
            testLayout.setVisibility(View.VISIBLE);
        } else {
            testLine.setVisibility(View.GONE);
            testLayout.setVisibility(View.GONE);
        }

        // Replace battery.
        replaceLayout = findViewById(R.id.replaceLayout);
        replaceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while the device is offline.
                if (LicenseSession.getDefaultProduct().getStatus() != StatusLevel.offline) {
                    Intent intent = new Intent();
                    intent.setClass(DeviceSettingsActivity.this, BatteryReplaceDateActivity.class);
                    startActivity(intent);
                }
            }
        });
        replaceDateView = findViewById(R.id.replaceDate);


        infoLayoutView = findViewById(R.id.infoLayout);
        infoLayoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DeviceSettingsActivity.this, DeviceInfoActivity.class);
                startActivity(intent);
            }
        });

        // Licences are bound to this device (the default product) on their own screen.
        findViewById(R.id.activateLicenseLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DeviceSettingsActivity.this, ActivateLicenseActivity.class);
                startActivity(intent);
            }
        });

        // Created once here. onResume registers it and onPause removes it.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes each loader stop scheduling new attempts once its current attempt ends.
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Cached values are drawn first, so the screen has content before any loader returns.
        updateUpdateImage();
        loadModelInfo();
        loadFirmwareInfo();
        updateReplaceDate();
        loadBatteryReplaceDate();
        loadFeatureVisibility();

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
