/*
 * Waits on its own thread for the version check and the social account check that socialLogin
 * started on a LoginActivity, then routes the social login. It reads the activity's shared fields
 * once both answers are set, or after ten seconds. When the login did not succeed, the message
 * code decides which account dialog to show. It finishes by hiding the progress bar and
 * re-enabling the buttons on the UI thread.
 */
package com.selletra.pppe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.AccountAction;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserAccount;

class LoginNavigationTask implements Runnable {

    final LoginActivity loginActivity;
    final UserAccount account;

    LoginNavigationTask(LoginActivity activity, UserAccount userAccount) {
        loginActivity = activity;
        account = userAccount;
    }

    @Override
    public void run() {
        // Wait up to ten seconds for the version check and the social account check.
        int counter = 0;
        while (counter < 20 && (loginActivity.loginFlag == null || loginActivity.needsUpdate == null)) {
            counter++;
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.getStackTrace();
            }
        }

        // An update takes priority over the login result.
        if (loginActivity.needsUpdate != null && loginActivity.needsUpdate) {
            loginActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PowerPanelUtils.showUpdateDialog(loginActivity);
                }
            });
        }
        else if (loginActivity.needsUpdate != null && !loginActivity.needsUpdate && loginActivity.loginFlag != null && loginActivity.loginFlag) {
            Intent intent;
            // Without OTP, the session account id and topic and the social identity (provider user
            // id, email and provider ordinal) are written to the encrypted preferences before the
            // main tabs open. A failure to write them is swallowed.
            if (!loginActivity.otpEnabled) {
                try {
                    SharedPreferences sharedPref = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), loginActivity, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("account.store", LicenseSession.getAccountId());
                    editor.putString("topic.store", LicenseSession.getTopic());
                    editor.putString("pid.store", account.getProviderUserId());
                    editor.putString("email.store", account.getEmail());
                    editor.putInt("platform.store", account.getProvider().ordinal());
                    editor.apply();
                }
                catch (Exception e) {
                    e.getStackTrace();
                }
                intent = new Intent();
                intent.setClass(loginActivity.getApplicationContext(), MainTabActivity.class);
            }
            else {
                // With OTP, the social account is put in the session, and the two-factor screen
                // receives the login action and OTP key but, unlike the password path, no
                // credentials.
                LicenseSession.setUserAccount(account);
                intent = new Intent();
                intent.putExtra("type", AccountAction.login.ordinal());
                intent.putExtra("otp", loginActivity.otpKey);
                intent.setClass(loginActivity.getApplicationContext(), TwoFactorActivity.class);
            }
            loginActivity.startActivity(intent);
        }
        else if (!loginActivity.loginMessage.isEmpty()) {
            // Reached when the login failed or timed out with a message set. Code 1 shows the
            // another-account dialog, 2 the combine dialog with the email, and 0 the already
            // dialog after storing the account. Any other text shows the failure alert, and an
            // empty message shows nothing.
            switch (loginActivity.loginMessage) {
                case "1":
                    loginActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loginActivity.showAnotherAccountDialog(loginActivity);
                        }
                    });
                    break;
                case "2":
                    loginActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loginActivity.showCombineAccountDialog(loginActivity, account.getEmail());
                        }
                    });
                    break;
                case "0":
                    LicenseSession.setUserAccount(account);
                    loginActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loginActivity.showAlreadyDialog(loginActivity);
                        }
                    });
                    break;
                default:
                    PowerPanelUtils.showAlert(loginActivity, loginActivity, loginActivity.getResources().getString(R.string.login_fail_alert), loginActivity.foreground);
                    break;
            }
        }

        // Runs after every outcome, restoring the UI even after navigation has started.
        loginActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginActivity.progressBar.setVisibility(View.INVISIBLE);
                loginActivity.setButtonsEnabled(true);
            }
        });
    }
}
