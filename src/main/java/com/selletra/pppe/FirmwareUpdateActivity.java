/*
 * Shows the firmware-update screen for the default product in LicenseSession: it offers a newer
 * version, starts the update and follows it until it ends. On each start, fetchLatestFirmware asks
 * request 36 whether an update is already running. If one is, it is stored in latestFirmware and
 * status polling resumes. If not, showUpdateState(false) picks the newest matching entry from
 * LicenseSession.getRangeSettings(). The update button calls requestUpdate (request 37); on
 * success, a 5-second timer runs checkUpdateStatus until the entry reports a final status or ten
 * minutes pass, and then showUpdateResult draws the outcome. Network calls run on fresh threads
 * and post view changes back with runOnUiThread, sharing latestFirmware and the flags below.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.selletra.powerpanellibrary.model.RangeSetting;
import com.selletra.powerpanellibrary.model.TrialState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are read and written both on the UI thread and on the worker threads started by
 * fetchLatestFirmware, requestUpdate and checkUpdateStatus.
 */
public class FirmwareUpdateActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LinearLayout updateLayout;
    private ImageView updateImage;
    private TextView titleText;
    private TextView messageText1;
    private TextView messageText2;
    private TextView messageText3;
    private ProgressBar progressBar;
    private TextView updateButton;
    private RelativeLayout releaseBorder;
    private TextView releaseButton;
    /**
     * Created in onCreate as a PowerPanelUtils.AlertReceiver and reused on every start/stop cycle.
     */
    private BroadcastReceiver alertReceiver;

    /**
     * Non-null only while the two-frame icon animation runs; stopIconAnimation cancels it and
     * clears it together with iconAnimating.
     */
    private Timer iconTimer;
    /**
     * Non-null only while status polling runs; it is paired with statusPolling in the same way
     * iconTimer is paired with iconAnimating.
     */
    private Timer statusTimer;
    /**
     * Wall-clock milliseconds at which the current polling run began; checkUpdateStatus measures
     * its ten-minute limit from here.
     */
    private long lastCheckTime;
    private boolean iconAnimating = false;
    /**
     * True means the next tick shows frame 2. It is not reset when the animation stops, so a
     * restarted animation goes on from the frame it last reached.
     */
    private boolean iconFrameToggle = true;
    private boolean statusPolling = false;
    /**
     * The firmware entry being offered or tracked. fetchLatestFirmware sets it from the server's
     * running entry, and showUpdateState(false) sets it to the newest local candidate. Its InfoId
     * is sent by requestUpdate and matched by checkUpdateStatus.
     */
    private RangeSetting latestFirmware;
    /**
     * True from onStop until the next onStart; it stops fetchLatestFirmware from scheduling
     * retries and is passed, negated, to the failure alert.
     */
    private boolean paused = false;
    /**
     * Cleared while a requestUpdate call is running, so taps that reach the check during that call
     * do nothing; onStart sets it back.
     */
    private boolean updateRequestReady = true;

    /**
     * The toolbar's back arrow behaves the same as the system back key.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Called on the UI thread every 500 ms by the icon timer. For example, showUpdateState sets
     * frame 1, the first tick (toggle true) shows frame 2, and the next tick shows frame 1 again.
     */
    private void animateUpdateIcon() {
        if (iconFrameToggle) {
            updateImage.setImageResource(R.drawable.icon_setting_updating_2);
        } else {
            updateImage.setImageResource(R.drawable.icon_setting_updating_1);
        }
        iconFrameToggle = !iconFrameToggle;
    }

    /**
     * Run by the status timer every 5 s. Each call starts its own thread, so a slow response can
     * overlap the next tick. It sends request 36 with three parameters and reads the Status of the
     * entry whose InfoId matches latestFirmware.
     */
    private void checkUpdateStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean finish = false;
                boolean result = false;

                // If any of these is missing, the tick does nothing. The timeout check below sits
                // inside this block too, so it only runs on ticks where all of these hold.
                if (!LicenseSession.getOtpCode().isEmpty() &&
                        LicenseSession.getActivationCode() != null &&
                        LicenseSession.getDefaultProduct().getPriority() != null &&
                        latestFirmware != null &&
                        latestFirmware.getInfoId() != null) {
                    ApiClient powerpanelXClient = new ApiClient(FirmwareUpdateActivity.this);
                    List<String> params = new ArrayList<String>();
                    params.add(Integer.toString(LicenseSession.getActivationCode()));
                    params.add(Integer.toString(LicenseSession.getDefaultProduct().getAccessLevel()));
                    params.add(Integer.toString(LicenseSession.getDefaultProduct().getPriority()));
                    String responseString = powerpanelXClient.requestApi(36, params);

                    // Any parse error or missing field leaves finish false, so the tick counts as
                    // still running and only the timeout can end it.
                    try {
                        JSONObject responseJSON = new JSONObject(responseString);

                        if (!responseJSON.isNull("result") &&
                                responseJSON.getBoolean("result") &&
                                !responseJSON.isNull("msg")) {
                            JSONObject msgJSON = responseJSON.getJSONObject("msg");
                            if (!msgJSON.isNull("body")) {
                                // The body field holds a JSON array encoded as a string, so it is
                                // parsed a second time.
                                JSONArray bodyJSONArray = new JSONArray(msgJSON.getString("body"));

                                for (int i = 0; i < bodyJSONArray.length(); i++) {
                                    JSONObject firmwareJSON = bodyJSONArray.getJSONObject(i);

                                    // Entries without InfoId or Status, or with another InfoId,
                                    // are skipped; when several match, the last one decides.
                                    if (!firmwareJSON.isNull("InfoId") &&
                                            !firmwareJSON.isNull("Status") &&
                                            firmwareJSON.getInt("InfoId") == latestFirmware.getInfoId()) {
                                        int infoStatus = firmwareJSON.getInt("Status");
                                        // Status 0 means still running, so polling goes on. Status
                                        // 1 ends polling as a success, and 2 ends it as a failure.
                                        // Any other non-zero value also ends polling, and result
                                        // keeps its earlier value, which starts as false.
                                        finish = (infoStatus != 0);
                                        if (infoStatus == 1) {
                                            result = true;
                                        } else if (infoStatus == 2) {
                                            result = false;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {}

                    // Both timers are stopped before the result is drawn, so no later tick starts
                    // a new check. If the status is not final, the elapsed time is compared with
                    // 600000 ms (10 × 60 × 1000). Polling that began at t and still sees Status 0
                    // after t + 600 s is shown as failed.
                    if (finish) {
                        final boolean finalResult = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopIconAnimation();
                                stopStatusPolling();
                                showUpdateResult(finalResult);
                            }
                        });
                    } else if ((new Date().getTime() - lastCheckTime) >= 600000) {
                        // No final status within ten minutes: treat the update as failed
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopIconAnimation();
                                stopStatusPolling();
                                showUpdateResult(false);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Called from onStart. It sends request 36 with a fourth parameter "0". The first entry that
     * has InfoId, DeviceType and Version is taken as an update already in progress. When there is
     * no such entry, showUpdateState(false) works out the offer from the local list.
     */
    private void fetchLatestFirmware() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean finish = false;
                boolean updating = false;

                // If any of these is missing, the method returns without changing the screen and
                // without retrying.
                if (!LicenseSession.getOtpCode().isEmpty() &&
                        LicenseSession.getActivationCode() != null &&
                        LicenseSession.getDefaultProduct().getPriority() != null) {
                    // Hidden only in the finish branch below, so the spinner stays visible across
                    // retries.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });

                    ApiClient powerpanelXClient = new ApiClient(FirmwareUpdateActivity.this);
                    List<String> params = new ArrayList<String>();
                    params.add(Integer.toString(LicenseSession.getActivationCode()));
                    params.add(Integer.toString(LicenseSession.getDefaultProduct().getAccessLevel()));
                    params.add(Integer.toString(LicenseSession.getDefaultProduct().getPriority()));
                    // Same request as checkUpdateStatus, with this extra fourth parameter.
                    params.add("0");
                    String responseString = powerpanelXClient.requestApi(36, params);

                    try {
                        JSONObject responseJSON = new JSONObject(responseString);

                        if (!responseJSON.isNull("result") &&
                                responseJSON.getBoolean("result")) {
                            // Set as soon as result is true, even when msg or body is missing; in
                            // that case updating stays false and the local list decides.
                            finish = true;

                            if (!responseJSON.isNull("msg")) {
                                JSONObject msgJSON = responseJSON.getJSONObject("msg");
                                if (!msgJSON.isNull("body")) {
                                    JSONArray bodyJSONArray = new JSONArray(msgJSON.getString("body"));
                                    JSONObject firmwareJSON;
                                    RangeSetting firmware;

                                    for (int i = 0; i < bodyJSONArray.length(); i++) {
                                        firmwareJSON = bodyJSONArray.getJSONObject(i);

                                        // The break below means the first complete entry wins.
                                        if (!firmwareJSON.isNull("InfoId") &&
                                                !firmwareJSON.isNull("DeviceType") &&
                                                !firmwareJSON.isNull("Version")) {
                                            // An update is in progress for this device
                                            updating = true;

                                            firmware = new RangeSetting();
                                            firmware.setInfoId(firmwareJSON.getInt("InfoId"));
                                            firmware.setDeviceType(firmwareJSON.getInt("DeviceType"));
                                            firmware.setVersion(firmwareJSON.getString("Version"));

                                            // RegionCode is optional and is left unset when null;
                                            // showUpdateState later compares it with the profile's
                                            // low threshold.
                                            if (!firmwareJSON.isNull("RegionCode")) {
                                                firmware.setRegionCode(firmwareJSON.getInt("RegionCode"));
                                            }

                                            latestFirmware = firmware;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {}

                    // startStatusPolling resets lastCheckTime, so an update that was already
                    // running when the screen reopened gets a fresh ten-minute window from this
                    // moment.
                    if (finish) {
                        final boolean finalUpdating = updating;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);

                                if (finalUpdating) {
                                    startStatusPolling();
                                }

                                showUpdateState(finalUpdating);
                            }
                        });
                    } else if (!paused) {
                        // After a failed or unreadable response, the thread waits 2 s and calls
                        // the method again, which starts a new thread. paused is read before the
                        // sleep, so a retry that is already sleeping when onStop runs still sends
                        // one more request. An interrupted sleep ends the retry chain.
                        try {
                            Thread.sleep(2000);
                            fetchLatestFirmware();
                        } catch(Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. With true, it hides both buttons and starts the icon animation,
     * relying on latestFirmware already being set by the caller's path. With false, it rebuilds
     * latestFirmware from the local list and shows either the offer (current and latest versions)
     * or the no-update text.
     */
    private void showUpdateState(boolean updating) {
        String strTemp, highlightStr;
        int startIndex, totalLength;
        SpannableString styledString;

        if (updating) {
            updateButton.setVisibility(View.INVISIBLE);
            releaseBorder.setVisibility(View.GONE);

            updateImage.setImageResource(R.drawable.icon_setting_updating_1);
            startIconAnimation();
            titleText.setText(getResources().getString(R.string.updating_title));
            messageText1.setText(getResources().getString(R.string.updating_msg_1));
            messageText2.setText("");
            messageText3.setText(getResources().getString(R.string.updating_msg_2));
        } else {
            boolean newFirmware = false;
            // Cleared first so an entry from an earlier server answer is never offered; if nothing
            // qualifies it stays null.
            latestFirmware = null;
            UserProfile profile = LicenseSession.getDefaultProduct();

            // getNote() is used as the installed version here; when it is null, no entry is
            // considered and the no-update view is shown.
            if (profile.getNote() != null) {
                // The highest version in the list that is newer than the installed one is taken.
                for (RangeSetting firmware : LicenseSession.getRangeSettings()) {
                    // A match needs the high threshold to equal the device type. The low threshold
                    // and region code must also be equal, or both null. For example, a profile
                    // with high threshold 5 and no low threshold matches a type-5 entry without a
                    // region code, but not a type-5 entry with region 3.
                    boolean sameModel = (profile.getHighThreshold() != null) &&
                            (firmware.getDeviceType() != null &&
                                    profile.getHighThreshold().equals(firmware.getDeviceType())) &&
                            (((profile.getLowThreshold() != null &&
                                    firmware.getRegionCode() != null &&
                                    profile.getLowThreshold().equals(firmware.getRegionCode())) ||
                                    (profile.getLowThreshold() == null &&
                                            firmware.getRegionCode() == null)));

                    // Versions compare part by part as numbers, so "1.10" is newer than "1.9".
                    if (firmware.getVersion() != null && sameModel && TrialState.isAfter(firmware.getVersion(), profile.getNote())
                            && (latestFirmware == null || TrialState.isAfter(firmware.getVersion(), latestFirmware.getVersion()))) {
                        // Reading isAfter(a, b) as a being newer than b: with "1.2" installed and
                        // entries "1.3", "1.5" and "1.1", "1.3" is taken, then "1.5" replaces it,
                        // and "1.1" is skipped.
                        newFirmware = true;
                        latestFirmware = firmware;
                    }
                }
            }

            // The release-notes button is shown both here and in the no-update case; only the
            // offer shows the update button.
            if (newFirmware) {
                updateButton.setVisibility(View.VISIBLE);
                releaseBorder.setVisibility(View.VISIBLE);

                titleText.setText(getResources().getString(R.string.new_update_title));

                // If any of these four is null, messageText1 and messageText2 keep whatever text
                // they held before.
                if (profile.getHighThreshold() != null && profile.getNote() != null && latestFirmware != null && latestFirmware.getVersion() != null) {
                    String modelName = PowerPanelUtils.getCardCodeFromHardware(getApplicationContext(), profile.getHighThreshold());
                    highlightStr = modelName;
                    // For a template such as "%model runs %version" with model "X1" and version
                    // "2.0", the text becomes "X1 runs 2.0". The model is coloured over [0, 2) and
                    // the version over [8, 11).
                    strTemp = getResources().getString(R.string.current_firmware_msg).
                            replace("%model", highlightStr).
                            replace("%version", profile.getNote());
                    styledString = new SpannableString(strTemp);
                    // indexOf finds the first occurrence. If the version text also appears
                    // earlier, for example inside the model name, that earlier spot is coloured
                    // instead. The length check below skips an empty string, for which indexOf
                    // returns 0.
                    startIndex = styledString.toString().indexOf(highlightStr);
                    totalLength = highlightStr.length();

                    if (startIndex >= 0 && totalLength > 0) {
                        styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    highlightStr = profile.getNote();
                    startIndex = styledString.toString().indexOf(highlightStr);
                    totalLength = highlightStr.length();

                    if (startIndex >= 0 && totalLength > 0) {
                        styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    messageText1.setText(styledString);

                    highlightStr = modelName;
                    // The same fill and colouring, this time with the chosen latest version.
                    strTemp = getResources().getString(R.string.lastest_firmware_msg).
                            replace("%model", highlightStr).
                            replace("%version", latestFirmware.getVersion());
                    styledString = new SpannableString(strTemp);
                    startIndex = styledString.toString().indexOf(highlightStr);
                    totalLength = highlightStr.length();

                    if (startIndex >= 0 && totalLength > 0) {
                        styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    highlightStr = latestFirmware.getVersion();
                    startIndex = styledString.toString().indexOf(highlightStr);
                    totalLength = highlightStr.length();

                    if (startIndex >= 0 && totalLength > 0) {
                        styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    messageText2.setText(styledString);
                }
            } else {
                // The update button is hidden, but the release-notes button stays visible.
                updateButton.setVisibility(View.INVISIBLE);
                releaseBorder.setVisibility(View.VISIBLE);

                titleText.setText(getResources().getString(R.string.no_update_title));

                // If either value is null, messageText1 keeps its earlier text while messageText2
                // is still cleared below.
                if (profile.getHighThreshold() != null && profile.getNote() != null) {
                    highlightStr = PowerPanelUtils.getCardCodeFromHardware(getApplicationContext(), profile.getHighThreshold());
                    strTemp = getResources().getString(R.string.current_firmware_msg).
                            replace("%model", highlightStr).
                            replace("%version", profile.getNote());
                    styledString = new SpannableString(strTemp);
                    startIndex = styledString.toString().indexOf(highlightStr);
                    totalLength = highlightStr.length();

                    if (startIndex >= 0 && totalLength > 0) {
                        styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    highlightStr = profile.getNote();
                    startIndex = styledString.toString().indexOf(highlightStr);
                    totalLength = highlightStr.length();

                    if (startIndex >= 0 && totalLength > 0) {
                        styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    messageText1.setText(styledString);
                }

                messageText2.setText("");
            }

            messageText3.setText("");
            updateImage.setImageResource(R.drawable.icon_setting_firmware);
        }

        // Applied in every state, including the updating view.
        updateLayout.setBackgroundResource(R.drawable.bg_icon_setting);
    }

    /**
     * Runs on the UI thread after checkUpdateStatus has stopped both timers. On failure, the
     * update button stays visible, so tapping it calls requestUpdate again with the same
     * latestFirmware.
     */
    private void showUpdateResult(boolean success) {
        UserProfile profile = LicenseSession.getDefaultProduct();
        String strTemp;
        int startIndex, totalLength;
        SpannableString styledString;

        if (success) {
            updateButton.setVisibility(View.INVISIBLE);
            releaseBorder.setVisibility(View.GONE);

            updateImage.setImageResource(R.drawable.icon_setting_success);
            titleText.setText(getResources().getString(R.string.update_success_title));

            strTemp = getResources().getString(R.string.update_success_msg);
            String strModel = "";
            String strVersion = "";

            // Without a high threshold, "%model" stays in the text literally; strModel stays
            // empty, so no span is added for it.
            if (profile.getHighThreshold() != null) {
                strModel = PowerPanelUtils.getCardCodeFromHardware(getApplicationContext(), profile.getHighThreshold());
                strTemp = strTemp.replace("%model", strModel);
            }

            if (latestFirmware != null && latestFirmware.getVersion() != null) {
                // Writing the new version into the profile object taken above makes a later
                // showUpdateState(false) on that object treat it as installed.
                profile.setNote(latestFirmware.getVersion());
                strVersion = latestFirmware.getVersion();
                strTemp = strTemp.replace("%version", strVersion);
            }

            styledString = new SpannableString(strTemp);
            startIndex = styledString.toString().indexOf(strModel);
            totalLength = strModel.length();

            if (startIndex >= 0 && totalLength > 0) {
                styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            startIndex = styledString.toString().indexOf(strVersion);
            totalLength = strVersion.length();

            if (startIndex >= 0 && totalLength > 0) {
                styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            messageText1.setText(styledString);
            messageText2.setText("");
            messageText3.setText("");
        } else {
            updateButton.setVisibility(View.VISIBLE);
            releaseBorder.setVisibility(View.GONE);

            // No other line in this class sets the button's text, so "retry" stays for the rest of
            // this activity's life.
            updateButton.setText(getResources().getString(R.string.retry_button));
            updateImage.setImageResource(R.drawable.icon_setting_failed);
            titleText.setText(getResources().getString(R.string.update_fail_title));

            strTemp = getResources().getString(R.string.update_fail_msg_1);
            String currentVersion = "";
            String newVersion = "";

            // A missing value leaves its "%old_version" or "%new_version" placeholder in the text,
            // with nothing coloured for it.
            if (profile.getNote() != null) {
                currentVersion = profile.getNote();
                strTemp = strTemp.replace("%old_version", currentVersion);
            }

            if (latestFirmware != null && latestFirmware.getVersion() != null) {
                newVersion = latestFirmware.getVersion();
                strTemp = strTemp.replace("%new_version", newVersion);
            }

            styledString = new SpannableString(strTemp);
            startIndex = styledString.toString().indexOf(currentVersion);
            totalLength = currentVersion.length();

            if (startIndex >= 0 && totalLength > 0) {
                styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            startIndex = styledString.toString().indexOf(newVersion);
            totalLength = newVersion.length();

            if (startIndex >= 0 && totalLength > 0) {
                styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pppeRed)), startIndex, startIndex + totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            messageText1.setText(styledString);
            messageText2.setText("");
            messageText3.setText(getResources().getString(R.string.update_fail_msg_2));
        }
    }

    /**
     * The flag prevents a second timer. lastCheckTime is reset only when a new timer actually
     * starts. The first check runs 5000 ms after the start and then every 5000 ms.
     */
    private void startStatusPolling() {
        if (!statusPolling) {
            statusPolling = true;
            lastCheckTime = new Date().getTime();

            statusTimer = new Timer();
            statusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkUpdateStatus();
                }
            }, 5000, 5000);
        }
    }

    /**
     * The timer fires on its own thread, so each frame change is posted to the UI thread, where
     * views may be changed; at 500 ms the frame switches twice a second.
     */
    private void startIconAnimation() {
        if (!iconAnimating) {
            iconAnimating = true;

            iconTimer = new Timer();
            iconTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateUpdateIcon();
                        }
                    });
                }
            }, 500, 500);
        }
    }

    /**
     * The flag is cleared only when a timer existed; the two are always set together in
     * startStatusPolling.
     */
    private void stopStatusPolling() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
            statusPolling = false;
        }
    }

    private void stopIconAnimation() {
        if (iconTimer != null) {
            iconTimer.cancel();
            iconTimer = null;
            iconAnimating = false;
        }
    }

    /**
     * Called by the update button, including after it has been relabelled "retry". On success it
     * switches to the updating view and starts polling; on any failure it shows an alert.
     */
    private void requestUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;

                if (updateRequestReady &&
                        !LicenseSession.getOtpCode().isEmpty() &&
                        LicenseSession.getActivationCode() != null &&
                        LicenseSession.getDefaultProduct().getPriority() != null &&
                        latestFirmware != null &&
                        latestFirmware.getInfoId() != null) {
                    // The flag is read and cleared on this worker thread, not at tap time.
                    updateRequestReady = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });

                    ApiClient powerpanelXClient = new ApiClient(FirmwareUpdateActivity.this);
                    List<String> params = new ArrayList<String>();
                    params.add(Integer.toString(LicenseSession.getActivationCode()));
                    params.add(Integer.toString(LicenseSession.getDefaultProduct().getAccessLevel()));
                    params.add(Integer.toString(LicenseSession.getDefaultProduct().getPriority()));
                    // The fourth parameter is the InfoId of the firmware chosen in showUpdateState
                    // or found by fetchLatestFirmware.
                    params.add(Integer.toString(latestFirmware.getInfoId()));
                    String responseString = powerpanelXClient.requestApi(37, params);

                    try {
                        JSONObject responseJSON = new JSONObject(responseString);

                        // Only an explicit result of true counts; an unreadable response falls
                        // through to the alert.
                        if (!responseJSON.isNull("result") && responseJSON.getBoolean("result")) {
                            success = true;
                        }
                    } catch (Exception e) {}

                    // Restored before any UI update, whether or not the request succeeded, so the
                    // button can be tapped again.
                    updateRequestReady = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Starting polling here begins the ten-minute window at the moment
                                // the server accepts the request.
                                startStatusPolling();
                                showUpdateState(true);
                            }
                        });
                    } else {
                        // The last argument is false once onStop has run.
                        PowerPanelUtils.showAlert(FirmwareUpdateActivity.this, FirmwareUpdateActivity.this, getResources().getString(R.string.update_start_fail), !paused);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below only binds views and listeners; no network call starts until onStart.
        setContentView(R.layout.activity_firmware_update);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.firmware_update));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        updateLayout = findViewById(R.id.updateLayout);
        updateImage = findViewById(R.id.updateImage);
        titleText = findViewById(R.id.boldText);
        messageText1 = findViewById(R.id.msgText1);
        messageText2 = findViewById(R.id.msgText2);
        messageText3 = findViewById(R.id.msgText3);
        progressBar = findViewById(R.id.progressBar);

        updateButton = findViewById(R.id.updateButton);
        updateButton.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast requires corner_radius_10 to inflate to a GradientDrawable; any other drawable
        // type would throw ClassCastException here.
        GradientDrawable buttonBackground = (GradientDrawable) updateButton.getBackground();
        buttonBackground.setColor(getResources().getColor(R.color.pppeRed));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUpdate();
            }
        });

        releaseBorder = findViewById(R.id.releaseBorder);
        releaseBorder.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable borderBackground = (GradientDrawable) releaseBorder.getBackground();
        // The release border is coloured red and the release button inside it white.
        borderBackground.setColor(getResources().getColor(R.color.pppeRed));

        releaseButton = findViewById(R.id.releaseButton);
        releaseButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable releaseBackground = (GradientDrawable) releaseButton.getBackground();
        releaseBackground.setColor(getResources().getColor(R.color.colorWhite));
        releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ReleaseNoteActivity with no extras.
                Intent intent = new Intent();
                intent.setClass(v.getContext(), ReleaseNoteActivity.class);
                startActivity(intent);
            }
        });

        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // paused is set before anything else, so worker threads still running see it when they
        // decide whether to retry or how to show the alert.
        paused = true;
        stopIconAnimation();
        // With both timers cancelled, no status checks run while the screen is stopped; onStart
        // queries the server again from scratch.
        stopStatusPolling();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on the first show and on every return, clearing the stop flag and any request lock
        // before fetching again. The fetch then decides between resuming polling and showing the
        // offer.
        paused = false;
        updateRequestReady = true;
        fetchLatestFirmware();
        // Registered here and unregistered in onStop, so alerts are received only between those
        // two calls.
        LocalBroadcastManager.getInstance(this).registerReceiver((alertReceiver), new IntentFilter("alertMessage"));
    }
}
