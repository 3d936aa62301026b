/*
 * Fetches the device list on its own thread with request 4. Each usable entry becomes a
 * UserProfile keyed by serial number and by id, and both session maps are replaced at once when
 * the whole array has parsed. Results reach RefreshTask through the fragment's deviceLoaded and
 * newDeviceFound flags.
 */
package com.selletra.pppe;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceFetchTask implements Runnable {

    public DeviceFetchTask(RefreshTask task) {
        refreshTask = task;
    }

    final RefreshTask refreshTask;

    public void run() {
        ApiClient apiClient = new ApiClient(refreshTask.fragment.getContext());
        String responseString = apiClient.requestApi(4, new ArrayList<String>());
        Map<String, UserProfile> profileMap = new HashMap<>();
        Map<Integer, UserProfile> profileIdMap = new HashMap<>();
        try {
            JSONArray deviceArray = new JSONArray(responseString);
            // Set as soon as the response parses as an array, before any entry is read.
            refreshTask.fragment.deviceLoaded = Boolean.TRUE;
            for (int j = 0; j < deviceArray.length(); j++) {
                JSONObject jObject = deviceArray.getJSONObject(j);
                // Only entries with DeviceType 0 and a name, serial number and id are kept; the
                // others are skipped.
                if (jObject.isNull("DeviceType") || jObject.getInt("DeviceType") != 0
                        || jObject.isNull("DeviceName") || jObject.isNull("DeviceSN") || jObject.isNull("Id"))
                    continue;
                String key = jObject.getString("DeviceSN");
                int productID = jObject.getInt("Id");
                UserProfile profile = null;
                // An existing profile is reused, so fields this task does not set, such as its
                // status, carry over. A new serial number marks newDeviceFound.
                if (LicenseSession.getProductsByName().containsKey(key)) {
                    profile = LicenseSession.getProductsByName().get(key);
                } else {
                    refreshTask.fragment.newDeviceFound = true;
                    profile = new UserProfile();
                    profile.setDisplayName(key);
                }
                profile.setEmail(jObject.getString("DeviceName"));
                // The id goes into accessLevel, which applyFilters matches against the grouped
                // device ids.
                profile.setAccessLevel(productID);

                if (!jObject.isNull("Model"))
                    profile.setAddress(jObject.getString("Model"));

                if (!jObject.isNull("is_shared"))
                    profile.setSubscribed(jObject.getBoolean("is_shared"));

                profileMap.put(key, profile);
                profileIdMap.put(productID, profile);
            }
            // Devices missing from the response drop out, since new maps replace the old ones.
            LicenseSession.setProductsByName(profileMap);
            LicenseSession.setProductsById(profileIdMap);
        } catch (Exception e) {
        }
        // Mark the request as finished even when it failed
        if (refreshTask.fragment.deviceLoaded == null)
            refreshTask.fragment.deviceLoaded = Boolean.FALSE;
    }
}
