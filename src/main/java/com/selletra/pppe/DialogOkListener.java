/*
 * Handles the license error dialog's OK button: only for code 2 does it post BackPressRunnable to
 * leave the screen; other codes just close the dialog.
 */
package com.selletra.pppe;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {

    final ErrorDialogTask dialogTask;

    DialogOkListener(ErrorDialogTask dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (dialogTask.code == 2) {
            dialogTask.task.activity.runOnUiThread(new BackPressRunnable(this));
        }
    }
}
