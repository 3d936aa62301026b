/*
 * Gives the combine-failure alert's OK button a click handler that does nothing, so the alert's
 * own button dismissal closes it.
 */
package com.selletra.pppe;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final ShowCombineFailRunnable runnable;
    DismissDialogListener(ShowCombineFailRunnable runnable) {
        this.runnable = runnable;

    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
