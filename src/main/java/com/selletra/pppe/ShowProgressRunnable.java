/*
 * Makes the trial dialog's progress bar visible; StartTrialListener posts it to the UI thread
 * before starting the trial request.
 */
package com.selletra.pppe;

import android.view.View;

class ShowProgressRunnable implements Runnable {

    final StartTrialListener listener;

    ShowProgressRunnable(StartTrialListener startTrialListener) {
        listener = startTrialListener;
    }

    @Override
    public void run() {
        listener.bar.setVisibility(View.VISIBLE);
    }
}
