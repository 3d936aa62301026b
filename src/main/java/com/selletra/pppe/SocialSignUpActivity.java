/*
 * Finishes sign-up for a user who signed in through a social provider. The user must first pick a
 * country from a popup, and then registerSocialAccount sends request 72 on a worker thread using
 * the account held in LicenseSession. Fields in the JSON reply update LicenseSession: account id,
 * messaging topic, OTP key, activation code, region, plan and the device maps. On success the
 * identifiers are written to encrypted preferences and MainTabActivity is started. The registering
 * flag blocks the back action, the country menu and the register button while the request runs.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserAccount;
import com.selletra.powerpanellibrary.model.UserProfile;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialSignUpActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RelativeLayout countryLayout;
    private TextView countryText;
    private TextView registerButton;
    private ProgressBar progressBar;
    /**
     * Becomes true only through a pick in the country menu, so the label's initial text is never
     * accepted as a country.
     */
    private boolean countrySelected = false;
    private BroadcastReceiver alertReceiver;
    private boolean isForeground = false;
    /**
     * Set on the UI thread before the worker starts and cleared by the worker once the request and
     * parsing are done.
     */
    private boolean registering = false;

    /**
     * Request 72 takes a positional list: email, provider ordinal, provider user id, country, first
     * name, last name. The provider is sent as its enum ordinal, so reordering that enum changes
     * the value sent.
     */
    private void registerSocialAccount() {
        registering = true;
        progressBar.setVisibility(View.VISIBLE);
        // The country is read on the UI thread before the thread starts and captured as a final
        // local for the worker.
        final String country = countryText.getText().toString();
        Thread registerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // LicenseSession must already hold a UserAccount; the checks below cover only its
                // fields.
                UserAccount userAccount = LicenseSession.getUserAccount();
                boolean success = false;
                // Without a provider user id, email and provider nothing is sent, success stays
                // false, and the user gets the failure alert.
                if (userAccount.getProviderUserId() != null && userAccount.getEmail() != null && userAccount.getProvider() != null) {
                    List<String> parameters = new ArrayList<>();
                    parameters.add(userAccount.getEmail());
                    parameters.add(Integer.toString(userAccount.getProvider().ordinal()));
                    parameters.add(userAccount.getProviderUserId());
                    parameters.add(country);
                    parameters.add(userAccount.getFirstName());
                    parameters.add(userAccount.getLastName());

                    ApiClient webService = new ApiClient(getApplicationContext());
                    String serviceResponse = webService.requestApi(72, parameters);

                    try {
                        // Flag decides success just as in the email sign-up. The later keys are
                        // applied whether Flag is true or false, so the session can change even
                        // when registration fails.
                        JSONObject jsonObject = new JSONObject(serviceResponse);
                        if (jsonObject.isNull("Flag")) {
                            success = false;
                        } else {
                            success = jsonObject.getBoolean("Flag");
                        }

                        // Swaps the messaging topic. Example: stored topic "A" and reply TopicId
                        // "B" give an unsubscribe from A, then a subscribe to B. When nothing is
                        // stored the unsubscribe is skipped.
                        if (!jsonObject.isNull("TopicId")) {
                            if (!LicenseSession.getTopic().isEmpty()) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(LicenseSession.getTopic());
                            }
                            LicenseSession.setTopic(jsonObject.getString("TopicId"));
                            FirebaseMessaging.getInstance().subscribeToTopic(jsonObject.getString("TopicId"));
                        }
                        if (!jsonObject.isNull("OtpKey")) {
                            LicenseSession.saveOtpCode(jsonObject.getString("OtpKey"), SocialSignUpActivity.this);
                        }
                        if (!jsonObject.isNull("Account")) {
                            LicenseSession.setAccountId(jsonObject.getString("Account"));
                        }
                        if (!jsonObject.isNull("acode")) {
                            LicenseSession.saveActivationCode(jsonObject.getInt("acode"), SocialSignUpActivity.this, true);
                        }
                        if (!jsonObject.isNull("RegionId")) {
                            LicenseSession.saveRegionId(jsonObject.getInt("RegionId"), SocialSignUpActivity.this, true);
                        }
                        if (!jsonObject.isNull("Package")) {
                            com.selletra.powerpanellibrary.PowerPanelUtils.applyPlan(jsonObject.getString("Package"), SocialSignUpActivity.this);
                        }
                        // Any exception in this parsing skips the remaining keys but keeps the
                        // updates already made and the Flag result, so success can still be true.
                        if (!jsonObject.isNull("DevicesInfor")) {
                            // Both maps are cleared before parsing, so the reply replaces all
                            // earlier entries even when no device qualifies.
                            LicenseSession.getProductsByName().clear();
                            LicenseSession.getProductsById().clear();
                            // DevicesInfor holds a JSON array encoded as a string, so it is read
                            // with getString and parsed a second time.
                            JSONArray devices = new JSONArray(jsonObject.getString("DevicesInfor"));
                            for (int i = 0; i < devices.length(); i++) {
                                JSONObject device = devices.getJSONObject(i);
                                // Only entries with DeviceType 0 and non-null DeviceName, DeviceSN
                                // and Id are kept. Other entries are skipped without notice.
                                if (!device.isNull("DeviceType") && device.getInt("DeviceType") == 0 && !device.isNull("DeviceName") && !device.isNull("DeviceSN") && !device.isNull("Id")) {
                                    UserProfile site = new UserProfile();
                                    // The name goes into email, the serial number into displayName
                                    // and the Id into accessLevel. Those last two then serve as
                                    // the keys of the by-name and by-id maps.
                                    site.setEmail(device.getString("DeviceName"));
                                    site.setDisplayName(device.getString("DeviceSN"));
                                    site.setAccessLevel(device.getInt("Id"));
                                    if (!device.isNull("Model")) {
                                        site.setAddress(device.getString("Model"));
                                    }
                                    if (!device.isNull("is_shared")) {
                                        site.setSubscribed(device.getBoolean("is_shared"));
                                    }
                                    // A repeated serial number or Id overwrites the earlier entry
                                    // in that map.
                                    LicenseSession.getProductsByName().put(site.getDisplayName(), site);
                                    LicenseSession.getProductsById().put(site.getAccessLevel(), site);
                                }
                            }
                        }
                    } catch (Exception exception) {}
                }

                // Cleared before the result is handled, so back and taps work again while
                // MainTabActivity is starting or the failure alert is shown.
                registering = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                if (success) {
                    // A new social account starts with two-factor turned off.
                    LicenseSession.saveTwoFactorEnabled(false, SocialSignUpActivity.this, true);

                    try{
                        // Values go to an encrypted preferences file named "com.selletra.pppe"
                        // under a master key from MasterKeys.
                        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
                        SharedPreferences sharedPrefs = EncryptedSharedPreferences.create(
                                "com.selletra.pppe", masterKeyAlias, SocialSignUpActivity.this, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                        SharedPreferences.Editor sharedPrefEditor = sharedPrefs.edit();
                        sharedPrefEditor.putString("account.store", LicenseSession.getAccountId());
                        sharedPrefEditor.putString("topic.store", LicenseSession.getTopic());
                        sharedPrefEditor.putString("pid.store", userAccount.getProviderUserId());
                        sharedPrefEditor.putString("email.store", userAccount.getEmail());
                        // Stored as the provider ordinal, the same encoding sent in the request.
                        sharedPrefEditor.putInt("platform.store", userAccount.getProvider().ordinal());
                        sharedPrefEditor.apply();
                    }catch (Exception exception){
                        // A failure to write the preferences is caught here, and MainTabActivity
                        // is still started.
                        exception.getStackTrace();
                    }

                    Intent intent = new Intent();
                    // Started with the application context. This activity is not finished, so it
                    // stays in the back stack.
                    intent.setClass(getApplicationContext(), MainTabActivity.class);
                    startActivity(intent);
                } else {
                    // Covers a false Flag, missing account fields, and a reply that failed before
                    // Flag was read.
                    com.selletra.powerpanellibrary.PowerPanelUtils.showAlert(SocialSignUpActivity.this, SocialSignUpActivity.this, getResources().getString(R.string.register_fail_alert), isForeground);
                }
            }
        });
        registerThread.start();
    }

    private void validateAndRegister() {
        com.selletra.powerpanellibrary.PowerPanelUtils.hideKeyboard(this);
        boolean validated = true;
        // The country is the only check, so errorMsg is only ever that one message.
        String errorMsg = "";

        if (!countrySelected) {
            validated = false;
            errorMsg = getResources().getString(R.string.select_country_msg);
        }

        if (!validated) {
            // Passes true for the last argument rather than the isForeground field.
            com.selletra.powerpanellibrary.PowerPanelUtils.showAlert(this, this, errorMsg, true);
        } else {
            registerSocialAccount();
        }
    }

    /**
     * Each item is added with order i and id 0, so the click handler maps back to the name through
     * getOrder, not the id. Example: the third name has order 2 and gives remoteNames.get(2).
     */
    public void showCountryMenu(View view, int flag) {
        PopupMenu popup = new PopupMenu(view.getContext(), view, Gravity.RIGHT);

        for (int i = 0; i < com.selletra.powerpanellibrary.PowerPanelUtils.remoteNames.size(); i++) {
            popup.getMenu().add(0, 0, i, com.selletra.powerpanellibrary.PowerPanelUtils.remoteNames.get(i));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                countryText.setText(com.selletra.powerpanellibrary.PowerPanelUtils.remoteNames.get(menuItem.getOrder()));
                countryText.setTextColor(Color.BLACK);
                countrySelected = true;
                return true;
            }
        });

        popup.inflate(R.menu.empty_menu);
        popup.show();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void onBackPressed(){
        if (!registering) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_sign_up);

        //Toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.sign_up_sign));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        countryLayout = findViewById(R.id.countryLayout);
        countryLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable countryLayoutGradient = (GradientDrawable) countryLayout.getBackground();
        countryLayoutGradient.setColor(Color.parseColor("#ffffff"));
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The country can't be changed while a request is running, because the worker
                // already captured the country it sends.
                if (!registering) {
                    showCountryMenu(v, 1);
                }
            }
        });

        countryText = findViewById(R.id.countryText);

        registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request runs, so only one registration thread exists at a
                // time.
                if (!registering) {
                    validateAndRegister();
                }
            }
        });
        registerButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable registerButtonGradient = (GradientDrawable) registerButton.getBackground();
        registerButtonGradient.setColor(Color.parseColor("#d42034"));

        progressBar = findViewById(R.id.progressBar);

        // Notify user alert message
        alertReceiver = new com.selletra.powerpanellibrary.PowerPanelUtils.AlertReceiver(this, false);

        // Set true here and again in onRestart after onStop clears it. onStart doesn't set it.
        isForeground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground = false;
        // Matches the registration in onStart, so the receiver is registered only while the screen
        // is visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        isForeground = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only local broadcasts with the action "alertMessage" reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
