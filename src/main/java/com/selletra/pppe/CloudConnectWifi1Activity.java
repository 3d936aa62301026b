/*
 * Lists the Wi-Fi networks the server reports so the user can pick one. loadWifiList runs on every
 * onStart and on the refresh button. It disables the button and fetches the list on a worker
 * thread, turning each entry that has both ssid and password fields into a DisplayConfig. It then
 * appends an extra "others" entry and, back on the UI thread, passes the list to showWifiList and
 * re-enables the button.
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

public class CloudConnectWifi1Activity extends AppCompatActivity {

    private Toolbar toolbar;

    private RecyclerView wifiList;

    private LinearLayout wifiLayout;

    private TextView refreshButton;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_wifi_1);

        // toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.connect_wifi));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        // wifi list
        wifiList = findViewById(R.id.wifiView);
        // list divider
        ListDividerDecoration wifiListDivider = new ListDividerDecoration(this);
        wifiList.addItemDecoration(wifiListDivider);

        // wifi background
        wifiLayout = findViewById(R.id.wifiLayout);
        wifiLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) wifiLayout.getBackground().mutate()).setColor(Color.WHITE);

        // refresh button
        refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) refreshButton.getBackground().mutate()).setColor(Color.parseColor("#da232b"));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear
                wifiList.setAdapter(new WifiListAdapter(new ArrayList<DisplayConfig>(), v.getContext()));
                wifiList.setLayoutManager(new LinearLayoutManager(v.getContext()));
                // load wifi list
                loadWifiList();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // load wifi list
        loadWifiList();
    }

    private void loadWifiList() {
        // Refresh taps are blocked until the result is shown, so taps cannot start overlapping
        // loads.
        refreshButton.setClickable(false);
        Thread t2 = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DisplayConfig> wifiArray = new ArrayList<>();
                // API Call to get list
                ApiClient apiClient = new ApiClient(getApplicationContext());
                // Request 14 is sent with no values. The reply's "list" array supplies the
                // entries.
                final String response = apiClient.requestApi(14, new ArrayList<String>());
                try {
                    JSONObject ssids = new JSONObject(response);
                    if (!ssids.isNull("list")) {
                        JSONArray list = ssids.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject show = list.getJSONObject(i);
                            // An entry missing either field is skipped, and the loop goes on with
                            // the rest.
                            if (!show.isNull("ssid") && !show.isNull("password")) {
                                DisplayConfig ssid = new DisplayConfig();
                                ssid.setTitle(show.getString("ssid"));
                                // Enabled only when the password field equals 1. For example, 0 or
                                // 2 leaves the entry disabled.
                                ssid.setEnabled(show.getInt("password") == 1);
                                ssid.setVisible(true);
                                wifiArray.add(ssid);
                            }
                        }
                        // The others entry is added only when the "list" key exists and the loop
                        // finished. If a later entry fails to parse, the entries already added are
                        // still shown, without this extra entry.
                        DisplayConfig otherConfig = new DisplayConfig();
                        otherConfig.setTitle(getResources().getString(R.string.others_connect));
                        wifiArray.add(otherConfig);

                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // update UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWifiList(wifiArray);
                        // The button is re-enabled whatever the outcome, including an empty or
                        // failed response.
                        refreshButton.setClickable(true);
                    }
                });
            }
        });
        t2.start();
    }

    /**
     * Each call replaces the adapter and the layout manager. This uses the three-argument adapter
     * constructor, whereas the refresh button's clearing step uses the two-argument one.
     */
    protected void showWifiList(List<DisplayConfig> wifiArray) {
        // list adapter
        WifiListAdapter adapter = new WifiListAdapter(wifiArray, this, true);
        // set adapter
        wifiList.setAdapter(adapter);
        wifiList.setLayoutManager(new LinearLayoutManager(this));
    }
}
