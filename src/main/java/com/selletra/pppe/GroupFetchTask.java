/*
 * Fetches the groups on its own thread with request 23 and the OTP code. It then rebuilds the
 * session's group map and its set of grouped device ids from the reply. The fragment's groupLoaded
 * flag carries the reply's result to RefreshTask, and is set to FALSE at the end when nothing else
 * set it.
 */
package com.selletra.pppe;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GroupFetchTask implements Runnable {

    public GroupFetchTask(RefreshTask task) {
        refreshTask = task;
    }

    final RefreshTask refreshTask;

    public void run() {
        // With no OTP code no request is sent and groupLoaded ends FALSE.
        if (LicenseSession.getOtpCode() != null) {
            ApiClient apiClient = new ApiClient(refreshTask.fragment.getContext());
            List<String> params = new ArrayList<>();
            params.add(LicenseSession.getOtpCode());
            String responseString = apiClient.requestApi(23, params);
            Map<Integer, ProductModel> productMap = new HashMap<>();
            try {
                JSONObject mainObj = new JSONObject(responseString);
                // Both result and msg must be present; otherwise groupLoaded stays null and is set
                // to FALSE at the end.
                if (!mainObj.isNull("result") && !mainObj.isNull("msg")) {
                    refreshTask.fragment.groupLoaded = mainObj.getBoolean("result");
                    JSONObject jsonObject = mainObj.getJSONObject("msg");
                    // A false result leaves the session's groups and region ids as they were.
                    if (refreshTask.fragment.groupLoaded) {
                        // Cleared before parsing so that ids from groups no longer present do not
                        // keep their devices out of the device lists.
                        LicenseSession.getRegionIds().clear();
                        if (!jsonObject.isNull("body")) {
                            try {
                                // body is a string that itself holds a JSON array, so it is read
                                // with getString and parsed again; devices and shared_devices
                                // below are handled the same way.
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("body"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObject = jsonArray.getJSONObject(i);
                                    // A group needs Id, gName and TimeZone or it is skipped.
                                    if (jObject.isNull("Id") || jObject.isNull("gName") || jObject.isNull("TimeZone"))
                                        continue;
                                    ProductModel product = new ProductModel();
                                    product.setGroupId(jObject.getInt("Id"));
                                    product.setName(jObject.getString("gName"));
                                    product.setTimeZone((float) jObject.getDouble("TimeZone"));
                                    if (!jObject.isNull("devices")) {
                                        try {
                                            JSONArray dArray = new JSONArray(jObject.getString("devices"));
                                            for (int j = 0; j < dArray.length(); j++) {
                                                try {
                                                    // Each entry is read as a string and parsed as an
                                                    // int. An entry that is not a number is skipped and
                                                    // the rest of the list still loads.
                                                    int deviceid = Integer.parseInt(dArray.getString(j));
                                                    product.getDeviceIds().add(deviceid);
                                                    LicenseSession.getRegionIds().add(deviceid);
                                                } catch (NumberFormatException nfe) {
                                                    nfe.getStackTrace();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.getStackTrace();
                                        }
                                    }
                                    // Shared devices join the same id list as owned ones, so
                                    // grouping and filtering treat the two alike.
                                    if (!jObject.isNull("shared_devices")) {
                                        try {
                                            JSONArray dArray = new JSONArray(jObject.getString("shared_devices"));
                                            for (int j = 0; j < dArray.length(); j++) {
                                                try {
                                                    int deviceid = Integer.parseInt(dArray.getString(j));
                                                    product.getDeviceIds().add(deviceid);
                                                    LicenseSession.getRegionIds().add(deviceid);
                                                } catch (NumberFormatException nfe) {
                                                    nfe.getStackTrace();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.getStackTrace();
                                        }
                                    }
                                    // A later group with the same Id replaces an earlier one.
                                    productMap.put(product.getGroupId(), product);
                                }
                            } catch (JSONException e) {
                                e.getStackTrace();
                            }
                        }
                        // Runs even when body is missing or fails to parse, so the session then
                        // gets an empty or partial group map.
                        LicenseSession.setProductModels(productMap);
                    }
                }
            } catch (Exception e) {

            }
        }
        // Mark the request as finished even when it failed
        if (refreshTask.fragment.groupLoaded == null)
            refreshTask.fragment.groupLoaded = Boolean.FALSE;
    }
}
