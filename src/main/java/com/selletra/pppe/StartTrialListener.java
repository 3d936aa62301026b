/*
 * Starts a free trial when the trial dialog's start button is tapped: it shows the progress bar on
 * the UI thread, then runs TrialRequestRunnable on a new thread, which reaches the activity, bar,
 * context and profile through this listener's fields.
 */
package com.selletra.pppe;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.selletra.powerpanellibrary.model.UserProfile;

class StartTrialListener implements View.OnClickListener {

    final StatusActivity activity;
    final ProgressBar bar;
    final Context context;
    final UserProfile profile;

    StartTrialListener(StatusActivity statusActivity, ProgressBar progressBar, Context context, UserProfile profile) {
        activity = statusActivity;
        bar = progressBar;
        this.context = context;
        this.profile = profile;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the activity's trialInProgress flag is set; the flag is raised
        // inside the worker thread, not here.
        if (!activity.trialInProgress) {
            activity.runOnUiThread(new ShowProgressRunnable(this));
            new Thread(new TrialRequestRunnable(this)).start();
        }
    }
}
