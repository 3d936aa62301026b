/*
 * Lets the user pick a new battery replacement date for LicenseSession's default product and sends
 * it to the server. updateDateViews shows the stored date and that date moved forward by the
 * product's month count. Tapping the date row opens a picker that cannot go past today and stores
 * the pick in selectedDate. The done icon calls saveReplaceDate only when a date was picked;
 * otherwise it just closes the screen. The alert receiver is registered in onStart and removed in
 * onStop, so it listens while the activity is visible.
 */
package com.selletra.pppe;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatteryReplaceDateActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LinearLayout contentLayout;
    private RelativeLayout dateLayout;
    private TextView replaceDateView;
    private TextView newReplaceDateView;
    private ProgressBar progressBar;

    /**
     * Null until the picker sets a date; saveReplaceDate and the done icon treat null as nothing
     * to save.
     */
    private Date selectedDate;
    private BroadcastReceiver receiver;

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Runs on a new thread: it shows the progress bar, sends request 46 with the product's access
     * level and the chosen date, and reads the reply. It then hides the bar and either closes the
     * screen or shows replace_fail_msg. Nothing is sent without an OTP code or a picked date, and
     * that case also ends in the failure message.
     */
    private void saveReplaceDate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                UserProfile product = LicenseSession.getDefaultProduct();
                boolean succeed = false;
                if (!LicenseSession.getOtpCode().isEmpty() && selectedDate != null) {
                    ApiClient api = new ApiClient(BatteryReplaceDateActivity.this);
                    List<String> parameters = new ArrayList<>();
                    parameters.add(Integer.toString(product.getAccessLevel()));
                    // Milliseconds become epoch seconds, then shift back by the product's timezone
                    // hours times 3600. For example, 1,700,000,000,000 ms with 8 hours gives
                    // 1,700,000,000 minus 28,800, which is 1,699,971,200.
                    parameters.add(Long.toString(selectedDate.getTime() / 1000 - (long)(60 * 60 * product.getTimezoneHours())));
                    String result = api.requestApi(46, parameters);
                    try {
                        JSONObject json = new JSONObject(result);
                        if(!json.isNull("result")) {
                            succeed = json.getBoolean("result");
                        }
                        if (succeed) {
                            // Success clears LicenseSession's event list before the reply's data
                            // is read, whether or not any data follows.
                            LicenseSession.setEvents(null);
                            if(!json.isNull("msg")) {
                                json = json.getJSONObject("msg");
                                if (!json.isNull("data")) {
                                    // The data field is a string holding a JSON array, so it is
                                    // parsed a second time. BR_Date arrives in seconds and is
                                    // multiplied by 1000 for Date, and the scan stops at the first
                                    // entry that carries BR_Months.
                                    JSONArray array = new JSONArray(json.getString("data"));
                                    for(int i = 0; i < array.length(); i++) {
                                        JSONObject jsonData = array.getJSONObject(i);
                                        if (!jsonData.isNull("BR_Date")) {
                                            product.setExpiryDate(new Date(jsonData.getLong("BR_Date") * 1000));
                                        }
                                        if (!jsonData.isNull("BR_Months")) {
                                            product.setRetryLimit(jsonData.getInt("BR_Months"));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                if (succeed) {
                    // This runs after any BR_Date from the reply has been applied, so the product
                    // keeps the picked date rather than the reply's BR_Date.
                    product.setExpiryDate(selectedDate);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                } else {
                    PowerPanelUtils.showAlert(BatteryReplaceDateActivity.this,
                            BatteryReplaceDateActivity.this, BatteryReplaceDateActivity.this.getResources().getString(R.string.replace_fail_msg), true);
                }
            }
        }).start();
    }

    /**
     * Fills both labels only when the product has both a stored date and a month count; otherwise
     * the layout's default text stays. Calendar.add clamps the day, so day 31 plus one month lands
     * on the last day of a 30-day month.
     */
    private void updateDateViews() {
        UserProfile product = LicenseSession.getDefaultProduct();
        if (product.getExpiryDate() != null && product.getRetryLimit() != null) {
            replaceDateView.setText(PowerPanelUtils.dateFormat.format(product.getExpiryDate()));
            Calendar c = Calendar.getInstance();
            c.setTime(product.getExpiryDate());
            c.add(Calendar.MONTH, product.getRetryLimit());
            Date date = c.getTime();
            newReplaceDateView.setText(PowerPanelUtils.dateFormat.format(date));
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_replace_date);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(this.getResources().getString(R.string.battery_replacement_date));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backListener);

        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)contentLayout.getBackground().mutate()).setColor(Color.WHITE);
        dateLayout = findViewById(R.id.dateLayout);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date picked earlier, else on the stored date, else on
                // today.
                Calendar cal = Calendar.getInstance();
                final UserProfile product = LicenseSession.getDefaultProduct();
                if (selectedDate != null) {
                    cal.setTime(selectedDate);
                } else if (product.getExpiryDate() != null) {
                    cal.setTime(product.getExpiryDate());
                }
                DatePickerDialog dialog = new DatePickerDialog(
                        BatteryReplaceDateActivity.this, R.style.CustomTimePickerTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                Calendar calendar = Calendar.getInstance();
                                // The picker's month is zero-based, matching Calendar. The
                                // calendar keeps the current time of day, so selectedDate carries
                                // the present hour and minute.
                                calendar.set(year, month, day);
                                selectedDate = calendar.getTime();
                                replaceDateView.setText(PowerPanelUtils.dateFormat.format(calendar.getTime()));
                                // Red text marks a date that is picked but not yet saved, and the
                                // second label previews the picked date plus the product's month
                                // count.
                                replaceDateView.setTextColor(getResources().getColor(R.color.pppeRed));
                                if (product.getRetryLimit() != null) {
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(calendar.getTime());
                                    c.add(Calendar.MONTH, product.getRetryLimit());
                                    Date date = c.getTime();
                                    newReplaceDateView.setText(PowerPanelUtils.dateFormat.format(date));
                                }
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // Capping the picker at the current moment keeps it from offering future dates.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });
        replaceDateView = findViewById(R.id.replaceDate);
        newReplaceDateView = findViewById(R.id.newReplaceDate);
        progressBar = findViewById(R.id.progressBar);
        updateDateViews();
        receiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem menuItem = menu.add("done");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setIcon(R.drawable.btn_titlebar_done);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Without a pick there is nothing to send, so done just closes the screen.
                if (selectedDate != null) {
                    saveReplaceDate();
                } else {
                    onBackPressed();
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onStart(){
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("alertMessage"));
    }
}
