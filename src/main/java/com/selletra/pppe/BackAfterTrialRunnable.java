/*
 * Runs on the UI thread after a successful trial request and leaves the status screen through the
 * activity's own back handling.
 */
package com.selletra.pppe;

class BackAfterTrialRunnable implements Runnable {

    final TrialRequestRunnable trialRequest;

    BackAfterTrialRunnable(TrialRequestRunnable trialRequestRunnable) {
        trialRequest = trialRequestRunnable;
    }

    @Override
    public void run() {
        trialRequest.listener.activity.onBackPressed();
    }
}
