/*
 * Shows a dashboard of the session's devices and groups: status counts, status filter toggles, a
 * tab for own versus shared devices, and two lists. The data lives in LicenseSession. refreshData
 * starts a RefreshTask on a background thread to reload it, and that task then posts updateCounts
 * back to the UI thread. updateCounts recounts statuses and calls applyFilters, which builds
 * filtered, sorted lists and hands them to populateLists to rebuild the adapters. All three write
 * to views bound in onCreateView, so that must run first. The local broadcasts "webStatus" and
 * "refreshDashboard" trigger a recount or a full reload.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ModuleType;
import com.selletra.powerpanellibrary.model.ProductModel;
import com.selletra.powerpanellibrary.model.ProductPair;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DashboardFragment extends Fragment {

    /**
     * Null while a fetch is pending. DeviceFetchTask sets this flag, and GroupFetchTask sets
     * groupLoaded, to TRUE or FALSE from their own threads, and RefreshTask polls both.
     */
    Boolean deviceLoaded = null;
    Boolean groupLoaded = null;
    /**
     * Set by DeviceFetchTask when a serial number is not yet in the session; RefreshTask then
     * resets the shared-device timer.
     */
    boolean newDeviceFound = false;
    private View rootView;
    /**
     * These fields hold the listeners below once onCreateView assigns them; onDetach and
     * setUserVisibleHint unregister through them.
     */
    private BroadcastReceiver webStatusReceiver;
    private BroadcastReceiver refreshReceiver;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView deviceView;
    private RecyclerView groupView;
    private ImageView normalImage;
    private ImageView warningImage;
    private ImageView criticalImage;
    private ImageView offlineImage;
    private TextView normalText;
    private TextView warningText;
    private TextView criticalText;
    private TextView offlineText;
    private TextView deviceAmount;
    private TextView shareAmount;
    /**
     * False lists the devices that are not shared and true lists the subscribed ones; applyFilters
     * and populateLists read it.
     */
    private boolean sharedMode = false;
    private TextView groupAmount;
    private TextView noGroupText;
    private TextView noDeviceText;
    private ImageView summaryButton;
    /**
     * Each "webStatus" broadcast recounts statuses and redraws the lists from the session without
     * fetching anything.
     */
    private BroadcastReceiver webStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCounts();
        }
    };
    /**
     * Each "refreshDashboard" broadcast starts a full background reload without the
     * pull-to-refresh spinner.
     */
    private BroadcastReceiver refreshListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData(false);
        }
    };
    /**
     * Status filters toggled by the four status icons. They are static, so every instance of this
     * page shares them. With all four false no filter applies and every item is listed.
     */
    public static boolean showNormal = false;
    public static boolean showWarning = false;
    public static boolean showCritical = false;
    public static boolean showOffline = false;

    /**
     * Does nothing when the tab is already active. The inactive label gets the same color with an
     * added alpha byte, so it looks faded, and applyFilters rebuilds the lists for the new tab.
     */
    private void switchTab(boolean isShared) {
        if (sharedMode != isShared) {
            sharedMode = isShared;
            deviceAmount.setTextColor(Color.parseColor(isShared ? "#4c231815" : "#231815"));
            shareAmount.setTextColor(Color.parseColor(isShared ? "#231815" : "#4c231815"));
            applyFilters();
        }
    }

    /**
     * Runs off the UI thread. With a non-empty OTP code it sends request 35 with that code and
     * passes the raw response to PowerPanelUtils.parseCardInfo; with an empty code nothing is
     * sent.
     */
    final void fetchEvents(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (LicenseSession.getOtpCode().isEmpty()) return;
                ApiClient apiClient = new ApiClient(context);
                List<String> params = new ArrayList<>();
                params.add(LicenseSession.getOtpCode());
                String responseString = apiClient.requestApi(35, params);
                PowerPanelUtils.parseCardInfo(responseString);
            }
        }).start();
    }

    /**
     * Each call starts its own RefreshTask thread. The flag is true only for pull-to-refresh, so
     * only then does the task stop the spinner and force the shared-device timer reset.
     */
    private void refreshData(boolean refreshing) {
        new Thread(new RefreshTask(this, refreshing)).start();
    }

    public static DashboardFragment newInstance() {
        DashboardFragment dashboardFragment = new DashboardFragment();
        return dashboardFragment;
    }

    /**
     * Builds the three lists from LicenseSession. Devices whose id is in the region ids, which
     * GroupFetchTask fills with every device id that belongs to a group, are left out of the
     * device lists. Of the rest, a device is kept when its status filter is on, or whenever no
     * filter is on, and goes to the shared list when subscribed. Example: with only showWarning
     * on, a subscribed warning device goes to sharedDevices and an offline device is dropped.
     */
    private void applyFilters() {
        List<UserProfile> normalDevices = new ArrayList<>();
        List<UserProfile> sharedDevices = new ArrayList<>();
        List<ProductModel> groups = new ArrayList<>();
        for (Map.Entry<String, UserProfile> entry : LicenseSession.getProductsByName().entrySet()) {
            if (!LicenseSession.getRegionIds().contains(entry.getValue().getAccessLevel())) {
                switch (entry.getValue().getStatus()) {
                    case normal:
                        if (showNormal) {
                            if (entry.getValue().isSubscribed())
                                sharedDevices.add(entry.getValue());
                            else
                                normalDevices.add(entry.getValue());
                        }
                        break;
                    case warning:
                        if (showWarning) {
                            if (entry.getValue().isSubscribed())
                                sharedDevices.add(entry.getValue());
                            else
                                normalDevices.add(entry.getValue());
                        }
                        break;
                    case critical:
                        if (showCritical) {
                            if (entry.getValue().isSubscribed())
                                sharedDevices.add(entry.getValue());
                            else
                                normalDevices.add(entry.getValue());
                        }
                        break;
                    case offline:
                        if (showOffline) {
                            if (entry.getValue().isSubscribed())
                                sharedDevices.add(entry.getValue());
                            else
                                normalDevices.add(entry.getValue());
                        }
                        break;
                    default:
                        break;
                }
                // Runs only when no filter is on, and in that case the switch above added nothing,
                // so no device is added twice.
                if (!showNormal && !showWarning && !showCritical && !showOffline) {
                    if (entry.getValue().isSubscribed())
                        sharedDevices.add(entry.getValue());
                    else
                        normalDevices.add(entry.getValue());
                }
            }
        }
        // Sorted by email, which DeviceFetchTask fills with the device name. Only the list for the
        // active tab is sorted, since populateLists shows just that one and only counts the other.
        Collections.sort(sharedMode ? sharedDevices : normalDevices, new Comparator<UserProfile>() {
            @Override
            public int compare(final UserProfile object1, final UserProfile object2) {
                return object1.getEmail().compareTo(object2.getEmail());
            }
        });

        // A group is kept when at least one of its devices, looked up by id, has a status whose
        // filter is on. The break stops at the first such device, so the group is added once. Ids
        // with no device in the session are skipped. With no filter on, every group is kept.
        for (Map.Entry<Integer, ProductModel> entry : LicenseSession.getProductModels().entrySet()) {
            ProductModel p = entry.getValue();
            for (Integer i : entry.getValue().getDeviceIds()) {
                UserProfile u = LicenseSession.getProductsById().get(i);
                if (u == null)
                    continue;
                boolean visible = false;
                switch (u.getStatus()) {
                    case normal:
                        visible = showNormal;
                        break;
                    case warning:
                        visible = showWarning;
                        break;
                    case critical:
                        visible = showCritical;
                        break;
                    case offline:
                        visible = showOffline;
                        break;
                    default:
                        break;
                }
                if (visible) {
                    groups.add(p);
                    break;
                }
            }
            if (!showNormal && !showWarning && !showCritical && !showOffline)
                groups.add(p);
        }

        // Groups are listed by name in String order, which is case-sensitive.
        Collections.sort(groups, new Comparator<ProductModel>() {
            @Override
            public int compare(final ProductModel object1, final ProductModel object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });

        populateLists(normalDevices, sharedDevices, groups);
    }

    /**
     * Counts every device in the session by status, including devices that belong to groups and so
     * are not in the device lists. It writes the four totals, then rebuilds the lists. It touches
     * views, so it must run on the UI thread after onCreateView; RefreshUiTask posts it there.
     */
    final void updateCounts() {
        int normal = 0, warning = 0, critical = 0, offline = 0;

        // Iterate through devices and count the status
        for (Map.Entry<String, UserProfile> entry : LicenseSession.getProductsByName().entrySet()) {
            switch (entry.getValue().getStatus()) {
                case normal:
                    normal += 1;
                    break;
                case warning:
                    warning += 1;
                    break;
                case critical:
                    critical += 1;
                    break;
                case offline:
                    offline += 1;
                    break;
                default:
                    break;
            }
        }

        normalText.setText(Integer.toString(normal));
        warningText.setText(Integer.toString(warning));
        criticalText.setText(Integer.toString(critical));
        offlineText.setText(Integer.toString(offline));
        applyFilters();
    }

    @Override
    public void onDetach() {
        // Both receivers leave with the page, so no broadcast reaches a page without its activity.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(webStatusReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        super.onDetach();
    }

    /**
     * rootView is null until onCreateView runs, so a hint that arrives earlier only updates the
     * base state. When the page is shown while the session's current page is 0, it recounts,
     * reloads and listens for "webStatus". Otherwise it stops listening, while the
     * "refreshDashboard" listener stays registered.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (rootView != null) {
            if (isVisibleToUser && LicenseSession.getCurrentPage() == 0) {
                updateCounts();
                refreshData(false);
                LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(webStatusReceiver, new IntentFilter("webStatus"));
            } else
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(webStatusReceiver);
        }
    }

    /**
     * Writes each header as its label plus a count, then packs the active tab's devices two to a
     * row. Example: five devices give three ProductPairs, the last holding only a primary. Both
     * adapters are replaced on each call, and the empty-list texts show when there is nothing to
     * list.
     */
    protected void populateLists(List<UserProfile> normalDevices, List<UserProfile> sharedDevices, List<ProductModel> groups) {
        deviceAmount.setText(getResources().getString(R.string.device_event) + " (" + Integer.toString(normalDevices.size()) + ")");
        shareAmount.setText(getResources().getString(R.string.share_device) + " (" + Integer.toString(sharedDevices.size()) + ")");
        groupAmount.setText(getResources().getString(R.string.group_alert) + " (" + Integer.toString(groups.size()) + ")");

        List<ProductPair> pairs = new ArrayList<>();
        ProductPair pair = new ProductPair();
        for (UserProfile profile : sharedMode ? sharedDevices : normalDevices) {
            if (pair.getPrimary() == null) {
                pair.setPrimary(profile);
            } else {
                pair.setSecondary(profile);
                pairs.add(pair);
                pair = new ProductPair();
            }
        }
        // Keeps the odd last device, which has no secondary.
        if (pair.getPrimary() != null)
            pairs.add(pair);
        DeviceListAdapter deviceAdapter = new DeviceListAdapter(pairs, getContext(), getActivity());
        deviceView.setAdapter(deviceAdapter);
        deviceView.setLayoutManager(new LinearLayoutManager(getContext()));

        GroupListAdapter2 groupAdapter = new GroupListAdapter2(groups, getContext(), getActivity());
        groupView.setAdapter(groupAdapter);
        groupView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A lone device still makes one pair, so noDeviceText hides whenever at least one device
        // is listed.
        noDeviceText.setVisibility(pairs.size() > 0 ? View.GONE : View.VISIBLE);
        noGroupText.setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the search and add actions.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Search opens SearchActivity.
        MenuItem search = menu.add("search");
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        search.setIcon(R.drawable.btn_titlebar_search);
        search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(getContext(), SearchActivity.class);
                startActivity(intent);
                return true;
            }
        });
        MenuItem add = menu.add("add");
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        add.setIcon(R.drawable.btn_titlebar_add);
        add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The order of these labels must match the which cases below: 0 group, 1 Wi-Fi
                // setup, 2 card QR, 3 UPS QR, 4 cloud connector setup.
                final String[] items = {getResources().getString(R.string.group_alert),
                        getResources().getString(R.string.add_wifi),
                        getResources().getString(R.string.add_qr_code_card),
                        getResources().getString(R.string.add_qr_code_ups),
                        getResources().getString(R.string.add_cloud_connector)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        switch (which) {
                            case 0:
                                // Puts a new, empty group in the session before AddGroupActivity
                                // opens.
                                LicenseSession.setProductModel(new ProductModel());
                                intent.setClass(getContext(), AddGroupActivity.class);
                                break;
                            case 1:
                                intent.setClass(getContext(), SetUpActivity.class);
                                break;
                            case 2:
                                // Both QR entries open QRScannerActivity and pass the module type
                                // to scan as its ordinal in "rType".
                                intent.putExtra("rType", ModuleType.miniCard.ordinal());
                                intent.setClass(getContext(), QRScannerActivity.class);
                                break;
                            case 3:
                                intent.putExtra("rType", ModuleType.embedded.ordinal());
                                intent.setClass(getContext(), QRScannerActivity.class);
                                break;
                            case 4:
                                intent.setClass(getContext(), CloudSetUpActivity.class);
                                break;
                            default:
                                break;
                        }
                        startActivity(intent);
                    }
                });
                builder.create().show();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds all views and their click handlers; these fields must be set before updateCounts
        // or applyFilters run.
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        swipeRefresh = rootView.findViewById(R.id.refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(true);
            }
        });
        deviceView = rootView.findViewById(R.id.deviceView);
        groupView = rootView.findViewById(R.id.groupView);
        normalImage = rootView.findViewById(R.id.normalImage);
        normalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the value before the toggle. When showNormal is false it
                // switches to the highlighted _click icon and the filter turns on. The other three
                // icons work the same way.
                normalImage.setImageResource(showNormal ? R.drawable.dashboard_icon_normal : R.drawable.dashboard_icon_normal_click);
                showNormal = !showNormal;
                applyFilters();
            }
        });
        warningImage = rootView.findViewById(R.id.warningImage);
        warningImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningImage.setImageResource(showWarning ? R.drawable.dashboard_icon_warning : R.drawable.dashboard_icon_warning_click);
                showWarning = !showWarning;
                applyFilters();
            }
        });
        criticalImage = rootView.findViewById(R.id.criticalImage);
        criticalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                criticalImage.setImageResource(showCritical ? R.drawable.dashboard_icon_critical : R.drawable.dashboard_icon_critical_click);
                showCritical = !showCritical;
                applyFilters();
            }
        });
        offlineImage = rootView.findViewById(R.id.offlineImage);
        offlineImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offlineImage.setImageResource(showOffline ? R.drawable.dashboard_icon_offline : R.drawable.dashboard_icon_offline_click);
                showOffline = !showOffline;
                applyFilters();
            }
        });
        normalText = rootView.findViewById(R.id.normalText);
        warningText = rootView.findViewById(R.id.warningText);
        criticalText = rootView.findViewById(R.id.criticalText);
        offlineText = rootView.findViewById(R.id.offlineText);
        deviceAmount = rootView.findViewById(R.id.deviceAmount);
        // The two count labels double as tabs: own devices here, shared devices below.
        deviceAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(false);
            }
        });
        shareAmount = rootView.findViewById(R.id.shareAmount);
        shareAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(true);
            }
        });
        groupAmount = rootView.findViewById(R.id.groupAmount);
        noGroupText = rootView.findViewById(R.id.noGroupText);
        noDeviceText = rootView.findViewById(R.id.noDeviceText);
        summaryButton = rootView.findViewById(R.id.summaryButton);
        summaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getContext() is null once the page is detached, and then no activity is started.
                if (getContext() != null) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), DashboardSummaryActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Unregistering first means a repeated onCreateView does not register the same receiver
        // twice with LocalBroadcastManager.
        webStatusReceiver = webStatusListener;
        LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(webStatusReceiver);
        LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(webStatusReceiver, new IntentFilter("webStatus"));
        refreshReceiver = refreshListener;
        LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(refreshReceiver, new IntentFilter("refreshDashboard"));
        // Fills the page from what the session already holds, then starts a background reload that
        // redraws it when done.
        updateCounts();
        refreshData(false);
        return rootView;
    }
}
