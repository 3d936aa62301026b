/*
 * Sends the library's HTTP requests to an account service, an IoT service and a device URL, and
 * starts a re-login when the server rejects the session. A caller creates an instance and calls
 * requestApi with an integer request type and a list of string parameters. requestApi starts a
 * RequestTask thread, which picks an OkHttpClient, builds the URL and body for that type, runs the
 * call and stores the reply body in the instance's result field. requestApi checks that field
 * every 200 ms until it is set or the timeout runs out. Instances built with the one-argument
 * constructor depend on the static client from initSharedClient, so that method must run first. A
 * 401 reply starts a static Timer task that logs in again from stored credentials or, if that
 * fails, clears the session OTP and broadcasts an alert; the timer and its flag are static and
 * shared by every instance.
 */
package com.selletra.powerpanellibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LoginProvider;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Keeps per-request state in instance fields and re-login state in static fields. Nothing ever
 * resets result once the worker sets it, so each request needs a fresh instance, as startPolling
 * does for its login calls.
 */
public class ApiClient {

    /**
     * Content type for every JSON body built in RequestTask; its UTF-8 charset decides how OkHttp
     * encodes the concatenated strings into bytes.
     */
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    /**
     * Used only by the Wi-Fi configuration request (type 15), whose body is the caller's text sent
     * unchanged.
     */
    public static final MediaType htmlMediaType = MediaType.get("text/html; charset=utf-8");
    /**
     * Client for instances built with the one-argument constructor. It stays null until
     * initSharedClient runs, and a request made through a null client throws inside RequestTask,
     * which leaves result null.
     */
    private static OkHttpClient sharedClient;
    /**
     * Timer that runs the re-login task. It is static, so a 401 on any instance shares one timer,
     * and cancelPolling sets it back to null.
     */
    private static Timer pollTimer;
    /**
     * Reply body text, written by the worker thread and read by the wait loop in requestApi. Null
     * means no answer yet; on timeout requestApi replaces it with a fallback JSON string.
     */
    private String result;
    /**
     * Milliseconds that requestApi waits; with the two-argument constructor it is also the OkHttp
     * read timeout. The default of 10000 gives 50 checks of 200 ms each.
     */
    private int timeoutMs = 10 * 1000;
    private Context context = null;
    /**
     * Thread running the RequestTask of the last requestApi call. It is started but never joined
     * or interrupted, so it may outlive the wait in requestApi.
     */
    private Thread worker;
    /**
     * Set only by the two-argument constructor; when it is non-null, RequestTask uses it instead
     * of sharedClient.
     */
    private OkHttpClient timeoutClient;
    /**
     * Request, body and response of the last call, overwritten by whichever case runs. After the
     * switch, response is read to fill result.
     */
    private Response response;
    RequestBody requestBody;
    private Request request;
    /**
     * True while a re-login timer is scheduled. startPolling checks it, so further 401 replies do
     * not schedule a second timer, including a 401 to the re-login request itself.
     */
    private static boolean polling = false;


    /**
     * Leaves timeoutClient null, so requests go through sharedClient and requestApi waits the
     * default 10000 ms.
     */
    public ApiClient(Context ctx) {
        context = ctx;
    }

    /**
     * Builds a private pinned client whose read timeout is the given number of milliseconds, and
     * uses the same value for the wait in requestApi. For example, 3000 gives a 3-second read
     * timeout and 15 checks of 200 ms.
     */
    public ApiClient(Context ctx, int timeout) {
        timeoutMs = timeout;
        context = ctx;

        // Pins the host from getCertDomain to the pin from getSslPin. OkHttp then fails
        // connections to that host whose certificate chain does not match the pin.
        CertificatePinner pinner = new CertificatePinner.Builder()
                .add(PowerPanelUtils.getCertDomain(context), PowerPanelUtils.getSslPin(context))
                .build();
        // Connection setup is capped at 1 second whatever the timeout argument is; only the read
        // timeout follows timeoutMs.
        timeoutClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .certificatePinner(pinner)
                .build();
    }

    /**
     * Builds the static client used by one-argument instances, with the same pinning and fixed
     * timeouts: 1 s to connect and 10 s to read. It must run before such instances send requests.
     * Calling it again replaces the client for later requests only.
     */
    public static void initSharedClient(Context ctx) {

        CertificatePinner pinner = new CertificatePinner.Builder()
                .add(PowerPanelUtils.getCertDomain(ctx), PowerPanelUtils.getSslPin(ctx))
                .build();
        sharedClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                .certificatePinner(pinner)
                .build();
    }

    /**
     * Package-level entry to cancelPolling, called from the re-login task after a successful
     * login.
     */
    static void stopPollingTask() {
        cancelPolling();
    }

    /**
     * Stops polling and, if a session was active, clears it and broadcasts an alert.
     */
    private static void notifyAlert(Context context) {

        // Cancels the timer first, so a failed re-login is not repeated on the next 10-second
        // tick.
        cancelPolling();

        // An empty OTP means the session was already cleared, so the alert is not sent again.
        // isEmpty is called directly on the value, so getOtpCode must not return null here.
        if (!LicenseSession.getOtpCode().isEmpty()) {

            // The stored OTP is cleared before the broadcast goes out, so receivers already see a
            // session without an OTP.
            LicenseSession.saveOtpCode(null, context);
            // Local broadcast with action alertMessage and integer extra alertType set to 2. Only
            // receivers registered through LocalBroadcastManager in this process get it.
            Intent intent = new Intent("alertMessage");
            intent.putExtra("alertType", 2);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Periodically tries to log in again after the session was rejected.
     */
    private static void startPolling(Context context) {

        // Keeps one timer at a time: the flag is set here and reset only by cancelPolling.
        if (!polling) {
            polling = true;

            // A new Timer is created for each polling run, because a cancelled java.util.Timer
            // cannot be scheduled again.
            pollTimer = new Timer();
            // Runs the task at once and then every 10000 ms. Both outcomes at the end of run call
            // cancelPolling, so a tick that gets that far ends the schedule and the timer does not
            // fire again.
            pollTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // Becomes true only when a login reply parses as JSON and has a non-null
                    // OtpKey.
                    boolean accountLoginSuccess = false;
                    // Password login is tried when both the stored account id and the stored
                    // password are non-empty; otherwise the stored third-party login data is used.
                    if (!LicenseSession.getAccountId().isEmpty() && !LicenseSession.getPassword().isEmpty()) {

                        // One-argument instance, so this call goes through sharedClient and blocks
                        // the timer thread for up to 10 s.
                        ApiClient client = new ApiClient(context);
                        List<String> params = new ArrayList<>();
                        params.add(LicenseSession.getAccountId());
                        params.add(LicenseSession.getPassword());

                        // Type 6 posts the account and password to the LoginAccount endpoint. On
                        // timeout or any failure, requestApi returns {"result":false}, which has
                        // no OtpKey and so counts as a failed login.
                        String res = client.requestApi(6, params);
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            if (!jsonObject.isNull("OtpKey")) {
                                try {
                                    // A failure to save the OTP is ignored, and the login still
                                    // counts as a success.
                                    LicenseSession.saveOtpCode(jsonObject.getString("OtpKey"), context);
                                } catch (Exception ignored) {}
                                accountLoginSuccess = true;
                            }
                        } catch (Exception ignored) {}
                    } else {

                        // get platform information
                        LoginProvider provider = null;
                        // These stay null when the encrypted preferences cannot be opened or hold
                        // no entry; in that case no third-party login is tried.
                        String userName = null;
                        String platformId = null;
                        try {
                            // Opens encrypted shared preferences with a master key from the
                            // Android keystore. Keys are encrypted with AES256-SIV and values with
                            // AES256-GCM, so the file name and schemes must match those used
                            // wherever these entries are written.
                            SharedPreferences securePreferences = EncryptedSharedPreferences.create(
                                    "com.selletra.pppe",
                                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                                    context,
                                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                            );

                            platformId = securePreferences.getString("pid.store", null);
                            userName = securePreferences.getString("email.store", null);
                            // A stored value of -1 (also the default when nothing is stored)
                            // matches no ordinal below, so provider stays null.
                            int providerId = securePreferences.getInt("platform.store", -1);
                            // Maps the stored integer back to a LoginProvider by ordinal.
                            // Reordering the enum constants would change which stored number maps
                            // to which provider.
                            if (providerId == LoginProvider.apple.ordinal()) {
                                provider = LoginProvider.apple;
                            } else if (providerId == LoginProvider.google.ordinal()) {
                                provider = LoginProvider.google;
                            } else if (providerId == LoginProvider.facebook.ordinal()) {
                                provider = LoginProvider.facebook;
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        // The type 80 request needs all three values. If any is missing, no
                        // request is sent and the tick counts as a failure.
                        if (platformId != null && (userName != null && provider != null)) {
                            ApiClient client = new ApiClient(context);
                            List<String> params = new ArrayList<>();
                            params.add(userName);
                            // Order matches what case 80 reads: email, then the provider ordinal
                            // as text, then the platform id.
                            params.add(Integer.toString(provider.ordinal()));
                            params.add(platformId);

                            // Type 80 is the third-party login whose body adds PassOTP true.
                            String res = client.requestApi(80, params);
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                if (!jsonObject.isNull("OtpKey")) {
                                    try {
                                        LicenseSession.saveOtpCode(jsonObject.getString("OtpKey"), context);
                                    } catch (Exception ignored) {}
                                    accountLoginSuccess = true;
                                }
                            } catch (Exception ignored) {}
                        }
                    }

                    // Both branches end polling: success stops the timer and reloads the default
                    // product; failure clears the session OTP and broadcasts the alert.
                    if (accountLoginSuccess) {

                        stopPollingTask();

                        // Runs after the timer is cancelled, with the OTP just saved in
                        // LicenseSession.
                        PowerPanelUtils.sendDefaultProductRequest(context,true);
                    } else {
                        notifyAlert(context);
                    }
                }
            }, 0, 10 * 1000);
        }
    }

    /**
     * Resets the polling flag only when a timer exists. startPolling creates the timer right after
     * setting the flag, so the two stay in step.
     */
    private static void cancelPolling() {

        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
            polling = false;
        }
    }

    /**
     * Escapes a string for use between JSON quotes: it quotes the value with JSONObject.quote and
     * then drops the outer quote marks. For example, the input a"b is quoted to "a\"b" and trimmed
     * to a\"b. A null input returns the text null, so a field written as "..." receives the
     * four-letter string null, not a JSON null.
     */
    private static String jsonText(String value) {
        if (value == null) {
            return "null";
        }
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Runs the request on a worker thread and waits up to the timeout for its result.
     */
    public String requestApi(int type, List<String> params) {

        // The network call runs on a new thread, but this method still blocks its caller for up to
        // timeoutMs. Calling it from the UI thread therefore stalls that thread.
        worker = new Thread(new RequestTask(type, params));
        worker.start();

        // Number of 200 ms checks. 10000 ms gives 50 and 300 ms gives 1. Anything under 200 ms
        // gives 0, which is raised to 1 below so that at least one check happens.
        int waitCount = timeoutMs/200;
        if ((waitCount) <= 0) {
            waitCount = 1;
        }

        // Returns at the first check that finds result set, so a reply is picked up at most about
        // 200 ms after it arrives. The worker is not stopped when the loop ends and may still set
        // result afterwards.
        for (int i=0; i<waitCount;i++) {
            if (result != null) {
                break;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.getStackTrace();
            }
        }

        // Each of these leaves result null and ends here with {"result":false}: a timeout, an
        // early return for too few params, or any exception in the worker. Callers cannot tell
        // these cases apart from a server that replies with that same text.
        if (result == null) {
            result = "{\"result\":false}";
        }
        return result;
    }

    /**
     * Runnable that makes one request on the worker thread and writes the reply body into the
     * enclosing instance's result. It reads the enclosing context, the clients and the
     * LicenseSession values when it runs, not when it is created.
     */
    private class RequestTask implements Runnable {

        /**
         * Request type that selects a case below, and the caller's positional arguments. Most
         * cases check the list size they need before reading from it.
         */
        private int type;
        private List<String> params;

        private RequestTask(int type, List<String> params) {
            this.type = type;
            this.params = params;
        }

        @Override
        public void run() {

            try {
                OkHttpClient client;
                // The pinned client from the two-argument constructor takes priority; otherwise
                // the static client from initSharedClient is used, which must already exist.
                if (timeoutClient != null) {

                    client = timeoutClient;
                } else {
                    client = sharedClient;
                }

                // Each case builds a URL and body, sets request and response, and breaks; a case
                // that finds too few params returns before result is set. Values passed through
                // jsonText are escaped. Other params and session values go in as raw JSON text, so
                // callers must pass them already in valid form: numbers, true or false, array
                // contents, or fragments.
                switch (type) {
                    case 0: { // signup new cloud account

                        // Needs 8 params in this order: first name, last name, account, password,
                        // occupation, country, device list and marketing flag.
                        if (params.size() < 8)
                            return;

                        String registerDevice = "";
                        // Device names arrive as one string separated by a comma and a space. For
                        // example, "A, B" becomes "A","B"; empty pieces are skipped, so an empty
                        // string gives an empty Device array.
                        String[] deviceArray = params.get(6).split(", ");
                        for (String device : deviceArray) {
                            if (!device.isEmpty()) {

                                if (registerDevice.isEmpty()) {
                                    registerDevice += "\"" + jsonText(device) + "\"";
                                } else {
                                    registerDevice += ",\"" + jsonText(device) + "\"";
                                }
                            }
                        }

                        String vertical = "";
                        // CompanyId is added only when isPowerMasterBuild is true. Its trailing
                        // comma lets it sit directly before the Device field.
                        if (PowerPanelUtils.isPowerMasterBuild(context)) {
                            vertical = "\"CompanyId\":1,";
                        }
                        // The password goes through signRequest with false rather than being sent
                        // as typed, and params.get(7) is inserted raw, so it must be JSON true or
                        // false. Code is hmacSha512Hex of the current epoch seconds as text, with
                        // a constant string as the second argument; for example, 5500 ms since the
                        // epoch gives the text 5.
                        String content = "{\"Account\":\"" + jsonText(params.get(2)) + "\",\"Password\":\"" + PowerPanelUtils.signRequest(params.get(3), false) + "\",\"FirstName\":\"" + jsonText(params.get(0)) + "\",\"LastName\":\"" + jsonText(params.get(1)) +
                                "\",\"Occupation\":\"" + jsonText(params.get(4)) + "\",\"Country\":\"" + jsonText(params.get(5)) + "\",\"IsMarketingMail\":" + params.get(7) + ",\"RegisterSys\":1,\"RegisterType\":1," + vertical +
                                "\"Device\":[" + registerDevice + "],\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") +"\"}";
                        String url = PowerPanelUtils.getApiUrl(context) + "Personal/api/Service/RegisterAccount";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 1: { // send reset password email

                        // Needs only the account, which is escaped; the body carries the same
                        // epoch-based Code as signup.
                        if (params.size() < 1)
                            return;

                        String content = "{\"account\":\"" + jsonText(params.get(0)) + "\",\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") +"\"}";
                        String url = PowerPanelUtils.getApiUrl(context) + "Personal/api/Service/SendResetEmail";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 2: // account login with device info
                    case 6: { // alert account login

                        // Types 2 and 6 share this body and differ only in the URL chosen below.
                        // Both need two params: account, then password.
                        if (params.size() < 2)
                            return;

                        String device_uuid = "";
                        String device_model = "";
                        String os_version = "";
                        // Device details are optional: if reading ANDROID_ID or the build info
                        // throws, the empty strings stay and the login is still sent.
                        try {
                            device_uuid = Settings.Secure.getString(
                                    context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            device_model = Build.MODEL;
                            os_version = Build.VERSION.RELEASE;
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        // signRequest gets true unless isPowerMasterBuild is true. The account
                        // appears three times: at the top level, in AddDeviceParam.Account and in
                        // CreateUser. DeviceId is the fixed text 0000, and several device fields
                        // are sent empty.
                        String content = "{\"Account\":\"" + jsonText(params.get(0)) + "\",\"Password\":\"" + PowerPanelUtils.signRequest(params.get(1), !PowerPanelUtils.isPowerMasterBuild(context)) + "\",\"IP\":\"\",\"LoginType\":0,\"AddDeviceParam\":{\"Account\":\""
                                + jsonText(params.get(0)) + "\",\"UniqueId\":\"" + jsonText(device_uuid) + "\",\"DeviceType\":1,\"DeviceName\":\"\",\"Model\":\"" + jsonText(device_model) + "\",\"DeviceSn\":\"" + "" + "\",\"DeviceOS\":\"Android\",\"OSVersion\":\""
                                + jsonText(os_version) + "\",\"Region\":\"" + "" + "\",\"DeviceId\":\"0000\",\"TopicId\":\"" + "" + "\",\"CreateUser\":\"" + jsonText(params.get(0)) + "\"}}";

                        String url = "";
                        // Only types 2 and 6 reach this branch, so url is always set before use.
                        if (type == 2)
                            url = PowerPanelUtils.getApiUrl(context) + "LoginAccountWithDeviceInfo";
                        else if (type == 6)
                            url = PowerPanelUtils.getApiUrl(context) + "LoginAccount";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 3: { // account logout

                        if (params.size() < 1)
                            return;

                        // The OTP to log out comes from the caller, not from LicenseSession, and
                        // LoginType here is 1, whereas the login body uses 0.
                        String content = "{\"otp\":\"" + jsonText(params.get(0)) + "\",\"LoginType\":1}";
                        String url = PowerPanelUtils.getApiUrl(context) + "Personal/api/Service/LogoutAccount";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 4: { // read device info by account

                        // Uses the session OTP when the caller gives no param. The body is a bare
                        // JSON string such as "abc" rather than an object.
                        String otpCode = params.size() > 0 ? params.get(0) : LicenseSession.getOtpCode();
                        String content = "\"" + jsonText(otpCode) + "\"";
                        String url = PowerPanelUtils.getApiUrl(context) + "Personal/api/Service/ReadDeviceInforByAccount";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 5: { // get country list

                        String url = PowerPanelUtils.getApiUrl(context) + "Personal/api/Service/ReadWebsiteCountryList";

                        // The builder gets no method call, so OkHttp sends a GET with no body.
                        request = new Request.Builder().url(url).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 7: { // device command: activate

                        // command is the same text as content except for the digest. The digest is
                        // hmacSha512Hex over command, with the current epoch seconds as the second
                        // argument, and it is appended directly to the OTP value in content. Any
                        // change to one string must be made to the other the same way.
                        String command = "{\"command\":{\"cmd\":\"appactive\"}, \"otp\":\"" + LicenseSession.getOtpCode() + "\", \"sn\":\"" + LicenseSession.getDefaultProduct().getDisplayName() + "\"}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        // The session OTP and the product display name are inserted without
                        // jsonText. getDefaultProduct must return a product here, or the call
                        // throws and result stays null.
                        String content = "{\"command\":{\"cmd\":\"appactive\"}, \"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\", \"sn\":\"" + LicenseSession.getDefaultProduct().getDisplayName() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        // Sent as PUT, unlike the other IoT calls, which use POST or GET.
                        request = new Request.Builder().url(url).put(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 8: { // device command: inactivate

                        // Same body and digest scheme as type 7, with cmd set to appinactive.
                        String command = "{\"command\":{\"cmd\":\"appinactive\"}, \"otp\":\"" + LicenseSession.getOtpCode() + "\", \"sn\":\"" + LicenseSession.getDefaultProduct().getDisplayName() + "\"}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"command\":{\"cmd\":\"appinactive\"}, \"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\", \"sn\":\"" + LicenseSession.getDefaultProduct().getDisplayName() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).put(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 9: { // get device details by serial number

                        // Needs the serial number and then the OTP, both escaped. Case 57 posts to
                        // the same path with a dcode instead of sn.
                        if (params.size() < 2)
                            return;

                        String content = "{\"sn\":\"" + jsonText(params.get(0)) + "\",\"otp\":\"" + jsonText(params.get(1)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/read/details";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 10: { // read app version info
                        // environment is 3 for an isPowerMasterBuild build in the test
                        // environment, 1 for such a build otherwise, and 0 for all other builds.
                        // The platform query value stays 1 in every case.
                        int platform = PowerPanelUtils.isPowerMasterBuild(context)?PowerPanelUtils.isTestEnvironment(context)?3:1:0;
                        String url = PowerPanelUtils.getIotApiUrl(context) + "version?platform=1&environment=" + platform;

                        request = new Request.Builder().url(url).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 11: { // read web status

                        // Requires two params but sends only the second one, as the OTP.
                        if (params.size() < 2)
                            return;

                        String content = "{\"otp\":\"" + jsonText(params.get(1)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "web_status";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 12: { // get events log

                        if (params.size() < 3)
                            return;

                        // Needs OTP, start date and end date, all escaped and passed in whatever
                        // text format the caller supplies.
                        String content = "{\"otp\":\"" + jsonText(params.get(0)) + "\",\"startDate\":\"" + jsonText(params.get(1)) + "\",\"endDate\":\"" + jsonText(params.get(2)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "web_events";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 13: { // get about info

                        // Device calls use getDeviceUrl, which takes no context, and are sent as
                        // plain GETs.
                        String url = PowerPanelUtils.getDeviceUrl() + "about";

                        request = new Request.Builder().url(url).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 14: { // list Wi-Fi

                        // GET on the device URL; the reply body is returned as-is, whatever its
                        // format.
                        String url = PowerPanelUtils.getDeviceUrl() + "get-wifi";

                        request = new Request.Builder().url(url).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 15: { // configure Wi-Fi

                        if (params.size() < 1)
                            return;

                        // The caller's string is sent verbatim as text/html, with no escaping or
                        // wrapping.
                        String content = params.get(0);
                        String url = PowerPanelUtils.getDeviceUrl() + "ap-info";

                        requestBody = RequestBody.create(content, htmlMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 16: { // get config result

                        // GET on the same device base URL as types 13 to 15.
                        String url = PowerPanelUtils.getDeviceUrl() + "config-result";

                        request = new Request.Builder().url(url).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 17: { // add or update device

                        if (params.size() < 6)
                            return;

                        // Six params: serial, name, model, firmware version, rSN and rType. rType
                        // is inserted raw, and OtpKey comes from the session unescaped.
                        String content = "{\"OtpKey\":\"" + LicenseSession.getOtpCode() +
                                "\",\"DeviceType\":0,\"LoginType\":0,\"DeviceSn\":\"" + jsonText(params.get(0)) + "\",\"DeviceName\":\"" + jsonText(params.get(1)) +
                                "\",\"Model\":\"" + jsonText(params.get(2)) + "\",\"FirmwareVersion\":\"" + jsonText(params.get(3)) + "\",\"rSN\":\""+ jsonText(params.get(4)) +
                                "\",\"rType\":" + params.get(5) + "}";
                        String url = PowerPanelUtils.getApiUrl(context)  + "Personal/api/Service/AddUpdateDevice";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 18: // add RMC card
                    case 81: { // add embedded card

                        if (params.size() < 2)
                            return;

                        // Types 18 and 81 share this body (session OTP, MAC and key); only the
                        // path differs.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\",\"mac\":\"" + jsonText(params.get(0)) + "\",\"key\":\"" + jsonText(params.get(1)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + (type == 18?"add_rmc_new":"card/emb/add");

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 19: { // read order info

                        // Reads no params: both values come from LicenseSession, and acode is
                        // inserted as a raw JSON value.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\",\"acode\":" + LicenseSession.getActivationCode() + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "order/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 20: { // update node status

                        if (params.size() < 1)
                            return;

                        // params.get(0) becomes the contents of the details array as given, for
                        // example {"a":1},{"a":2}. The account id is added from the session
                        // unescaped.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\",\"account\":\"" + LicenseSession.getAccountId() + "\",\"details\":["+ params.get(0) +"]}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "order/update/node";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 21: { // add order

                        if (params.size() < 7)
                            return;

                        // Seven params. params.get(1) is appended right after the ItemType value,
                        // and params.get(5) right after the closing quote of Receipt, so each must
                        // be empty or a JSON fragment that starts with a comma. Period and Amount
                        // are raw. The digest is appended to the OTP as in type 7.
                        String command = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\",\"acode\":" + LicenseSession.getActivationCode() + ",\"ItemType\":" + params.get(0) + params.get(1) + ",\"Period\":"+ params.get(2) + ",\"TxId\":\"" + jsonText(params.get(3)) +
                                "\",\"Receipt\":\"" + jsonText(params.get(4)) + "\"" + params.get(5) + ",\"Amount\":" + params.get(6) + ",\"ReceiptChk\":1,\"Platform\":1,\"Status\":\"Completed\"}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\",\"acode\":" + LicenseSession.getActivationCode() + ",\"ItemType\":" + params.get(0) + params.get(1) + ",\"Period\":"+ params.get(2) + ",\"TxId\":\"" + jsonText(params.get(3)) +
                                "\",\"Receipt\":\"" + jsonText(params.get(4)) + "\"" + params.get(5) + ",\"Amount\":" + params.get(6) + ",\"ReceiptChk\":1,\"Platform\":1,\"Status\":\"Completed\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "order/add";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 22: { // read node number info

                        if (params.size() < 1)
                            return;

                        // dcode is inserted raw, so pass a number as text.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\",\"dcode\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "change/read/all";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 23: { // read group

                        if (params.size() < 1)
                            return;

                        // Uses the OTP supplied by the caller rather than the session one.
                        String content = "{\"otp\":\"" + jsonText(params.get(0)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "group/read/all";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 24: { // modify group

                        if (params.size() < 4)
                            return;

                        // Four params give gId, gName, timeZone and the contents of the devices
                        // array; a fifth adds shared_devices. For example, params 7, Home, 8,
                        // "1,2" and "3" produce "devices":[1,2],"shared_devices":[3]}.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"gId\":" + params.get(0) +
                                ",\"gName\":\"" + jsonText(params.get(1)) + "\"" +
                                ",\"timeZone\":" + params.get(2) +
                                ",\"devices\":[" + params.get(3) + "]";
                        if (params.size() >= 5) {

                            content += ",\"shared_devices\":[" + params.get(4) + "]";
                        }
                        content += "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "group/update/devices";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 25: { // add group

                        if (params.size() < 3)
                            return;

                        // Same layout as type 24 without gId, so each index is one lower and the
                        // optional shared list is the fourth param.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"gName\":\"" + jsonText(params.get(0)) + "\"" +
                                ",\"timeZone\":" + params.get(1) +
                                ",\"devices\":[" + params.get(2) + "]";
                        if (params.size() >= 4) {

                            content += ",\"shared_devices\":[" + params.get(3) + "]";
                        }
                        content += "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "group/add";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 26: { // modify device name

                        if (params.size() < 3)
                            return;

                        // Three params: dcode, timeZone and device name. Signed with the
                        // appended-digest scheme of type 7 and posted to device/update, the same
                        // path used by types 46 and 59.
                        String command = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"dcode\":" + params.get(0) +
                                ",\"timeZone\":" + params.get(1) +
                                ",\"deviceName\":\"" + jsonText(params.get(2)) + "\"}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\"" +
                                ",\"dcode\":" + params.get(0) +
                                ",\"timeZone\":" + params.get(1) +
                                ",\"deviceName\":\"" + jsonText(params.get(2)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/update";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 27: { // read status log

                        if (params.size() < 3)
                            return;

                        // dcode, from and to are inserted raw, so they must already be valid JSON
                        // values.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"dcode\":" + params.get(0) + "" +
                                ",\"from\":" + params.get(1) +
                                ",\"to\":" + params.get(2) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "status/log";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 28: { // delete group

                        if (params.size() < 1)
                            return;

                        // gId is inserted raw, with the session OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"gId\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "group/delete";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 29: { // get device details by device code

                        if (params.size() < 1)
                            return;

                        // Posts a raw dcode with the session OTP; type 57 sends the same body to a
                        // different path.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"dcode\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/detail/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 30: { // active license

                        if (params.size() < 2)
                            return;

                        // A third param adds dcode. With only two, the body carries just the
                        // license number and acode.
                        String dcode = "";
                        if (params.size() > 2) {

                            dcode = ",\"dcode\":" + params.get(2);
                        }
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"LicenseNumber\":\"" + jsonText(params.get(0)) + "\"" +
                                ",\"acode\":" + params.get(1) + dcode + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "license/activate";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 31: { // check license number

                        if (params.size() < 2)
                            return;

                        // Param order is acode and then license number, the reverse of type 30.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"acode\":" + params.get(0) + "" +
                                ",\"LicenseNumber\":\"" + jsonText(params.get(1)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "license/check";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 32: { // get license list from management account

                        if (params.size() < 1)
                            return;

                        // acode and RegionId are inserted as raw JSON values.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"acode\":" + params.get(0) +
                                ",\"RegionId\":" + params.get(1) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "license/mgt/list/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 33: { // delete device by device code

                        if (params.size() < 1)
                            return;

                        // Raw dcode with the session OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"dcode\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/delete";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 34: { // list firmware

                        if (params.size() < 1)
                            return;

                        // Uses the OTP supplied by the caller, escaped.
                        String content = "{\"otp\":\"" + jsonText(params.get(0)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "firmware/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 35: { // read device list for management

                        // Reads no params: both the OTP and acode come from LicenseSession.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"acode\":" + LicenseSession.getActivationCode() + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/mgt/list/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 36: { // list firmware log

                        if (params.size() < 3)
                            return;

                        // A fourth param adds Status. The first three are acode, device dcode and
                        // card dcode, all inserted raw.
                        String status = "";
                        if (params.size() > 3) {
                            status = ",  \"Status\":" + params.get(3);
                        }
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ", \"acode\":" + params.get(0) +
                                ", \"DeviceDcode\":" + params.get(1) + "" +
                                ", \"CardDcode\":" + params.get(2) + status + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "firmware/log/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 37: { // firmware upgrade

                        if (params.size() < 4)
                            return;

                        // The data array holds exactly one object, built from four raw params. The
                        // digest is appended to the OTP as in type 7.
                        String command = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\",\"data\":[{\"acode\":" + params.get(0) +
                                ",\"DeviceDcode\":" + params.get(1) +
                                ",\"CardDcode\":" + params.get(2) +
                                ",\"InfoId\":" + params.get(3) + "}]}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\",\"data\":[{\"acode\":" + params.get(0) +
                                ",\"DeviceDcode\":" + params.get(1) +
                                ",\"CardDcode\":" + params.get(2) +
                                ",\"InfoId\":" + params.get(3) + "}]}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "firmware/upgrade";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 38: { // read all card info by account

                        // Types 38, 39 and 40 each send only the session OTP and differ only in
                        // the path.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "module/read/user";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 39: { // read card info

                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "module/read/all";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 40: { // read node info

                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "node/read/all";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 41: { // get package list

                        // Reads no params; acode comes from the session activation code.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"acode\":" + LicenseSession.getActivationCode() + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "package/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 42: { // do battery self-test

                        if (params.size() < 2)
                            return;

                        // from is fixed at 2. The UPS serial is escaped and WaitingTime is raw.
                        // Signed as in type 7.
                        String command = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"upsSn\":\"" + jsonText(params.get(0)) + "\"" +
                                ",\"from\":2" +
                                ",\"WaitingTime\":" + params.get(1) + "}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\"" +
                                ",\"upsSn\":\"" + jsonText(params.get(0)) + "\"" +
                                ",\"from\":2" +
                                ",\"WaitingTime\":" + params.get(1) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "battery/test";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 43: { // get self-test progress

                        if (params.size() < 1)
                            return;

                        // Takes only the UPS serial, escaped; the OTP comes from the session.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"upsSn\":\"" + jsonText(params.get(0)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "battery/test/status";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 44: { // read hardware fault levels

                        // Sends only the session OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "hardwarefault/level/read/all";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 45: { // read battery replacement information

                        if (params.size() < 2)
                            return;

                        // Sends acode and dcode. Type 49 posts to the same path with acode alone.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"acode\":" + params.get(0) +
                                ",\"dcode\":" + params.get(1) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "battery/replace/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 46: // renew battery
                    case 59: { // renew battery with BHI enabled

                        if (params.size() < 2)
                            return;

                        // Type 59 adds BHI_Enable true; otherwise the two bodies are the same.
                        // BtyReplaceDate is raw, and the body is signed as in type 7.
                        String bhi = "";
                        if (type == 59) {
                            bhi = ",\"BHI_Enable\":true";
                        }
                        String command = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"dcode\":" + params.get(0) + "" +
                                ",\"BtyReplaceDate\":" + params.get(1) +
                                ",\"isBtyReplaced\":true" + bhi + "}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\"" +
                                ",\"dcode\":" + params.get(0) + "" +
                                ",\"BtyReplaceDate\":" + params.get(1) +
                                ",\"isBtyReplaced\":true" + bhi + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/update";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 47:{ // check OTP

                        // Sends only the session OTP to otp_check; no params are read.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "otp_check";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 48: { // check purchase receipt

                        if (params.size() < 4)
                            return;

                        // params.get(2) follows the Receipt string directly, so it must be empty
                        // or a fragment that starts with a comma, as in type 21. InfoId and Amount
                        // are raw. Signed as in type 7.
                        String command = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"InfoId\":" + params.get(0) +
                                ",\"Receipt\":\"" + jsonText(params.get(1)) + "\"" + params.get(2) +
                                ",\"Amount\":" + params.get(3) +
                                ",\"ReceiptChk\":1}";
                        String hash_seed = Long.toString(new Date().getTime() / 1000L);
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\"" +
                                ",\"InfoId\":" + params.get(0) +
                                ",\"Receipt\":\"" + jsonText(params.get(1)) + "\"" + params.get(2) +
                                ",\"Amount\":" + params.get(3) +
                                ",\"ReceiptChk\":1}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "order/check/receipt";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 49: { // read battery replacement information by account code

                        if (params.size() < 1)
                            return;

                        // Same path as type 45, with only acode.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"acode\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "battery/replace/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 50: { // resend validation email

                        if (params.size() < 1)
                            return;

                        // Same epoch-based Code as signup, but sent to the IoT base URL.
                        String content = "{\"account\":\"" + jsonText(params.get(0)) + "\""
                            + ",\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "account/resendvalidationemail";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 51: { // get upgrade plan list

                        // Reads no params: OTP and acode both come from LicenseSession.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"acode\":" + LicenseSession.getActivationCode() + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "plan/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 52: { // get upgrade plan activate list

                        // Sends only the session OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "plan/mgt/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 53: { // activate plan for UPS

                        if (params.size() < 2)
                            return;

                        // PlanInfoId is raw, and params.get(1) becomes the contents of the dcodes
                        // array, for example 11,12.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"PlanInfoId\":" + params.get(0) +
                                ",\"dcodes\":[" + params.get(1) + "]}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "plan/update";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 54: { // activate plan key

                        if (params.size() < 1)
                            return;

                        // The key number is escaped and sent with the session OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"KeyNumber\":\"" + jsonText(params.get(0)) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "plan/key/activate";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 55: { // activate trial

                        if (params.size() < 1)
                            return;

                        // Raw dcode with the session OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"dcode\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "license/trial/activate";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 56: { // send feedback

                        if (params.size() < 2)
                            return;

                        // Adds the app version name unescaped and a fixed os value of Android;
                        // category and message are escaped.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"category\":\"" + jsonText(params.get(0)) + "\"" +
                                ",\"msg\":\"" + jsonText(params.get(1)) + "\"" +
                                ",\"ver\":\"" + PowerPanelUtils.getAppVersionName(context) + "\"" +
                                ",\"os\":" + "\"Android\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "contact/add";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 57: { // get device details by device code

                        if (params.size() < 1)
                            return;

                        // Same path as type 9, but keyed by a raw dcode and the session OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"dcode\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/read/details";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 58: { // get firmware version information

                        if (params.size() < 1)
                            return;

                        // id is inserted raw.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"id\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "firmware/info/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 60: { // get global map info

                        if (params.size() < 1)
                            return;

                        // acode is inserted raw.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"acode\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "globalmap/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 61: { // get account info

                        // The body is the session OTP as a bare JSON string, unescaped, posted
                        // under the IoT base URL.
                        String content = "\"" + LicenseSession.getOtpCode() + "\"";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "Personal/api/Service/ReadClientAccount";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 62: // add global map
                    case 63: { // update global map

                        if (params.size() < 8)
                            return;

                        // Eight params. id, Type, OwnerId, Address, Lat and Lon are raw, so
                        // Address must arrive already quoted or as a JSON literal. The leading
                        // space before the brace is ordinary JSON whitespace.
                        String content = " {\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"id\":" + params.get(0) +
                                ",\"Name\":\"" + jsonText(params.get(1)) + "\"" +
                                ",\"Country\":\"" + jsonText(params.get(2)) + "\"" +
                                ",\"Type\":" + params.get(3) + "" +
                                ",\"OwnerId\":" + params.get(4) +
                                ",\"Address\":" + params.get(5) +
                                ",\"Lat\":" + params.get(6) +
                                ",\"Lon\":" + params.get(7) + "}";
                        String url = "";
                        // Only types 62 and 63 reach this switch, so url is always set.
                        switch (type) {
                            case 62:
                                url = PowerPanelUtils.getIotApiUrl(context) + "globalmap/add";
                                break;
                            case 63:
                                url = PowerPanelUtils.getIotApiUrl(context) + "globalmap/update";
                                break;
                        }

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 64: { // delete global map info

                        if (params.size() < 1)
                            return;

                        // id is raw; the body again starts with a space.
                        String content = " {\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"id\":" + params.get(0) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "globalmap/delete";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 65: { // change password

                        if (params.size() < 2)
                            return;

                        // The current password is signed with true and the new one with false. The
                        // account comes from the session unescaped.
                        String content = "{\"Account\":\"" + LicenseSession.getAccountId() + "\",\"Password\":\"" + PowerPanelUtils.signRequest(params.get(0), true) + "\",\"NewPassword\":\"" + PowerPanelUtils.signRequest(params.get(1), false) + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context)  + "Personal/api/Service/ChangePassword";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 66: { // get device share list

                        // owner_acode is added only when a param is given; with no params the body
                        // is just the OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"";
                        if (params.size() > 0) {

                            content += ",\"owner_acode\":" + params.get(0);
                        }
                        content += "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/share/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 67: { // receive device share

                        if (params.size() < 3)
                            return;

                        // share_id, is_confirm and owner_acode are all inserted raw.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"share_id\":" + params.get(0) + "" +
                                ",\"is_confirm\":" + params.get(1) +
                                ",\"owner_acode\":" + params.get(2) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/share/update";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 68: { // delete shared device

                        if (params.size() < 2)
                            return;

                        // Here the caller supplies owner_acode, whereas type 69 takes it from the
                        // session.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"share_id\":" + params.get(0) +
                                ",\"owner_acode\":" + params.get(1) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/share/delete";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 69: { // add shared device

                        if (params.size() < 2)
                            return;

                        // owner_acode is the session activation code. The shared user is escaped
                        // and dcode is raw.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"dcode\":" + params.get(0) +
                                ",\"shared_user\":\"" + jsonText(params.get(1)) + "\"" +
                                ",\"owner_acode\":" + LicenseSession.getActivationCode() + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "device/share/add";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 70: { // check device WiFi status

                        if (params.size() < 1)
                            return;

                        // powerPanel is always sent as true, and the serial is escaped.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"sn\":\"" + jsonText(params.get(0)) + "\"" +
                                ",\"powerPanel\":true}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "check_plug_success";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 71: // third party login
                    case 80: { // third party login with PassOTP

                        if (params.size() < 3)
                            return;

                        // Three params: email, provider number as raw text, and platform id. Type
                        // 80 adds PassOTP true and is the variant that startPolling uses.
                        String pass_otp = "";
                        if (type == 80) {
                            pass_otp = "\"PassOTP\":true,";
                        }
                        String content = "{\"Email\":\"" + jsonText(params.get(0)) + "\",\"Platform\":"+params.get(1)+",\"PId\":\"" + jsonText(params.get(2)) + "\",\"IP\":\"\",\"LoginType\":0,\"WithDevice\":true," + pass_otp + "\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") +"\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context)  + "account/oauth/login";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 72: { // third party user signup

                        if (params.size() < 6)
                            return;

                        // Six params. Platform is raw, the rest are escaped, and the body carries
                        // the epoch-based Code.
                        String content = "{\"Email\":\"" + jsonText(params.get(0)) +
                                "\",\"Platform\":"+params.get(1)+
                                ",\"PId\":\"" + jsonText(params.get(2)) + "\"" +
                                ",\"Country\":\"" + jsonText(params.get(3)) + "\"" +
                                ",\"FirstName\":\"" + jsonText(params.get(4)) + "\"" +
                                ",\"LastName\":\"" + jsonText(params.get(5)) + "\"" +
                                ",\"RegisterSys\":1,\"RegisterType\":1,\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") +"\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context)  + "account/add/oauth";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 73: { // add account

                        if (params.size() < 3)
                            return;

                        // Adds a third-party login to the session account. Platform is raw, and
                        // the body carries both the session OTP and the epoch-based Code.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"Email\":\"" + jsonText(params.get(0)) + "\"" +
                                ",\"Platform\":" + params.get(1) +
                                ",\"PId\":\"" + jsonText(params.get(2)) + "\"" +
                                ",\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") +"\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context)  + "account/oauth/add";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 74: { // read 3rd party account list

                        // Reads no params; the body holds the session OTP and the epoch-based
                        // Code.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"" +
                                ",\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") +"\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context)  + "account/oauth/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 75: { // delete account

                        if (params.size() < 1)
                            return;

                        // Id is raw; the body also carries the session OTP and the epoch-based
                        // Code.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\""
                            + ",\"Id\":" + params.get(0)
                            + ",\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "account/oauth/delete";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 76: { // modify account

                        if (params.size() < 1)
                            return;

                        // Only the email is taken from params, escaped; the OTP comes from the
                        // session.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\""
                                + ",\"Email\":\"" + jsonText(params.get(0)) + "\""
                                + ",\"Code\":\"" + PowerPanelUtils.hmacSha512Hex(Long.toString((new Date().getTime()/1000L)), "CODE_KEY_PLACEHOLDER") + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "account/update";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 77: { // add OTP auth

                        if (params.size() < 2)
                            return;

                        // Signed as in type 7, but the OTP comes from params and is escaped before
                        // the digest is appended.
                        String command = "{\"otp\":\"" + jsonText(params.get(0)) + "\",\"AuthType\":" + params.get(1) + ",\"DeviceType\":1}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + jsonText(params.get(0)) + hash_code + "\",\"AuthType\":" + params.get(1) + ",\"DeviceType\":1}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "authotp/add";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 78: { // check OTP auth

                        if (params.size() < 4)
                            return;

                        // Four params: OTP, AuthType, AuthId and the one-time code. The digest is
                        // appended to the escaped OTP, as in type 77.
                        String command = "{\"otp\":\"" + jsonText(params.get(0)) + "\",\"AuthType\":" + params.get(1) + ",\"AuthId\":" + params.get(2) + ",\"AuthOTP\":\"" + jsonText(params.get(3)) + "\",\"DeviceType\":1}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + jsonText(params.get(0)) + hash_code + "\",\"AuthType\":" + params.get(1) + ",\"AuthId\":" + params.get(2) + ",\"AuthOTP\":\"" + jsonText(params.get(3)) + "\",\"DeviceType\":1}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "authotp/check";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 79: { // enable OTP auth

                        if (params.size() < 2)
                            return;

                        // Uses the session OTP; AuthType and AuthId are raw. Signed as in type 7.
                        String command = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\",\"AuthType\":" + params.get(0) + ",\"AuthId\":" + params.get(1) + "}";
                        String hash_seed = Long.toString((new Date().getTime()/1000L));
                        String hash_code = PowerPanelUtils.hmacSha512Hex(command, hash_seed);
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + hash_code + "\",\"AuthType\":" + params.get(0) + ",\"AuthId\":" + params.get(1) + "}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "account/authotp/enable";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 82: { // get push setting

                        // Sends only the session OTP.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "account/preference/read";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 83: { // read alert info by account

                        // The body is the session OTP as a bare JSON string, sent to the account
                        // service URL.
                        String content = "\"" + LicenseSession.getOtpCode() + "\"";
                        String url = PowerPanelUtils.getApiUrl(context) + "Personal/api/Service/ReadAlertInfoByAccount";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 84: { // add alert info

                        if (params.size() < 4)
                            return;

                        // Four escaped params. AlertLevel is sent as a quoted string, and
                        // IsAlertAllDevices is fixed at false.
                        String content = "{\"Name\":\"" + jsonText(params.get(0)) + "\""
                                + ",\"Email\":\"" + jsonText(params.get(1)) + "\""
                                + ",\"AlertLevel\":\"" + jsonText(params.get(2)) + "\""
                                + ",\"DeviceSN\":\"" + jsonText(params.get(3)) + "\""
                                + ",\"IsAlertAllDevices\":false"
                                + ",\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getApiUrl(context) + "Personal/api/Service/AddAlertInfo";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 85: { // update alert info

                        if (params.size() < 5)
                            return;

                        // Same as type 84 with a raw Id in front, so each later index is one
                        // higher.
                        String content = "{\"Id\":" + params.get(0) + ""
                                + ",\"Name\":\"" + jsonText(params.get(1)) + "\""
                                + ",\"Email\":\"" + jsonText(params.get(2)) + "\""
                                + ",\"AlertLevel\":\"" + jsonText(params.get(3)) + "\""
                                + ",\"DeviceSN\":\"" + jsonText(params.get(4)) + "\""
                                + ",\"IsAlertAllDevices\":false"
                                + ",\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getApiUrl(context) + "Personal/api/Service/UpdateAlertInfo";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 86: { // read events summary

                        // Types 86, 87 and 89 each send only the session OTP and differ only in
                        // the path.
                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "events/read/summary";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 87: { // read push notification setting

                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "read/push/notification";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 88: { // update push notification setting

                        if (params.size() < 5)
                            return;

                        // Five values inserted raw, so each must already be valid JSON.
                        String content = "{\"Normal\":" + params.get(0) + ""
                                + ",\"Warning\":" + params.get(1) + ""
                                + ",\"Critical\":" + params.get(2) + ""
                                + ",\"Offline\":" + params.get(3) + ""
                                + ",\"Hardware\":" + params.get(4) + ""
                                + ",\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "update/push/notification";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 89: { // read all region list

                        String content = "{\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "region/read/all";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                    case 90: { // delete alert info

                        if (params.size() < 1)
                            return;

                        // Id is raw; posted under the IoT base URL with the Personal service path.
                        String content = "{\"Id\":" + params.get(0) + ""
                                + ",\"otp\":\"" + LicenseSession.getOtpCode() + "\"}";
                        String url = PowerPanelUtils.getIotApiUrl(context) + "Personal/api/Service/DeleteAlertInfo";

                        requestBody = RequestBody.create(content, jsonMediaType);
                        request = new Request.Builder().url(url).post(requestBody).build();
                        response = client.newCall(request).execute();
                        break;
                    }
                }
                // Reads and closes the body whatever the status code, so error replies also reach
                // the caller as result. A type with no case leaves response unset: on a new
                // instance it is null, and this line throws into the catch below.
                result = response.body().string();

                // Starts the static re-login timer only after the body has been stored, so the
                // caller still receives the 401 reply.
                if(response.code() == 401){
                    startPolling(context);
                }
            } catch (Exception e) {
                // Failures are only printed, together with the type. result stays null, so
                // requestApi returns {"result":false} after waiting its full timeout.
                System.out.println(type + " --------------- " + e.getMessage());
                e.getStackTrace();
            }
        }
    }
}
