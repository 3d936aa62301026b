/*
 * Fetches the networks the device can see, using request 14 on a background thread, and shows them
 * in a RecyclerView. The list ends with one extra entry for joining another network. Each network
 * becomes a DisplayConfig whose title is the SSID, whose enabled flag means a password is needed
 * and whose visible flag marks it as picked from the list. The WiFi2 screens test these flags to
 * decide whether to send a password and a security type. The list reloads on every onStart and on
 * each refresh tap, and the refresh button stays unclickable while a load is running.
 */
package com.selletra.pppe;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.model.DisplayConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectWifi1Activity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout wifiLayout;
    private TextView refreshButton;
    private RecyclerView wifiList;

    /**
     * Locks the refresh button until the UI-thread callback unlocks it, so taps cannot start
     * overlapping loads.
     */
    private void loadWifiList() {
        // Disable refresh button
        refreshButton.setClickable(false);

        new Thread(new Runnable() {
            public void run() {
                List<DisplayConfig> resultList = new ArrayList<>();

                // Get available list from device
                ApiClient apiClient = new ApiClient(getApplicationContext());
                String response = apiClient.requestApi(14,
                        new ArrayList<String>());

                try {
                    String ssid;
                    int pwFlag;

                    JSONObject jObject = new JSONObject(response);
                    // Without a "list" key the result stays empty, without even the extra entry. A
                    // parse failure partway keeps the entries built so far but skips the extra
                    // entry.
                    if (!jObject.isNull("list")) {
                        JSONArray ssidArray = jObject.getJSONArray("list");

                        for (int i = 0; i < ssidArray.length(); i++) {
                            JSONObject object = ssidArray.getJSONObject(i);

                            // Entries missing either key are skipped. For example,
                            // [{"ssid":"A","password":1},{"ssid":"B"}] yields A with a password
                            // needed, drops B, then adds the extra entry, giving two rows.
                            if (!object.isNull("ssid") && !object.isNull("password")) {
                                ssid = object.getString("ssid");
                                pwFlag = object.getInt("password");

                                DisplayConfig section = new DisplayConfig();
                                section.setTitle(ssid);
                                // Password flag is 1 if the network needs to input password
                                section.setEnabled(pwFlag == 1);
                                // The extra entry never sets visible or enabled, which is how the
                                // next screen tells a typed network from a listed one.
                                section.setVisible(true);

                                resultList.add(section);
                            }
                        }

                        // Add join other networks entry
                        DisplayConfig section = new DisplayConfig();
                        section.setTitle(getResources().getString(R.string.others_connect));
                        resultList.add(section);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // Show networks in main thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        showWifiList(resultList);

                        // Enable refresh button
                        refreshButton.setClickable(true);
                    }
                });
            }
        }).start();
    }

    /**
     * A new adapter replaces the old one on each load, so rows from a previous load never remain.
     */
    protected void showWifiList(List<DisplayConfig> resultList) {
        // Pass wifi info into the adapter
        WifiListAdapter adapter = new WifiListAdapter(resultList, this);
        wifiList.setAdapter(adapter);
        wifiList.setLayoutManager(new LinearLayoutManager(this));
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_wifi_1);

        // Set up toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.connect_wifi));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        // Find wifi list
        wifiList = findViewById(R.id.wifiView);
        ListDividerDecoration mItemListDecoration = new ListDividerDecoration(this);
        wifiList.addItemDecoration(mItemListDecoration);

        // Find wifi layout
        wifiLayout = findViewById(R.id.wifiLayout);
        wifiLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable layoutBackground = (GradientDrawable) wifiLayout.getBackground();
        layoutBackground.setColor(Color.WHITE);

        // Find refresh button
        refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable buttonBackground = (GradientDrawable) refreshButton.getBackground();
        buttonBackground.setColor(Color.parseColor("#da232b"));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empties the list at once so stale networks are not shown while the reload runs.
                wifiList.setAdapter(new WifiListAdapter(new ArrayList<DisplayConfig>(), v.getContext()));
                wifiList.setLayoutManager(new LinearLayoutManager(v.getContext()));

                loadWifiList();
            }
        });
    }

    @Override
    public void onStart() {
        // Also runs when the WiFi2 screen brings this one back with CLEAR_TOP, so the user sees a
        // fresh scan.
        super.onStart();

        // Fetch available networks in background
        loadWifiList();
    }
}
