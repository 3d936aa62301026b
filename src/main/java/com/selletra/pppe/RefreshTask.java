/*
 * Runs one reload off the UI thread. It starts the device and group fetches in parallel and waits
 * for both load flags. On full success it starts the follow-up fetches and posts RefreshUiTask to
 * the UI thread.
 */
package com.selletra.pppe;

import com.selletra.powerpanellibrary.PowerPanelUtils;

class RefreshTask implements Runnable {

    RefreshTask(DashboardFragment dashboard, boolean isRefreshing) {
        fragment = dashboard;
        refreshing = isRefreshing;
    }

    final DashboardFragment fragment;
    final boolean refreshing;

    public void run() {
        // Cleared before the fetch threads start so the poll below cannot see flags from an
        // earlier run.
        fragment.deviceLoaded = null;
        fragment.groupLoaded = null;
        fragment.newDeviceFound = false;
        new Thread(new DeviceFetchTask(this)).start();
        new Thread(new GroupFetchTask(this)).start();
        // Polls once a second for up to 10 seconds. If either flag is still null after that, no
        // follow-up call runs.
        for (int i = 0; i < 10; i++) {
            if (fragment.deviceLoaded != null && fragment.groupLoaded != null)
                break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.getStackTrace();
            }
        }
        if (fragment.deviceLoaded != null && fragment.groupLoaded != null) {
            // The follow-up calls and the UI update run only when both fetches succeeded.
            if (fragment.deviceLoaded && fragment.groupLoaded) {
                fragment.fetchEvents(fragment.getContext());
                PowerPanelUtils.fetchWebStatus(fragment.getContext());
                PowerPanelUtils.fetchTrialLicenses(fragment.getContext());
                // The shared-device timer is reset only when a new device appeared or the user
                // pulled to refresh.
                if (fragment.newDeviceFound || refreshing) {
                    if(fragment.getContext() != null)
                        PowerPanelUtils.resetSharedDeviceTimer(fragment.getContext());
                }

                // getActivity() is null once the page is detached, and then no UI update is
                // posted.
                if (fragment.getActivity() != null)
                    fragment.getActivity().runOnUiThread(new RefreshUiTask(this));
                return;
            }
        }
        // A pull-to-refresh whose fetches failed or took longer than that still stops its spinner.
        if (refreshing && fragment.getActivity() != null)
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.swipeRefresh.setRefreshing(false);
                }
            });
    }
}
