/*
 * Shows a map of sites from the API, with one marker per site whose owner is a known device or
 * group, coloured by status, and a panel counting warning, critical and offline markers. A cover
 * view hides the map unless LicenseSession reports an active trial. updateCoverView either hides
 * the cover and starts loadSites, or shows the cover with an upgrade button. When the fragment
 * becomes visible on page 1, the cover is redrawn at once and then rechecked after a background
 * module request. loadSites fills LicenseSession's subscription product list on a worker thread
 * and posts refreshMarkers to the UI thread. Each marker is tagged with its SubscriptionProduct so
 * the info window and its click handler can show group counts and open the device or group screen.
 */
package com.selletra.pppe;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.SubscriptionProduct;
import com.selletra.powerpanellibrary.model.TargetType;
import com.selletra.powerpanellibrary.model.UserProfile;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalMapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Stays null until onCreateView runs, and setUserVisibleHint uses that to ignore hints that
     * arrive before the views exist.
     */
    private View rootView;
    private RelativeLayout coverView;
    private TextView upgradeButton;
    private LinearLayout statusLayout;
    private TextView warningCountView;
    private TextView criticalCountView;
    private TextView offlineCountView;
    /**
     * Assigned only in onMapReady, which runs after getMapAsync completes.
     */
    private GoogleMap map;
    /**
     * Set when the tab is hidden and cleared when it is shown on page 1. loadSites reads it only
     * after a failed request, to decide whether to retry.
     */
    private boolean stopped = false;

    /**
     * Runs request 38 on a background thread. Only when PowerPanelUtils.parseModules returns true
     * and the activity is still alive does it compare the trial flag with the cover's state on the
     * UI thread. updateCoverView is called only when the two disagree. Example: the cover is GONE
     * (isHide true) but the trial is now inactive (false), so they differ and the cover is shown
     * again.
     */
    private void refreshCoverState() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient api = new ApiClient(getContext());
                String result = api.requestApi(38, new ArrayList<String>());
                // The activity is checked because the fragment can be detached while the request
                // is running.
                if (PowerPanelUtils.parseModules(result) && getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isHide = (coverView.getVisibility() == View.GONE);
                            if (LicenseSession.isTrialActive() != isHide) {
                                updateCoverView();
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView the cover and other views are unset, so only the superclass records
        // the hint.
        if (rootView != null) {
            // Becoming hidden, or any current page other than 1, sets stopped. That ends the
            // retry loop in loadSites.
            if (isVisibleToUser && LicenseSession.getCurrentPage() == 1) {
                stopped = false;
                updateCoverView();
                refreshCoverState();
            } else {
                stopped = true;
            }
        }
    }

    /**
     * Loads sites on a worker thread and rebuilds LicenseSession.getSubscriptionProducts from the
     * response. On success it redraws markers on the UI thread. On failure it schedules another
     * attempt.
     */
    private void loadSites() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> parameters = new ArrayList<>();
                // The only parameter is the activation code as a decimal string.
                parameters.add(Integer.toString(LicenseSession.getActivationCode()));
                ApiClient client = new ApiClient(getContext());
                String result = client.requestApi(60, parameters);
                // Becomes true once the response says result true. An error while parsing the body
                // is caught by the inner try and leaves flag true, so whatever sites were parsed
                // so far are still drawn. Malformed outer JSON leaves flag false and leads to a
                // retry.
                boolean flag = false;
                try {
                    JSONObject object = new JSONObject(result);
                    if (!object.isNull("result") && object.getBoolean("result")) {
                        flag = true;
                        try {
                            // Cleared before parsing, so the list holds only sites from this
                            // response.
                            LicenseSession.getSubscriptionProducts().clear();
                            if (!object.isNull("msg")) {
                                JSONObject msg = object.getJSONObject("msg");
                                if (!msg.isNull("body")) {
                                    // The body arrives as a string that holds a JSON array, so it
                                    // is parsed a second time.
                                    JSONArray array = new JSONArray(msg.getString("body"));
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject site = array.getJSONObject(i);
                                        // A site missing any of these seven fields is skipped.
                                        // Address is optional.
                                        if (!site.isNull("Id") && !site.isNull("Name") && !site.isNull("Type") && !site.isNull("OwnerId") && !site.isNull("Lat") && !site.isNull("Lon") && !site.isNull("Country")) {
                                            SubscriptionProduct subscriptionProduct = new SubscriptionProduct();
                                            subscriptionProduct.setSiteId(site.getInt("Id"));
                                            subscriptionProduct.setName(site.getString("Name"));
                                            int type = site.getInt("Type");
                                            int ownerId = site.getInt("OwnerId");
                                            // Type is compared with enum ordinals, so the server's
                                            // numbers must match the declaration order of
                                            // TargetType. A device site is kept only if its owner
                                            // is in getProductsById, and a group site only if its
                                            // owner is in getProductModels. Any other type is
                                            // dropped.
                                            if (type == TargetType.device.ordinal()) {
                                                if (LicenseSession.getProductsById().containsKey(ownerId)) {
                                                    subscriptionProduct.setTargetType(TargetType.device);
                                                    // The owner id goes into setTargetId. Later code
                                                    // uses it as the key into getProductsById or
                                                    // getProductModels.
                                                    subscriptionProduct.setTargetId(ownerId);
                                                } else {
                                                    continue;
                                                }
                                            } else if (type == TargetType.group.ordinal()) {
                                                if (LicenseSession.getProductModels().containsKey(ownerId)) {
                                                    subscriptionProduct.setTargetType(TargetType.group);
                                                    subscriptionProduct.setTargetId(ownerId);
                                                } else {
                                                    continue;
                                                }
                                            } else {
                                                continue;
                                            }
                                            // refreshMarkers reads Lat and Lon back as the
                                            // marker position.
                                            subscriptionProduct.setLatitude(site.getDouble("Lat"));
                                            subscriptionProduct.setLongitude(site.getDouble("Lon"));
                                            subscriptionProduct.setCountry(site.getString("Country"));
                                            // An empty address is left unset instead of being
                                            // stored as an empty string.
                                            if (!site.isNull("Address") && !site.getString("Address").isEmpty()) {
                                                subscriptionProduct.setAddress(site.getString("Address"));
                                            }
                                            LicenseSession.getSubscriptionProducts().add(subscriptionProduct);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {

                }
                if (flag) {
                    // If the activity is gone, nothing is drawn and no retry happens.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMarkers();
                        }
                    });
                } else {
                    // Checked only on failure, so a successful load ends the loop whatever the
                    // flag says.
                    if (stopped) {
                        return;
                    }
                    // Retry after a short delay until the sites load or the tab is hidden
                    try {
                        Thread.sleep(2000);
                        // The call starts a new thread. This thread then finishes, so each attempt
                        // runs on its own thread, two seconds after the previous one failed.
                        loadSites();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Creates the fragment with no arguments bundle. All its state comes from LicenseSession.
     */
    public static GlobalMapFragment newInstance() {
        GlobalMapFragment fragment = new GlobalMapFragment();
        return fragment;
    }

    /**
     * Runs on the UI thread. It clears every marker and rebuilds them from
     * LicenseSession.getSubscriptionProducts, counting statuses as it goes.
     */
    private void refreshMarkers() {
        map.clear();
        int warningCount = 0;
        int criticalCount = 0;
        int offlineCount = 0;
        LatLng center = null;
        for (SubscriptionProduct site : LicenseSession.getSubscriptionProducts()) {
            // Sites with no coordinates or name get no marker and are not counted.
            if (site.getLatitude() == null || site.getLongitude() == null || site.getName() == null) {
                continue;
            }
            Integer markerIcon = null;
            // Without a target type and id, markerIcon stays null and the site is neither drawn
            // nor counted.
            if (site.getTargetType() != null && site.getTargetId() != null) {
                switch (site.getTargetType()) {
                    case device:
                        // A device missing from getProductsById gets no marker. Normal devices get
                        // a marker but are not counted.
                        if (LicenseSession.getProductsById().containsKey(site.getTargetId())) {
                            UserProfile device = LicenseSession.getProductsById().get(site.getTargetId());
                            switch (device.getStatus()) {
                                case normal:
                                    markerIcon = R.drawable.map_icon_normal;
                                    break;
                                case warning:
                                    markerIcon = R.drawable.map_icon_warning;
                                    warningCount++;
                                    break;
                                case critical:
                                    markerIcon = R.drawable.map_icon_critical;
                                    criticalCount++;
                                    break;
                                case offline:
                                    markerIcon = R.drawable.map_icon_offline;
                                    offlineCount++;
                                    break;
                            }
                        }
                        break;
                    case group:
                        if (LicenseSession.getProductModels().containsKey(site.getTargetId())) {
                            // Rolls the group's devices into one status. Normal only fills an
                            // empty status. Warning or critical replaces the status when it is
                            // empty or when its own ordinal is higher than the current one.
                            // Offline always replaces it. Ids not found in getProductsById are
                            // ignored.
                            StatusLevel status = null;
                            for (int level : LicenseSession.getProductModels().get(site.getTargetId()).getDeviceIds()) {
                                UserProfile device = LicenseSession.getProductsById().get(level);
                                if (device != null) {
                                    switch (device.getStatus()) {
                                        case normal:
                                            if (status == null) {
                                                status = StatusLevel.normal;
                                            }
                                            break;
                                        case warning:
                                            if (status == null || device.getStatus().ordinal() > status.ordinal()) {
                                                status = StatusLevel.warning;
                                            }
                                            break;
                                        case critical:
                                            if (status == null || device.getStatus().ordinal() > status.ordinal()) {
                                                status = StatusLevel.critical;
                                            }
                                            break;
                                        case offline:
                                            status = StatusLevel.offline;
                                            break;
                                    }
                                }
                            }
                            // A group whose ids match no known device is shown and counted as
                            // offline. Example: ids [5, 9] with neither in getProductsById leaves
                            // status null, so offlineCount goes up by one.
                            if (status == null) {
                                status = StatusLevel.offline;
                            }
                            switch (status) {
                                case normal:
                                    markerIcon = R.drawable.map_icon_normal;
                                    break;
                                case warning:
                                    markerIcon = R.drawable.map_icon_warning;
                                    warningCount++;
                                    break;
                                case critical:
                                    markerIcon = R.drawable.map_icon_critical;
                                    criticalCount++;
                                    break;
                                case offline:
                                    markerIcon = R.drawable.map_icon_offline;
                                    offlineCount++;
                                    break;
                            }
                        }
                        break;
                }
            }
            if (markerIcon != null) {
                LatLng miniLocation = new LatLng(site.getLatitude(), site.getLongitude());
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(miniLocation)
                        .title(site.getName())
                        .icon(BitmapDescriptorFactory.fromResource(markerIcon)));
                // The tag carries the site, so the info window adapter and the click listener can
                // read it back from the Marker.
                marker.setTag(site);
                // The camera centres on the first marker added, not on the middle of all the
                // markers.
                if (center == null) {
                    center = miniLocation;
                }
            }
        }
        // With no markers at all, the hosting MainTabActivity is asked for a geocoded location. A
        // failed cast or any exception is caught, and the camera is then left where it was.
        if (center == null) {
            try {
                center = ((MainTabActivity)getActivity()).geocodeLocation();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        if (center != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(center));
        }
        // These counts include only sites that produced a marker. Normal markers have no counter.
        warningCountView.setText(Integer.toString(warningCount));
        criticalCountView.setText(Integer.toString(criticalCount));
        offlineCountView.setText(Integer.toString(offlineCount));
    }

    /**
     * Each call with an active trial starts a new loadSites thread. Without a trial the cover is
     * shown, and the upgrade button is visible only when no OTP is required.
     */
    private void updateCoverView() {
        if (LicenseSession.isTrialActive()) {
            coverView.setVisibility(View.GONE);
            loadSites();
        } else {
            coverView.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility((!LicenseSession.isOtpRequired()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both items act only while the trial is active. Otherwise the tap is consumed (returns
        // true) and nothing happens.
        MenuItem editItem = menu.add("edit");
        {
            editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            editItem.setIcon(R.drawable.btn_titlebar_setting);
            editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (LicenseSession.isTrialActive()) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), SiteListActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }
            });
        }
        MenuItem addItem = menu.add("add");
        {
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            addItem.setIcon(R.drawable.btn_titlebar_add);
            addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (LicenseSession.isTrialActive()) {
                        // Clears the shared selected site before opening the add and edit screen.
                        LicenseSession.setSubscriptionProduct(null);
                        Intent intent = new Intent();
                        intent.setClass(getContext(), AddAndEditSiteActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_global_map, container, false);
        coverView = rootView.findViewById(R.id.coverView);
        upgradeButton = rootView.findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), PurchasePlanActivity.class);
                startActivity(intent);
            }
        });
        statusLayout = rootView.findViewById(R.id.statusLayout);
        {
            // The background is replaced with the rounded drawable and then recoloured white. The
            // cast requires that drawable to be a GradientDrawable, or a ClassCastException is
            // thrown.
            statusLayout.setBackgroundResource(R.drawable.corner_radius_19);
            GradientDrawable bg = (GradientDrawable)statusLayout.getBackground();
            bg.setColor(0xffffffff);
        }
        warningCountView = rootView.findViewById(R.id.warningCount);
        criticalCountView = rootView.findViewById(R.id.criticalCount);
        offlineCountView = rootView.findViewById(R.id.offlineCount);
        // The map lives in a child fragment of this layout. onMapReady is called back later, not
        // during this method.
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Stores the map, installs the info window adapter and the click listener, then applies the
     * style from a raw resource.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                // Because getInfoWindow returns null, the map asks for these contents and draws
                // them inside its default window frame.
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.map_click_dialog, null);
                TextView siteName = view.findViewById(R.id.siteName);
                TextView siteCountry = view.findViewById(R.id.siteCountry);
                LinearLayout cornerRadiusLayout = view.findViewById(R.id.dialogContent);
                cornerRadiusLayout.setBackgroundResource(R.drawable.corner_radius_2_5);
                GradientDrawable bg = (GradientDrawable)cornerRadiusLayout.getBackground();
                bg.setColor(0xffffffff);
                RelativeLayout radiusBorder = view.findViewById(R.id.detailBorder);
                radiusBorder.setBackgroundResource(R.drawable.corner_radius_2_5);
                GradientDrawable bg2 = (GradientDrawable)radiusBorder.getBackground();
                bg2.setColor(Color.parseColor("#cccccc"));
                RelativeLayout outerLine = view.findViewById(R.id.detailLayout);
                outerLine.setBackgroundResource(R.drawable.corner_radius_2_5);
                GradientDrawable bg3 = (GradientDrawable)outerLine.getBackground();
                bg3.setColor(0xffffffff);
                LinearLayout groupContent = view.findViewById(R.id.groupLayout);
                TextView normalAmount = view.findViewById(R.id.normalAmount);
                TextView warningAmount = view.findViewById(R.id.warningAmount);
                TextView criticalAmount = view.findViewById(R.id.criticalAmount);
                TextView offlineAmount = view.findViewById(R.id.offlineAmount);
                SubscriptionProduct site = null;
                try {
                    // Markers added in refreshMarkers always carry a SubscriptionProduct. The try
                    // only guards against a tag of another type.
                    site = ((SubscriptionProduct)marker.getTag());
                } catch (Exception e) {
                    e.getStackTrace();
                }
                if (site != null) {
                    if (site.getName() != null) {
                        siteName.setText(site.getName());
                    }
                    if (site.getCountry() != null) {
                        siteCountry.setText(site.getCountry());
                    }
                    // A group site shows all four status counts over its device ids, and ids not
                    // found in getProductsById are not counted. A device site hides the group
                    // panel.
                    if (site.getTargetType() != null) {
                        if (site.getTargetType() == TargetType.group) {
                            groupContent.setVisibility(View.VISIBLE);
                            int normalCount = 0;
                            int warningCount = 0;
                            int criticalCount = 0;
                            int offlineCount = 0;
                            if (site.getTargetId() != null && LicenseSession.getProductModels().containsKey(site.getTargetId())) {
                                for (int level : LicenseSession.getProductModels().get(site.getTargetId()).getDeviceIds()) {
                                    UserProfile device = LicenseSession.getProductsById().get(level);
                                    if (device != null) {
                                        switch (device.getStatus()) {
                                            case normal:
                                                normalCount++;
                                                break;
                                            case warning:
                                                warningCount++;
                                                break;
                                            case critical:
                                                criticalCount++;
                                                break;
                                            case offline:
                                                offlineCount++;
                                                break;
                                        }
                                    }
                                }
                            }
                            normalAmount.setText(Integer.toString(normalCount));
                            warningAmount.setText(Integer.toString(warningCount));
                            criticalAmount.setText(Integer.toString(criticalCount));
                            offlineAmount.setText(Integer.toString(offlineCount));
                        } else {
                            groupContent.setVisibility(View.GONE);
                        }
                    }
                }
                return view;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
        // Opens the screen for the tapped marker's target. A missing tag, target, context or
        // activity returns without starting anything.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                SubscriptionProduct site = null;
                try {
                    site = ((SubscriptionProduct)marker.getTag());
                } catch (Exception e) {
                    e.getStackTrace();
                }
                if (site != null && site.getTargetType() != null && site.getTargetId() != null) {
                    Intent intent = new Intent();
                    switch (site.getTargetType()) {
                        case device: {
                            if (getContext() != null && getActivity() != null) {
                                if (LicenseSession.getProductsById().containsKey(site.getTargetId())) {
                                    UserProfile device = LicenseSession.getProductsById().get(site.getTargetId());
                                    // When the stored default product has an empty display name or
                                    // a different one, the product id and last sync time are reset
                                    // before the tapped device becomes the default.
                                    if (LicenseSession.getDefaultProduct().getDisplayName().isEmpty() || !LicenseSession.getDefaultProduct().getDisplayName().equals(device.getDisplayName())) {
                                        LicenseSession.setProductId(null);
                                        LicenseSession.setLastSyncTime(0);
                                    }
                                    LicenseSession.setDefaultProduct(device);
                                    // Turns on status polling and sends the default product
                                    // request before StatusActivity is opened with fromSearch
                                    // false.
                                    PowerPanelUtils.deviceStatusEnabled = true;
                                    PowerPanelUtils.startDeviceStatusTimer(getContext());
                                    PowerPanelUtils.sendDefaultProductRequest(getContext(), true);
                                    intent.putExtra("fromSearch", false);
                                    intent.setClass(getContext(), StatusActivity.class);
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                            break;
                        }
                        case group: {
                            if (getContext() != null && getActivity() != null) {
                                if (LicenseSession.getProductModels().containsKey(site.getTargetId())) {
                                    // The chosen group becomes LicenseSession's current product
                                    // model, the same model whose device ids DeviceSelectAdapter2
                                    // reads and edits.
                                    LicenseSession.setProductModel(LicenseSession.getProductModels().get(site.getTargetId()));
                                    intent.setClass(getContext(), GroupDeviceActivity.class);
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                            break;
                        }
                        // Target types other than device and group open nothing.
                        default:
                            return;
                    }

                    // Every branch that reaches this line has set the intent's class.
                    getActivity().startActivity(intent);
                }
            }
        });
        try {
            // setMapStyle returns false if the style JSON fails to parse, and a missing resource
            // throws NotFoundException. Both cases are only printed, and the map keeps its default
            // style.
            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_sytle));
            if (!success) {
                System.out.println("Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            System.out.println("Can't find style. Error: " + e);
        }
    }
}
