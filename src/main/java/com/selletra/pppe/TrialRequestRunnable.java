/*
 * Sends the start-trial request, API 55 with the profile's access level, off the UI thread and
 * handles the answer. On a true result it updates the profile, resets the shared device timer and
 * leaves the status screen; otherwise it shows an alert. The activity's trialInProgress flag stays
 * raised for the duration of the request, so the dialog buttons ignore taps meanwhile.
 */
package com.selletra.pppe;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class TrialRequestRunnable implements Runnable {

    final StartTrialListener listener;

    TrialRequestRunnable(StartTrialListener startTrialListener) {
        listener = startTrialListener;
    }

    @Override
    public void run() {
        boolean result = false;
        listener.activity.trialInProgress = true;
        ApiClient apiClient = new ApiClient(listener.context);
        List<String> params = new ArrayList<>();
        params.add(Integer.toString(listener.profile.getAccessLevel()));
        String response = apiClient.requestApi(55, params);
        try {
            JSONObject object = new JSONObject(response);
            // A missing, null or unparsable result counts as failure and leads to the alert below.
            if (!object.isNull("result")) {
                result = object.getBoolean("result");
            }
        } catch (Exception e) {
            // Do nothing
        }
        listener.activity.trialInProgress = false;
        listener.activity.runOnUiThread(new HideProgressRunnable(this));
        if (result) {
            listener.profile.setActive(false);
            // The score takes the getMaxDevices() value, the day count shown in the trial dialog,
            // which refreshDisplay then shows as the trial end date.
            listener.profile.setScore(listener.profile.getMaxDevices());
            listener.profile.setVerified(false);
            PowerPanelUtils.resetSharedDeviceTimer(listener.context);
            listener.activity.runOnUiThread(new BackAfterTrialRunnable(this));
        } else {
            PowerPanelUtils.showAlert(listener.activity, listener.activity, listener.context.getResources().getString(R.string.get_free_trial_alert), true);
        }
    }
}
