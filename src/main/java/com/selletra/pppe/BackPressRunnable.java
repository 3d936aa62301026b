package com.selletra.pppe;

// Leaves the license screen after the error dialog was confirmed
class BackPressRunnable implements Runnable {

    final DialogOkListener listener;

    BackPressRunnable(DialogOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Reaches the activity through the listener, dialog task and license task.
        listener.dialogTask.task.activity.onBackPressed();
    }
}
