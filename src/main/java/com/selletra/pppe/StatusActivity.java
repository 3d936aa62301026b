/*
 * Shows one device's status screen from data cached in LicenseSession: a state header, power,
 * battery, load, temperature, warranty dates, hardware roles, trial end date and a BHI bar.
 * onStart draws from the cached profile and status string, then starts a background loop that
 * retries a server request every two seconds until one succeeds or the activity stops, and success
 * redraws the readings on the UI thread. Between onStart and onStop, local broadcasts also trigger
 * redraws. updateStatus fills readings from a JSON string and refreshDisplay fills the header,
 * hardware and trial rows from the profile; both can open one-time dialogs.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.Alarm;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PriceTier;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.TrialState;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusActivity extends AppCompatActivity {
    /**
     * Read from the "fromSearch" intent extra in onCreate; when true, back navigation returns to
     * MainTabActivity instead of the previous screen.
     */
    private boolean cameFromSearch = false;
    private Toolbar toolbar;
    private LinearLayout stateLayout;
    private ImageView deviceImage, stateIcon, sourceImage, capacityImage;
    private TextView stateText, sourceValue, capacityValue, runtimeValue;
    private ScrollView statusScroll;
    /**
     * Guards showTrialDialog so the trial dialog opens at most once for this activity instance;
     * nothing in this class sets it back to false.
     */
    private boolean trialDialogShown = false;
    /**
     * Same once-per-instance guard for the critical firmware update dialog.
     */
    private boolean firmwareDialogShown = false;
    private BroadcastReceiver alertMessageReceiver;
    /**
     * Package-private because TrialRequestRunnable sets it around its network request on a worker
     * thread; StartTrialListener and the trial dialog's purchase and close buttons ignore taps
     * while it is true.
     */
    boolean trialInProgress = false;
    /**
     * Set in onStop and cleared in onStart. The polling thread stops rescheduling itself once
     * this is true.
     */
    private boolean inBackground = false;
    /**
     * Neutral text color restored wherever a value stops being highlighted, such as the
     * next-warranty date and the hardware status text.
     */
    private final int defaultTextColor = Color.parseColor("#3b3b3b");
    private TextView powerSupplied;
    private TextView voltageValue;
    private TextView inputStatus;
    private RelativeLayout inputStatusLayout;
    private TextView outputStatus;
    private TextView outputStatusName;
    private TextView batteryCapacity;
    private TextView batteryStatus;
    private TextView estimatedRuntime;
    private TextView upsLoad;
    private LinearLayout eventBorder;
    private RelativeLayout eventButton;
    private LinearLayout statusBorder;
    private RelativeLayout statusButton;
    private ImageView statusCoverView;
    private LinearLayout statusLayout;
    private LinearLayout hardwareImage;
    private TextView hardwareStatus;
    private TextView upsTemp;
    private TextView upsBrd;
    private TextView upsNextBrd;
    private LinearLayout trialLayout;
    private TextView expireDate;
    private ImageView bhiInfoButton;
    private ConstraintLayout bhiBackground;
    private View bhiContent;
    private TextView bhiValue;
    private TextView bhiStatus;
    private TextView activateBhi;

    /**
     * A webStatus broadcast carries nothing that is read here; it only redraws the profile-based
     * header, hardware and trial rows.
     */
    private BroadcastReceiver webStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDisplay();
        }
    };

    /**
     * Applies the status JSON carried by a deviceStatus broadcast, then redraws the profile-based
     * rows, so the trial row and hardware indicator hidden by an offline state can reappear right
     * away.
     */
    private BroadcastReceiver deviceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The intent must carry extras; a missing "status" key yields null, which updateStatus
            // treats as no change.
            String status = bundle.getString("status");
            updateStatus(status);
            refreshDisplay();
        }
    };

    /**
     * Used by the toolbar navigation icon so it follows the same fromSearch rule as the system
     * back button.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Blanks every reading to "--", hides the hardware indicator and trial row, and leaves the BHI
     * bar visible but empty. offline true paints the gray device-offline header, false the red
     * communication-lost header. updateStatus calls it with true for upsState 3 or an empty status
     * string, and with false for upsState 2.
     */
    private void showOfflineState(boolean offline) {
        sourceImage.setImageResource(R.drawable.device_icon_source_none);
        // If device is offline, the capacity icon is same with poweroff
        capacityImage.setImageResource(R.drawable.device_icon_battery_offline);
        stateIcon.setImageResource(R.drawable.device_icon_status_offline);
        sourceValue.setText("--");
        capacityValue.setText("--");
        runtimeValue.setText("--");

        if (offline) {
            stateLayout.setBackgroundColor(Color.parseColor("#9c9c9c"));
            stateText.setText(getResources().getString(R.string.ID_DEVICE_OFFLINE));
            stateIcon.setImageResource(R.drawable.device_icon_status_offline);
        } else {
            stateLayout.setBackgroundColor(Color.parseColor("#dd3138"));
            stateText.setText(getResources().getString(R.string.ID_COMMUNICATION_LOST));
            stateIcon.setImageResource(R.drawable.device_icon_status_critical);
        }

        // power supplied by
        powerSupplied.setText("--");
        voltageValue.setText("--");
        inputStatus.setText("--");
        outputStatus.setText("--");

        // battery capacity
        batteryCapacity.setText("--");
        batteryStatus.setText("--");
        estimatedRuntime.setText("--");

        // load
        upsLoad.setText("--");

        // Device status
        hardwareStatus.setText("--");
        hardwareImage.setVisibility(View.GONE);
        upsTemp.setText("--");

        // warranty
        upsBrd.setText("--");
        upsNextBrd.setText("--");
        // Drops any expired highlight that updateStatus may have put on the next-warranty date.
        upsNextBrd.setTextColor(defaultTextColor);

        //trial
        trialLayout.setVisibility(View.GONE);

        //bhi
        activateBhi.setVisibility(View.INVISIBLE);
        bhiBackground.setVisibility(View.VISIBLE);
        bhiValue.setVisibility(View.VISIBLE);
        // Passing -1 selects updateBhi's empty branch: "--", N/A and a zero-width fill.
        updateBhi(-1);
    }

    /**
     * Polls the server on a new thread. A try is made only when the OTP code is non-empty and an
     * activation code exists; it sends request 45 with the activation code and the default
     * product's access level. Each failed or skipped try sleeps two seconds and calls this method
     * again, which starts another thread, so the chain ends only on success or once inBackground
     * is seen true.
     */
    private void refreshFromServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UserProfile profile = LicenseSession.getDefaultProduct();
                // getOtpCode() must not be null because isEmpty is called on it directly; an empty
                // code skips the request but still schedules a retry.
                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getActivationCode() != null) {
                    List<String> statusParams = new ArrayList<>();
                    statusParams.add(Integer.toString(LicenseSession.getActivationCode()));
                    statusParams.add(Integer.toString(profile.getAccessLevel()));
                    String response = new ApiClient(StatusActivity.this).requestApi(45, statusParams);
                    // result turns true only when "result" holds a non-null boolean true; a
                    // response that fails to parse leaves it false and leads to a retry.
                    boolean result = false;
                    try {
                        JSONObject object = new JSONObject(response);
                        if (!object.isNull("result") && object.getBoolean("result")) {
                            result = true;
                        }
                        if (result) {
                            // The cached event list is dropped on any successful result, even when
                            // "msg" is absent, so the event screens fetch it again.
                            LicenseSession.setEvents(null);
                            if (!object.isNull("msg")) {
                                object = object.getJSONObject("msg");
                                if (!object.isNull("data")) {
                                    // "data" holds a JSON array encoded as a string, so it is read
                                    // with getString and parsed a second time.
                                    JSONArray arrayMsg = new JSONArray(object.getString("data"));
                                    for (int i = 0; i < arrayMsg.length(); i++) {
                                        object = arrayMsg.getJSONObject(i);
                                        if (!object.isNull("BR_Date")) {
                                            // BR_Date is multiplied by 1000 because Date takes
                                            // milliseconds since the epoch; a value of 1700
                                            // becomes 1,700,000 ms.
                                            Date expiryDate = new Date(object.getLong("BR_Date") * 1000);
                                            profile.applyTimezone(expiryDate);
                                        }
                                        // The scan stops at the first element that has BR_Months.
                                        // That element's BR_Date is still applied because it is
                                        // checked first; elements after it are never read.
                                        if (!object.isNull("BR_Months")) {
                                            int retryLimit = object.getInt("BR_Months");
                                            profile.setRetryLimit(retryLimit);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // If an exception is thrown after result was set true, for example while
                    // parsing "msg", result stays true, so the screen still updates and polling
                    // stops.
                    if (result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Redraws the readings from the status string cached in
                                // LicenseSession; it is posted to the UI thread because
                                // updateStatus changes views.
                                updateStatus(LicenseSession.getProductId());
                            }
                        });
                        // Success ends the polling chain; no retry is scheduled.
                        return;
                    }
                }
                // Retry every two seconds while the activity is in the foreground
                if (!inBackground) {
                    try {
                        Thread.sleep(2000);
                        // The recursive call starts a new thread and lets this one finish, so one
                        // chain has at most one thread sleeping at a time. A thread that passed
                        // the inBackground check before onStop still starts one more attempt,
                        // which stops at its own check unless it succeeds.
                        refreshFromServer();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Renders the device readings from a JSON status string. Only a non-empty string with a
     * non-active default product is parsed; an empty string shows the offline state whatever the
     * product, and null changes nothing. An absent or null key shows "--", and an unknown code in
     * a switch leaves that view's previous text or icon in place. Any exception is swallowed, so
     * views set before the failing key keep their new values and later ones keep their old values.
     */
    private void updateStatus(String deviceResult) {
        if (deviceResult != null && !deviceResult.isEmpty() && !LicenseSession.getDefaultProduct().isActive()) {
            try {
                JSONObject statusObj = new JSONObject(deviceResult);
                if (!statusObj.isNull("is_critical_update")) {
                    // The firmware check runs before the upsState check, so a critical update is
                    // offered even when the device is then shown offline; showFirmwareUpdateDialog
                    // itself ignores non-critical flags and repeat calls.
                    showFirmwareUpdateDialog(statusObj.getBoolean("is_critical_update"), StatusActivity.this);
                }
                // upsState 3 selects the gray offline header and 2 the red communication-lost
                // header; both blank the readings and skip everything below. Any other value, or
                // no upsState, goes on to the full rendering.
                if (!statusObj.isNull("upsState") && (statusObj.getInt("upsState") == 2 || statusObj.getInt("upsState") == 3)) {
                    showOfflineState(statusObj.getInt("upsState") == 3);
                    return;
                } else {
                    // brdExpired colors the next date red and switches the battery icon below to
                    // its error variant.
                    boolean brdExpired = false;
                    UserProfile profile = LicenseSession.getDefaultProduct();
                    if (profile.getExpiryDate() != null) {
                        upsBrd.setText(PowerPanelUtils.dateFormat.format(profile.getExpiryDate()));
                        if (profile.getRetryLimit() != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(profile.getExpiryDate());
                            // The next date is the expiry date moved forward by getRetryLimit()
                            // calendar months; with a limit of 24 it lands two years later, and it
                            // counts as expired once the current time reaches or passes it.
                            calendar.add(Calendar.MONTH, profile.getRetryLimit());
                            Date retryDate = calendar.getTime();
                            upsNextBrd.setText(PowerPanelUtils.dateFormat.format(retryDate));
                            if (retryDate.getTime() <= new Date().getTime()) {
                                brdExpired = true;
                            }
                        } else {
                            upsNextBrd.setText("--");
                        }
                    } else {
                        upsBrd.setText("--");
                        upsNextBrd.setText("--");
                    }
                    upsNextBrd.setTextColor(brdExpired? getResources().getColor(R.color.pppeRed): defaultTextColor);

                    // Power Supplied By
                    if (!statusObj.isNull("PowSour")) {
                        // PowSour 0, 1 and 2 pick AC, battery and none; the battery icon is the
                        // normal, warning or offline one, each in its error variant when
                        // brdExpired. Other codes leave the source and capacity views unchanged.
                        switch (statusObj.getInt("PowSour")) {
                            case 0:
                                sourceValue.setText(getResources().getString(R.string.ac_monitor));
                                powerSupplied.setText(getResources().getString(R.string.ac_power_monitor));
                                sourceImage.setImageResource(R.drawable.device_icon_source_ac_normal);
                                capacityImage.setImageResource(brdExpired ? R.drawable.device_icon_battery_normal_error: R.drawable.device_icon_battery_normal);
                                break;
                            case 1:
                                sourceValue.setText(getResources().getString(R.string.battery_monitor));
                                powerSupplied.setText(getResources().getString(R.string.battery_power_monitor));
                                sourceImage.setImageResource(R.drawable.device_icon_source_battery);
                                capacityImage.setImageResource(brdExpired ? R.drawable.device_icon_battery_warning_error: R.drawable.device_icon_battery_warning);
                                break;
                            case 2:
                                sourceValue.setText(getResources().getString(R.string.none_monitor));
                                powerSupplied.setText(getResources().getString(R.string.unknown_monitor));
                                sourceImage.setImageResource(R.drawable.device_icon_source_none);
                                capacityImage.setImageResource(brdExpired? R.drawable.device_icon_battery_offline_error: R.drawable.device_icon_battery_offline);
                                break;
                        }
                    } else {
                        // A missing source is drawn like code 2, except that the detailed row
                        // shows "--" instead of the unknown label.
                        sourceValue.setText(getResources().getString(R.string.none_monitor));
                        powerSupplied.setText("--");
                        sourceImage.setImageResource(R.drawable.device_icon_source_none);
                        capacityImage.setImageResource(brdExpired? R.drawable.device_icon_battery_offline_error: R.drawable.device_icon_battery_offline);
                    }

                    // Battery Capacity
                    if (!statusObj.isNull("BatCap")) {
                        // getInt truncates a fractional capacity, so 87.9 is shown as 87% in both
                        // the header and the detail row.
                        capacityValue.setText(statusObj.getInt("BatCap") + "%");
                        batteryCapacity.setText(statusObj.getInt("BatCap") + "%");
                    } else {
                        capacityValue.setText("--");
                        batteryCapacity.setText("--");
                    }

                    // Runtime Remaining
                    if (!statusObj.isNull("BatRun")) {
                        // The header uses the short minute label and the detail row the long one
                        // for the same BatRun value.
                        runtimeValue.setText(statusObj.getInt("BatRun") + " "
                                + getResources().getString(R.string.min_monitor));
                        estimatedRuntime.setText(statusObj.getInt("BatRun") + " "
                                + getResources().getString(R.string.minutes_monitor));
                    } else {
                        runtimeValue.setText("--");
                        estimatedRuntime.setText("--");
                    }

                    // Voltage
                    if (!statusObj.isNull("OutVolt")) {
                        // getDouble keeps a decimal part, so a whole reading such as 230 is
                        // printed as "230.0" before the unit.
                        voltageValue.setText(statusObj.getDouble("OutVolt") + " " +
                                getResources().getString(R.string.volts_unit));
                    } else {
                        voltageValue.setText("--");
                    }

                    // Power Condition
                    if (!statusObj.isNull("InSta")) {
                        // When InSta is present, the input row is shown and OutSta is read with a
                        // ten-code output table (0 to 9). Without InSta, the input row is hidden,
                        // the output label becomes power condition and OutSta is read with a
                        // separate seven-code table, so the same code reads differently: OutSta 2
                        // is voltage buck here but over voltage below.
                        inputStatusLayout.setVisibility(View.VISIBLE);
                        outputStatusName.setText(getResources().getString(R.string.output_status_monitor));
                        switch (statusObj.getInt("InSta")) {
                            case 0:
                                inputStatus.setText(getResources().getString(R.string.power_outage_monitor));
                                break;
                            case 1:
                                inputStatus.setText(getResources().getString(R.string.under_voltage_monitor));
                                break;
                            case 2:
                                inputStatus.setText(getResources().getString(R.string.over_voltage_monitor));
                                break;
                            case 3:
                                inputStatus.setText(getResources().getString(R.string.frequency_failure_monitor));
                                break;
                            case 4:
                                inputStatus.setText(getResources().getString(R.string.normal_monitor));
                                break;
                            default:
                                break;
                        }

                        if (!statusObj.isNull("OutSta")) {
                            switch (statusObj.getInt("OutSta")) {
                                case 0:
                                    outputStatus.setText(getResources().getString(R.string.no_output_monitor));
                                    break;
                                case 1:
                                    outputStatus.setText(getResources().getString(R.string.overload_monitor));
                                    break;
                                case 2:
                                    outputStatus.setText(getResources().getString(R.string.voltage_buck_monitor));
                                    break;
                                case 3:
                                    outputStatus.setText(getResources().getString(R.string.voltage_boost_monitor));
                                    break;
                                case 4:
                                    outputStatus.setText(getResources().getString(R.string.bypass_monitor));
                                    break;
                                case 5:
                                    outputStatus.setText(getResources().getString(R.string.bypass_abnormal_monitor));
                                    break;
                                case 6:
                                    outputStatus.setText(getResources().getString(R.string.bypass_overload_monitor));
                                    break;
                                case 7:
                                    outputStatus.setText(getResources().getString(R.string.manual_bypass_monitor));
                                    break;
                                case 8:
                                    outputStatus.setText(getResources().getString(R.string.eco_mode_monitor));
                                    break;
                                case 9:
                                    outputStatus.setText(getResources().getString(R.string.normal_monitor));
                                    break;
                            }
                        } else {
                            outputStatus.setText("--");
                        }
                    } else {
                        inputStatusLayout.setVisibility(View.GONE);
                        outputStatusName.setText(getResources().getString(R.string.power_condition_monitor));
                        // In this table OutSta 0 to 3 reuse the input-condition texts, 4 and 5 are
                        // boost and buck, and 6 is normal.
                        if (!statusObj.isNull("OutSta")) {
                            switch (statusObj.getInt("OutSta")) {
                                case 0:
                                    outputStatus.setText(getResources().getString(R.string.power_outage_monitor));
                                    break;
                                case 1:
                                    outputStatus.setText(getResources().getString(R.string.under_voltage_monitor));
                                    break;
                                case 2:
                                    outputStatus.setText(getResources().getString(R.string.over_voltage_monitor));
                                    break;
                                case 3:
                                    outputStatus.setText(getResources().getString(R.string.frequency_failure_monitor));
                                    break;
                                case 4:
                                    outputStatus.setText(getResources().getString(R.string.voltage_boost_monitor));
                                    break;
                                case 5:
                                    outputStatus.setText(getResources().getString(R.string.voltage_buck_monitor));
                                    break;
                                case 6:
                                    outputStatus.setText(getResources().getString(R.string.normal_monitor));
                                    break;
                            }
                        } else {
                            outputStatus.setText("--");
                        }
                    }

                    // battery status
                    if (!statusObj.isNull("BatSta")) {
                        // BatSta codes 0 to 6 map to the battery texts; any other code keeps the
                        // previous text.
                        switch (statusObj.getInt("BatSta")) {
                            case 0:
                                batteryStatus.setText(getResources().getString(R.string.fully_charged_monitor));
                                break;
                            case 1:
                                batteryStatus.setText(getResources().getString(R.string.charging_monitor));
                                break;
                            case 2:
                                batteryStatus.setText(getResources().getString(R.string.discharging_monitor));
                                break;
                            case 3:
                                batteryStatus.setText(getResources().getString(R.string.testing_monitor));
                                break;
                            case 4:
                                batteryStatus.setText(getResources().getString(R.string.not_present_monitor));
                                break;
                            case 5:
                                batteryStatus.setText(getResources().getString(R.string.critical_low_monitor));
                                break;
                            case 6:
                                batteryStatus.setText(getResources().getString(R.string.normal_monitor));
                                break;
                        }
                    } else {
                        batteryStatus.setText("--");
                    }

                    // load
                    if (!statusObj.isNull("Load")) {
                        // Load is printed as a double plus the watts label, so 120 shows as
                        // "120.0" followed by the unit.
                        upsLoad.setText(statusObj.getDouble("Load") + " "
                                + getResources().getString(R.string.watts_unit));
                    } else {
                        upsLoad.setText("--");
                    }

                    // System Temperature
                    if (!statusObj.isNull("SysTemp")) {
                        // TrialState.isExpired() chooses the unit: true shows the raw reading in
                        // °C, false converts it with celsiusToFahrenheit and shows °F.
                        upsTemp.setText(TrialState.isExpired() ?
                                statusObj.getDouble("SysTemp") + " °C":
                                PowerPanelUtils.celsiusToFahrenheit(statusObj.getDouble("SysTemp")) + " °F");
                    } else {
                        upsTemp.setText("--");
                    }

                    // BHI_Enable false shows the activate button, hides the bar and returns
                    // without touching the BHI text. BHI_Enable true with a BHI of 0 or more draws
                    // that value. True with BHI missing or negative, and an absent BHI_Enable,
                    // both fall through to updateBhi(-1).
                    if (!statusObj.isNull("BHI_Enable")) {
                        if (!statusObj.getBoolean("BHI_Enable")) {
                            activateBhi.setVisibility(View.VISIBLE);
                            bhiBackground.setVisibility(View.INVISIBLE);
                            bhiValue.setVisibility(View.INVISIBLE);
                            return;
                        } else {
                            activateBhi.setVisibility(View.INVISIBLE);
                            bhiBackground.setVisibility(View.VISIBLE);
                            bhiValue.setVisibility(View.VISIBLE);
                            if (!statusObj.isNull("BHI") && statusObj.getInt("BHI") >= 0) {
                                updateBhi(statusObj.getInt("BHI"));
                                return;
                            }
                        }
                    } else {
                        activateBhi.setVisibility(View.INVISIBLE);
                        bhiBackground.setVisibility(View.VISIBLE);
                        bhiValue.setVisibility(View.VISIBLE);
                    }
                    updateBhi(-1);
                }
            } catch (Exception e) {
                // getStackTrace only builds the trace array; nothing is logged or rethrown.
                e.getStackTrace();
            }
        } else if (deviceResult != null && deviceResult.isEmpty()) {
            // An empty string reaches here even when the product is active, because this branch
            // does not check isActive().
            showOfflineState(true);
        }
    }

    /**
     * Draws the BHI bar. For 0 and above, the fill color and label follow fixed bands (80 and up
     * good, 56 to 79 average, 31 to 55 below, under 31 poor), and the fill width is bhi percent of
     * the track: 65 gives a 0.65 width in the average color. A negative value shows "--", N/A and
     * a zero-width fill.
     */
    private void updateBhi(int bhi) {
        if (bhi >= 0) {
            bhiValue.setText(bhi + "%");
            int bhiColor;
            if (bhi >= 80) {
                bhiColor = Color.parseColor("#1c9c48");
                bhiStatus.setText(getResources().getString(R.string.good_bhi));
            } else if (bhi >= 56) {
                bhiColor = Color.parseColor("#9dd301");
                bhiStatus.setText(getResources().getString(R.string.average_bhi));
            } else if (bhi >= 31) {
                bhiColor = Color.parseColor("#fdc503");
                bhiStatus.setText(getResources().getString(R.string.below_bhi));
            } else {
                bhiColor = Color.parseColor("#d51f35");
                bhiStatus.setText(getResources().getString(R.string.poor_bhi));
            }

            bhiContent.setBackgroundResource(R.drawable.corner_radius_2_5);
            GradientDrawable drawable = (GradientDrawable) bhiContent.getBackground();
            drawable.setColor(bhiColor);

            // Cloning copies the current constraints of all of bhiBackground's children; only
            // bhiContent's percent width is changed before they are applied back.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(bhiBackground);
            constraintSet.constrainPercentWidth(R.id.bhiContent, (float) bhi / 100);
            constraintSet.applyTo(bhiBackground);
        } else {
            bhiValue.setText("--");
            bhiStatus.setText("N/A");

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(bhiBackground);
            constraintSet.constrainPercentWidth(R.id.bhiContent, 0f);
            constraintSet.applyTo(bhiBackground);
        }
    }

    /**
     * Redraws the header, hardware row and trial row from the cached default product. It does
     * nothing when the display name is empty, and getDisplayName() must not be null. When the product
     * is active it shows the cover and trial dialog and stops there.
     */
    private void refreshDisplay() {
        final UserProfile profile = LicenseSession.getDefaultProduct();
        if (!profile.getDisplayName().isEmpty()) {
            // The ids from getDeviceIds() are looked up in PowerPanelUtils.eventTypes below to
            // pick the header text.
            StatusLevel state = profile.getStatus();
            List<Integer> eventIds = profile.getDeviceIds();
            statusCoverView.setVisibility(profile.isActive() ? View.VISIBLE : View.GONE);
            if (profile.isActive()) {
                // Every refresh of an active product reaches this call, but trialDialogShown lets
                // the dialog open only once per activity instance, so later refreshes only keep
                // the cover shown.
                showTrialDialog(this, profile);
                return;
            }
            // offline, normal, warning and critical each set the background, text and icon; any
            // other value leaves the header as it was.
            switch (state) {
                case offline:
                    stateLayout.setBackgroundColor(Color.parseColor("#9c9c9c"));
                    stateText.setText(getResources().getString(R.string.ID_DEVICE_OFFLINE));
                    stateIcon.setImageResource(R.drawable.device_icon_status_offline);
                    break;
                case normal:
                    stateLayout.setBackgroundColor(Color.parseColor("#1c9c48"));
                    stateText.setText(getResources().getString(R.string.normal_state_monitor));
                    stateIcon.setImageResource(R.drawable.device_icon_status_normal);
                    break;
                case warning:
                    stateLayout.setBackgroundColor(Color.parseColor("#fcc70c"));
                    // Id 0 takes priority and shows the utility-failure text; otherwise the first
                    // id whose Alarm has warning level supplies the text by resource name. If none
                    // matches, stateText keeps whatever it showed before.
                    if (eventIds.contains(0)) {
                        stateText.setText(getResources().getString(R.string.ID_UTILITY_FAILURE));
                    } else {
                        for (Integer eventId : eventIds) {
                            Alarm evt = PowerPanelUtils.eventTypes.get(eventId);
                            if (evt != null && evt.getLevel() == StatusLevel.warning) {
                                stateText.setText(PowerPanelUtils.getStringByName(getResources(), getPackageName(), evt.getText()));
                                break;
                            }
                        }
                    }
                    stateIcon.setImageResource(R.drawable.device_icon_status_warning);
                    break;
                case critical:
                    stateLayout.setBackgroundColor(Color.parseColor("#dd3138"));
                    // Same rule for critical: id 80 shows the communication-lost text, otherwise
                    // the first critical-level Alarm supplies it.
                    if (eventIds.contains(80)) {
                        stateText.setText(getResources().getString(R.string.ID_COMMUNICATION_LOST));
                    } else {
                        for (Integer eventId : eventIds) {
                            Alarm evt = PowerPanelUtils.eventTypes.get(eventId);
                            if (evt != null && evt.getLevel() == StatusLevel.critical) {
                                stateText.setText(PowerPanelUtils.getStringByName(getResources(), getPackageName(), evt.getText()));
                                break;
                            }
                        }
                    }
                    stateIcon.setImageResource(R.drawable.device_icon_status_critical);
                    break;
            }
            // getRoles() must not be null because isEmpty is called on it. Without a country code
            // or without any role, the row shows "--" with the indicator hidden.
            if (profile.getCountryCode() == null || profile.getRoles().isEmpty()) {
                hardwareImage.setVisibility(View.GONE);
                hardwareStatus.setTextColor(defaultTextColor);
                hardwareStatus.setText("--");
            } else {
                // The price tier found by country code supplies the color: its getMinQuantity()
                // value is used directly as a color int for the text and indicator, with the
                // default text color when there is no tier or no value.
                PriceTier priceTier = LicenseSession.getPriceTiersByKey().get(profile.getCountryCode());
                int statusColor = defaultTextColor;
                if (priceTier != null && priceTier.getMinQuantity() != null) {
                    statusColor = priceTier.getMinQuantity();
                }

                hardwareStatus.setTextColor(statusColor);

                hardwareImage.setVisibility(View.VISIBLE);
                hardwareImage.setBackgroundColor(statusColor);
                boolean hasErrorCode = false;
                String roles = "";
                // Roles are joined with ", " in list order, so A and B give "A, B"; if any role
                // maps to an errorEvents entry whose isFlag() is true, the abnormal label replaces
                // the joined text.
                for (String role : profile.getRoles()) {
                    if (PowerPanelUtils.errorEvents.containsKey(role)) {
                        hasErrorCode = PowerPanelUtils.errorEvents.get(role).isFlag() || hasErrorCode;
                    }
                    if (!roles.isEmpty()) {
                        roles += ", ";
                    }
                    roles += role;
                }
                hardwareStatus.setText(hasErrorCode ? getResources().getString(R.string.abnormal_monitor) : roles);
            }

            // getScore() is counted as days from now: a score of 7 shows the date seven days ahead
            // in the same color as the poor BHI band, and scores from 10 upwards use the normal
            // gray.
            if (profile.getScore() != null) {
                trialLayout.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                Date now = new Date();
                calendar.setTime(now);
                calendar.add(Calendar.DATE, profile.getScore());
                Date trialEndDate = calendar.getTime();
                expireDate.setText(PowerPanelUtils.dateFormat.format(trialEndDate));
                expireDate.setTextColor(Color.parseColor(profile.getScore() < 10 ? "#d51f35" : "#3b3b3b"));
            } else {
                trialLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the BHI explanation dialog. It cannot be cancelled, so only the close image dismisses
     * it, and each tap on the info button builds a new dialog.
     */
    private void showBhiInfoDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        //Inflate the dialog with custom view
        dialog.setContentView(R.layout.bhi_info_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = dialog.findViewById(R.id.dialogContent);
        layout.setBackgroundResource(R.drawable.corner_radius_1);
        GradientDrawable borderShape = (GradientDrawable) layout.getBackground();
        borderShape.setColor(Color.WHITE);

        ImageView cancelBtn = dialog.findViewById(R.id.cancelImage);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens the trial offer once per activity instance. Verified profiles get the trial layout
     * with a start-trial button wired to StartTrialListener and the dialog's progress bar; others
     * get the purchase layout, where only the purchase and close buttons are wired. Purchase and
     * close both ignore taps while trialInProgress is true, and back or outside taps cannot cancel
     * the dialog.
     */
    private void showTrialDialog(Context context, final UserProfile profile) {
        if (!trialDialogShown) {
            final Dialog dialog = new Dialog(context);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            //Inflate the dialog with custom view
            dialog.setContentView(profile.isVerified() ? R.layout.trial_alert_dialog : R.layout.new_purchase_alert_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout layout = dialog.findViewById(R.id.dialogContent);
            layout.setBackgroundResource(R.drawable.corner_radius_10);
            GradientDrawable borderShape = (GradientDrawable) layout.getBackground();
            borderShape.setColor(Color.WHITE);

            final ProgressBar bar = dialog.findViewById(R.id.progressBar);
            // Both layouts must contain dialogContent, progressBar, purchaseButton and
            // cancelImage, because these are looked up for either one.
            TextView purchasePlan = dialog.findViewById(R.id.purchaseButton);
            purchasePlan.setBackgroundResource(R.drawable.corner_radius_10);
            GradientDrawable btnShape = (GradientDrawable) purchasePlan.getBackground();
            btnShape.setColor(context.getColor(R.color.pppeRed));
            purchasePlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!trialInProgress) {
                        Intent intent = new Intent();
                        intent.setClass(v.getContext(), PurchasePlanActivity.class);
                        startActivity(intent);
                    }
                }
            });
            if (profile.isVerified()) {
                LinearLayout trial = dialog.findViewById(R.id.trialBorder);
                trial.setBackgroundResource(R.drawable.corner_radius_10);
                GradientDrawable trialShape = (GradientDrawable) trial.getBackground();
                trialShape.setColor(context.getColor(R.color.pppeRed));
                TextView startTrial = dialog.findViewById(R.id.trialButton);
                startTrial.setBackgroundResource(R.drawable.corner_radius_10);
                GradientDrawable trialBtnShape = (GradientDrawable) startTrial.getBackground();
                trialBtnShape.setColor(Color.WHITE);
                // The listener gets the dialog's own progress bar, which ShowProgressRunnable
                // makes visible, and this activity, whose trialInProgress flag the worker sets.
                startTrial.setOnClickListener(new StartTrialListener(this, bar, context, profile));
                if (profile.getMaxDevices() != null) {
                    TextView days = dialog.findViewById(R.id.trialDays);
                    days.setText(Integer.toString(profile.getMaxDevices()));
                    TextView txtMsg1 = dialog.findViewById(R.id.msgText1);
                    // Replaces the %days% placeholder in the layout's message with
                    // getMaxDevices(), the same number that a successful trial later stores as the
                    // profile's score.
                    String editText = txtMsg1.getText().toString().replace("%days%", Integer.toString(profile.getMaxDevices()));
                    txtMsg1.setText(editText);
                }
            }

            ImageView cancelBtn = dialog.findViewById(R.id.cancelImage);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!trialInProgress) {
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
            trialDialogShown = true;
        }
    }

    /**
     * Shows the firmware prompt only for a critical update and only once per activity instance.
     * Update opens FirmwareUpdateActivity and dismisses the prompt; close only dismisses it.
     */
    private void showFirmwareUpdateDialog(boolean isCriticalUpdate, Context context) {
        if (isCriticalUpdate && !firmwareDialogShown) {
            final Dialog dialog = new Dialog(context);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            //Inflate the dialog with custom view
            dialog.setContentView(R.layout.firmware_update_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout layout = dialog.findViewById(R.id.dialogContent);
            layout.setBackgroundResource(R.drawable.corner_radius_10);
            GradientDrawable borderShape = (GradientDrawable) layout.getBackground();
            borderShape.setColor(Color.WHITE);
            TextView updateNow = dialog.findViewById(R.id.updateButton);
            updateNow.setBackgroundResource(R.drawable.corner_radius_10);
            GradientDrawable btnShape = (GradientDrawable) updateNow.getBackground();
            btnShape.setColor(context.getColor(R.color.pppeRed));
            updateNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), FirmwareUpdateActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            ImageView cancelBtn = dialog.findViewById(R.id.cancelImage);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            firmwareDialogShown = true;
        }
    }

    /**
     * When the screen was opened from search, back starts MainTabActivity with CLEAR_TOP and
     * SINGLE_TOP, so an existing instance is reused and activities above it in the task are
     * finished; otherwise normal back handling applies. BackAfterTrialRunnable also goes through
     * this path after a successful trial.
     */
    @Override
    public void onBackPressed() {
        if (cameFromSearch) {
            Intent intent = new Intent(this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the views, colors their rounded backgrounds and wires the navigation buttons; no
     * readings are drawn here, because onStart does the first rendering.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        toolbar = findViewById(R.id.my_toolbar);
        // The title is taken once from the display name; refreshDisplay does not update it.
        toolbar.setTitle(LicenseSession.getDefaultProduct().getDisplayName());
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        cameFromSearch = getIntent().getBooleanExtra("fromSearch", false);

        stateLayout = findViewById(R.id.stateLayout);

        deviceImage = findViewById(R.id.deviceImg);
        // The device picture comes from PowerPanelUtils.bitmapCache keyed by the product's
        // getAddress(), with the default device image when there is no entry.
        if (PowerPanelUtils.bitmapCache.containsKey(LicenseSession.getDefaultProduct().getAddress())) {
            deviceImage.setImageBitmap(PowerPanelUtils.bitmapCache.get(LicenseSession.getDefaultProduct().getAddress()));
        } else {
            deviceImage.setImageResource(R.drawable.dashboard_default_device);
        }

        stateIcon = findViewById(R.id.stateIcon);
        stateText = findViewById(R.id.stateText);
        sourceValue = findViewById(R.id.sourceValue);
        sourceImage = findViewById(R.id.sourceImg);
        capacityValue = findViewById(R.id.capacityValue);
        capacityImage = findViewById(R.id.capacityImg);
        runtimeValue = findViewById(R.id.runtimeValue);

        statusScroll = findViewById(R.id.statusScroll);
        // Each setBackgroundResource followed by a GradientDrawable cast in this class needs the
        // corner radius resource to inflate to a shape drawable; otherwise the cast throws
        // ClassCastException.
        statusScroll.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable scrollShape = (GradientDrawable) statusScroll.getBackground();
        scrollShape.setColor(Color.WHITE);

        statusLayout = findViewById(R.id.statusLayout);
        powerSupplied = findViewById(R.id.powerSupplied);
        voltageValue = findViewById(R.id.voltageValue);
        inputStatus = findViewById(R.id.inputStatus);
        inputStatusLayout = findViewById(R.id.inputStatusLayout);
        outputStatus = findViewById(R.id.outputStatus);
        outputStatusName = findViewById(R.id.outputStatusName);
        batteryCapacity = findViewById(R.id.batteryCapacity);
        batteryStatus = findViewById(R.id.batteryStatus);
        estimatedRuntime = findViewById(R.id.estimatedRuntime);
        upsLoad = findViewById(R.id.upsLoad);

        eventBorder = findViewById(R.id.eventBorder);
        eventBorder.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable borderShape = (GradientDrawable) eventBorder.getBackground();
        borderShape.setColor(Color.parseColor("#cccccc"));

        eventButton = findViewById(R.id.eventButton);
        eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(view.getContext(), SummaryActivity.class);
                startActivity(intent);
            }
        });
        eventButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable btnShape = (GradientDrawable) eventButton.getBackground();
        btnShape.setColor(Color.parseColor("#f8f8f8"));

        statusBorder = findViewById(R.id.statusBorder);
        statusBorder.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable borderShape2 = (GradientDrawable) statusBorder.getBackground();
        borderShape2.setColor(Color.parseColor("#cccccc"));

        statusButton = findViewById(R.id.statusButton);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(view.getContext(), DeviceStatusLogActivity.class);
                startActivity(intent);
            }
        });
        statusButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable btnShape2 = (GradientDrawable) statusButton.getBackground();
        btnShape2.setColor(Color.WHITE);

        // The energy figures come from the same device status as this screen.
        findViewById(R.id.energyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(view.getContext(), EnergyActivity.class);
                startActivity(intent);
            }
        });

        statusCoverView = findViewById(R.id.statusCoverView);

        hardwareImage = findViewById(R.id.hardwareImage);
        hardwareStatus = findViewById(R.id.hardwareStatus);
        upsTemp = findViewById(R.id.upsTemp);
        upsBrd = findViewById(R.id.upsBRD);
        upsNextBrd = findViewById(R.id.upsNextBRD);

        trialLayout = findViewById(R.id.trialLayout);
        expireDate = findViewById(R.id.expireDate);

        bhiInfoButton = findViewById(R.id.bhiInfo);
        bhiInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBhiInfoDialog(StatusActivity.this);
            }
        });
        bhiBackground = findViewById(R.id.bhiBackground);
        bhiBackground.setBackgroundResource(R.drawable.corner_radius_2_5);
        GradientDrawable bhiBkgShape = (GradientDrawable) bhiBackground.getBackground();
        bhiBkgShape.setColor(Color.parseColor("#eaeaea"));

        bhiContent = findViewById(R.id.bhiContent);
        bhiValue = findViewById(R.id.bhiValue);
        bhiStatus = findViewById(R.id.bhiStatus);
        activateBhi = findViewById(R.id.activateBhi);
        activateBhi.setBackgroundResource(R.drawable.corner_radius_2_5);
        GradientDrawable btnShape4 = (GradientDrawable) activateBhi.getBackground();
        // For a device shared with this account, the activate button gets the translucent
        // color and ignores taps.
        if (LicenseSession.getDefaultProduct().isSubscribed()) {
            btnShape4.setColor(Color.parseColor("#4ddb232b"));
        } else {
            btnShape4.setColor(getResources().getColor(R.color.pppeRed));
        }
        activateBhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared state is read again on each tap, so the button does nothing while the
                // product is subscribed, even though it stays visible.
                if (!LicenseSession.getDefaultProduct().isSubscribed()) {
                    Intent intent = new Intent();
                    intent.setClass(StatusActivity.this, ActivateBhiActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Created here but registered only from onStart until onStop.
        alertMessageReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    /**
     * The settings item is added only for products that are not subscribed; returning true
     * displays the menu even when nothing was added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared state is checked only when the menu is built.
        if (!LicenseSession.getDefaultProduct().isSubscribed()) {
            MenuItem item = menu.add("settings");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(R.drawable.btn_titlebar_setting);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Intent intent = new Intent();
                    intent.setClass(StatusActivity.this, DeviceSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        return true;
    }

    /**
     * Device status updates are switched off only here; onStop only unregisters the receivers, so
     * these calls run once the activity is finished.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PowerPanelUtils.deviceStatusEnabled = false;
        PowerPanelUtils.stopDeviceStatusTimer();
        PowerPanelUtils.sendDefaultProductRequest(this,false);
    }

    /**
     * Setting inBackground ends the polling chain at its next check. Unregistering here pairs with
     * the registration in onStart, so each receiver is registered at most once.
     */
    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertMessageReceiver);
    }

    /**
     * Draws from cached data first so the screen fills at once, then starts server polling and the
     * trial-license fetch, and registers the receivers last; a broadcast sent before registration
     * is not received.
     */
    @Override
    public void onStart() {
        super.onStart();
        inBackground = false;
        refreshDisplay();
        // LicenseSession.getProductId() is passed as the status JSON string, the same value
        // refreshFromServer reads again after a successful request.
        updateStatus(LicenseSession.getProductId());
        refreshFromServer();
        PowerPanelUtils.fetchTrialLicenses(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(webStatusReceiver, new IntentFilter("webStatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStatusReceiver, new IntentFilter("deviceStatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(alertMessageReceiver, new IntentFilter("alertMessage"));
    }
}
