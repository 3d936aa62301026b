package com.selletra.pppe;

import android.view.View;

/**
 * Runs on the UI thread; hides the spinner and unlocks all switches.
 * Built with a TrialRequestRunnable, it hides the progress bar after the trial request finishes,
 * whether or not it succeeded.
 */
class HideProgressRunnable implements Runnable {
    final SaveAccountTask task;
    final TrialRequestRunnable trialRequest;
    HideProgressRunnable(SaveAccountTask task) {
        this.task = task;
        trialRequest = null;
    }

    HideProgressRunnable(TrialRequestRunnable trialRequestRunnable) {
        trialRequest = trialRequestRunnable;
        task = null;
    }

    @Override
    public void run() {
        if (trialRequest != null) {
            trialRequest.listener.bar.setVisibility(View.GONE);
            return;
        }
        task.activity.progressBar.setVisibility(View.INVISIBLE);
        task.activity.setSwitchesEnabled(false);

    }
}
