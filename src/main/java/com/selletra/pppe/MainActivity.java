/*
 * Acts as a startup gate that decides whether the user goes straight to MainTabActivity or back to
 * LoginActivity. onCreate restores the stored session from encrypted preferences and reads launch
 * extras. onStart starts a coordinator thread, which starts four workers (device status, device
 * list, groups, version check) and polls their flags for up to about ten seconds. Each worker
 * fills shared maps and sets a tri-state Boolean: null while pending, then true or false. Only
 * when all four report success and no update is required are the collected maps handed to
 * LicenseSession and PowerPanelUtils.
 */
package com.selletra.pppe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.OtpPurpose;
import com.selletra.powerpanellibrary.model.PlanLevel;
import com.selletra.powerpanellibrary.model.ProductModel;
import com.selletra.powerpanellibrary.model.TrialState;
import com.selletra.powerpanellibrary.model.UserProfile;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Opened in onCreate; the coordinator thread in onStart also reads "otp.store" from it.
     */
    SharedPreferences prefs;

    /**
     * Sent with every data request; taken from LicenseSession when it is non-empty, otherwise from
     * the stored "otp.store" value.
     */
    String otpCode;
    /**
     * A missing stored value reads as -1, and the three data loaders skip their requests unless
     * this and the next two fields are all >= 0.
     */
    int accountCode;
    int regionId;
    int packageIndex;
    /**
     * Tri-state results: null means the worker has not finished, true means success and false
     * means failure or skipped. onStart waits until all four are non-null.
     */
    Boolean devicesLoaded = null;
    Boolean statusLoaded = null;
    Boolean groupsLoaded = null;
    /**
     * True when the version check finds a newer version; it must be false to reach the main
     * screen.
     */
    Boolean updateRequired = null;
    /**
     * Set from the launch extra "type" and forwarded to MainTabActivity as "needPurchase".
     */
    boolean needPurchase = false;
    boolean twoFactorEnabled = false;

    /**
     * Keyed by "device_sn"; each value is the whole status object from the server. Both the own
     * and shared status lists write into it.
     */
    Map<String, JSONObject> deviceStatusMap = new HashMap<>();
    /**
     * This map and devicesById index the same UserProfile objects, by serial (held in the display
     * name) and by Id (held in the access level).
     */
    Map<String, UserProfile> devicesBySerial = new HashMap<>();
    Map<Integer, UserProfile> devicesById = new HashMap<>();
    Map<Integer, ProductModel> groupsById = new HashMap<>();
    /**
     * Holds every device Id listed under any group's "devices" or "shared_devices". It is a List,
     * so an Id in two groups appears twice.
     */
    List<Integer> sharedDeviceIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // The same file name and schemes are used in checkVersion and MainApplication, so all
            // of them read and write one store.
            prefs = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            TrialState.setTrialExpiry(prefs.getString("version.store", null));
            TrialState.setServerTime(prefs.getLong("check.time.store", 0));
            TrialState.setTrialStart(prefs.getString("language.store", null));
            // With no stored value TrialState is marked expired, because the default passed here
            // is true.
            TrialState.setExpired(prefs.getBoolean("temp.setting.store", true));

            LicenseSession.setAccountId(prefs.getString("account.store", null));
            // If an exception is thrown before this read, accountCode keeps its Java default of 0
            // rather than -1.
            accountCode = prefs.getInt("acode.store", -1);
            regionId = prefs.getInt("region.id.store", -1);
            packageIndex = prefs.getInt("package.store", -1);
            twoFactorEnabled = prefs.getBoolean("two.factor.store", false);
            LicenseSession.setTopic(prefs.getString("topic.store", ""));

            // The topic defaults to an empty string, so this check prevents a subscribe call with
            // an empty topic.
            if (!LicenseSession.getTopic().isEmpty())
                FirebaseMessaging.getInstance().subscribeToTopic(LicenseSession.getTopic());
		} catch (Exception e) {
			e.getStackTrace();
        }

        // Must run after TrialState.setTrialStart above, because applyLocale reads the restored
        // value.
        applyLocale();
        saveAppVersion();
        PowerPanelUtils.installSecurityProvider(this);

        // Static hooks telling the shared alert receiver which activities to open.
        PowerPanelUtils.AlertReceiver.signInActivity = MainActivity.class;
        PowerPanelUtils.AlertReceiver.alertActivity = PlanSettingActivity.class;

        // getCallingActivity is null unless the activity was started for a result, so extras are
        // read only on a plain launch.
        if (getCallingActivity() == null && getIntent().getExtras() != null) {
            try {
                // "type" arrives as a string. A non-numeric value throws NumberFormatException,
                // which is caught below and leaves needPurchase false. The default "-1" never
                // matches, because enum ordinals start at 0.
                needPurchase = Integer.parseInt(getIntent().getExtras().getString("type", "-1")) == OtpPurpose.purchase.ordinal();

                if (Integer.parseInt(getIntent().getExtras().getString("type", "-1")) == OtpPurpose.authOtp.ordinal()) {
                    // For an authOtp launch, the "authOtp" extra carries an email that is placed
                    // in LicenseSession.
                    String email = getIntent().getExtras().getString("authOtp", null);

                    if (email != null)
                        LicenseSession.setEmail(email);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs off the main thread because it sleeps while it waits for network results.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The in-memory OTP from LicenseSession takes priority over the stored one.
                otpCode = LicenseSession.getOtpCode().isEmpty() ? prefs.getString("otp.store", null) : LicenseSession.getOtpCode();

                // Reset before the workers start, so results left from an earlier onStart cannot
                // satisfy the wait below.
                devicesLoaded = null;
                statusLoaded = null;
                groupsLoaded = null;
                updateRequired = null;

                // Each loader starts its own thread and returns at once, so the four requests run
                // concurrently and read the otpCode set above.
                loadDeviceStatus();
                loadDevices();
                loadGroups();
                checkVersion();

                // Wait up to ten seconds for all background requests to report back
                for (int i = 0; i < 10; i++) {
                    // The flags are checked before each sleep. If every result is already in, the
                    // loop exits at i = 0 without sleeping; otherwise it sleeps at most ten times,
                    // one second each.
                    if (devicesLoaded != null && statusLoaded != null && groupsLoaded != null
                            && updateRequired != null) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.getStackTrace();
                    }
                }

                Intent intent = new Intent();

                // The null checks come first so that unboxing a pending Boolean cannot throw. For
                // example, if groupsLoaded is still null after the ten tries, the else branch
                // opens LoginActivity.
                if (devicesLoaded != null && statusLoaded != null && groupsLoaded != null
                        && updateRequired != null && devicesLoaded && statusLoaded && groupsLoaded && !updateRequired) {
                    // An out-of-range stored index skips only the plan-level save; startup still
                    // continues to the main screen.
                    if (PlanLevel.values().length > packageIndex && packageIndex >= 0)
                        LicenseSession.savePackageType(PlanLevel.values()[packageIndex], MainActivity.this, true);

                    LicenseSession.saveRegionId(regionId, MainActivity.this, true);
                    LicenseSession.saveActivationCode(accountCode, MainActivity.this, true);
                    LicenseSession.saveOtpCode(otpCode, MainActivity.this);
                    LicenseSession.setProductsByName(devicesBySerial);
                    LicenseSession.setProductsById(devicesById);
                    LicenseSession.setProductModels(groupsById);
                    LicenseSession.setRegionIds(sharedDeviceIds);
                    LicenseSession.saveTwoFactorEnabled(twoFactorEnabled, MainActivity.this, false);

                    // loadAccountInfo starts its own thread and does not delay the intent; it
                    // reads the OTP just saved on the line with saveOtpCode.
                    PowerPanelUtils.applyDeviceStatusMap(deviceStatusMap);
                    loadAccountInfo(MainActivity.this);
                    intent.setClass(getApplicationContext(), MainTabActivity.class);
                    intent.putExtra("needPurchase", needPurchase);
                } else {
                    intent.setClass(getApplicationContext(), LoginActivity.class);
                    // A version check that never reported (null) is passed as false.
                    intent.putExtra("needUpdate", updateRequired == null ? false : updateRequired);
                }

                startActivity(intent);
            }
        }).start();
    }

    /**
     * Sends request 4 with the OTP code and expects a JSON array. Only entries with DeviceType 0
     * and non-null DeviceName, DeviceSN and Id become UserProfile objects, with the name in the
     * email field, the serial in the display name and the Id in the access level.
     */
    private void loadDevices() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (otpCode != null && accountCode >= 0 && regionId >= 0 && packageIndex >= 0 && !LicenseSession.getAccountId().isEmpty()) {
                    ApiClient apiClient = new ApiClient(getApplicationContext());
                    List<String> args = new ArrayList<>();
                    args.add(otpCode);
                    String result = apiClient.requestApi(4, args);

                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        // Set as soon as the response parses as an array, even an empty one. If a
                        // later entry throws, the flag stays true and the entries parsed before it
                        // are kept.
                        devicesLoaded = true;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            if (!jsonObject.isNull("DeviceType") && jsonObject.getInt("DeviceType") == 0
                                    && !jsonObject.isNull("DeviceName") && !jsonObject.isNull("DeviceSN") && !jsonObject.isNull("Id")) {
                                UserProfile device = new UserProfile();

                                device.setEmail(jsonObject.getString("DeviceName"));
                                device.setDisplayName(jsonObject.getString("DeviceSN"));
                                device.setAccessLevel(jsonObject.getInt("Id"));

                                if (!jsonObject.isNull("Model"))
                                    device.setAddress(jsonObject.getString("Model"));

                                if (!jsonObject.isNull("is_shared"))
                                    device.setSubscribed(jsonObject.getBoolean("is_shared"));

                                devicesBySerial.put(device.getDisplayName(), device);
                                devicesById.put(device.getAccessLevel(), device);
                            }
                        }
                    } catch (Exception e) {
					}
				}

                // The flag is overwritten only if still null, so a true set above survives. A
                // failed guard or an unparseable response ends as false.
                if (devicesLoaded == null)
                    devicesLoaded = false;
            }
        }).start();
    }

    /**
     * Sends request 10 with no arguments. updateAvailable stays false unless the response has
     * result true and a "msg.version", which TrialState.isAfter compares.
     */
    private void checkVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient apiClient = new ApiClient(getApplicationContext());
                String result = apiClient.requestApi(10, new ArrayList<>());
                boolean updateAvailable = false;

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (!jsonObject.isNull("result") && jsonObject.getBoolean("result")
                            && !jsonObject.isNull("msg")) {
                        JSONObject msgObject = jsonObject.getJSONObject("msg");

                        if (!msgObject.isNull("version")) {
                            String version = msgObject.getString("version");
                            updateAvailable = TrialState.isAfter(version);
                            // The device clock is recorded here, not a server time. It is stored
                            // under "check.time.store", which VersionCheckTask uses for its
                            // 24-hour skip.
                            long time = new Date().getTime();

                            TrialState.setServerTime(time);
                            TrialState.setTrialExpiry(version);

                            SharedPreferences.Editor editor = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                                    getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit();

                            editor.putString("version.store", version);
                            editor.putLong("check.time.store", time);
                            editor.apply();
                        }
                    }
                } catch (Exception e) {
				}

                // The assignment sits after the try, so a parse failure still reports false rather
                // than leaving the flag null.
                updateRequired = updateAvailable;
            }
        }).start();
    }

    private void loadAccountInfo(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skipped when there is no OTP. The raw response of request 35 is passed unchanged
                // to PowerPanelUtils.parseCardInfo.
                if (LicenseSession.getOtpCode().isEmpty())
                    return;

                ApiClient apiClient = new ApiClient(context);
                List<String> args = new ArrayList<>();
                args.add(LicenseSession.getOtpCode());
                PowerPanelUtils.parseCardInfo(apiClient.requestApi(35, args));
            }
        }).start();
    }

    /**
     * Sends request 23. "msg.body" is a JSON array encoded as a string and is parsed a second
     * time. Groups need Id, gName and TimeZone. sharedDeviceIds is cleared before the refill, but
     * groupsById is not cleared.
     */
    private void loadGroups() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (otpCode != null && accountCode >= 0 && regionId >= 0 && packageIndex >= 0 &&
                        !LicenseSession.getAccountId().isEmpty()) {
                    ApiClient apiClient = new ApiClient(getApplicationContext());
                    List<String> args = new ArrayList<>();
                    args.add(otpCode);
                    String result = apiClient.requestApi(23, args);

                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (!jsonObject.isNull("result") && !jsonObject.isNull("msg")) {
                            // Taken from "result" before the body is parsed, so a false result
                            // still reports false while the body is parsed anyway.
                            groupsLoaded = jsonObject.getBoolean("result");
                            JSONObject msgObject = jsonObject.getJSONObject("msg");

                            if (!msgObject.isNull("body")) {
                                JSONArray jsonArray = new JSONArray(msgObject.getString("body"));
                                sharedDeviceIds.clear();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObject = jsonArray.getJSONObject(i);

                                    if (!jObject.isNull("Id") && !jObject.isNull("gName")
                                            && !jObject.isNull("TimeZone")) {
                                        ProductModel group = new ProductModel();
                                        group.setGroupId(jObject.getInt("Id"));
                                        group.setName(jObject.getString("gName"));
                                        // TimeZone is stored as a float.
                                        group.setTimeZone((float) jObject.getDouble("TimeZone"));

                                        if (!jObject.isNull("devices")) {
                                            try {
                                                // Both Id lists are string-encoded arrays, and each
                                                // has its own catch, so a malformed list drops only
                                                // that list for this group.
                                                JSONArray deviceArray =
                                                        new JSONArray(jObject.getString("devices"));

                                                for (int j = 0; j < deviceArray.length(); j++) {
                                                    try {
                                                        // Each element is read as a string and parsed, so a
                                                        // non-numeric Id is skipped on its own. For example,
                                                        // devices ["12","x","7"] adds 12 and 7.
                                                        int id = Integer.parseInt(deviceArray.getString(j));
                                                        group.getDeviceIds().add(id);
                                                        sharedDeviceIds.add(id);
                                                    } catch (NumberFormatException e) {
                                                        e.getStackTrace();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.getStackTrace();
                                            }
                                        }

                                        // Shared members count as grouped too, as in
                                        // GroupFetchTask.
                                        if (!jObject.isNull("shared_devices")) {
                                            try {
                                                JSONArray deviceArray =
                                                        new JSONArray(jObject.getString("shared_devices"));

                                                for (int j = 0; j < deviceArray.length(); j++) {
                                                    try {
                                                        int id = Integer.parseInt(deviceArray.getString(j));
                                                        group.getDeviceIds().add(id);
                                                        sharedDeviceIds.add(id);
                                                    } catch (NumberFormatException e) {
                                                        e.getStackTrace();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.getStackTrace();
                                            }
                                        }

                                        groupsById.put(group.getGroupId(), group);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
					}
				}

                if (groupsLoaded == null)
                    groupsLoaded = false;
            }
        }).start();
    }

    /**
     * Sends request 11 with the account id and then the OTP code. statusLoaded is set from
     * "result" only when "msg.device_status" exists, so a response without it ends as false below.
     */
    private void loadDeviceStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (otpCode != null && accountCode >= 0 && regionId >= 0 && packageIndex >= 0 && !LicenseSession.getAccountId().isEmpty()) {
                    ApiClient apiClient = new ApiClient(getApplicationContext());
                    List<String> args = new ArrayList<>();
                    args.add(LicenseSession.getAccountId());
                    args.add(otpCode);

                    String result = apiClient.requestApi(11, args);

                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (!jsonObject.isNull("result") && !jsonObject.isNull("msg")) {
                            JSONObject msgObject = jsonObject.getJSONObject("msg");

                            if (!msgObject.isNull("device_status")) {
                                statusLoaded = jsonObject.getBoolean("result");

                                try {
                                    JSONArray jsonArray = new JSONArray(msgObject.getString("device_status"));

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jObject = jsonArray.getJSONObject(i);

                                        if (!jObject.isNull("device_sn") && !jObject.isNull("device_status"))
                                            deviceStatusMap.put(jObject.getString("device_sn"), jObject);
                                    }
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }

                            // The shared list is parsed after the own list, so a serial present in
                            // both keeps its shared status object.
                            if (!msgObject.isNull("shared_devices")) {
                                try {
                                    JSONArray jsonArray = new JSONArray(msgObject.getString("shared_devices"));

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jObject = jsonArray.getJSONObject(i);

                                        if (!jObject.isNull("device_sn") && !jObject.isNull("device_status"))
                                            deviceStatusMap.put(jObject.getString("device_sn"), jObject);
                                    }
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
					}
				}

                if (statusLoaded == null)
                    statusLoaded = false;
            }
        }).start();
    }

    /**
     * The stored TrialState.getTrialStart value is used as a key into PowerPanelUtils.locales. It
     * sets both the JVM default locale and this activity's resource configuration. An unknown key
     * gives a null locale; Locale.setDefault then throws, the exception is caught and nothing
     * changes.
     */
    private void applyLocale() {
        try {
            if (!TrialState.getTrialStart().isEmpty()) {
                Locale locale = PowerPanelUtils.locales.get(TrialState.getTrialStart());

                Locale.setDefault(locale);

                Configuration config = new Configuration();
                config.locale = locale;

				getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
		}
    }

    /**
     * Reads this package's versionName and hands it to TrialState.setLastToken. A
     * NameNotFoundException leaves that value unset.
     */
    private void saveAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TrialState.setLastToken(version);

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
        }
    }
}
