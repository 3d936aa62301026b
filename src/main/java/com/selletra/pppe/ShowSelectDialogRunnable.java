/*
 * Posted to the UI thread so the activity shows its select dialog for the linked account's email.
 */
package com.selletra.pppe;

class ShowSelectDialogRunnable implements Runnable {
    final SaveAccountTask task;
    ShowSelectDialogRunnable(SaveAccountTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showSelectDialog(task.linkedAccount.getEmail());

    }
}
