/*
 * Links a social sign-in account to the session's account on a worker thread, then hands the
 * outcome to the UI thread. It sends the email, provider ordinal and provider user id to API
 * request 73 and reads the reply's "Flag" boolean. Progress is hidden in both outcomes. On success
 * the account is added to the session list, the list is reloaded with request 74, the link is
 * saved in encrypted preferences and, unless the effective account id already equals the linked
 * email, the select dialog is shown. On failure ShowCombineFailRunnable turns the switch back off
 * and shows an alert.
 */
package com.selletra.pppe;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SaveAccountTask implements Runnable {

    /**
     * Read by HideProgressRunnable, ShowSelectDialogRunnable and ShowCombineFailRunnable, which
     * all receive this task.
     */
    final UserAccount linkedAccount;
    final SocialAccountActivity activity;
    SaveAccountTask(SocialAccountActivity activity, UserAccount account) {
        this.activity = activity;
        linkedAccount = account;
    }
    @Override
    public void run() {

        ApiClient apiClient = new ApiClient(activity.getApplicationContext());
        List<String> params = new ArrayList<>();
        params.add(linkedAccount.getEmail());
        // The provider travels as its enum ordinal, the same number stored under platform.store
        // and compared on unlink, so reordering LoginProvider changes both.
        params.add(Integer.toString(linkedAccount.getProvider().ordinal()));
        params.add(linkedAccount.getProviderUserId());
        String doc = apiClient.requestApi(73, params);
        boolean flag = false;
        try {
            JSONObject json = new JSONObject(doc);
            // A null or missing Flag or any parse error leaves flag false, which takes the failure
            // branch.
            if(!json.isNull("Flag")) flag = json.getBoolean("Flag");
        }
        catch(Exception e) { }

        activity.runOnUiThread(new HideProgressRunnable(this));
        if(flag) {
            LicenseSession.getUserAccounts().add(linkedAccount);
            // Only the cloud knows the new link's id, which an unlink sends, so the list is read
            // again from it.
            PowerPanelUtils.parseAccounts(new ApiClient(activity.getApplicationContext()).requestApi(74, new ArrayList<String>()));
            try {

                SharedPreferences sharedPref = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), activity.getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("pid.store", linkedAccount.getProviderUserId());

                editor.putString("email.store", linkedAccount.getEmail());

                editor.putInt("platform.store", linkedAccount.getProvider().ordinal());

                editor.apply();

            }
            catch ( Exception  e ){

                e.getStackTrace();

            }

            if (LicenseSession.getEffectiveAccountId().equals(linkedAccount.getEmail())) {
                // no need to ask user select power panel id or social account for power panel access
                return;
            }
            else {
                activity.runOnUiThread(new ShowSelectDialogRunnable(this));
            }

        } else {

            activity.runOnUiThread(new ShowCombineFailRunnable(this));

        }

    }

}
