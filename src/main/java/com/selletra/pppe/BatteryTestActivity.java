/*
 * Shows the last battery test result and date for the session's default product and lets the user
 * start a new test. Tapping the start layout opens a popup where the user picks a monitoring
 * length, which is stored in monitorMinutes. The test button calls startTest, which submits the
 * request on a worker thread and, when the request is accepted, begins pollTestStatus. Polling
 * repeats every five seconds, each time on a new thread, until the reported state is no longer
 * waiting. testRunning marks an active polling chain, and paused ends the chain when the screen
 * leaves the foreground. onResume starts a fresh poll, and every view change is posted back with
 * runOnUiThread.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.ActivationResult;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.VerificationState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BatteryTestActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private BroadcastReceiver testReceiver;

    private LinearLayout contentLayout;

    private TextView testResultText, testDateText;

    private LinearLayout startLayout;

    private TextView afterText;

    private TextView testButton;

    private ProgressBar progressBar;

    /**
     * Set once in onCreate from PowerPanelUtils.isCardModel on the default product. When true, the
     * popup offers an instant entry and the starting monitoring length is 0; otherwise the
     * starting length is 1.
     */
    private boolean instantTestSupported = false;

    /**
     * Sent as the second value of the start request, where 0 means instant. showMenu sets it from
     * the chosen item's order, so it stays within 0 to 10.
     */
    private int monitorMinutes = 0;

    /**
     * Set in onPause and cleared in onResume. While set, a pending poll is not rescheduled.
     */
    private boolean paused = false;

    /**
     * Written by worker threads and read on the UI thread. It is true from the first poll that
     * passes the session checks until a poll returns a non-waiting state. startTest reads it to
     * avoid starting a second chain, and the start layout reads it to block changing the length
     * mid-test. When a chain stops because of paused, it stays true until a later chain completes.
     */
    private boolean testRunning = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Reads both conditions fresh from LicenseSession on every call. The button and the popup
     * therefore follow the current session state each time this is checked: the product must not
     * be subscribed and its status must not be offline.
     */
    private boolean isTestAllowed() {
        return !LicenseSession.getDefaultProduct().isSubscribed() &&
                LicenseSession.getDefaultProduct().getStatus() != StatusLevel.offline;
    }

    /**
     * Each call runs exactly one status request on a new thread. If the OTP code or the product
     * display name is empty, nothing happens: the button, the progress bar and testRunning are
     * left as they were.
     */
    private void pollTestStatus() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!LicenseSession.getOtpCode().isEmpty() && !LicenseSession.getDefaultProduct().getDisplayName().isEmpty()) {
                    // Set before the request, so that a concurrent startTest sees that a chain is
                    // already running and does not start another one.
                    testRunning = true;
                    final AppCompatActivity activity = BatteryTestActivity.this;
                    // show refresher
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            testButton.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    // API Call
                    ApiClient apiClient = new ApiClient(activity);
                    List<String> values = new ArrayList<>();
                    values.add(LicenseSession.getDefaultProduct().getDisplayName());
                    // Request 43 carries only the display name. Its result, date and code fields
                    // are read below.
                    final String response = apiClient.requestApi(43, values);
                    Integer code = null;
                    Long time = null;
                    // A parse error, a false result, or a missing msg or body leaves both code and
                    // time null. The null code then counts as incomplete, so the poll is retried
                    // rather than ended.
                    try {
                        JSONObject jsonData = new JSONObject(response);
                        if (!jsonData.isNull("result") && jsonData.getBoolean("result")) {
                            if (!jsonData.isNull("msg")) {
                                JSONObject msgData = jsonData.getJSONObject("msg");
                                if (!msgData.isNull("body")) {
                                    JSONObject bodyData = msgData.getJSONObject("body");
                                    code = bodyData.isNull("code") ? null : bodyData.getInt("code");
                                    // The date arrives in seconds and Date needs milliseconds. For
                                    // example, 60 becomes 60000.
                                    time = bodyData.isNull("date") ? null : bodyData.getLong("date") * 1000L;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    boolean complete = true;
                    // Only a missing code or the waiting ordinal keep polling. Any other value,
                    // including one that matches none of the four texts below, ends the chain.
                    if (code == null || code == VerificationState.waiting.ordinal()) {
                        complete = false;
                    }
                    // The text updates for every returned code, including waiting. An unmatched
                    // code leaves the previous text in place, and a null date leaves the previous
                    // date in place.
                    if (code != null) {
                        final Integer status = code;
                        final Long date = time;
                        // show status text on UI
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Codes are compared with VerificationState ordinals, so
                                // reordering that enum's constants would change which text is
                                // shown.
                                if (status == VerificationState.passed.ordinal()) {
                                    testResultText.setText(getResources().getString(R.string.passed_test));
                                } else if (status == VerificationState.waiting.ordinal()) {
                                    testResultText.setText(getResources().getString(R.string.wait_test));
                                } else if (status == VerificationState.failed.ordinal()) {
                                    testResultText.setText(getResources().getString(R.string.failed_test));
                                } else if (status == VerificationState.never.ordinal()) {
                                    testResultText.setText(getResources().getString(R.string.never_summary));
                                }
                                if (date != null) {
                                    testDateText.setText(PowerPanelUtils.dateFormat.format(new Date(date)));
                                }
                            }
                        });
                    }
                    if (complete) {
                        // Clearing the flag here lets the next startTest begin a new chain.
                        testRunning = false;
                        // hide refresher and show button
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // Visibility is recomputed from isTestAllowed instead of being
                                // restored to its earlier value, so a subscription or offline
                                // change hides the button.
                                testButton.setVisibility(isTestAllowed() ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
                    } else {
                        // request from cloud every 5 seconds
                        if (!paused) {
                            // Once paused, the chain stops here. onResume begins a new chain.
                            try {
                                // paused is checked only before the sleep. A pause during these
                                // five seconds still leads to one more poll. The next poll runs on
                                // a new thread, and this thread then ends.
                                Thread.sleep(5000);
                                pollTestStatus();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Sends the start request on a new thread and does nothing unless both the OTP code and the
     * display name are non-empty. Unlike pollTestStatus, it only shows the progress bar and does
     * not hide the button at this point.
     */
    private void startTest() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!LicenseSession.getOtpCode().isEmpty() && !LicenseSession.getDefaultProduct().getDisplayName().isEmpty()) {
                    final AppCompatActivity activity = BatteryTestActivity.this;
                    // show refresher
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    // API Call
                    ApiClient apiClient = new ApiClient(activity);
                    List<String> values = new ArrayList<>();
                    values.add(LicenseSession.getDefaultProduct().getDisplayName());
                    values.add(Integer.toString(monitorMinutes));
                    // Request 42 carries the display name, then the minutes as a decimal string,
                    // for example "0" for instant or "5".
                    final String response = apiClient.requestApi(42, values);
                    Integer code = null;
                    try {
                        JSONObject jsonData = new JSONObject(response);
                        if (!jsonData.isNull("result") && jsonData.getBoolean("result")) {
                            if (!jsonData.isNull("msg")) {
                                JSONObject msgData = jsonData.getJSONObject("msg");
                                if (!msgData.isNull("body")) {
                                    JSONObject bodyData = msgData.getJSONObject("body");
                                    code = bodyData.isNull("code") ? null : bodyData.getInt("code");
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Both the success and the duplicate ordinals of ActivationResult count as
                    // accepted. A null code or any other value takes the failure branch.
                    boolean isSuccess = code != null && (code == ActivationResult.success.ordinal() || code == ActivationResult.duplicate.ordinal());
                    // check if test successfully submit to cloud
                    if (isSuccess) {
                        // show status text on UI
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                testResultText.setText(getResources().getString(R.string.wait_test));
                            }
                        });
                        // polling status if not on polling yet
                        if (!testRunning) {
                            // If a chain is already running, it will pick up the new test state on
                            // its next poll. Starting another chain here would double the
                            // requests.
                            pollTestStatus();
                        }
                    } else {
                        // hide refresher and show button
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the progress bar is hidden and the button is shown
                                // again according to isTestAllowed.
                                testButton.setVisibility(isTestAllowed() ? View.VISIBLE : View.INVISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        // show error alert
                        PowerPanelUtils.showAlert(activity, activity, activity.getResources().getString(R.string.test_fail_msg), !paused);
                    }
                }
            }
        });
        t.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_test);

        // toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.battery_test));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);
        // instant support check
        instantTestSupported = PowerPanelUtils.isCardModel(LicenseSession.getDefaultProduct());
        // The starting length matches instantTestSupported: 0 minutes for the instant case,
        // otherwise 1.
        monitorMinutes = instantTestSupported ? 0 : 1;


        // content layout
        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) contentLayout.getBackground().mutate()).setColor(Color.WHITE);
        // status texts
        testResultText = findViewById(R.id.testResult);
        testDateText = findViewById(R.id.testDate);

        // start layout
        startLayout = findViewById(R.id.startLayout);
        startLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) startLayout.getBackground().mutate()).setColor(Color.WHITE);
        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens only when a test is allowed and no polling chain is active.
                if (isTestAllowed() && !testRunning) {
                    showMenu(v);
                }
            }
        });
        // after text
        afterText = findViewById(R.id.afterText);
        // The initial label matches the starting monitorMinutes chosen above.
        afterText.setText(instantTestSupported ? getResources().getString(R.string.instant_test) : "1 " + getResources().getString(R.string.min_monitor));
        // button
        testButton = findViewById(R.id.testButton);
        testButton.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) testButton.getBackground().mutate()).setColor(getResources().getColor(R.color.pppeRed));
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        // progress
        progressBar = findViewById(R.id.progressBar);

        // receivers
        testReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Pairs with the registration in onResume, so the receiver is registered at most once
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(testReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // start polling status
        pollTestStatus();
        LocalBroadcastManager.getInstance(this).registerReceiver(testReceiver, new IntentFilter("alertMessage"));
    }

    /**
     * Every item shares id 0, so the listener tells items apart by their order. The instant item
     * has order 0 and exists only for card models. The minute items have orders 1 to 10. Picking
     * "3" gives order 3, which sets monitorMinutes to 3 and the label to "3 " plus the unit text.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
        if (instantTestSupported) {
            popup.getMenu().add(0, 0, 0, getResources().getString(R.string.instant_test));
        }
        for (int i = 1; i <= 10; i++) {
            popup.getMenu().add(0, 0, i, i + " " + getResources().getString(R.string.min_monitor));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                monitorMinutes = item.getOrder();
                afterText.setText(monitorMinutes == 0 ? getResources().getString(R.string.instant_test) : monitorMinutes + " " + getResources().getString(R.string.min_monitor));
                return true;
            }
        });
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }
}
