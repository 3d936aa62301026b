/*
 * Runs a one-time-password check for one of three actions (enable, disable or login), chosen by
 * the "type" extra read in onCreate. checkStatus polls request 77 every two seconds on background
 * threads until the server gives a definite answer; on success it stores otpId and starts a
 * one-second countdown that rewrites the expireTime text. The submit button calls verifyOtp
 * (request 78), which for login stores session data and opens MainTabActivity, and for enable or
 * disable continues into toggleTwoFactor (request 79). The paused and statusStopped flags, guarded
 * by the activity's lock, let onStop halt the polling and onStart resume it.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.AccountAction;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserAccount;
import com.selletra.powerpanellibrary.model.UserProfile;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoFactorActivity extends AppCompatActivity
{
    private Toolbar              toolbar;
    private RelativeLayout       otpLayout;
    private EditText             otpText;
    private TextView             expireTime;
    private TextView             submitButton;
    private LinearLayout         countDownLayout;
    private TextView             otpExpireText;
    private ProgressBar          progressBar;
    /**
     * Filled from the login intent extras only; they stay empty for enable and disable and are
     * written to LicenseSession after a successful login when no user account is set.
     */
    private String               account     = "";
    private String               password    = "";
    /**
     * Stays null unless the login extras carry "otp"; for login, submit is refused while it is
     * null, and requests send it in place of the stored OTP code.
     */
    private String               otp         = null;
    /**
     * -1 until checkStatus reads "Id" from a successful status reply; submit requires a value
     * above zero, so the code cannot be sent before the status check succeeds.
     */
    private int                  otpId       = -1;
    /**
     * Non-null only while a countdown runs; startCountDown uses the null check to avoid starting a
     * second timer, and tickCountDown resets it to null when the time reaches zero.
     */
    private Timer                countDownTimer;
    /**
     * Stays null when the intent has no extras or an unknown type, in which case onCreate leaves
     * through onBackPressed and no status check starts.
     */
    private AccountAction        authType;
    /**
     * Set in onStop and cleared in onStart; a pending checkStatus retry reads it to decide whether
     * to keep polling.
     */
    private boolean              paused      = false;
    /**
     * Records that the polling loop saw paused and stopped, so onStart knows it must call
     * checkStatus again; both flags are read and written together under the activity's lock.
     */
    private boolean              statusStopped = false;
    private BroadcastReceiver    alertReceiver;
    
    /**
     * Attached to the toolbar's navigation icon so the back arrow acts like the system back
     * button.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            onBackPressed();
        }
    };
    
    /**
     * Sends the typed code on a new thread, because the request blocks, and hands every view
     * change back through runOnUiThread. A true "Flag" in the reply counts as success. For enable
     * or disable it then calls toggleTwoFactor, which starts its own thread, so the progress bar
     * stays visible until that second request finishes.
     */
    private void verifyOtp()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                boolean flag = false;
                String message = "";
                ApiClient apiClient = new ApiClient(getApplicationContext());
                List<String> params = new ArrayList<String>();
                // The parameter order is the code source, the action ordinal, otpId, then the
                // entered text; login uses the otp passed in the intent, the other actions use
                // LicenseSession's stored OTP code.
                params.add(authType == AccountAction.login ? otp : LicenseSession.getOtpCode());
                params.add(Integer.toString(authType.ordinal()));
                params.add(Integer.toString(otpId));
                params.add(otpText.getText().toString());
                String result = apiClient.requestApi(78, params);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // A missing or false "Flag" leaves flag false; "Message" is read only when
                    // Flag is false, and it later picks which dialog appears.
                    if (!jsonObj.isNull("Flag")) {
                        if (jsonObj.getBoolean("Flag"))
                            flag = true;
                        else {
                            if (!jsonObj.isNull("Message"))
                                message = jsonObj.getString("Message");
                        }
                    }
                    if (flag && authType == AccountAction.login) {
                        // a failure while storing the login data does not fail the verification
                        try {
                            // The old topic is left before the new one is joined, so the device
                            // stays subscribed to one topic at a time; an empty stored topic skips
                            // the unsubscribe.
                            if (!jsonObj.isNull("TopicId")) {
                                if (!LicenseSession.getTopic().isEmpty())
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(LicenseSession.getTopic());
                                LicenseSession.setTopic(jsonObj.getString("TopicId"));
                                FirebaseMessaging.getInstance().subscribeToTopic(jsonObj.getString("TopicId"));
                            }
                            if (!jsonObj.isNull("OtpKey"))
                                LicenseSession.saveOtpCode(jsonObj.getString("OtpKey"), TwoFactorActivity.this);
                            if (!jsonObj.isNull("Account"))
                                LicenseSession.setAccountId(jsonObj.getString("Account"));
                            if (!jsonObj.isNull("acode"))
                                LicenseSession.saveActivationCode(jsonObj.getInt("acode"), TwoFactorActivity.this, true);
                            if (!jsonObj.isNull("RegionId"))
                                LicenseSession.saveRegionId(jsonObj.getInt("RegionId"), TwoFactorActivity.this, true);
                            if (!jsonObj.isNull("Package"))
                                PowerPanelUtils.applyPlan(jsonObj.getString("Package"), TwoFactorActivity.this);
                            // The product maps are emptied before the array is parsed, so a reply
                            // with an empty array leaves both maps empty, while a reply without
                            // "DevicesInfor" keeps the old entries.
                            if (!jsonObj.isNull("DevicesInfor")) {
                                String devices = jsonObj.getString("DevicesInfor");
                                LicenseSession.getProductsByName().clear();
                                LicenseSession.getProductsById().clear();
                                JSONArray devicesArray = new JSONArray(devices);
                                for (int i = 0; i < devicesArray.length(); i++) {
                                    JSONObject deviceObj = devicesArray.getJSONObject(i);
                                    if (!deviceObj.isNull("DeviceType")) {
                                        if (deviceObj.getInt("DeviceType") == 0) {
                                            // Only entries with DeviceType 0 and all of
                                            // DeviceName, DeviceSN and Id present become profiles;
                                            // others are skipped without error.
                                            if (!deviceObj.isNull("DeviceName") && !deviceObj.isNull("DeviceSN") && !deviceObj.isNull("Id")) {
                                                UserProfile userProfile = new UserProfile();
                                                userProfile.setEmail(deviceObj.getString("DeviceName"));
                                                userProfile.setDisplayName(deviceObj.getString("DeviceSN"));
                                                userProfile.setAccessLevel(deviceObj.getInt("Id"));
                                                if (!deviceObj.isNull("Model"))
                                                    userProfile.setAddress(deviceObj.getString("Model"));
                                                if (!deviceObj.isNull("is_shared"))
                                                    userProfile.setSubscribed(deviceObj.getBoolean("is_shared"));
                                                // Keys are the DeviceSN (stored as display name) and
                                                // the Id (stored as access level); a repeated key
                                                // overwrites the earlier entry, so the last one in
                                                // the array wins.
                                                LicenseSession.getProductsByName().put(userProfile.getDisplayName(), userProfile);
                                                LicenseSession.getProductsById().put(userProfile.getAccessLevel(), userProfile);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) { }
                    }
                }
                catch (Exception e) {
                    // A reply that cannot be parsed counts as a failed check; message is still
                    // empty then, so the wrong-code dialog is shown.
                    flag = false;
                }
                if (flag) {
                    if (authType == AccountAction.enable || authType == AccountAction.disable)
                        toggleTwoFactor();
                    else if (authType == AccountAction.login) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                progressBar.setVisibility(View.INVISIBLE);
                                // Passing false re-enables the button and text field that the
                                // submit handler disabled.
                                setInputsEnabled(false);
                            }
                        });
                        // With a user account set, the account id, topic, provider user id, email
                        // and provider ordinal are stored; without one, the typed account and
                        // password go into LicenseSession and only the account and topic are
                        // stored.
                        if (LicenseSession.getUserAccount() != null) {
                            UserAccount userAccount = LicenseSession.getUserAccount();
                            try {
                                String packageName = "com.selletra.pppe";
                                // The preferences file is named after the package and encrypted
                                // with an AES-256-GCM master key; apply writes asynchronously, so
                                // a failure here is caught and login still continues.
                                SharedPreferences.Editor editorPrefs = EncryptedSharedPreferences.create(packageName, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit();
                                editorPrefs.putString("account.store", LicenseSession.getAccountId());
                                editorPrefs.putString("topic.store", LicenseSession.getTopic());
                                editorPrefs.putString("pid.store", userAccount.getProviderUserId());
                                editorPrefs.putString("email.store", userAccount.getEmail());
                                editorPrefs.putInt("platform.store", userAccount.getProvider().ordinal());
                                editorPrefs.apply();
                            }
                            catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        else {
                            LicenseSession.setAccountId(account);
                            LicenseSession.setPassword(password);
                            try {
                                String packageName = "com.selletra.pppe";
                                SharedPreferences.Editor editorPrefs = EncryptedSharedPreferences.create(packageName, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit();
                                editorPrefs.putString("account.store", account);
                                editorPrefs.putString("topic.store", LicenseSession.getTopic());
                                editorPrefs.apply();
                            }
                            catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        // Starts MainTabActivity after the preferences are queued; this activity
                        // is not finished, so it stays on the back stack.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), MainTabActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                }
                else {
                    // Any failure re-enables input first, so after the wrong-code dialog the user
                    // can type another code.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            progressBar.setVisibility(View.INVISIBLE);
                            setInputsEnabled(false);
                        }
                    });
                    // "1" shows the lock dialog and "2" the invalid dialog, both of which leave
                    // the screen; any other value, including empty, shows the wrong-code dialog,
                    // which keeps the user here.
                    if (message.equals("1")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                showLockDialog();
                            }
                        });
                    }
                    else if (message.equals("2")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                showInvalidDialog();
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                showWrongDialog();
                            }
                        });
                    }
                }
            }
        }).start();
    }
    
    /**
     * The null check stops a second timer from starting, for example when the status check
     * succeeds again after a restart while a countdown is still running.
     */
    private void startCountDown()
    {
        if (countDownTimer == null) {
            countDownTimer = new Timer();
            // A zero delay makes the first tick run at once, then one per second; each tick runs
            // tickCountDown on a fresh thread, so the timer thread never waits on it.
            countDownTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            tickCountDown();
                        }
                    }).start();
                }
            }, 0, 1000);
        }
    }
    
    /**
     * Runs request 79 on its own thread with the action ordinal and otpId, after verifyOtp has
     * accepted the code. Success stores the new two-factor state through LicenseSession; enable
     * then shows the success dialog, while disable leaves the screen at once.
     */
    private void toggleTwoFactor()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                boolean flag = false;
                ApiClient apiClient = new ApiClient(getApplicationContext());
                List<String> params = new ArrayList<String>();
                params.add(Integer.toString(authType.ordinal()));
                params.add(Integer.toString(otpId));
                String result = apiClient.requestApi(79, params);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (!jsonObj.isNull("Flag") && jsonObj.getBoolean("Flag"))
                        flag = true;
                }
                catch (Exception e) {
                    flag = false;
                }
                // The progress bar is hidden and input re-enabled before either result is
                // reported, so the dialogs open over an idle screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                        setInputsEnabled(false);
                    }
                });
                if (flag) {
                    if (authType == AccountAction.enable) {
                        LicenseSession.saveTwoFactorEnabled(true, TwoFactorActivity.this, true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                showSuccessDialog();
                            }
                        });
                    }
                    else {
                        LicenseSession.saveTwoFactorEnabled(false, TwoFactorActivity.this, true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                onBackPressed();
                            }
                        });
                    }
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            showFailDialog();
                        }
                    });
                }
            }
        }).start();
    }
    
    /**
     * Asks the server about the OTP session on a new thread. A null flag means the reply had no
     * usable "Flag" (a parse error or a missing field), and the method calls itself again after
     * two seconds. Each retry is a new thread, so polling runs until a definite answer arrives or
     * the activity pauses.
     */
    private void checkStatus()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // A boxed Boolean gives three outcomes: null to retry, true to start the
                // countdown, false to report the refusal.
                Boolean flag = null;
                String message = "";
                ApiClient apiClient = new ApiClient(getApplicationContext());
                List<String> params = new ArrayList<String>();
                params.add(authType == AccountAction.login ? otp : LicenseSession.getOtpCode());
                params.add(Integer.toString(authType.ordinal()));
                String result = apiClient.requestApi(77, params);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (!jsonObj.isNull("Flag")) {
                        if (jsonObj.getBoolean("Flag")) {
                            flag = true;
                            // A success without "Id" keeps otpId at -1, so the countdown still
                            // starts but submit stays refused.
                            if (!jsonObj.isNull("Id"))
                                otpId = jsonObj.getInt("Id");
                        }
                        else {
                            flag = false;
                            if (!jsonObj.isNull("Message"))
                                message = jsonObj.getString("Message");
                        }
                    }
                }
                catch (Exception e) { }
                if (flag == null) {
                    // Retries stop once the activity is paused. onStart clears the flag and calls
                    // checkStatus again if the retries were stopped.
                    boolean stopped;
                    synchronized (TwoFactorActivity.this) {
                        // The stop is recorded under the same lock that onStart uses, so a restart
                        // in onStart cannot be lost between this check and the flag write.
                        stopped = statusStopped = paused;
                    }
                    if (!stopped) {
                        try {
                            Thread.sleep(2000);
                            // The sleep happens on the current worker thread, and checkStatus then
                            // starts a new thread for the next attempt.
                            checkStatus();
                        }
                        catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
                else if (flag) {
                    startCountDown();
                }
                else {
                    // "0" shows the lock dialog; any other refusal, including an empty message,
                    // leaves the screen without a dialog.
                    if (message.equals("0")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                showLockDialog();
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                onBackPressed();
                            }
                        });
                    }
                }
            }
        }).start();
    }
    
    /**
     * The flag is inverted: passing true disables the submit button and the code field, and false
     * enables them.
     */
    private void setInputsEnabled(boolean enabled)
    {
        submitButton.setEnabled(!enabled);
        otpText.setEnabled(!enabled);
    }
    
    /**
     * Runs once per second on a worker thread and keeps no count of its own; it reads the shown
     * "mm:ss" text and writes back one second less. For example "01:00" becomes "00:59" and
     * "00:01" becomes "00:00", which ends the countdown.
     */
    private void tickCountDown()
    {
        int minute = 0;
        int second = 0;
        String text = "";
        String timeText = expireTime.getText().toString();
        String[] timeSet = timeText.split(":");
        // Text without a colon, or with parts that are not numbers, leaves both values at zero, so
        // the countdown shows "00:00" and ends on that tick.
        if (timeSet.length > 1) {
            try {
                minute = Integer.parseInt(timeSet[0]);
                second = Integer.parseInt(timeSet[1]);
            }
            catch (Exception e) {
                e.getStackTrace();
            }
        }
        // When both parts are already zero neither branch runs, so the time stays at "00:00"
        // rather than going negative.
        if (second > 0) {
            --second;
        }
        else if (minute > 0) {
            --minute;
            second = 59;
        }
        // Each part is padded to two digits, so 5 minutes and 7 seconds prints as "05:07".
        if (minute < 10)
            text += "0" + minute;
        else
            text += Integer.toString(minute);
        text += ":";
        if (second < 10)
            text += "0" + second;
        else
            text += second;
        final String timeString = text;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                expireTime.setText(timeString);
            }
        });
        // At zero the timer is cancelled and cleared so startCountDown could run a new one; the UI
        // then hides the countdown and submit button, shows the expiry text and locks the code
        // field.
        if (minute == 0 && second == 0) {
            countDownTimer.cancel();
            countDownTimer = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    countDownLayout.setVisibility(View.GONE);
                    otpExpireText.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.GONE);
                    setInputsEnabled(true);
                }
            });
        }
    }
    
    private void showWrongDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TwoFactorAlertDialog);
        builder.setMessage(getResources().getString(R.string.two_factor_wrong)).setTitle(getResources().getString(R.string.alert_alert));
        // The OK button does nothing, so the user stays on this screen with input enabled and can
        // try another code.
        builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });
        Dialog warning = builder.create();
        warning.setCanceledOnTouchOutside(false);
        warning.show();
    }
    
    /**
     * Shown when verifyOtp reads message "2"; OK leaves the screen.
     */
    private void showInvalidDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TwoFactorAlertDialog);
        builder.setMessage(getResources().getString(R.string.two_factor_invalid)).setTitle(getResources().getString(R.string.alert_alert));
        builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                onBackPressed();
            }
        });
        Dialog warning = builder.create();
        warning.setCanceledOnTouchOutside(false);
        warning.show();
    }
    
    /**
     * Shared by checkStatus (message "0") and verifyOtp (message "1"); OK leaves the screen.
     */
    private void showLockDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TwoFactorAlertDialog);
        builder.setMessage(getResources().getString(R.string.two_factor_lock)).setTitle(getResources().getString(R.string.alert_alert));
        builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                onBackPressed();
            }
        });
        Dialog warning = builder.create();
        warning.setCanceledOnTouchOutside(false);
        warning.show();
    }
    
    /**
     * Used only after enabling succeeds; it uses the TwoFactorDialog style instead of the alert
     * style, and OK leaves the screen.
     */
    private void showSuccessDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TwoFactorDialog);
        builder.setMessage(getResources().getString(R.string.two_factor_success)).setTitle(getResources().getString(R.string.success_alert));
        builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                onBackPressed();
            }
        });
        Dialog warning = builder.create();
        warning.setCanceledOnTouchOutside(false);
        warning.show();
    }
    
    /**
     * Only enable and disable have a failure message, chosen by authType; for login the screen
     * closes without a dialog.
     */
    private void showFailDialog()
    {
        if (authType == AccountAction.enable || authType == AccountAction.disable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TwoFactorAlertDialog);
            builder.setMessage(getResources().getString(authType == AccountAction.enable ? R.string.two_factor_enable_fail : R.string.two_factor_disable_fail)).setTitle(
                    getResources().getString(R.string.alert_alert));
            builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    onBackPressed();
                }
            });
            Dialog warning = builder.create();
            warning.setCanceledOnTouchOutside(false);
            warning.show();
        }
        else {
            onBackPressed();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor);
        
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.two_factor_authentication));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);
        
        otpLayout = findViewById(R.id.otpLayout);
        otpLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast requires corner_radius_10 to inflate as a GradientDrawable, otherwise it throws
        // ClassCastException; tinting it sets the white panel and, below, the red button.
        GradientDrawable drawable = (GradientDrawable)otpLayout.getBackground();
        drawable.setColor((Color.WHITE));
        
        otpText = findViewById(R.id.otpText);
        expireTime = findViewById(R.id.expireTime);

        submitButton = findViewById(R.id.submitButton);
        submitButton.setBackgroundResource(R.drawable.corner_radius_10);
        drawable = (GradientDrawable)submitButton.getBackground();
        drawable.setColor((getResources().getColor(R.color.pppeRed)));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Submit proceeds only with exactly six characters, an otpId from a successful
                // status check and, for login, an otp from the intent; otherwise the tap is
                // ignored without feedback.
                if (otpText.getText().toString().length() == 6 && otpId > 0 && (authType != AccountAction.login || otp != null)) {
                    progressBar.setVisibility(View.VISIBLE);
                    setInputsEnabled(true);
                    verifyOtp();
                }
            }
        });
        
        countDownLayout = findViewById(R.id.countDownLayout);
        otpExpireText = findViewById(R.id.otpExpireText);
        progressBar = findViewById(R.id.progressBar);
        
        // The integer "type" extra is matched against the AccountAction ordinals; login also reads
        // its otp, account and password extras, defaulting the last two to empty.
        if (getIntent().getExtras() != null) {
            int type = getIntent().getExtras().getInt("type", -1);
            if (type == AccountAction.enable.ordinal())
                authType = AccountAction.enable;
            else if (type == AccountAction.disable.ordinal())
                authType = AccountAction.disable;
            else if (type == AccountAction.login.ordinal()) {
                authType = AccountAction.login;
                otp = getIntent().getExtras().getString("otp", null);
                account = getIntent().getExtras().getString("account", "");
                password = getIntent().getExtras().getString("password", "");
            }
        }
        // Polling starts only once an action is known; with no action the activity backs out at
        // once.
        if (authType == null)
            onBackPressed();
        else
            checkStatus();
        
        // The receiver is created once here; it is registered in onStart and unregistered in
        // onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }
    
    /**
     * Unregistering here pairs with the registration in onStart, so alerts are received only while
     * the activity is visible.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // A checkStatus retry that runs after this point stops and sets statusStopped instead of
        // sleeping and polling again.
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        boolean restart;
        // Reading and clearing statusStopped under the lock means a stopped poll is restarted
        // exactly once; on the first start it is false, so the poll begun in onCreate is not
        // duplicated.
        synchronized (this) {
            paused = false;
            restart = statusStopped;
            statusStopped = false;
        }
        // Registers the receiver from onCreate for local broadcasts with the "alertMessage"
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
        if (restart)
            checkStatus();
    }
}
