/*
 * Runs on the UI thread after a failed license check, hiding the progress bar and showing the
 * chosen message with a single OK button handled by DialogOkListener. The stored code travels with
 * the task so the listener can decide whether to leave.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

// Shows the license error message in a dialog
class ErrorDialogTask implements Runnable {

    final AddLicenseTask task;
    final String message;
    final int code;

    ErrorDialogTask(AddLicenseTask task, String message, int code) {
        this.task = task;
        this.message = message;
        this.code = code;
    }

    @Override
    public void run() {
        task.activity.progressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
        builder.setMessage(message).setTitle(task.activity.getResources().getString(R.string.alert_alert));
        builder.setPositiveButton(task.activity.getResources().getString(R.string.ok_alert), new DialogOkListener(this));
        Dialog dialog = builder.create();
        // Only outside touches are disabled; the dialog can still be cancelled with the back key,
        // and then the OK listener does not run.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
