/*
 * Runs on the UI thread after a successful reload, redrawing the dashboard and stopping any
 * pull-to-refresh spinner.
 */
package com.selletra.pppe;

class RefreshUiTask implements Runnable {

    RefreshUiTask(RefreshTask task) {
        refreshTask = task;
    }

    final RefreshTask refreshTask;

    public void run() {
        refreshTask.fragment.updateCounts();
        if (refreshTask.refreshing)
            refreshTask.fragment.swipeRefresh.setRefreshing(false);
    }
}
