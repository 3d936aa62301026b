/*
 * Shared static state and helpers for an Android app that talks to a remote service through
 * ApiClient, where each call is picked by a request number and most replies have the form
 * {"result": bool, "msg": {...}}. The fetch, refresh and parse methods turn those replies into the
 * models held by LicenseSession, then announce changes with local broadcasts ("webStatus",
 * "deviceStatus", "alertMessage"); AlertReceiver turns "alertMessage"-style intents into dialogs.
 * Polling runs on java.util.Timer pairs of start and stop methods; each tick starts a new thread,
 * and several pollers switch off their flag and cancel themselves once a parse succeeds. The load
 * methods fill the lookup maps and must run before those maps are read. The rest is formatting,
 * request signing, build-variant detection from the process name, and small UI helpers.
 */
package com.selletra.powerpanellibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.model.Alarm;
import com.selletra.powerpanellibrary.model.AlarmRecord;
import com.selletra.powerpanellibrary.model.DeviceType;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LicenseState;
import com.selletra.powerpanellibrary.model.PurchaseSource;
import com.selletra.powerpanellibrary.model.LoginProvider;
import com.selletra.powerpanellibrary.model.ModuleType;
import com.selletra.powerpanellibrary.model.PlanDetails;
import com.selletra.powerpanellibrary.model.PlanLevel;
import com.selletra.powerpanellibrary.model.PriceTier;
import com.selletra.powerpanellibrary.model.RangeSetting;
import com.selletra.powerpanellibrary.model.RequestStatus;
import com.selletra.powerpanellibrary.model.ServiceLevel;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.TrialState;
import com.selletra.powerpanellibrary.model.UserAccount;
import com.selletra.powerpanellibrary.model.UserProfile;
import com.selletra.powerpanellibrary.model.SlotState;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.messaging.FirebaseMessaging;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "ArraysAsListWithZeroOrOneArgument", "SpellCheckingInspection" })
public class PowerPanelUtils {

    public static boolean ready = false;
    // Created on first use by utcDateFormat(); one instance is shared by every caller, including
    // the timer threads that parse device dates.
    private static SimpleDateFormat utcDateFormat;
    // Created on first use by getSlashDateTimeFormat(); like utcDateFormat it reads and writes
    // wall-clock text as UTC.
    private static SimpleDateFormat slashDateTimeFormat;

    private static final Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    // Formatting utilities
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    // Keeps at most two decimals and drops trailing zeros, so 3.456 becomes "3.46" and 2.0 becomes
    // "2"; it uses the default locale's symbols, so in a German locale 3.456 becomes "3,46".
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.##");
    // Same pattern as decimalFormat but with English symbols, so the separator stays "." whatever
    // the device locale; 3.456 gives "3.46" everywhere, which suits text that is parsed again or
    // sent to the server.
    public static final DecimalFormat localeDecimalFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ENGLISH));

    // Localization
    public static List<String> languageCodes = new ArrayList<>();
    // Keyed by the same codes loadLocales appends to languageCodes, with underscore codes such as
    // "zh_TW" mapping to a Locale that has both a language and a country.
    public static Map<String, Locale> locales = new HashMap<>();

    // Error events
    public static Map<String, Alarm> errorEvents = new HashMap<>();
    // Keyed by the integer event id filled in by loadLanguages; the ids have gaps, so a lookup by
    // an id that is not in the table returns null and callers must check for it.
    public static Map<Integer, Alarm> eventTypes = new HashMap<>();

    // Bitmap cache
    public static Map<String, Bitmap> bitmapCache = new HashMap<>();

    // Names fetched from the server
    public static List<String> remoteNames = new ArrayList<>();

    // Time zone labels
    public static final List<String> timeZoneLabels = new ArrayList<>(Arrays.asList(
        "UTC-12:00 (IDLW)",
        "UTC-11:00 (MIT)",
        "UTC-10:00 (HST)",
        "UTC-09:00 (AKST)",
        "UTC-08:00 (PST/ADT)",
        "UTC-07:00 (MST/PDT)",
        "UTC-06:00 (CST/MDT)",
        "UTC-05:00 (EST/CDT)",
        "UTC-04:00 (AST/EDT)",
        "UTC-03:00 (SAT)",
        "UTC-02:00 (GST)",
        "UTC-01:00 (CVT)",
        "UTC+00:00 (GMT/WET)",
        "UTC+01:00 (CET)",
        "UTC+02:00 (EET)",
        "UTC+03:00 (MSK)",
        "UTC+04:00 (META)",
        "UTC+05:00 (METB)",
        "UTC+06:00 (BHT)",
        "UTC+07:00 (IST)",
        "UTC+08:00 (EAT/NST)",
        "UTC+09:00 (FET)",
        "UTC+10:00 (AEST)",
        "UTC+11:00 (VTT)",
        "UTC+12:00 (PSTB)",
        "UTC+13:00 (PSTC)",
        "UTC+14:00 (PSTD)"
    ));

    // Plan resources
    public static List<String> planLevelKeys = new ArrayList<>(Arrays.asList(
            "level_1_year_1",
            "level_1_year_2",
            "level_1_year_3",
            "level_2_year_1",
            "level_2_year_2",
            "level_2_year_3",
            "advanced_1_year",
            "advanced_2_year",
            "advanced_3_year"
    ));
    public static List<String> planKeys = new ArrayList<>(Arrays.asList(
            "plan_1_standard",
            "plan_2_advanced",
            "plan_2_plus",
            "plan_3_premium",
            "plan_1_standard_year_2",
            "plan_2_advanced_year_2",
            "plan_2_plus_year_2",
            "plan_3_premium_year_2",
            "plan_1_standard_year_3",
            "plan_2_advanced_year_3",
            "plan_2_plus_year_3",
            "plan_3_premium_year_3"
    ));
    // Holds twelve entries, as planKeys does. Read index by index against planKeys, the two false
    // entries fall on "plan_3_premium_year_2" and "plan_3_premium_year_3", and every other key
    // pairs with true.
    public static List<Boolean> planFlags = new ArrayList<>(Arrays.asList(
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            true,
            true,
            true,
            false
    ));
    public static List<Integer> labelIds = new ArrayList<>(Arrays.asList(
            R.string.label_1,
            R.string.label_2,
            R.string.label_3,
            R.string.label_4,
            R.string.label_5,
            R.string.label_6,
            R.string.label_7,
            R.string.label_8,
            R.string.label_9,
            R.string.label_10,
            R.string.label_11,
            R.string.label_12,
            R.string.label_13,
            R.string.label_14,
            R.string.label_15,
            R.string.label_16,
            R.string.label_17,
            R.string.label_18,
            R.string.label_19,
            R.string.label_20,
            R.string.label_21,
            R.string.label_22,
            R.string.label_23
    ));
    public static List<Integer> planLabelIds = new ArrayList<>(Arrays.asList(
            R.string.plan_label_1,
            R.string.plan_label_2,
            R.string.plan_label_3,
            R.string.plan_label_4,
            R.string.plan_label_5,
            R.string.plan_label_6,
            R.string.plan_label_7,
            R.string.plan_label_8,
            R.string.plan_label_9,
            R.string.plan_label_10,
            R.string.plan_label_11,
            R.string.plan_label_12,
            R.string.plan_label_13,
            R.string.plan_label_14,
            R.string.plan_label_15,
            R.string.plan_label_16,
            R.string.plan_label_17,
            R.string.plan_label_18,
            R.string.plan_label_19,
            R.string.plan_label_20,
            R.string.plan_label_21,
            R.string.plan_label_22,
            R.string.plan_label_23,
            R.string.plan_label_24,
            R.string.plan_label_25
    ));
    public static final String[] wifiSecurityTypes = {"None", "WEP", "WPA", "WPA2"};

    // MD5 hashing
    public static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    // Broadcast receiver for showing alerts
    public static class AlertReceiver extends BroadcastReceiver {
        /**
         * Static, so one value serves every AlertReceiver instance; set it before a type 2 alert
         * can arrive, because the OK button of the sign-in dialog restarts into this class.
         */
        public static Class signInActivity;
        /**
         * Target of the OK button for type 3 alerts; when it is null, showDialogWithAction shows
         * the dialog but the button only closes it.
         */
        public static Class alertActivity;

        /**
         * Dialogs are built on this context, given at construction, and not on the one onReceive
         * gets; an AlertDialog needs a context that can host a window, such as an Activity.
         */
        private Context context;
        /**
         * Gates only alert type 2, so a receiver made with false ignores sign-in prompts but still
         * shows the other four kinds.
         */
        private boolean signInEnabled;

        public AlertReceiver(Context context, boolean signInEnabled){
            this.context = context;
            this.signInEnabled = signInEnabled;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry extras, since getExtras() is read without a check. The default
            // of -1, and any number outside 0 to 4, fall through with no dialog; checkExpiryAlert
            // is one sender and uses type 3 with "title" and "message" extras, and missing strings
            // show as empty text.
            switch(intent.getExtras().getInt("alertType", -1)){
                case 0:
                    showUpdateDialog(this.context);
                    break;
                case 1:
                    showMessageDialog(this.context, intent.getExtras().getString("title", ""), intent.getExtras().getString("message", ""));
                    break;
                case 2:
                    if(signInEnabled) {
                        showSignInDialog(this.context, signInActivity);
                    }
                    break;
                case 3:
                    showDialogWithAction(this.context, intent.getExtras().getString("title", ""), intent.getExtras().getString("message", ""), alertActivity);
                    break;
                case 4:
                    showErrorDialog(this.context, intent.getExtras().getString("message", ""));
                    break;
            }
        }
    }

    // Timer for status updates
    public static boolean moduleCheckEnabled = false;
    public static Timer moduleTimer;

    public static boolean expiryAlertEnabled = false;
    public static Timer expiryAlertTimer;

    public static boolean accountPollEnabled = false;
    public static Timer accountTimer;

    public static boolean deviceInfoEnabled = false;
    public static Timer deviceInfoTimer;

    public static boolean levelPollEnabled = false;
    public static Timer levelTimer;

    public static boolean sharedDeviceEnabled = false;
    public static Timer sharedDeviceTimer;

    public static int retryCount = 0;
    public static Timer retryTimer;

    public static boolean deviceStatusEnabled = false;
    public static Timer deviceStatusTimer;

    // Timer to refresh the module list
    public static void startModuleTimer(Context context){
        // Does nothing unless moduleCheckEnabled was set true first, and the null check stops a
        // second call from making a second timer. schedule(task, 0, 10000) runs the first tick at
        // once, then again 10 s after each tick starts. Each tick starts a new thread so the
        // network call does not block the Timer thread; if a request takes longer than 10 s, two
        // refreshes can run at the same time.
        if(PowerPanelUtils.moduleTimer == null && PowerPanelUtils.moduleCheckEnabled) {
            PowerPanelUtils.moduleTimer = new java.util.Timer();
            PowerPanelUtils.moduleTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            PowerPanelUtils.refreshModules(context);
                        }
                    }).start();
                }
            }, 0, 10000);
        }
    }
    // A cancelled Timer cannot be scheduled again, so the field is set back to null, letting a
    // later startModuleTimer build a new one.
    public static void stopModuleTimer() {
        if(PowerPanelUtils.moduleTimer != null) {
            PowerPanelUtils.moduleTimer.cancel();
            PowerPanelUtils.moduleTimer = null;
        }
    }

    // Timer to show expiry alert message
    public static void startExpiryAlertTimer(Context context){
        // Polls every 10 s while expiryAlertEnabled is true; checkExpiryAlert clears the flag and
        // calls the stop method after its first complete plan parse, so the alert is checked once
        // per enable.
        if(PowerPanelUtils.expiryAlertTimer == null && PowerPanelUtils.expiryAlertEnabled) {
            PowerPanelUtils.expiryAlertTimer = new java.util.Timer();
            PowerPanelUtils.expiryAlertTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            PowerPanelUtils.checkExpiryAlert(context);
                        }
                    }).start();
                }
            }, 0, 10000);
        }
    }
    public static void stopExpiryAlertTimer() {
        if(PowerPanelUtils.expiryAlertTimer != null) {
            PowerPanelUtils.expiryAlertTimer.cancel();
            PowerPanelUtils.expiryAlertTimer = null;
        }
    }

    // Timer to refresh the linked account list
    public static void startAccountTimer(Context context){
        // Same pattern as the module timer: a 10 s poll that refreshAccounts ends once
        // parseAccounts accepts a reply.
        if(PowerPanelUtils.accountTimer == null && PowerPanelUtils.accountPollEnabled) {
            PowerPanelUtils.accountTimer = new java.util.Timer();
            PowerPanelUtils.accountTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            PowerPanelUtils.refreshAccounts(context);
                        }
                    }).start();
                }
            }, 0, 10000);
        }
    }
    public static void stopAccountTimer() {
        if(PowerPanelUtils.accountTimer != null) {
            PowerPanelUtils.accountTimer.cancel();
            PowerPanelUtils.accountTimer = null;
        }
    }

    // Timer to update device status
    public static void startDeviceStatusTimer(Context context){
        // Ticks every 60 s. pollDeviceStatus passes running = false, so requestDeviceStatus also
        // enforces its own 60 s throttle and a tick can end without a request. Nothing in this
        // class stops this timer; only stopDeviceStatusTimer does.
        if(PowerPanelUtils.deviceStatusTimer == null && PowerPanelUtils.deviceStatusEnabled) {
            PowerPanelUtils.deviceStatusTimer = new java.util.Timer();
            PowerPanelUtils.deviceStatusTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            PowerPanelUtils.pollDeviceStatus(context);
                        }
                    }).start();
                }
            }, 0, 60000);
        }
    }
    public static void stopDeviceStatusTimer() {
        if(PowerPanelUtils.deviceStatusTimer != null) {
            PowerPanelUtils.deviceStatusTimer.cancel();
            PowerPanelUtils.deviceStatusTimer = null;
        }
    }

    // Timer to refresh the supported firmware list
    public static void startDeviceInfoTimer(Context context){
        // Every 60 s refreshCloudStatus replaces the supported firmware list; it does not stop
        // itself whatever the reply, so callers end it with stopDeviceInfoTimer.
        if(PowerPanelUtils.deviceInfoTimer == null && PowerPanelUtils.deviceInfoEnabled) {
            PowerPanelUtils.deviceInfoTimer = new java.util.Timer();
            PowerPanelUtils.deviceInfoTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            PowerPanelUtils.refreshCloudStatus(context);
                        }
                    }).start();
                }
            }, 0, 60000);
        }
    }
    public static void stopDeviceInfoTimer() {
        if(PowerPanelUtils.deviceInfoTimer != null) {
            PowerPanelUtils.deviceInfoTimer.cancel();
            PowerPanelUtils.deviceInfoTimer = null;
        }
    }

    // Timer to poll the device status list a limited number of times
    public static void startRetryTimer(Context context){
        // The count is reset even when a retry timer is already running, so a second call while
        // one runs extends it to six more completed requests without scheduling a second timer. No
        // enable flag is checked.
        PowerPanelUtils.retryCount = 0;
        if(PowerPanelUtils.retryTimer == null) {
            PowerPanelUtils.retryTimer = new java.util.Timer();
            // The first tick comes after 5 s, then one every 5 s. The count goes up only after
            // each request returns, so with prompt replies the sixth tick, about 30 s in, stops
            // the timer; with slow replies more than six requests may start before the count
            // reaches 6.
            PowerPanelUtils.retryTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            PowerPanelUtils.refreshDeviceStatusList(context);
                            if (++PowerPanelUtils.retryCount >= 6) {
                                PowerPanelUtils.stopRetryTimer();
                            }
                        }
                    }).start();
                }
            }, 5000, 5000);
        }
    }
    public static void stopRetryTimer() {
        if(PowerPanelUtils.retryTimer != null) {
            PowerPanelUtils.retryTimer.cancel();
            PowerPanelUtils.retryTimer = null;
        }
    }

    // Timer to refresh price tier colors
    public static void startLevelTimer(Context context) {
        // 10 s poll while levelPollEnabled is true; refreshLevels disables and stops it once
        // parseLevelColors accepts a reply.
        if (PowerPanelUtils.levelTimer == null && PowerPanelUtils.levelPollEnabled) {
            PowerPanelUtils.levelTimer = new java.util.Timer();
            PowerPanelUtils.levelTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            PowerPanelUtils.refreshLevels(context);
                        }
                    }).start();
                }
            }, 0, 10000);
        }
    }
    public static void stopLevelTimer() {
        if (PowerPanelUtils.levelTimer != null) {
            PowerPanelUtils.levelTimer.cancel();
            PowerPanelUtils.levelTimer = null;
        }
    }

    // Timer for checking shared device status
    public static void startSharedDeviceTimer(Context context) {
        // Each 60 s tick calls the same merged status refresh as the retry timer and does not stop
        // by itself.
        if (PowerPanelUtils.sharedDeviceTimer == null && PowerPanelUtils.sharedDeviceEnabled) {
            PowerPanelUtils.sharedDeviceTimer = new java.util.Timer();
            PowerPanelUtils.sharedDeviceTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            PowerPanelUtils.refreshDeviceStatusList(context);
                        }
                    }).start();
                }
            }, 0, 60000);
        }
    }
    public static void stopSharedDeviceTimer() {
        if (PowerPanelUtils.sharedDeviceTimer != null) {
            PowerPanelUtils.sharedDeviceTimer.cancel();
            PowerPanelUtils.sharedDeviceTimer = null;
        }
    }
    // Stop then start resets the schedule, so the next status refresh runs at once instead of up
    // to 60 s later; when sharedDeviceEnabled is false, any running timer is left as it is.
    public static void resetSharedDeviceTimer(Context context) {
        if (PowerPanelUtils.sharedDeviceEnabled) {
            if (PowerPanelUtils.sharedDeviceTimer != null) {
                PowerPanelUtils.stopSharedDeviceTimer();
            }
            PowerPanelUtils.startSharedDeviceTimer(context);
        }
    }

    // Get valid period for subscription
    public static int getValidityDays(String planKey){
        // Decides by substring, so order and spelling matter: "plan_2_plus_year_3" gives 1095 (3 ×
        // 365), "level_1_year_2" also matches "year_2" and gives 730, but "advanced_2_year"
        // matches neither and gives 365, as do null and any other key.
        if(planKey != null) {
            if (planKey.contains("year_2")) {
                return 730;
            } else if (planKey.contains("year_3")) {
                return 1095;
            }
        }
        return 365;
    }

    // Get localized name for subscription
    public static String getPlanName(PlanLevel planLevel, Context context){
        // Only the standard and advanced levels have a name resource; every other PlanLevel, and
        // null, returns an empty string without reading the context.
        if(planLevel != null) {
            switch(planLevel) {
                case standard:
                    return context.getResources().getString(R.string.plan_name_standard);
                case advanced:
                    return context.getResources().getString(R.string.plan_name_advanced);
            }
        }
        return "";
    }

    // Get the name of the plan in use
    public static String getUsingPlanName(){
        // Scans every stored plan and keeps the description of the last one in the using state, so
        // with two such plans the result depends on the map's iteration order; with none it
        // returns "".
        String planName = "";
        for (Map.Entry<Integer, PlanDetails> entry : LicenseSession.getPlanDetailsById().entrySet()) {
            PlanDetails planDetails = entry.getValue();
            if (planDetails.getQuota() == LicenseState.using) {
                planName = planDetails.getDescription();
            }
        }
        return planName;
    }

    // Runs on its own thread and sends request 49 with the activation code, only when an OTP code
    // is held and the activation code is not null. The "data" field is a string holding a JSON
    // array, so it is parsed a second time. success is set from "result" before the items are
    // read, so a parse failure part way still broadcasts "webStatus" with the items read so far
    // already applied.
    public static void fetchWebStatus(Context context){
        new Thread(new Runnable() {
            public void run() {
                String data = "";
                String result = "";
                boolean success = false;
                JSONArray jsonArray;
                JSONObject jsonData;
                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getActivationCode() != null) {
                    List<String> parameters = new ArrayList<>();
                    parameters.add(Integer.toString(LicenseSession.getActivationCode()));
                    result = (new ApiClient(context)).requestApi(49, parameters);
                    try {
                        jsonData = new JSONObject(result);
                        if (!jsonData.isNull("result")) {
                            success = jsonData.getBoolean("result");
                            if(success && !jsonData.isNull("msg")) {
                                jsonData = jsonData.getJSONObject("msg");
                                if (!jsonData.isNull("data")) {
                                    data = jsonData.getString("data");
                                    jsonArray = new JSONArray(data);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        jsonData = jsonArray.getJSONObject(i);
                                        if (!jsonData.isNull("dcode")) {
                                            int deviceCode = jsonData.getInt("dcode");
                                            // Items whose dcode is not a known product are skipped
                                            // quietly; the server list may hold devices this
                                            // session does not track.
                                            if (LicenseSession.getProductsById().containsKey(deviceCode)) {
                                                UserProfile device = LicenseSession.getProductsById().get(deviceCode);
                                                if(!jsonData.isNull("BR_Date")) {
                                                    // BR_Date comes in seconds and Date wants
                                                    // milliseconds, so 1,700,000,000 becomes
                                                    // 1,700,000,000,000; the long multiply avoids int
                                                    // overflow.
                                                    long timestamp = jsonData.getLong("BR_Date") * 1000L;
                                                    device.applyTimezone(new Date(timestamp));
                                                }
                                                if (!jsonData.isNull("BR_Months")) {
                                                    device.setRetryLimit(jsonData.getInt("BR_Months"));
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    } catch (Exception e) { }
                }
                if(success){
                    Intent intent = new Intent("webStatus");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }).start();
    }

    // Fetch remaining days of trial licenses per device
    public static void fetchTrialLicenses(Context context){
        // Sends request 32 with the activation code and region id on a background thread; it needs
        // an OTP code and both ids to be present. The reply body is a string holding a JSON array,
        // and only a true "result" leads to any change or broadcast.
        new Thread(new Runnable() {
            public void run() {
                boolean success = false;
                if (!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getActivationCode() != null && LicenseSession.getRegionId() != null) {
                    List<String> parameters = new ArrayList<>();
                    parameters.add(Integer.toString(LicenseSession.getActivationCode()));
                    parameters.add(Integer.toString(LicenseSession.getRegionId()));
                    String result = (new ApiClient(context)).requestApi(32, parameters);
                    JSONObject jsonData = null;
                    try {
                        jsonData = new JSONObject(result);
                        success = !jsonData.isNull("result") && jsonData.getBoolean("result");
                    } catch (Exception e) { }
                    if (success) {
                        try {
                            // Every product's score is cleared first, so a device with no live
                            // trial entry in this reply ends up with null rather than a stale
                            // count.
                            for (Map.Entry<Integer, UserProfile> entry : LicenseSession.getProductsById().entrySet()) {
                                entry.getValue().setScore(null);
                            }
                            if (!jsonData.isNull("msg")) {
                                JSONObject msgData = jsonData.getJSONObject("msg");
                                if (!msgData.isNull("body")) {
                                    JSONArray jsonArray = new JSONArray(msgData.getString("body"));
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Each item has its own try, so one malformed entry is
                                        // skipped without losing the later ones.
                                        try {
                                            JSONObject item = jsonArray.getJSONObject(i);
                                            if (!item.isNull("LicenseType") && !item.isNull("UsingStatus")
                                                    && !item.isNull("RemainDay") && !item.isNull("dcode")) {
                                                int licenseType = item.getInt("LicenseType");
                                                int usingStatus = item.getInt("UsingStatus");
                                                int remainDay = item.getInt("RemainDay");
                                                int deviceCode = item.getInt("dcode");
                                                // Only trial-type licenses that are not in the
                                                // expired slot state and that belong to a known
                                                // device count; the numbers are compared with enum
                                                // ordinals, so the enum order must match the
                                                // server's codes.
                                                if (licenseType == PurchaseSource.trial.ordinal() && usingStatus != SlotState.expired.ordinal()
                                                        && LicenseSession.getProductsById().containsKey(deviceCode)) {
                                                    UserProfile device = LicenseSession.getProductsById().get(deviceCode);
                                                    // Keeps the largest remaining days per device:
                                                    // entries of 10 and 25 for the same dcode leave 25,
                                                    // whatever their order.
                                                    if (device.getScore() == null || device.getScore() < remainDay) {
                                                        device.setScore(remainDay);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) { }
                    }
                }
                if(success){
                    Intent intent = new Intent("webStatus");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }).start();
    }

    // Timer actions
    public static void refreshModules(Context context) {
        // Request 38 takes no parameters. parseModules returns true for any reply whose "result"
        // is true, even with no modules in it, so the first accepted reply ends this poll.
        ApiClient apiClient = new ApiClient(context);
        List<String> parameters = new ArrayList<>();
        if(parseModules(apiClient.requestApi(38, parameters))){
            PowerPanelUtils.moduleCheckEnabled = false;
            PowerPanelUtils.stopModuleTimer();
        }
    }
    // Needs an OTP code and an activation code; without them, or when parsePlans rejects the
    // reply, nothing changes and the timer keeps ticking.
    public static void checkExpiryAlert(Context context){
        boolean completed;
        if(!LicenseSession.getOtpCode().isEmpty() && LicenseSession.getActivationCode() != null){
            List<String> parameters = new ArrayList<>();
            String result = (new ApiClient(context)).requestApi(51, parameters);
            completed = parsePlans(result, context);
        }else{
            completed = false;
        }
        if (completed) {
            // Starts true when no plans were returned at all, so an empty plan list counts the
            // same as having a plan in use and suppresses the alert.
            boolean usingPlan = LicenseSession.getPlanDetailsById().isEmpty();
            if(!usingPlan) {
                for (Map.Entry<Integer, PlanDetails> entry : LicenseSession.getPlanDetailsById().entrySet()) {
                    PlanDetails planDetails = entry.getValue();
                    if (planDetails.getQuota() == LicenseState.using) {
                        usingPlan = true;
                    }
                }
            }
            boolean unverified = false;
            // Looks for any product that is active but not verified; break ends the scan at the
            // first one found.
            for (Map.Entry<String, UserProfile> entry : LicenseSession.getProductsByName().entrySet()) {
                UserProfile product = entry.getValue();
                if (product.isActive() && !product.isVerified()) {
                    unverified = true;
                    break;
                }
            }
            // The alert goes out only when no plan is in use and at least one such product exists;
            // it is broadcast as type 3 so AlertReceiver opens its action dialog.
            if(!usingPlan && unverified){
                Intent intent = new Intent("alertMessage");
                intent.putExtra("alertType", 3);
                intent.putExtra("title", context.getResources().getString(R.string.unverified_title));
                intent.putExtra("message", context.getResources().getString(R.string.unverified_message));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // Runs after any complete parse, with or without an alert, so the check happens once
            // until expiryAlertEnabled is set again.
            PowerPanelUtils.expiryAlertEnabled = false;
            PowerPanelUtils.stopExpiryAlertTimer();
        }
    }
    // Request 74 takes no parameters; parseAccounts also accepts a reply that starts with "{}",
    // which counts as an empty account list and ends the poll.
    public static void refreshAccounts(Context context) {
        ApiClient apiClient = new ApiClient(context);
        List<String> parameters = new ArrayList<>();
        if(parseAccounts(apiClient.requestApi(74, parameters))){
            PowerPanelUtils.accountPollEnabled = false;
            PowerPanelUtils.stopAccountTimer();
        }
    }
    // Passes running = false, so the request is sent only when requestDeviceStatus's OTP, default
    // product and 60 s checks all pass.
    private static void pollDeviceStatus(Context context) {
        PowerPanelUtils.requestDeviceStatus(context, false);
    }
    // Sends the OTP code as the only parameter to request 44 and stops polling once a reply with a
    // true "result" has been parsed.
    private static void refreshLevels(Context context) {
        ApiClient apiClient = new ApiClient(context);
        List<String> parameters = new ArrayList<>();
        parameters.add(LicenseSession.getOtpCode());
        if (parseLevelColors(apiClient.requestApi(44, parameters))) {
            PowerPanelUtils.levelPollEnabled = false;
            PowerPanelUtils.stopLevelTimer();
        }
    }
    // Skips the request when no OTP code is held. The result of parseDeviceList is not used to
    // stop anything, so this keeps polling on each tick.
    private static void refreshCloudStatus(Context context) {
        if (LicenseSession.getOtpCode().isEmpty()) {
            return;
        }
        ApiClient apiClient = new ApiClient(context);
        List<String> parameters = new ArrayList<>();
        parameters.add(LicenseSession.getOtpCode());
        PowerPanelUtils.parseDeviceList(apiClient.requestApi(34, parameters));
    }

    // Fetch registered and shared device status and apply it
    private static void refreshDeviceStatusList(Context context) {
        // Needs both an OTP code and an account id. They go to request 11 with the account id
        // first and the OTP code second, since ApiClient receives them as an ordered list.
        if (!LicenseSession.getOtpCode().isEmpty() && !LicenseSession.getAccountId().isEmpty()) {
            ApiClient apiClient = new ApiClient(context);
            List<String> parameters = new ArrayList<>();
            parameters.add(LicenseSession.getAccountId());
            parameters.add(LicenseSession.getOtpCode());
            Map<String, JSONObject> deviceMap = new HashMap<>();
            String result = apiClient.requestApi(11, parameters);
            boolean success = false;
            try {
                JSONObject jsonData = new JSONObject(result);
                // success is taken from "result" only when "msg" is also present; a later failure
                // inside "msg" still leaves success true, so the map applied may hold only some
                // devices or none.
                if (!jsonData.isNull("result") && !jsonData.isNull("msg")) {
                    success = jsonData.getBoolean("result");
                    try {
                        JSONObject dataObject = jsonData.getJSONObject("msg");
                        JSONArray jsonArray;
                        if (!dataObject.isNull("device_status")) {
                            try {
                                jsonArray = new JSONArray(dataObject.getString("device_status"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonData = jsonArray.getJSONObject(i);
                                    // Entries missing a serial or a status are skipped, so
                                    // applyDeviceStatusMap only ever sees objects that have both
                                    // keys.
                                    if (jsonData.isNull("device_sn") || jsonData.isNull("device_status")) {
                                        continue;
                                    }
                                    String deviceSerialNumber = jsonData.getString("device_sn");
                                    deviceMap.put(deviceSerialNumber, jsonData);
                                }
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        }
                        // Shared devices are added after registered ones into the same map, so a
                        // serial found in both lists keeps the shared entry.
                        if (!dataObject.isNull("shared_devices")) {
                            try  {
                                jsonArray = new JSONArray(dataObject.getString("shared_devices"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonData = jsonArray.getJSONObject(i);
                                    if (jsonData.isNull("device_sn") || jsonData.isNull("device_status")) {
                                        continue;
                                    }
                                    String deviceSerialNumber = jsonData.getString("device_sn");
                                    deviceMap.put(deviceSerialNumber, jsonData);
                                }
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        }
                    } catch (Exception e) { }
                }
            } catch (Exception e) { }
            // Applies the merged map to the known products before broadcasting "webStatus", so
            // receivers read the updated values.
            if (success) {
                PowerPanelUtils.applyDeviceStatusMap(deviceMap);
                Intent intent = new Intent("webStatus");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    // Convert temperature units
    public static double celsiusToFahrenheit(double temperature){
        // new BigDecimal(1.8) takes the exact binary value of the double, slightly above 1.8, and
        // the result goes back to double: 25 °C gives 77.0 and 100 °C gives 212.0 once rounded to
        // double.
        BigDecimal celsiusValue = new BigDecimal(temperature);
        BigDecimal multiplierValue = new BigDecimal(1.8);
        BigDecimal constantValue = new BigDecimal(32);
        return celsiusValue.multiply(multiplierValue).add(constantValue).doubleValue();
    }

    // Date parsing
    public static SimpleDateFormat utcDateFormat(){
        // The pattern is read with the UTC time zone, so text from the server turns into the same
        // epoch milliseconds whatever the device's zone is.
        if(utcDateFormat == null){
            utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return utcDateFormat;
    }
    // Same as utcDateFormat but with slashes in the date part; it too is created once and then
    // reused.
    public static SimpleDateFormat getSlashDateTimeFormat(){
        if(slashDateTimeFormat == null){
            slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            slashDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return slashDateTimeFormat;
    }

    // Get application metadata
    public static String getAppVersionName(Context context) {
        // Falls back to an empty string when the package lookup throws, so callers never have to
        // handle the exception.
        String versionName = "";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionName;
    }

    // Get number of items before a given time
    public static int countEntriesBefore(List<AlarmRecord> alarms, long timestamp){
        // Counts items from the front until the first one whose timestamp is at or before the
        // given time, which fits a list sorted newest first. Example: timestamps [50, 40, 30] and
        // 35 count 50 and 40, stop at 30, and give 2; an item equal to the timestamp also stops
        // the count.
        int items = 0;
        Iterator<AlarmRecord> iterator = alarms.iterator();
        while(iterator.hasNext()){
            if(timestamp >= iterator.next().getTimestamp()){
                break;
            }
            items++;
        }
        return items > alarms.size() ? alarms.size() : items;
    }

    // Look up a string resource by name
    public static String getStringByName(android.content.res.Resources resources, String packageName, String name){
        String cardResource;
        try{
            // getIdentifier returns 0 when no string has that name, and getString(0) then throws,
            // which the catch turns into an empty string.
            int resourceId = resources.getIdentifier(name, "string", packageName);
            cardResource = resources.getString(resourceId);
        }catch (Exception e){
            e.getStackTrace();
            cardResource = "";
        }
        return cardResource;
    }

    // Apply global plan details
    public static void applyPlan(String packageValue, Context context){
        // Uses the same name-to-level mapping as parsePlans; a name outside the six listed returns
        // early, leaving the saved package type as it was.
        PlanLevel packageType;
        switch (packageValue) {
            case "Standard":
                packageType = PlanLevel.standard;
                break;
            case "Advanced":
                packageType = PlanLevel.advanced;
                break;
            case "Plus":
                packageType = PlanLevel.plus;
                break;
            case "Premium":
                packageType = PlanLevel.premium;
                break;
            case "Superb":
                packageType = PlanLevel.superb;
                break;
            case "Prime":
                packageType = PlanLevel.prime;
                break;
            default:
                return;
        }
        LicenseSession.savePackageType(packageType, context, true);
    }

    // Parse list of subscriptions
    public static boolean parsePlans(String data, Context context){
        // Returns false only when the reply is not JSON or "result" is missing or false, so
        // callers can retry. Once "result" is true the stored plans are cleared, so a reply
        // without "msg" or "body" leaves an empty plan map and still returns true.
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
            if (jsonData.isNull("result")) {
                return false;
            } else {
                if (!jsonData.getBoolean("result")) {
                    return false;
                }
            }
        }catch (Exception e) {
            return false;
        }
        try {
            LicenseSession.getPlanDetailsById().clear();
            if(jsonData.isNull("msg")) {
                return true;
            }
            jsonData = jsonData.getJSONObject("msg");
            if(jsonData.isNull("body")) {
                return true;
            }
            data = jsonData.getString("body");
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonData = jsonArray.getJSONObject(i);
                // An item missing any of the eight fields is skipped whole and is not added to the
                // plan map.
                if(jsonData.isNull("Id") || jsonData.isNull("Package") || jsonData.isNull("PlanName") || jsonData.isNull("Status") || jsonData.isNull("UsingDevices") || jsonData.isNull("Level") || jsonData.isNull("NodeTotal") || jsonData.isNull("RemainDay")){
                    continue;
                }
                PlanDetails details;
                int planId = jsonData.getInt("Id");
                // The map was cleared above, so an existing entry means the same Id appeared
                // earlier in this reply, and the later item updates that same object.
                if(!LicenseSession.getPlanDetailsById().containsKey(planId)){
                    details = new PlanDetails();
                    details.setPlanId(planId);
                }else{
                    details = LicenseSession.getPlanDetailsById().get(planId);
                }
                details.setDescription(jsonData.getString("PlanName"));
                PlanLevel packageType = null;
                switch (jsonData.getString("Package")) {
                    case "Standard":
                        packageType = PlanLevel.standard;
                        break;
                    case "Advanced":
                        packageType = PlanLevel.advanced;
                        break;
                    case "Plus":
                        packageType = PlanLevel.plus;
                        break;
                    case "Premium":
                        packageType = PlanLevel.premium;
                        break;
                    case "Superb":
                        packageType = PlanLevel.superb;
                        break;
                    case "Prime":
                        packageType = PlanLevel.prime;
                        break;
                    default:
                        break;
                }
                if (packageType != null) {
                    details.setPackageType(packageType);
                }
                int status = jsonData.getInt("Status");
                // Status is an index into LicenseState: out-of-range values keep the previous
                // quota, and an expired plan skips the rest of the item, so it is never stored in
                // the map.
                if(status >= 0 && LicenseState.values().length > status) {
                    LicenseState quota = LicenseState.values()[status];
                    if(quota == LicenseState.expired){
                        continue;
                    }
                    details.setQuota(LicenseState.values()[status]);
                }
                // A plan in use with a known package type saves that type during parsing, so the
                // last such plan in the array sets the stored package type.
                if(details.getQuota() == LicenseState.using && details.getPackageType() != null){
                    LicenseSession.savePackageType(details.getPackageType(), context, true);
                }
                try {
                    List<Integer> usingDevices = new ArrayList<>();
                    // UsingDevices is a string holding a JSON array of device ids; a non-numeric
                    // entry throws a JSONException caught below, which leaves this plan's region
                    // list unset.
                    JSONArray deviceArray = new JSONArray(jsonData.getString("UsingDevices"));
                    for (int d = 0; d < deviceArray.length(); d++) {
                        try{
                            usingDevices.add(deviceArray.getInt(d));
                        }catch (NumberFormatException e){
                            e.getStackTrace();
                        }
                    }
                    details.setSupportedRegions(usingDevices);
                }catch (JSONException ex){
                    ex.getStackTrace();
                }
                int serviceLevel = jsonData.getInt("Level");
                // Matched against each ServiceLevel's numeric value, not its ordinal; a level that
                // matches none keeps whatever was set before.
                if(serviceLevel == ServiceLevel.level1.getValue()) {
                    details.setServiceLevel(ServiceLevel.level1);
                }else if(serviceLevel == ServiceLevel.level2.getValue()) {
                    details.setServiceLevel(ServiceLevel.level2);
                }else if(serviceLevel == ServiceLevel.level2plus.getValue()){
                    details.setServiceLevel(ServiceLevel.level2plus);
                }else if(serviceLevel == ServiceLevel.level3.getValue()){
                    details.setServiceLevel(ServiceLevel.level3);
                }else if(serviceLevel == ServiceLevel.level3a.getValue()){
                    details.setServiceLevel(ServiceLevel.level3a);
                }
                details.setTrialDays(jsonData.getInt("NodeTotal"));
                details.setSortOrder(jsonData.getInt("RemainDay"));
                LicenseSession.getPlanDetailsById().put(planId, details);
            }
        } catch (Exception e) { }
        return true;
    }

    // Parse supported firmware list
    public static boolean parseDeviceList(String data){
        // Builds a new list and replaces the stored one only after the loop, so an exception part
        // way keeps the old list, while a reply with no "msg" or "body" stores an empty list.
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
            if (jsonData.isNull("result")) {
                return false;
            } else {
                if (!jsonData.getBoolean("result")) {
                    return false;
                }
            }
        }catch (Exception e) {
            return false;
        }
        try {
            List<RangeSetting> rangeSettings = new ArrayList<>();
            if(!jsonData.isNull("msg")) {
                jsonData = jsonData.getJSONObject("msg");
                if(!jsonData.isNull("body")) {
                    data = jsonData.getString("body");
                    JSONArray jsonArray = new JSONArray(data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonData = jsonArray.getJSONObject(i);
                        // RegionCode is optional; the other three fields are required, or the
                        // entry is dropped.
                        if(jsonData.isNull("Id") || jsonData.isNull("DeviceType") || jsonData.isNull("Version")){
                            continue;
                        }
                        RangeSetting rangeSetting = new RangeSetting();
                        rangeSetting.setInfoId(jsonData.getInt("Id"));
                        rangeSetting.setDeviceType(jsonData.getInt("DeviceType"));
                        rangeSetting.setVersion(jsonData.getString("Version"));
                        if(!jsonData.isNull("RegionCode")){
                            rangeSetting.setRegionCode(jsonData.getInt("RegionCode"));
                        }
                        rangeSettings.add(rangeSetting);
                    }
                }
            }
            LicenseSession.setRangeSettings(rangeSettings);
        } catch (Exception e) { }
        return true;
    }

    // Parse device list with card detail updates
    public static boolean parseCardInfo(String data){
        // Same result checks as the other parsers. It only updates products already known by dcode
        // and never adds or removes any.
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
            if (jsonData.isNull("result")) {
                return false;
            } else {
                if (!jsonData.getBoolean("result")) {
                    return false;
                }
            }
        }catch (Exception e) {
            return false;
        }
        try {
            List<RangeSetting> rangeSettings = new ArrayList<>();
            if(jsonData.isNull("msg")) {
                return true;
            }
            jsonData = jsonData.getJSONObject("msg");
            if(jsonData.isNull("body")) {
                return true;
            }
            data = jsonData.getString("body");
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonData = jsonArray.getJSONObject(i);
                if(jsonData.isNull("dcode") || jsonData.isNull("CardType")){
                    continue;
                }

                int deviceId = jsonData.getInt("dcode");
                if(LicenseSession.getProductsById().containsKey(deviceId)){
                    UserProfile device = LicenseSession.getProductsById().get(deviceId);
                    // The CardType number is stored first because isCardModel reads it back from
                    // the same field on the next line.
                    device.setHighThreshold(jsonData.getInt("CardType"));
                    if(PowerPanelUtils.isCardModel(device)) {
                        // For a card model both the card id and the firmware version must be
                        // present to update anything; if either is missing, the values from
                        // earlier replies stay.
                        if(!jsonData.isNull("CardDcode") && !jsonData.isNull("CardFWVersion")){
                            device.setPriority(jsonData.getInt("CardDcode"));
                            device.setNote(jsonData.getString("CardFWVersion"));
                            if (!jsonData.isNull("CardRegionCode")) {
                                device.setLowThreshold(jsonData.getInt("CardRegionCode"));
                            } else {
                                device.setLowThreshold(null);
                            }
                        }
                    }else{
                        // A device that is not a card model has all three card fields cleared, so
                        // old card details do not stay after the hardware changes.
                        device.setPriority(null);
                        device.setLowThreshold(null);
                        device.setNote(null);
                    }
                }
            }
        } catch (Exception e) { }
        return true;
    }

    // Parse price tier color codes
    public static boolean parseLevelColors(String data) {
        // The map is rebuilt from scratch and swapped in whole; labels that repeat keep the last
        // entry, and a reply with a true result but no data stores an empty map.
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
            if (jsonData.isNull("result")) {
                return false;
            } else {
                if (!jsonData.getBoolean("result")) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        try {
            Map<String, PriceTier> priceTierHashMap = new HashMap<>();
            if (!jsonData.isNull("msg")) {
                jsonData = jsonData.getJSONObject("msg");
                if (!jsonData.isNull("data")) {
                    data = jsonData.getString("data");
                    JSONArray jsonArray = new JSONArray(data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonData = jsonArray.getJSONObject(i);
                        if (jsonData.isNull("Level") || jsonData.isNull("LevelCode") || jsonData.isNull("ColorCode")) {
                            continue;
                        }
                        PriceTier priceTier = new PriceTier();
                        priceTier.setMaxQuantity(jsonData.getInt("Level"));
                        priceTier.setLabel(jsonData.getString("LevelCode"));
                        try {
                             // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so
                             // "#FF0000" gives 0xFFFF0000; an unparseable code throws
                             // IllegalArgumentException and only that tier is left out.
                             priceTier.setMinQuantity(Color.parseColor(jsonData.getString("ColorCode")));
                             priceTierHashMap.put(priceTier.getLabel(), priceTier);
                        }catch (IllegalArgumentException exception){
                             exception.getStackTrace();
                        }
                    }
                }
            }
            LicenseSession.setPriceTiersByKey(priceTierHashMap);
        } catch (Exception e) { }
        return true;
    }

    // Fetch server name list
    public static void fetchServerList(Context context){
        // Request 5 is expected to return a bare JSON array of strings. remoteNames is cleared
        // only after a non-empty array arrives, so failed tries keep the previous names.
        new Thread(new Runnable() {
            public void run() {
                boolean completed = false;
                String result = (new ApiClient(context)).requestApi(5, new ArrayList<>());
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if(jsonArray.length() > 0){
                        completed = true;
                        remoteNames.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String remoteName = jsonArray.getString(i);
                            remoteNames.add(remoteName);
                        }
                    }
                } catch (Exception e) {}
                // After a failure it waits one second and calls itself, which starts a new thread;
                // there is no retry limit, so this keeps going until the server returns a
                // non-empty list.
                if(!completed){
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    PowerPanelUtils.fetchServerList(context);
                }
            }
        }).start();
    }

    // Send a request for the default product in the background
    public static void sendDefaultProductRequest(Context context, boolean enabled){
        // Sends nothing when the default product has no display name. Request 7 is used when
        // enabled is true and 8 otherwise, and the reply is ignored.
        if(!LicenseSession.getDefaultProduct().getDisplayName().isEmpty()) {
            new Thread(new Runnable() {
                public void run() {
                    (new ApiClient(context)).requestApi(enabled ? 7 : 8, new ArrayList<>());
                }
            }).start();
        }
    }

    // Get brand-specific endpoints
    public static String getIotApiUrl(Context context){
        // A "pppe.api.url" system property overrides the address for both build variants; without
        // it, the variant from isPowerMasterBuild picks one of two defaults. getApiUrl returns the
        // same values.
        if(isPowerMasterBuild(context)){
            return System.getProperty("pppe.api.url", "https://api.vendor-b.example/");
        }else{
            return System.getProperty("pppe.api.url", "https://api.vendor-a.example/");
        }
    }
    public static String getCertDomain(Context context){
        // Returns a wildcard host pattern with a leading "*.", chosen by the same build check as
        // the API address so the pattern follows the host in use.
        if(isPowerMasterBuild(context)){
            return "*.vendor-b.example";
        }else{
            return "*.vendor-a.example";
        }
    }

    // Parse remote account list
    public static boolean parseAccounts(String data){
        // The reply is a bare JSON array. The account list is cleared as soon as it parses, so a
        // valid array replaces every stored account. A non-array reply starting with "{}" also
        // clears the list and counts as done, and any other reply returns false and keeps the
        // accounts.
        JSONArray jsonData;
        try {
            jsonData = new JSONArray(data);
            LicenseSession.getUserAccounts().clear();
        } catch (Exception e) {
            if(data.startsWith("{}")) {
                LicenseSession.getUserAccounts().clear();
                return true;
            }
            return false;
        }
        try {
            for(int i = 0; i < jsonData.length(); i++) {
                JSONObject jsonObject = jsonData.getJSONObject(i);
                // All four fields are required, and the platform number is matched against
                // LoginProvider ordinals; a number other than apple, google or facebook skips the
                // account.
                if(jsonObject.isNull("Id") || jsonObject.isNull("PId") || jsonObject.isNull("Platform") || jsonObject.isNull("Email")){
                    continue;
                }
                int id = jsonObject.getInt("Id");
                String pId = jsonObject.getString("PId");
                int platform = jsonObject.getInt("Platform");
                String email = jsonObject.getString("Email");
                UserAccount account = new UserAccount();
                account.setId(id);
                account.setProviderUserId(pId);
                account.setEmail(email);
                if(platform == LoginProvider.apple.ordinal()){
                    account.setProvider(LoginProvider.apple);
                }else if(platform == LoginProvider.google.ordinal()){
                    account.setProvider(LoginProvider.google);
                }else if(platform == LoginProvider.facebook.ordinal()){
                    account.setProvider(LoginProvider.facebook);
                }else{
                    continue;
                }
                LicenseSession.getUserAccounts().add(account);
            }
        } catch (Exception e) { }
        return true;
    }

    // Fetch logged in user information
    public static void fetchUserInfo(Context context){
        // Request 61 is retried every second, each time on a new thread, until the reply has both
        // fields; each try checks the OTP code first, so clearing it ends the loop. The Email
        // value goes to setAccountIdOverride and Country to setAccessToken.
        new Thread(new Runnable() {
            public void run() {
                boolean completed = false;
                if(!LicenseSession.getOtpCode().isEmpty()) {
                    String result = (new ApiClient(context)).requestApi(61, new ArrayList<>());
                    try {
                        JSONObject jsonData = new JSONObject(result);
                        if (!jsonData.isNull("Country") && !jsonData.isNull("Email")) {
                            completed = true;
                            LicenseSession.setAccountIdOverride(jsonData.getString("Email"));
                            LicenseSession.setAccessToken(jsonData.getString("Country"));
                        }
                    } catch (Exception e) { }
                    if(!completed){
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                        PowerPanelUtils.fetchUserInfo(context);
                    }
                }
            }
        }).start();
    }

    // Parse subscription module list
    public static boolean parseModules(String data){
        // Unlike most replies, "body" here is an object, and its "Modules" is a string holding a
        // JSON array that is parsed again. Any value except the string "1" counts as off.
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
            if (jsonData.isNull("result")) {
                return false;
            } else {
                if (!jsonData.getBoolean("result")) {
                    return false;
                }
            }
        }catch(Exception e){
            return false;
        }
        try {
            if (!jsonData.isNull("msg")) {
                jsonData = jsonData.getJSONObject("msg");
                if (!jsonData.isNull("body")) {
                    jsonData = jsonData.getJSONObject("body");
                    if (!jsonData.isNull("Modules")) {
                        String modules = jsonData.getString("Modules");
                        JSONArray jsonArray = new JSONArray(modules);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonData = jsonArray.getJSONObject(i);
                            if(jsonData.isNull("Module") || jsonData.isNull("Value")){
                                continue;
                            }
                            String module = jsonData.getString("Module");
                            boolean isActive = jsonData.getString("Value").equals("1");
                            // Only three module names change anything; other names are ignored. A
                            // true "result" returns true even when no module was found, which is
                            // enough to stop the module timer.
                            switch (module) {
                                case "Battery Test":
                                    LicenseSession.setLicensed(isActive);
                                    break;
                                case "Firmware Update":
                                    LicenseSession.setVerified(isActive);
                                    break;
                                case "Global Map":
                                    LicenseSession.setTrialActive(isActive);
                                    break;
                            }
                        }
                    }
                }
            }
        }catch(Exception e){ }
        return true;
    }

    // Generate hex-encoded MD5 string
    public static String md5Hex (String message) {
        String digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte messageDigest[] = md.digest();
            StringBuffer digestBuffer = new StringBuffer(messageDigest.length * 2);
            for(byte b : messageDigest) {
                // The byte is sign-extended before the shift, and the mask keeps only the high
                // nibble: for 0xA5 (-91), -91 >> 4 is -6 and -6 & 0xf is 10, giving 'a', then 0xA5
                // & 0xf gives '5', so the pair is "a5".
                digestBuffer.append(hexDigits[b >> 4 & 0xf]);
                digestBuffer.append(hexDigits[b & 0xf]);
            }
            digest = digestBuffer.toString();
        }catch (Exception e){
            e.getStackTrace();
            digest = "";
        }
        return digest;
    }

    // Sign a string with an optional MD5 prefix and HmacSHA512
    public static String signRequest(String message, boolean md5){
        // With md5 true the result is the 32-character MD5 followed by the 128-character
        // HMAC-SHA512, 160 characters in all; otherwise just the 128. Everything is upper-cased,
        // so the server must compare in upper case.
        String signStr = "";
        if(md5){
            signStr = PowerPanelUtils.md5Hex(message);
        }
        signStr += PowerPanelUtils.hmacSha512Hex(message, "HMAC_KEY_PLACEHOLDER");
        return (signStr.toUpperCase());
    }

    // Sign a string with HmacSHA512
    public static String hmacSha512Hex(String value, String key){
        // The key and value are turned into bytes with the default charset; a 64-byte MAC becomes
        // 128 lowercase hex characters. On failure it returns an empty string, which signRequest
        // then appends as nothing.
        String digest;
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA512");
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(value.getBytes());
            digest = toHexString(rawHmac);
        } catch (Exception e) {
            e.getStackTrace();
            digest = "";
        }
        return digest;
    }

    // Turn byte array to string
    private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // Formatter prints a negative byte as its unsigned value, so (byte) -1 gives "ff" and
            // -91 gives "a5", always two digits.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    // Send request for shared and / or registered device status
    public static void requestDeviceStatus(Context context, boolean running){
        // By operator precedence this reads running OR (OTP held AND default product named AND
        // last sync more than 60,000 ms ago); running = true skips every check. Example: a sync 45
        // s ago with running false sends nothing. The last sync time is not updated here.
        if(running || !LicenseSession.getOtpCode().isEmpty() && !LicenseSession.getDefaultProduct().getDisplayName().isEmpty() && (new java.util.Date()).getTime() - LicenseSession.getLastSyncTime() > 60000) {
            ApiClient apiClient = new ApiClient(context);
            List<String> parameters = new ArrayList<>();
            // Request 9 takes the default product's display name first and the OTP code second;
            // the reply is handed straight to broadcastDeviceStatus.
            parameters.add(LicenseSession.getDefaultProduct().getDisplayName());
            parameters.add(LicenseSession.getOtpCode());
            String result = apiClient.requestApi(9, parameters);
            broadcastDeviceStatus(context, result);
        }
    }

    // Apply shared and registered device status list
    public static void applyDeviceStatusMap(Map<String, JSONObject> deviceMap){
        // Matches each known product by display name against the serial keys of the map; products
        // not in the map keep their values. Each field is applied only when present, and an
        // exception ends the updates for that device alone.
        for (Map.Entry<String, UserProfile> entry : LicenseSession.getProductsByName().entrySet()) {
            UserProfile device = entry.getValue();
            if (!deviceMap.containsKey(device.getDisplayName())){
                continue;
            }
            try {
                JSONObject data = deviceMap.get(device.getDisplayName());
                JSONArray jsonArray;
                if (!data.isNull("device_status")) {
                    int status = data.getInt("device_status");
                    // Reads as 0 → normal, 1 → warning, 2 → critical, and any other number, such
                    // as 3 or -1, → offline.
                    device.setStatus(status != 0 ? status != 1 ? status != 2 ? StatusLevel.offline
                            : StatusLevel.critical : StatusLevel.warning : StatusLevel.normal);
                }
                if (!data.isNull("BatCap")) {
                    int batCap = data.getInt("BatCap");
                    device.setDeviceCount(batCap);
                }
                if (!data.isNull("event")) {
                    // The list is cleared before parsing. An empty string is an empty list; an item
                    // that is not an integer throws, and the catch below skips every later field.
                    device.getDeviceIds().clear();
                    String events = data.getString("event");
                    for (String alarmId : events.split(",")) {
                        if (!alarmId.isEmpty())
                            device.getDeviceIds().add(Integer.parseInt(alarmId));
                    }
                }
                // Matched against ServiceLevel numeric values, as in parsePlans; a value that
                // matches none leaves the account type unchanged.
                if (!data.isNull("level")) {
                    int serviceLevel = data.getInt("level");
                    if (serviceLevel == ServiceLevel.level1.getValue()) {
                        device.setAccountType(ServiceLevel.level1);
                    } else if (serviceLevel == ServiceLevel.level2.getValue()) {
                        device.setAccountType(ServiceLevel.level2);
                    }else if(serviceLevel == ServiceLevel.level2plus.getValue()) {
                        device.setAccountType(ServiceLevel.level2plus);
                    }else if(serviceLevel == ServiceLevel.level3.getValue()){
                        device.setAccountType(ServiceLevel.level3);
                    }else if(serviceLevel == ServiceLevel.level3a.getValue()){
                        device.setAccountType(ServiceLevel.level3a);
                    }

                }
                if (!data.isNull("levelChangedCnt")) {
                    int maxSessions = data.getInt("levelChangedCnt");
                    device.setMaxSessions(maxSessions);
                }
                if(!data.isNull("connectedDate")) {
                    long lastLoginTime;
                    try {
                        // Parsed as UTC text; a ParseException keeps the previous login time,
                        // while a JSONException goes to the outer catch and skips the remaining
                        // fields.
                        lastLoginTime = PowerPanelUtils.utcDateFormat().parse(data.getString("connectedDate")).getTime();
                        device.setLastLoginTime(lastLoginTime);
                    }catch (ParseException ex){
                        ex.getStackTrace();
                    }
                }
                if(!data.isNull("expiredDate")) {
                    long expiresAt;
                    try {
                        expiresAt = PowerPanelUtils.utcDateFormat().parse(data.getString("expiredDate")).getTime();
                        device.setExpiresAt(expiresAt);
                    }catch (ParseException ex){
                        ex.getStackTrace();
                    }
                }
                if (!data.isNull("timeZone")) {
                    // Kept as a float, so fractional offsets such as 5.5 or -3.5 survive;
                    // formatUtcOffset and formatSignedHours take the same form.
                    float timeZone = (float) data.getDouble("timeZone");
                    device.setTimezoneHours(timeZone);
                }
                if (!data.isNull("isExpired")) {
                    boolean isExpired = data.getBoolean("isExpired");
                    device.setActive(isExpired);
                }
                if (!data.isNull("canTrial")) {
                    boolean canTrial = data.getBoolean("canTrial");
                    device.setVerified(canTrial);
                    // trial_remainday is read only when canTrial is present, so a reply with days
                    // but no canTrial leaves the stored days unchanged.
                    if (!data.isNull("trial_remainday")) {
                        int trialRemainDay = data.getInt("trial_remainday");
                        device.setMaxDevices(trialRemainDay);
                    }
                }
                if (!data.isNull("plan_activate")) {
                    boolean isSuspended = data.getBoolean("plan_activate");
                    device.setSuspended(isSuspended);
                }
                if (!data.isNull("msp_plan_activate")) {
                    boolean isBanned = data.getBoolean("msp_plan_activate");
                    device.setBanned(isBanned);
                }
                if (!data.isNull("share_status")) {
                    int shareStatus = data.getInt("share_status");
                    // True only when the share status number equals the waiting ordinal of
                    // RequestStatus; every other status stores false.
                    device.setPremium(shareStatus == RequestStatus.waiting.ordinal());
                }
                if (!data.isNull("share_id")) {
                    int shareId = data.getInt("share_id");
                    device.setPendingCount(shareId);
                }
                if (!data.isNull("owner_acode")) {
                    int ownerAcode = data.getInt("owner_acode");
                    device.setActiveCount(ownerAcode);
                }
                // When the fault object is absent or lacks either key, the code and roles are
                // cleared, so an old fault does not stay after the device recovers. errorcodes is
                // a string holding a JSON array.
                if(!data.isNull("hardwarefault_event")){
                    JSONObject faultData = data.getJSONObject("hardwarefault_event");
                    if(!faultData.isNull("levelcode") && !faultData.isNull("errorcodes")){
                        device.setCountryCode(faultData.getString("levelcode"));
                        device.getRoles().clear();
                        jsonArray = new JSONArray(faultData.getString("errorcodes"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String errorCode = jsonArray.getString(i);
                            device.getRoles().add(errorCode);
                        }
                    }else{
                        device.setCountryCode(null);
                        device.getRoles().clear();
                    }
                }else{
                    device.setCountryCode(null);
                    device.getRoles().clear();
                }
            }catch (Exception e) { e.getStackTrace(); }
        }
    }

    // Broadcast device status response
    private static void broadcastDeviceStatus(Context context, String result){
        // A true result stores msg.device_status as the product id and broadcasts it. A false
        // result clears the id only when errmsg.body contains "not exist"; any other error, or a
        // missing field, returns with nothing stored and no broadcast.
        try {
            JSONObject jsonData = new JSONObject(result);
            if (!jsonData.isNull("result")) {
                if(jsonData.getBoolean("result")){
                    if(jsonData.isNull("msg")) {
                        return;
                    }
                    jsonData = jsonData.getJSONObject("msg");
                    if(jsonData.isNull("device_status")) {
                        return;
                    }
                    LicenseSession.setProductId(jsonData.getString("device_status"));
                    Intent intent = new Intent("deviceStatus");
                    intent.putExtra("status", LicenseSession.getProductId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else{
                    if(jsonData.isNull("errmsg")){
                        return;
                    }
                    jsonData = jsonData.getJSONObject("errmsg");
                    if(jsonData.isNull("body")) {
                        return;
                    }
                    String deviceStatus = jsonData.getString("body");
                    if(deviceStatus.contains("not exist")){
                        LicenseSession.setProductId("");
                        Intent intent = new Intent("deviceStatus");
                        intent.putExtra("status", LicenseSession.getProductId());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
        } catch (Exception e) { }
    }

    // Certificate pin for the API host
    public static String getSslPin(Context context){
        // Returns one fixed pin string, a sha256/ prefix followed by base64, for every context and
        // both build variants.
        return "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=";
    }

    // Install security providers
    public static void installSecurityProvider(final Context context) {
        // The async call reports back through the listener; on failure, Google Play services posts
        // a notification for the given error code so the user can repair or update it.
        ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {

            @Override
            public void onProviderInstalled() {
                System.out.println("onProviderInstalled()");
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                System.out.println("onProviderInstallFailed()");
                GoogleApiAvailability.getInstance().showErrorNotification(context, errorCode);
            }
        });
    }

    // Get module name from MAC
    public static String extractMacSuffix(String mac){
        // Splits on colons and, for six groups, joins the last three: "00:11:22:33:44:55" gives
        // "334455". Any other group count, or a null argument, gives an empty string.
        String moduleSuffix = "";
        try {
            String[] data = mac.split(":");
            if (data.length == 6) {
                String moduleName = data[3] + data[4] + data[5];
                moduleSuffix = moduleName;
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        return moduleSuffix;
    }

    // Load resources
    public static void loadLocales(){
        // Appends to languageCodes without clearing it, so a second call lists every code twice,
        // while the map just overwrites its entries. The zh codes carry a country so zh_TW and
        // zh_CN stay distinct.
        languageCodes.add("de");
        languageCodes.add("en");
        languageCodes.add("fr");
        languageCodes.add("ja");
        languageCodes.add("ru");
        languageCodes.add("zh_TW");
        languageCodes.add("zh_CN");
        locales.put("de", new Locale("de"));
        locales.put("en", new Locale("en"));
        locales.put("fr", new Locale("fr"));
        locales.put("ja", new Locale("ja"));
        locales.put("ru", new Locale("ru"));
        locales.put("zh_TW", new Locale("zh", "TW"));
        locales.put("zh_CN", new Locale("zh", "CN"));
    }

    public static void loadEventTypes(){
        // Fills errorEvents keyed by code string: the lettered codes pass false as the third
        // argument and the numbered ones "0" to "33" pass true. Numbers are missing from the C
        // series, such as C03 or C09, and looking those up returns null.
        errorEvents.put("E01", new Alarm("E01", "ERROR_CODE_E01", false));
        errorEvents.put("E02", new Alarm("E02", "ERROR_CODE_E02", false));
        errorEvents.put("E03", new Alarm("E03", "ERROR_CODE_E03", false));
        errorEvents.put("E04", new Alarm("E04", "ERROR_CODE_E04", false));
        errorEvents.put("E05", new Alarm("E05", "ERROR_CODE_E05", false));
        errorEvents.put("E06", new Alarm("E06", "ERROR_CODE_E06", false));
        errorEvents.put("E07", new Alarm("E07", "ERROR_CODE_E07", false));
        errorEvents.put("E08", new Alarm("E08", "ERROR_CODE_E08", false));
        errorEvents.put("E09", new Alarm("E09", "ERROR_CODE_E09", false));
        errorEvents.put("E10", new Alarm("E10", "ERROR_CODE_E10", false));
        errorEvents.put("E11", new Alarm("E11", "ERROR_CODE_E11", false));
        errorEvents.put("E12", new Alarm("E12", "ERROR_CODE_E12", false));
        errorEvents.put("E13", new Alarm("E13", "ERROR_CODE_E13", false));
        errorEvents.put("E14", new Alarm("E14", "ERROR_CODE_E14", false));
        errorEvents.put("E15", new Alarm("E15", "ERROR_CODE_E15", false));
        errorEvents.put("E16", new Alarm("E16", "ERROR_CODE_E16", false));
        errorEvents.put("E17", new Alarm("E17", "ERROR_CODE_E17", false));
        errorEvents.put("E18", new Alarm("E18", "ERROR_CODE_E18", false));
        errorEvents.put("E19", new Alarm("E19", "ERROR_CODE_E19", false));
        errorEvents.put("E20", new Alarm("E20", "ERROR_CODE_E20", false));
        errorEvents.put("E21", new Alarm("E21", "ERROR_CODE_E21", false));
        errorEvents.put("E22", new Alarm("E22", "ERROR_CODE_E22", false));
        errorEvents.put("E23", new Alarm("E23", "ERROR_CODE_E23", false));
        errorEvents.put("E24", new Alarm("E24", "ERROR_CODE_E24", false));
        errorEvents.put("E25", new Alarm("E25", "ERROR_CODE_E25", false));
        errorEvents.put("E26", new Alarm("E26", "ERROR_CODE_E26", false));
        errorEvents.put("A51", new Alarm("A51", "ERROR_CODE_A51", false));
        errorEvents.put("A52", new Alarm("A52", "ERROR_CODE_A52", false));
        errorEvents.put("A53", new Alarm("A53", "ERROR_CODE_A53", false));
        errorEvents.put("A54", new Alarm("A54", "ERROR_CODE_A54", false));
        errorEvents.put("A55", new Alarm("A55", "ERROR_CODE_A55", false));
        errorEvents.put("A56", new Alarm("A56", "ERROR_CODE_A56", false));
        errorEvents.put("A57", new Alarm("A57", "ERROR_CODE_A57", false));
        errorEvents.put("A58", new Alarm("A58", "ERROR_CODE_A58", false));
        errorEvents.put("A59", new Alarm("A59", "ERROR_CODE_A59", false));
        errorEvents.put("A60", new Alarm("A60", "ERROR_CODE_A60", false));
        errorEvents.put("A61", new Alarm("A61", "ERROR_CODE_A61", false));
        errorEvents.put("A62", new Alarm("A62", "ERROR_CODE_A62", false));
        errorEvents.put("A63", new Alarm("A63", "ERROR_CODE_A63", false));
        errorEvents.put("A64", new Alarm("A64", "ERROR_CODE_A64", false));
        errorEvents.put("A65", new Alarm("A65", "ERROR_CODE_A65", false));
        errorEvents.put("A66", new Alarm("A66", "ERROR_CODE_A66", false));
        errorEvents.put("A67", new Alarm("A67", "ERROR_CODE_A67", false));
        errorEvents.put("A68", new Alarm("A68", "ERROR_CODE_A68", false));
        errorEvents.put("A69", new Alarm("A69", "ERROR_CODE_A69", false));
        errorEvents.put("A70", new Alarm("A70", "ERROR_CODE_A70", false));
        errorEvents.put("A71", new Alarm("A71", "ERROR_CODE_A71", false));
        errorEvents.put("A72", new Alarm("A72", "ERROR_CODE_A72", false));
        errorEvents.put("A73", new Alarm("A73", "ERROR_CODE_A73", false));
        errorEvents.put("A74", new Alarm("A74", "ERROR_CODE_A74", false));
        errorEvents.put("A75", new Alarm("A75", "ERROR_CODE_A75", false));
        errorEvents.put("A76", new Alarm("A76", "ERROR_CODE_A76", false));
        errorEvents.put("A77", new Alarm("A77", "ERROR_CODE_A77", false));
        errorEvents.put("A78", new Alarm("A78", "ERROR_CODE_A78", false));
        errorEvents.put("A79", new Alarm("A79", "ERROR_CODE_A79", false));
        errorEvents.put("A80", new Alarm("A80", "ERROR_CODE_A80", false));
        errorEvents.put("A81", new Alarm("A81", "ERROR_CODE_A81", false));
        errorEvents.put("A82", new Alarm("A82", "ERROR_CODE_A82", false));
        errorEvents.put("A83", new Alarm("A83", "ERROR_CODE_A83", false));
        errorEvents.put("A84", new Alarm("A84", "ERROR_CODE_A84", false));
        errorEvents.put("A85", new Alarm("A85", "ERROR_CODE_A85", false));
        errorEvents.put("A86", new Alarm("A86", "ERROR_CODE_A86", false));
        errorEvents.put("A87", new Alarm("A87", "ERROR_CODE_A87", false));
        errorEvents.put("A88", new Alarm("A88", "ERROR_CODE_A88", false));
        errorEvents.put("A89", new Alarm("A89", "ERROR_CODE_A89", false));
        errorEvents.put("A90", new Alarm("A90", "ERROR_CODE_A90", false));
        errorEvents.put("A91", new Alarm("A91", "ERROR_CODE_A91", false));
        errorEvents.put("A92", new Alarm("A92", "ERROR_CODE_A92", false));
        errorEvents.put("A93", new Alarm("A93", "ERROR_CODE_A93", false));
        errorEvents.put("A94", new Alarm("A94", "ERROR_CODE_A94", false));
        errorEvents.put("A95", new Alarm("A95", "ERROR_CODE_A95", false));
        errorEvents.put("A96", new Alarm("A96", "ERROR_CODE_A96", false));
        errorEvents.put("A97", new Alarm("A97", "ERROR_CODE_A97", false));
        errorEvents.put("C01", new Alarm("C01", "ERROR_CODE_C01", false));
        errorEvents.put("C02", new Alarm("C02", "ERROR_CODE_C02", false));
        errorEvents.put("C04", new Alarm("C04", "ERROR_CODE_C04", false));
        errorEvents.put("C05", new Alarm("C05", "ERROR_CODE_C05", false));
        errorEvents.put("C06", new Alarm("C06", "ERROR_CODE_C06", false));
        errorEvents.put("C07", new Alarm("C07", "ERROR_CODE_C07", false));
        errorEvents.put("C08", new Alarm("C08", "ERROR_CODE_C08", false));
        errorEvents.put("C12", new Alarm("C12", "ERROR_CODE_C12", false));
        errorEvents.put("C20", new Alarm("C20", "ERROR_CODE_C20", false));
        errorEvents.put("C21", new Alarm("C21", "ERROR_CODE_C21", false));
        errorEvents.put("C22", new Alarm("C22", "ERROR_CODE_C22", false));
        errorEvents.put("C23", new Alarm("C23", "ERROR_CODE_C23", false));
        errorEvents.put("C25", new Alarm("C25", "ERROR_CODE_C25", false));
        errorEvents.put("C26", new Alarm("C26", "ERROR_CODE_C26", false));
        errorEvents.put("C27", new Alarm("C27", "ERROR_CODE_C27", false));
        errorEvents.put("C29", new Alarm("C29", "ERROR_CODE_C29", false));
        errorEvents.put("C2A", new Alarm("C2A", "ERROR_CODE_C2A", false));
        errorEvents.put("C30", new Alarm("C30", "ERROR_CODE_C30", false));
        errorEvents.put("C31", new Alarm("C31", "ERROR_CODE_C31", false));
        errorEvents.put("C32", new Alarm("C32", "ERROR_CODE_C32", false));
        errorEvents.put("C33", new Alarm("C33", "ERROR_CODE_C33", false));
        errorEvents.put("C34", new Alarm("C34", "ERROR_CODE_C34", false));
        errorEvents.put("C35", new Alarm("C35", "ERROR_CODE_C35", false));
        errorEvents.put("C36", new Alarm("C36", "ERROR_CODE_C36", false));
        errorEvents.put("C37", new Alarm("C37", "ERROR_CODE_C37", false));
        errorEvents.put("C40", new Alarm("C40", "ERROR_CODE_C40", false));
        errorEvents.put("C41", new Alarm("C41", "ERROR_CODE_C41", false));
        errorEvents.put("C42", new Alarm("C42", "ERROR_CODE_C42", false));
        errorEvents.put("C43", new Alarm("C43", "ERROR_CODE_C43", false));
        errorEvents.put("C44", new Alarm("C44", "ERROR_CODE_C44", false));
        errorEvents.put("C50", new Alarm("C50", "ERROR_CODE_C50", false));
        errorEvents.put("C51", new Alarm("C51", "ERROR_CODE_C51", false));
        errorEvents.put("C52", new Alarm("C52", "ERROR_CODE_C52", false));
        errorEvents.put("C53", new Alarm("C53", "ERROR_CODE_C53", false));
        errorEvents.put("C54", new Alarm("C54", "ERROR_CODE_C54", false));
        errorEvents.put("C55", new Alarm("C55", "ERROR_CODE_C55", false));
        errorEvents.put("C56", new Alarm("C56", "ERROR_CODE_C56", false));
        errorEvents.put("C57", new Alarm("C57", "ERROR_CODE_C57", false));
        errorEvents.put("0", new Alarm("0", "ID_EVENT_CODE_0", true));
        errorEvents.put("1", new Alarm("1", "ID_EVENT_CODE_1", true));
        errorEvents.put("2", new Alarm("2", "ID_EVENT_CODE_2", true));
        errorEvents.put("3", new Alarm("3", "ID_EVENT_CODE_3", true));
        errorEvents.put("4", new Alarm("4", "ID_EVENT_CODE_4", true));
        errorEvents.put("5", new Alarm("5", "ID_EVENT_CODE_5", true));
        errorEvents.put("6", new Alarm("6", "ID_EVENT_CODE_6", true));
        errorEvents.put("7", new Alarm("7", "ID_EVENT_CODE_7", true));
        errorEvents.put("8", new Alarm("8", "ID_EVENT_CODE_8", true));
        errorEvents.put("9", new Alarm("9", "ID_EVENT_CODE_9", true));
        errorEvents.put("10", new Alarm("10", "ID_EVENT_CODE_10", true));
        errorEvents.put("11", new Alarm("11", "ID_EVENT_CODE_11", true));
        errorEvents.put("12", new Alarm("12", "ID_EVENT_CODE_12", true));
        errorEvents.put("13", new Alarm("13", "ID_EVENT_CODE_13", true));
        errorEvents.put("14", new Alarm("14", "ID_EVENT_CODE_14", true));
        errorEvents.put("15", new Alarm("15", "ID_EVENT_CODE_15", true));
        errorEvents.put("16", new Alarm("16", "ID_EVENT_CODE_16", true));
        errorEvents.put("17", new Alarm("17", "ID_EVENT_CODE_17", true));
        errorEvents.put("18", new Alarm("18", "ID_EVENT_CODE_18", true));
        errorEvents.put("19", new Alarm("19", "ID_EVENT_CODE_19", true));
        errorEvents.put("20", new Alarm("20", "ID_EVENT_CODE_20", true));
        errorEvents.put("21", new Alarm("21", "ID_EVENT_CODE_21", true));
        errorEvents.put("22", new Alarm("22", "ID_EVENT_CODE_22", true));
        errorEvents.put("23", new Alarm("23", "ID_EVENT_CODE_23", true));
        errorEvents.put("24", new Alarm("24", "ID_EVENT_CODE_24", true));
        errorEvents.put("25", new Alarm("25", "ID_EVENT_CODE_25", true));
        errorEvents.put("26", new Alarm("26", "ID_EVENT_CODE_26", true));
        errorEvents.put("27", new Alarm("27", "ID_EVENT_CODE_27", true));
        errorEvents.put("28", new Alarm("28", "ID_EVENT_CODE_28", true));
        errorEvents.put("29", new Alarm("29", "ID_EVENT_CODE_29", true));
        errorEvents.put("30", new Alarm("30", "ID_EVENT_CODE_30", true));
        errorEvents.put("31", new Alarm("31", "ID_EVENT_CODE_31", true));
        errorEvents.put("32", new Alarm("32", "ID_EVENT_CODE_32", true));
        errorEvents.put("33", new Alarm("33", "ID_EVENT_CODE_33", true));
    }

    public static void loadLanguages(){
        // Fills eventTypes, not any language data, keyed by event id with a StatusLevel for each.
        // The ids jump, for example from 9 to 16 and from 99 to 112, so ids in the gaps have no
        // entry.
        eventTypes.put(0, new Alarm(0, "ID_UTILITY_FAILURE", StatusLevel.warning));
        eventTypes.put(1, new Alarm(1, "ID_UTILITY_FAILURE_RESTORE", StatusLevel.normal));
        eventTypes.put(2, new Alarm(2, "ID_AVR_BOOST_ACTIVE", StatusLevel.warning));
        eventTypes.put(3, new Alarm(3, "ID_AVR_BUCK_ACTIVE", StatusLevel.warning));
        eventTypes.put(4, new Alarm(4, "ID_AVR_BOOST_RESTORE", StatusLevel.normal));
        eventTypes.put(5, new Alarm(5, "ID_AVR_BUCK_RESTORE", StatusLevel.normal));
        eventTypes.put(6, new Alarm(6, "ID_UTILITY_TRANSFER_HIGH", StatusLevel.warning));
        eventTypes.put(7, new Alarm(7, "ID_UTILITY_TRANSFER_HIGH_RESTORE", StatusLevel.normal));
        eventTypes.put(8, new Alarm(8, "ID_UTILITY_TRANSFER_LOW", StatusLevel.warning));
        eventTypes.put(9, new Alarm(9, "ID_UTILITY_TRANSFER_LOW_RESTORE", StatusLevel.normal));
        eventTypes.put(16, new Alarm(16, "ID_UPS_OFF", StatusLevel.warning));
        eventTypes.put(17, new Alarm(17, "ID_UPS_ON", StatusLevel.normal));
        eventTypes.put(18, new Alarm(18, "ID_UPS_SLEEP", StatusLevel.warning));
        eventTypes.put(19, new Alarm(19, "ID_UPS_WAKE", StatusLevel.normal));
        eventTypes.put(20, new Alarm(20, "ID_UPS_BYPASS", StatusLevel.warning));
        eventTypes.put(21, new Alarm(21, "ID_UPS_BYPASS_RESTORE", StatusLevel.normal));
        eventTypes.put(22, new Alarm(22, "ID_BYPASS_OVERLAD", StatusLevel.critical));
        eventTypes.put(23, new Alarm(23, "ID_BYPASS_OVERLAD_RESTORE", StatusLevel.normal));
        eventTypes.put(24, new Alarm(24, "ID_NCL_ON", StatusLevel.normal));
        eventTypes.put(25, new Alarm(25, "ID_NCL_OFF", StatusLevel.warning));
        eventTypes.put(26, new Alarm(26, "ID_ENTER_ECO_MODE", StatusLevel.warning));
        eventTypes.put(27, new Alarm(27, "ID_LEAVE_ECO_MODE", StatusLevel.normal));
        eventTypes.put(28, new Alarm(28, "ID_OUTPUT_OVERLOAD_RESTORE", StatusLevel.normal));
        eventTypes.put(29, new Alarm(29, "ID_OUTPUT_STOP_SOON", StatusLevel.warning));
        eventTypes.put(32, new Alarm(32, "ID_UPS_OVERLOAD", StatusLevel.critical));
        eventTypes.put(33, new Alarm(33, "ID_UPS_OVERLOAD_RESTORE", StatusLevel.normal));
        eventTypes.put(34, new Alarm(34, "ID_TEMP_HIGH", StatusLevel.warning));
        eventTypes.put(35, new Alarm(35, "ID_TEMP_HIGH_RESTORE", StatusLevel.normal));
        eventTypes.put(36, new Alarm(36, "ID_HARDWARE_FAULT", StatusLevel.offline));
        eventTypes.put(37, new Alarm(37, "ID_ENTER_ECO", StatusLevel.normal));
        eventTypes.put(38, new Alarm(38, "ID_LEAVE_ECO", StatusLevel.normal));
        eventTypes.put(39, new Alarm(39, "ID_WIRING_FAULT", StatusLevel.critical));
        eventTypes.put(40, new Alarm(40, "ID_WIRING_FAULT_RESTORE", StatusLevel.normal));
        eventTypes.put(41, new Alarm(41, "ID_FIRMWARE_UPDATE_START", StatusLevel.normal));
        eventTypes.put(42, new Alarm(42, "ID_FIRMWARE_UPDATE_OVER", StatusLevel.normal));
        eventTypes.put(43, new Alarm(43, "ID_HIGH_POWER_CONSUMPTION", StatusLevel.warning));
        eventTypes.put(44, new Alarm(44, "ID_HIGH_POWER_CONSUMPTION_RESTORE", StatusLevel.normal));
        eventTypes.put(45, new Alarm(45, "ID_LOW_POWER_CONSUMPTION", StatusLevel.warning));
        eventTypes.put(46, new Alarm(46, "ID_LOW_POWER_CONSUMPTION_RESTORE", StatusLevel.normal));
        eventTypes.put(47, new Alarm(47, "ID_HARDWARE_STATUS", StatusLevel.critical));
        eventTypes.put(48, new Alarm(48, "ID_BATTERY_LOW", StatusLevel.warning));
        eventTypes.put(49, new Alarm(49, "ID_BATTERY_LOW_RESTORE", StatusLevel.normal));
        eventTypes.put(50, new Alarm(50, "ID_BATTERY_ABNORMAL", StatusLevel.critical));
        eventTypes.put(51, new Alarm(51, "ID_BATTERY_NOT_PRESENT", StatusLevel.critical));
        eventTypes.put(52, new Alarm(52, "ID_BATTERY_NOT_WELL", StatusLevel.critical));
        eventTypes.put(53, new Alarm(53, "ID_BATTERY_REPLACED", StatusLevel.normal));
        eventTypes.put(54, new Alarm(54, "ID_BATTERY_CHARGING_START", StatusLevel.normal));
        eventTypes.put(55, new Alarm(55, "ID_BATTERY_CHARGING_STOP", StatusLevel.normal));
        eventTypes.put(56, new Alarm(56, "ID_BATTERY_DISCHARGING_START", StatusLevel.normal));
        eventTypes.put(57, new Alarm(57, "ID_BATTERY_DISCHARGING_STOP", StatusLevel.normal));
        eventTypes.put(58, new Alarm(58, "ID_AVAILABLE_RUNTIME_IS_INSUFFICIENT", StatusLevel.warning));
        eventTypes.put(59, new Alarm(59, "ID_BATTERY_CHARGED_FULLY", StatusLevel.normal));
        eventTypes.put(60, new Alarm(60, "ID_RUNTIME_EXCEED", StatusLevel.warning));
        eventTypes.put(61, new Alarm(61, "ID_BATTERY_NOT_PRESENT_RESTORE", StatusLevel.normal));
        eventTypes.put(62, new Alarm(62, "ID_BATTERY_CRITICAL_RESTORE", StatusLevel.normal));
        eventTypes.put(63, new Alarm(63, "ID_AVAILABLE_RUNTIME_BECOME_SUFFICIENT", StatusLevel.warning));
        eventTypes.put(64, new Alarm(64, "ID_BATTERY_TEST_START", StatusLevel.normal));
        eventTypes.put(65, new Alarm(65, "ID_BATTERY_TEST_PASS", StatusLevel.normal));
        eventTypes.put(66, new Alarm(66, "ID_BATTERY_TEST_FAIL", StatusLevel.critical));
        eventTypes.put(67, new Alarm(67, "ID_CALIBRATION_START", StatusLevel.normal));
        eventTypes.put(68, new Alarm(68, "ID_CALIBRATION_COMPLETE", StatusLevel.normal));
        eventTypes.put(69, new Alarm(69, "ID_CALIBRATION_ABORT", StatusLevel.warning));
        eventTypes.put(70, new Alarm(70, "ID_BATTERY_TEST_INCOMPLETE", StatusLevel.warning));
        eventTypes.put(71, new Alarm(71, "ID_CALIBRATION_INCOMPLETE", StatusLevel.warning));
        eventTypes.put(80, new Alarm(80, "ID_COMMUNICATION_LOST", StatusLevel.critical));
        eventTypes.put(81, new Alarm(81, "ID_COMMUNICATION_ESTABLISHED", StatusLevel.normal));
        eventTypes.put(82, new Alarm(82, "ID_DEVICE_OFFLINE", StatusLevel.offline));
        eventTypes.put(83, new Alarm(83, "ID_DEVICE_ONLINE", StatusLevel.normal));
        eventTypes.put(84, new Alarm(84, "ID_COMMUNICATION_CANNOT_ESTABLISH", StatusLevel.warning));
        eventTypes.put(85, new Alarm(85, "ID_LOCAL_COMMUNICATION_LOST", StatusLevel.warning));
        eventTypes.put(86, new Alarm(86, "ID_LOCAL_COMMUNICATION_LOST_IN_BATTERY", StatusLevel.warning));
        eventTypes.put(87, new Alarm(87, "ID_CANNOT_ESTABLISH_NETWORK_COMMUNICATION_WITH_POWER_DEVICE", StatusLevel.warning));
        eventTypes.put(88, new Alarm(88, "ID_NETWORK_COMMUNICATION_LOST_WITH_UPS_IN_A_POWER_EVENT", StatusLevel.warning));
        eventTypes.put(89, new Alarm(89, "ID_NETWORK_COMMUNICATION_LOST", StatusLevel.warning));
        eventTypes.put(90, new Alarm(90, "ID_COMMUNICATION_IS_ESTABLISHED", StatusLevel.normal));
        eventTypes.put(91, new Alarm(91, "ID_LOCAL_COMMUNICATION_LOST_RESTORE", StatusLevel.normal));
        eventTypes.put(92, new Alarm(92, "ID_NETWORK_COMMUNICATION_ESTABLISHED_WITH_UPS_PDU_ATS", StatusLevel.normal));
        eventTypes.put(93, new Alarm(93, "ID_NETWORK_COMMUNICATION_IS_RESTORED", StatusLevel.normal));
        eventTypes.put(94, new Alarm(94, "ID_NETWORK_COMMUNICATION_ESTABLISHED_WITH_POWER_DEVICE", StatusLevel.normal));
        eventTypes.put(96, new Alarm(96, "ID_OUTLET_HIGH_POWER_CONSUMPTION", StatusLevel.warning));
        eventTypes.put(97, new Alarm(97, "ID_OUTLET_HIGH_POWER_CONSUMPTION_RESTORE", StatusLevel.normal));
        eventTypes.put(98, new Alarm(98, "ID_OUTLET_LOW_POWER_CONSUMPTION", StatusLevel.warning));
        eventTypes.put(99, new Alarm(99, "ID_OUTLET_LOW_POWER_CONSUMPTION_RESTORE", StatusLevel.normal));
        eventTypes.put(112, new Alarm(112, "ID_RUNTIME_NOT_EXCEED", StatusLevel.warning));
        eventTypes.put(113, new Alarm(113, "ID_BATTERY_CRITICAL", StatusLevel.warning));
        eventTypes.put(114, new Alarm(114, "ID_BATTERY_NEED_REPLACE", StatusLevel.warning));
        eventTypes.put(128, new Alarm(128, "ID_SYSTEM_OVERHEAT", StatusLevel.critical));
        eventTypes.put(129, new Alarm(129, "ID_OUTPUT_CIRCUIT_SHORT", StatusLevel.critical));
        eventTypes.put(130, new Alarm(130, "ID_OUTPUT_IS_NO_LONGER_CIRCUIT_SHORTED", StatusLevel.normal));
        eventTypes.put(131, new Alarm(131, "ID_SITE_WIRING_FAULT", StatusLevel.critical));
        eventTypes.put(132, new Alarm(132, "ID_HARDWARE_FAULT_RESTORE", StatusLevel.normal));
        eventTypes.put(133, new Alarm(133, "ID_SYSTEM_OVERHEAT_RESTORE", StatusLevel.normal));
        eventTypes.put(134, new Alarm(134, "ID_HARDWARE_STATUS_RESTORE", StatusLevel.normal));
        eventTypes.put(144, new Alarm(144, "ID_SCHEDULE_EXPIRED", StatusLevel.warning));
        eventTypes.put(145, new Alarm(145, "ID_SHUTDOWN_INITIATED", StatusLevel.warning));
        eventTypes.put(146, new Alarm(146, "ID_UPS_IS_BEING_MONITORED", StatusLevel.normal));
        eventTypes.put(147, new Alarm(147, "ID_UPS_MONITORING_IS_STOPPED", StatusLevel.warning));
        eventTypes.put(148, new Alarm(148, "ID_SHUTDOWN_TIME_IS_INSUFFICIENT", StatusLevel.warning));
        eventTypes.put(149, new Alarm(149, "ID_SYSTEM_SHUTDOWN_BY_USER", StatusLevel.warning));
        eventTypes.put(150, new Alarm(150, "ID_SYSTEM_RESTART_BY_USER", StatusLevel.warning));
        eventTypes.put(151, new Alarm(151, "ID_REMOTE_OPERATION_BY_USER", StatusLevel.warning));
        eventTypes.put(152, new Alarm(152, "ID_SHUTDOWN_IS_CANCELED", StatusLevel.warning));
        eventTypes.put(153, new Alarm(153, "ID_SHUTDOWN_TIME_IS_SUFFICIENT", StatusLevel.warning));
    }

    // Check if current locale matches language setting
    public static boolean isLocaleMatch(Locale currentLocale, String localeCode){
        // The single-language codes compare only the language, so an en_US locale matches "en";
        // the two Chinese codes compare language and country joined by "_", so zh_HK matches
        // neither. Any other code returns false.
        String currentLanguage;
        switch (localeCode) {
            case "de":
            case "en":
            case "fr":
            case "ja":
            case "ru":
                currentLanguage = currentLocale.getLanguage();
                break;
            case "zh_TW":
            case "zh_CN":
                currentLanguage = currentLocale.getLanguage() + "_" + currentLocale.getCountry();
                break;
            default:
                return false;
        }
        return localeCode.equals(currentLanguage);
    }

    // The high-threshold field holds the CardType number that parseCardInfo stores, compared here
    // with DeviceType ordinals; miniCard, rmc, wifiCard and embedded count as cards, and null
    // profiles or values do not.
    public static boolean isCardModel(UserProfile profile){
        return profile != null && profile.getHighThreshold() != null && (profile.getHighThreshold() == DeviceType.miniCard.ordinal() || profile.getHighThreshold() == DeviceType.rmc.ordinal() || profile.getHighThreshold() == DeviceType.wifiCard.ordinal() || profile.getHighThreshold() == DeviceType.embedded.ordinal());
    }

    // True only when the installer package is one of the two listed names; a sideloaded app
    // reports no installer (null) and gives false.
    public static boolean isInstalledFromStore(Context context){
        boolean completed = false;
        List<String> storeNames = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installerName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if(installerName != null && storeNames.contains(installerName)){
            completed = true;
        }
        return completed;
    }

    // Hide keyboard
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, a new unattached View is used; it has no window token, so the hide
        // request may do nothing in that case.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Toggle between showing and hiding the password text
    public static void togglePasswordVisibility(EditText editText, ImageView toggleIcon, int visibleIcon, int hiddenIcon){
        // The state is found by comparing with the shared HideReturns instance, so a field still
        // using its default password mode switches to visible on the first call. The cursor is
        // moved to the end after each switch.
        if(editText.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()){
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            toggleIcon.setImageResource(hiddenIcon);
        }else{
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            toggleIcon.setImageResource(visibleIcon);
        }
        editText.setSelection(editText.getText().length());
    }

    // locationMode picks the rounded corners: 0 rounds all four, 1 the left side, 2 the right
    // side, 3 the top. setCornerRadii takes x,y pairs going clockwise from top-left, so mode 1
    // fills the first and last pairs; any other mode leaves square corners.
    public static void applyRoundedBackground(View parent, int color, int locationMode, float cornerRadius, Context context){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        if(locationMode == 0){
            gradientDrawable.setCornerRadius(PowerPanelUtils.dpToPx(context, cornerRadius));
        }else if(locationMode == 1) {
            gradientDrawable.setCornerRadii(new float[]{PowerPanelUtils.dpToPx(context, cornerRadius), PowerPanelUtils.dpToPx(context, cornerRadius), 0, 0, 0, 0, PowerPanelUtils.dpToPx(context, cornerRadius), PowerPanelUtils.dpToPx(context, cornerRadius)});
        }else if(locationMode == 2) {
            gradientDrawable.setCornerRadii(new float[]{0, 0, PowerPanelUtils.dpToPx(context, cornerRadius), PowerPanelUtils.dpToPx(context, cornerRadius), PowerPanelUtils.dpToPx(context, cornerRadius), PowerPanelUtils.dpToPx(context, cornerRadius), 0, 0});
        }else if(locationMode == 3){
            gradientDrawable.setCornerRadii(new float[]{PowerPanelUtils.dpToPx(context, cornerRadius), PowerPanelUtils.dpToPx(context, cornerRadius), PowerPanelUtils.dpToPx(context, cornerRadius), PowerPanelUtils.dpToPx(context, cornerRadius), 0, 0, 0, 0});
        }
        parent.setBackgroundDrawable(gradientDrawable);
    }

    // Determine from the process name whether this is a PowerMaster build (cached)
    public static boolean isPowerMasterBuild(Context context) {
        int category = -1;
        if(powerMasterBuild == null) {
            switch (context.getApplicationInfo().processName) {
                case "com.neuropower.powermastercloud":
                case "com.cyberenergy.powermaster":
                    category = 0;
                    break;
            }
            powerMasterBuild = category == 0;
        }
        return powerMasterBuild;
    }
    // Not cached, and it matches only the first of the two process names that isPowerMasterBuild
    // accepts, so the two methods can disagree.
    public static boolean isPowerMasterProcess(Context context){
        boolean packageMatch = false;
        switch (context.getApplicationInfo().processName) {
            case "com.neuropower.powermastercloud":
                packageMatch = true;
                break;
        }
        return packageMatch;
    }
    // Null until isPowerMasterBuild runs once; after that it holds that answer for the life of the
    // process.
    private static Boolean powerMasterBuild;

    // Determine whether the device location setting is enabled
    public static Boolean isLocationEnabled(Context context) {
        boolean isEnabled;
        // From API 28 the LocationManager answers directly; older versions read LOCATION_MODE,
        // defaulting to off, so any mode other than off counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            isEnabled = locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            isEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        return isEnabled;
    }

    // Chinese locales for TW and CN get fixed native names; other Chinese countries fall through
    // to an empty string. Any other language is named in itself, for example "Deutsch" for
    // Locale("de"); null gives "".
    public static String getLocaleDisplayName(Locale locale){
        if(locale != null){
            if(locale.getLanguage().equals("zh")){
                if(locale.getCountry().equals("TW")) {
                    return "繁體中文";
                }else if(locale.getCountry().equals("CN")) {
                    return "简体中文";
                }
            }else{
                return locale.getDisplayName(locale);
            }
        }
        return "";
    }

    public static String formatUtcOffset(Float utcOffset){
        String utcString = "UTC";
        if(utcOffset != null){
            utcString = "UTC";
            // Java's % keeps the sign on floats, so -3.5 gives -0.5 and -30 minutes, which the
            // negative branch turns into 30 and shows as "UTC-03:30"; 5.75 gives "UTC+05:45", and
            // null gives just "UTC".
            int minute = Math.round((utcOffset % 1) * 60);
            int hour;
            if(utcOffset  >= 0){
                utcString += "+";
                hour = (int) Math.floor(utcOffset);
            }else{
                utcString += "-";
                hour = (int) Math.floor(-utcOffset);
                minute = -minute;
            }
            utcString += String.format("%02d", hour) + ":" + String.format("%02d", minute);
        }
        return utcString;
    }

    public static String formatSignedHours(Float utcOffset){
        String utcString = "";
        if(utcOffset != null){
            // Drops the fraction and keeps the sign: 5.5 gives "+5", -3.5 gives "-3", 0 gives
            // "+0", and null gives "".
            int hours = (int) Math.floor(utcOffset >= 0? utcOffset : -utcOffset);
            utcString = utcOffset >= 0? "+" : "-";
            utcString += Integer.toString(hours);
        }
        return utcString;
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates: 10 dp at density 1.5 gives 15, and 3 dp at density 2.625 gives 7,
        // not 8.
        return (int) (dp * scale);
    }

    // Returns the same values as getIotApiUrl: the "pppe.api.url" property if set, else the
    // default for the build variant.
    public static String getApiUrl(Context context){
        if(PowerPanelUtils.isPowerMasterBuild(context)){
            return System.getProperty("pppe.api.url", "https://api.vendor-b.example/");
        }else{
            return System.getProperty("pppe.api.url", "https://api.vendor-a.example/");
        }
    }

    // The device's own access point, as the setting "pppe.device.url" gives it
    public static String getDeviceUrl(){
        return System.getProperty("pppe.device.url", "http://192.168.4.1/");
    }

    // The app has no test-environment build: the version check asks for the released one.
    public static boolean isTestEnvironment(Context context){
        return false;
    }

    // The topic is read and unsubscribed before resetSession runs, and only when keepSession is
    // true. The new intent's flags start a fresh task and clear the old one, so the target
    // activity becomes the only one in the task.
    public static void restartApp(Context context, Class activity, boolean keepSession){
        if(keepSession && !LicenseSession.getTopic().isEmpty()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(LicenseSession.getTopic());
        }
        LicenseSession.resetSession(context, keepSession);
        Intent mStartActivity = new Intent();
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mStartActivity.setClass(context, activity);
        context.startActivity(mStartActivity);
    }

    public static void showUpdateDialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.update_message));
        // Both placeholders are filled before display: %version% with TrialState.getTrialExpiry()
        // and %name% with the app's label.
        builder.setMessage(context.getResources().getString(R.string.update_title).replace("%version%", TrialState.getTrialExpiry()).replace("%name%", context.getApplicationInfo().loadLabel(context.getPackageManager())));
        builder.setPositiveButton(context.getResources().getString(R.string.update_action), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Tries the store app's market: link first; if no activity can handle it, the
                    // catch opens the store web page in a browser instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        });
        android.app.Dialog dialog = builder.create();
        // Only outside touches are blocked; the back button can still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // The OK button starts the given activity without NEW_TASK, so the context must be an
    // Activity; with a null class the button just closes the dialog.
    public static void showDialogWithAction(final Context context, String title, String message, final Class activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.alertDialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(activity != null) {
                    Intent i = new Intent();
                    i.setClass(context, activity);
                    context.startActivity(i);
                }
            }
        });
        android.app.Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showSignInDialog(final Context context, final Class activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.unverified_title));
        builder.setMessage(context.getResources().getString(R.string.session_title));
        builder.setPositiveButton(context.getResources().getString(R.string.alertDialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK restarts with keepSession false, so the session is reset and no topic is
                // unsubscribed before the restart.
                PowerPanelUtils.restartApp(context, activity, false);
            }
        });
        android.app.Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showMessageDialog(final Context context, String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.alertDialog_ok), new DialogInterface.OnClickListener() {
            // AlertDialog buttons close the dialog by themselves, so this empty listener just
            // gives the dialog its OK button.
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        android.app.Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showErrorDialog(final Context context, String errorCode) {
        // requestWindowFeature must run before setContentView, or Android throws.
        // setCancelable(false) blocks both back and outside touches, so only the close button can
        // dismiss the dialog.
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.ipad_event_layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textViewErrorCode = dialog.findViewById(R.id.tv_error_code);
        // Codes longer than three characters get a space after the third: "A5101" shows as "A51
        // 01", while "E05" stays as it is.
        String resultText = errorCode.length() > 3? errorCode.substring(0, 3) + " " + errorCode.substring(3): errorCode;
        textViewErrorCode.setText(resultText);

        TextView closeButton = dialog.findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // No check is made for an activity that can open the link; an ActivityNotFoundException
    // reaches the caller, and a non-Activity context would need NEW_TASK.
    public static void openUrl(String url, Context context){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    public static void showAlert(final Activity activity, final Context context, final String message, boolean isVisible){
        // The title is always the unverified_title string; only the message varies.
        showDialogOnUi(activity, context, context.getResources().getString(R.string.unverified_title), message, isVisible);
    }

    // Does nothing unless isVisible is true and an activity is given. Posting to runOnUiThread
    // lets background threads call this, and the dialog is built on the context argument, not on
    // the activity.
    public static void showDialogOnUi(final Activity activity, final Context context, final String title, final String message, boolean isVisible){
        if(isVisible && activity != null) {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(context.getResources().getString(R.string.alertDialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    android.app.Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
    }

    public static boolean isValidEmail(String source){
        Matcher matcher = emailPattern.matcher(source);
        return matcher.find();
    }

    public static String joinDeviceNames(Context context, List<Integer> deviceIds){
        String deviceNames = "";
        List<String> sortList = new ArrayList<>();
        // Three or more ids give a count message with "%count" replaced, such as 4 for four ids;
        // fewer ids list product emails instead.
        if(deviceIds.size() >= 3){
            deviceNames = context.getResources().getString(R.string.alarms_multiple_email).replace("%count", Integer.toString(deviceIds.size()));
        }else {
            // Unknown ids and products with an empty email are skipped, and the names are sorted
            // in String order before joining with ", ": emails "b@x" and "a@x" give "a@x, b@x".
            for (Integer deviceId : deviceIds) {
                if (LicenseSession.getProductsById().containsKey(deviceId)) {
                    UserProfile product = LicenseSession.getProductsById().get(deviceId);
                    if(!product.getEmail().isEmpty()) {
                        sortList.add(product.getEmail());
                    }
                }
            }
            Collections.sort(sortList);
            for (String deviceName : sortList) {
                if (!deviceNames.isEmpty()) {
                    deviceNames += ", ";
                }
                deviceNames += deviceName;
            }
        }
        return deviceNames;
    }

    // The number is compared with DeviceType ordinals; getCardCode does the same with ModuleType
    // ordinals, so callers must pick the method whose enum produced the number. rmc, other types
    // and null give "". In a PowerMaster build, miniCard and embedded share one code.
    public static String getCardCodeFromHardware(Context context, Integer moduleType){
        String cardCode = "";
        if(moduleType != null){
            if(moduleType == DeviceType.miniCard.ordinal()){
                if(PowerPanelUtils.isPowerMasterBuild(context)) {
                    cardCode = "CMCARD-E";
                }else{
                    cardCode = "RCCARD100";
                }
            }else if(moduleType == DeviceType.wifiCard.ordinal()){
                if(PowerPanelUtils.isPowerMasterBuild(context)) {
                    cardCode = "CMCARD-W";
                }else{
                    cardCode = "RWCCARD100";
                }
            }else if(moduleType == DeviceType.embedded.ordinal()){
                if(PowerPanelUtils.isPowerMasterBuild(context)) {
                    cardCode = "CMCARD-E";
                }else{
                    cardCode = "RCCARD100EMB";
                }
            }
        }
        return cardCode;
    }

    // Same codes as getCardCodeFromHardware, but keyed by ModuleType ordinals, which need not
    // match DeviceType's order.
    public static String getCardCode(Context context, Integer moduleType){
        String cardCode = "";
        if(moduleType != null){
            if(moduleType == ModuleType.miniCard.ordinal()){
                if(PowerPanelUtils.isPowerMasterBuild(context)) {
                    cardCode = "CMCARD-E";
                }else{
                    cardCode = "RCCARD100";
                }
            }else if(moduleType == ModuleType.wifiCard.ordinal()){
                if(PowerPanelUtils.isPowerMasterBuild(context)) {
                    cardCode = "CMCARD-W";
                }else{
                    cardCode = "RWCCARD100";
                }
            }else if(moduleType == ModuleType.embedded.ordinal()){
                if(PowerPanelUtils.isPowerMasterBuild(context)) {
                    cardCode = "CMCARD-E";
                }else{
                    cardCode = "RCCARD100EMB";
                }
            }
        }
        return cardCode;
    }

    // Returns one of two fixed prefixes chosen by isPowerMasterBuild, so it follows that method's
    // cached answer.
    public static String getCardPrefix(Context context){
        if(PowerPanelUtils.isPowerMasterBuild(context)){
            return "CMCARD_";
        }else{
            return "Cyber_";
        }
    }

    // True at the first product that is not subscribed; an empty product map gives false. This
    // reads isSubscribed, not the active and verified test used by checkExpiryAlert.
    public static boolean hasUnverifiedDevice(){
        boolean unverified = false;
        for (Map.Entry<String, UserProfile> entry : LicenseSession.getProductsByName().entrySet()) {
            UserProfile product = entry.getValue();
            if (!product.isSubscribed()){
                unverified = true;
                break;
            }
        }
        return unverified;
    }
}
