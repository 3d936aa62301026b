/*
 * On process start it sets up the shared API client and lookup tables, and fetches the server list
 * only when no remote names are loaded. A lifecycle callback counts started minus stopped
 * activities. The first start while PowerPanelUtils.ready is false brings up foreground work: it
 * clears a stored language that no longer matches the system locale, runs a throttled version
 * check and starts periodic timers. When the count falls to zero, the timers stop in reverse order
 * and ready resets. The version check broadcasts an in-app "alertMessage" when a newer version
 * exists.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.TrialState;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ApiClient.initSharedClient(getApplicationContext());

        PowerPanelUtils.loadEventTypes();
        PowerPanelUtils.loadLocales();
        PowerPanelUtils.loadLanguages();

        if (PowerPanelUtils.remoteNames.isEmpty()) {
            PowerPanelUtils.fetchServerList(getApplicationContext());
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts activities started minus stopped. Moving from activity A to B starts B (count
            // 2) before A stops (count 1), so the count never reaches zero and the timers keep
            // running.
            private int activityCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                // The ready flag keeps later starts, such as a count going from 1 to 2, from
                // starting the timers again.
                if (!PowerPanelUtils.ready) {
                    PowerPanelUtils.ready = true;

                    // A stored language that no longer matches the system locale is cleared in
                    // memory and removed from "language.store", so MainActivity.applyLocale will
                    // not override the system choice.
                    if (!TrialState.getTrialStart().isEmpty() && !PowerPanelUtils.isLocaleMatch(getResources().getConfiguration().locale, TrialState.getTrialStart())) {
                        TrialState.setTrialStart("");

                        try {
                            SharedPreferences prefs = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                                    getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("language.store");
                            editor.apply();
						} catch (Exception e) {
							e.getStackTrace();
                        }
                    }

                    new Thread(new VersionCheckTask()).start();
                    PowerPanelUtils.startSharedDeviceTimer(getApplicationContext());
                    PowerPanelUtils.startDeviceStatusTimer(getApplicationContext());
                    PowerPanelUtils.startDeviceInfoTimer(getApplicationContext());
                    PowerPanelUtils.startLevelTimer(getApplicationContext());
                    PowerPanelUtils.startModuleTimer(getApplicationContext());
                    PowerPanelUtils.startExpiryAlertTimer(getApplicationContext());
                    PowerPanelUtils.startAccountTimer(getApplicationContext());

                    // With device status enabled, the same call is sent with true on entering the
                    // foreground and with false on leaving it.
                    if (PowerPanelUtils.deviceStatusEnabled)
                        PowerPanelUtils.sendDefaultProductRequest(getApplicationContext(), true);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                // A check of <= 0 instead of == 0 also catches a count pushed below zero.
                if (activityCount <= 0) {
                    PowerPanelUtils.ready = false;

                    if (PowerPanelUtils.deviceStatusEnabled)
                        PowerPanelUtils.sendDefaultProductRequest(getApplicationContext(), false);

                    // The timers stop in the reverse of the order they were started.
                    PowerPanelUtils.stopAccountTimer();
                    PowerPanelUtils.stopExpiryAlertTimer();
                    PowerPanelUtils.stopModuleTimer();
                    PowerPanelUtils.stopLevelTimer();
                    PowerPanelUtils.stopDeviceInfoTimer();
                    PowerPanelUtils.stopDeviceStatusTimer();
                    PowerPanelUtils.stopSharedDeviceTimer();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Runs on its own thread, started on the first foreground start. It mirrors
     * MainActivity.checkVersion, but it alerts by broadcast instead of setting a flag.
     */
    private class VersionCheckTask implements Runnable {

        @Override
        public void run() {
            // Skip the check if one was done within the last 24 hours
            if (TrialState.getServerTime() != null &&
                    new Date().getTime() - TrialState.getServerTime() < 86400000L) {
                // The last check time comes from "check.time.store". For example, a check three
                // hours earlier gives 10,800,000 ms, which is under the limit, so the task
                // returns.
                return;
            }

            ApiClient apiClient = new ApiClient(getApplicationContext());
            String result = apiClient.requestApi(10, new ArrayList<>());

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.isNull("result") && jsonObject.getBoolean("result")
                        && !jsonObject.isNull("msg")) {
                    JSONObject msgObject = jsonObject.getJSONObject("msg");
                    if (!msgObject.isNull("version")) {

                        String version = msgObject.getString("version");
                        boolean updateAvailable = TrialState.isAfter(version);
                        long time = new Date().getTime();

                        TrialState.setServerTime(time);
                        // The version and time are persisted under the same keys that MainActivity
                        // restores in onCreate.
                        TrialState.setTrialExpiry(version);

                        SharedPreferences prefs = EncryptedSharedPreferences.create("com.selletra.pppe",
                                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString("version.store", version);
                        editor.putLong("check.time.store", time);
                        editor.apply();

                        if (updateAvailable) {
                            // LocalBroadcastManager delivers only to receivers registered in this
                            // app process.
                            Intent intent = new Intent("alertMessage");
                            intent.putExtra("alertType", 0);
                            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception e) {
			}
        }
    }
}
