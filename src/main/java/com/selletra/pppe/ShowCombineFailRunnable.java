/*
 * Runs on the UI thread after a failed link: it turns off the switch of the account's provider and
 * shows an alert that a touch outside cannot dismiss, closed by its OK button.
 */
package com.selletra.pppe;

import androidx.appcompat.app.AlertDialog;

class ShowCombineFailRunnable implements Runnable {
    final SaveAccountTask task;
    ShowCombineFailRunnable(SaveAccountTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        switch (task.linkedAccount.getProvider()) {
            case apple:
                // The tag is set only on a checked switch: setChecked(false) then fires the
                // listener, which clears the tag and skips the unlink flow; on an unchecked switch
                // no change fires and a leftover tag would swallow the next user toggle.
                if (task.activity.appleSwitch.isChecked()) task.activity.appleSwitch.setTag("");

                task.activity.appleSwitch.setChecked(false);
                break;
            case google:
                if (task.activity.googleSwitch.isChecked()) task.activity.googleSwitch.setTag("");

                task.activity.googleSwitch.setChecked(false);
                break;
            case facebook:
                if (task.activity.facebookSwitch.isChecked()) task.activity.facebookSwitch.setTag("");

                task.activity.facebookSwitch.setChecked(false);
                break;
        }


        AlertDialog.Builder alert = new AlertDialog.Builder(task.activity, R.style.TwoFactorAlertDialog);
        alert.setMessage(task.activity.getResources().getString(R.string.social_combine_fail)).setTitle(task.activity.getResources().getString(R.string.alert_alert));
        alert.setPositiveButton(task.activity.getResources().getString(R.string.ok_alert), new DismissDialogListener(this));
        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }
}
