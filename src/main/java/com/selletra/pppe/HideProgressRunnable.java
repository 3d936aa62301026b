package com.selletra.pppe;

import android.view.View;

/**
 * Runs on the UI thread; hides the spinner and unlocks all switches.
 */
class HideProgressRunnable implements Runnable {
    final SaveAccountTask task;
    HideProgressRunnable(SaveAccountTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.progressBar.setVisibility(View.INVISIBLE);
        task.activity.setSwitchesEnabled(false);

    }
}
