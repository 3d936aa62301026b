/*
 * Runs the first license step on a worker thread started by submitLicenseRequest: it sends the
 * activation code and the entered text with request 31 and reads "result" and msg.body.msgType
 * from the reply. msgType 1 to 4 overrides any success and picks a matching error text. On success
 * it calls the activity's verifyAndSaveLicense. Otherwise it posts ErrorDialogTask to the UI
 * thread with the message and code, and that code later decides whether the dialog's OK button
 * leaves the screen.
 */
package com.selletra.pppe;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Checks the entered license in the background
class AddLicenseTask implements Runnable {

    /**
     * Package-visible so ErrorDialogTask and, through it, DialogOkListener and BackPressRunnable
     * can reach the activity.
     */
    final AddLicenseActivity activity;

    AddLicenseTask(AddLicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean result = false;
        // Stays -1 when msgType is missing or unparseable; the dialog then shows the generic text,
        // and OK only closes it.
        int code = -1;
        String errorMsg = activity.getResources().getString(R.string.add_fail_alert);
        List<String> arguments = new ArrayList<>();
        // Activation code first, then the untrimmed license text.
        arguments.add(Integer.toString(LicenseSession.getActivationCode()));
        arguments.add(activity.licenseEdit.getText().toString());
        ApiClient apiClient = new ApiClient(activity);
        final String response = apiClient.requestApi(31, arguments);
        // Find errors or a success in response
        try {
            JSONObject json = new JSONObject(response);
            if (!json.isNull("result") && json.getBoolean("result")) {
                result = true;
            }
            if (!json.isNull("msg")) {
                JSONObject msg = json.getJSONObject("msg");
                if (!msg.isNull("body")) {
                    JSONObject body = msg.getJSONObject("body");
                    if (!body.isNull("msgType")) {
                        code = body.getInt("msgType");
                    }
                    // A known message type counts as a failure
                    if (code >= 1 && code <= 4) {
                        result = false;
                    }
                    if (code == 1) {
                        errorMsg = activity.getResources().getString(R.string.license_error_msg);
                    } else if (code == 2) {
                        errorMsg = activity.getResources().getString(R.string.license_already_msg);
                    } else if (code == 3) {
                        errorMsg = activity.getResources().getString(R.string.license_already_other_msg);
                    } else if (code == 4) {
                        errorMsg = activity.getResources().getString(R.string.license_card_msg);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Success, save the license
        if (result) {
            // Called on this worker thread; verifyAndSaveLicense starts another thread for request
            // 30.
            activity.verifyAndSaveLicense();
        } else {
            // The dialog is built on the UI thread; the code is passed along for the OK button's
            // decision.
            activity.runOnUiThread(new ErrorDialogTask(this, errorMsg, code));
        }
    }
}
