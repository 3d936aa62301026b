package com.selletra.pppe;

import android.view.View;

/**
 * Hides the progress bar after the trial request finishes, whether or not it succeeded.
 */
class HideProgressRunnable implements Runnable {

    final TrialRequestRunnable trialRequest;

    HideProgressRunnable(TrialRequestRunnable trialRequestRunnable) {
        trialRequest = trialRequestRunnable;
    }

    @Override
    public void run() {
        trialRequest.listener.bar.setVisibility(View.GONE);
    }
}
