/*
 * Shows the alert rules returned by server request 83, with each row built by AlertSettingAdapter,
 * a progress bar while loading and a no-data panel when the list is empty. Loading and deleting
 * run on background threads that call ApiClient and then post their results to the UI thread.
 * There, showAlerts swaps panel visibility and installs a new adapter over the shared alerts list.
 * A left swipe draws a red delete strip under the row and sends request 90 for that rule, and the
 * row leaves only after the server reports success. The paused flag, set by the lifecycle
 * callbacks, ends the two-second retry loop of a failed load.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductGroup;
import com.selletra.powerpanellibrary.model.StatusLevel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists alert rules fetched from the server, deletes a rule on a left swipe and opens
 * AddOrUpdateAlertActivity from the add button. The list reloads on every onResume, so coming back
 * from the editor shows the current rules.
 */
public class AlertSettingActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private LinearLayout contentLayout;
    private RelativeLayout noDataLayout;
    private ProgressBar progressBar;

    private BroadcastReceiver receiver;
    /**
     * Set in onPause and cleared in onResume; loadAlerts stops retrying a failed load
     * while it is true.
     */
    private boolean paused = false;
    /**
     * Replaced by showAlerts each time the list is displayed; the swipe callback uses it to redraw
     * the rows.
     */
    AlertSettingAdapter adapter;

    /**
     * Refilled on the UI thread after each load. showAlerts hands this same list instance to the
     * adapter.
     */
    List<ProductGroup> alerts = new ArrayList<ProductGroup>();

    /**
     * Allows swiping only: dragging is disabled, and a left swipe is the one gesture, which starts
     * deleting the swiped rule.
     */
    private ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter position indexes the alerts list directly; the size check ignores a
            // swipe whose position lies past the end of the list.
            int position = viewHolder.getAdapterPosition();
            if (alerts.size() > position) {
                // Redrawing the whole list puts the swiped row back in place. The row is removed
                // from view only when deleteAlert succeeds and shows the shortened list.
                adapter.notifyDataSetChanged();
                deleteAlert(alerts.get(position));
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlag = 0 ;
            final int swipeFlag = ItemTouchHelper.LEFT;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlag, swipeFlag);
        }

        // Paints a red strip behind the moving row, running from the row's right edge back by the
        // swipe distance. It then draws a delete icon centered vertically, with a right margin
        // equal to its top margin, before the default drawing moves the row itself.
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            Drawable deleteButton = ContextCompat.getDrawable(AlertSettingActivity.this, R.drawable.btn_delete);
            int intrinsicWidth = deleteButton.getIntrinsicWidth();
            int intrinsicHeight = deleteButton.getIntrinsicHeight();

            View itemView = viewHolder.itemView;
            int itemHeight = itemView.getBottom() - itemView.getTop();

            ColorDrawable background = new ColorDrawable();
            background.setColor(Color.parseColor("#ff3b30"));

            // dX is negative on a left swipe, so left lies inside the row: with right at 1000 and
            // dX of -150, the strip covers 850 to 1000.
            int left = itemView.getRight() + Math.round(dX);
            int top = itemView.getTop();
            int right = itemView.getRight();
            int bottom = itemView.getBottom();

            background.setBounds(left, top, right, bottom);
            background.draw(c);

            TextPaint paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setTextSize(PowerPanelUtils.dpToPx(getApplicationContext(), 17.0f));
            paint.setColor(Color.WHITE);

            int deleteIconTop = top + (itemHeight - intrinsicHeight) / 2;
            // For an item 100 high and a 40 by 40 icon, the margin is 30. The icon then spans
            // top+30 to top+70 vertically and right-70 to right-30 horizontally.
            int deleteIconMargin = (itemHeight - intrinsicHeight) / 2;
            int deleteIconLeft = right - deleteIconMargin - intrinsicWidth;
            int deleteIconRight = right - deleteIconMargin;
            int deleteIconBottom =  deleteIconTop + intrinsicHeight;
            deleteButton.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
            deleteButton.draw(c);

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    /**
     * Sends request 90 with the rule id on a new thread, but only when an OTP code is present and
     * the rule has an id. Success requires the JSON reply to hold a true "Flag". Any parse error
     * counts the deletion as failed, and a failure changes nothing on screen.
     */
    private void deleteAlert(ProductGroup alert) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeed = false;
                if (!LicenseSession.getOtpCode().isEmpty() && alert != null && alert.getId() != null) {
                    ApiClient api = new ApiClient(AlertSettingActivity.this);
                    List<String> parameters = new ArrayList<>();
                    parameters.add(Integer.toString(alert.getId()));
                    String result = api.requestApi(90, parameters);
                    try {
                        JSONObject json = new JSONObject(result);
                        if(!json.isNull("Flag")) {
                            succeed = json.getBoolean("Flag");
                        }
                    } catch (Exception ignored) {}
                }
                if (succeed) {
                    // The rule leaves the shared list before the UI thread rebuilds the adapter,
                    // so the redrawn list no longer holds the row.
                    alerts.remove(alert);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlerts(alerts);
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Shows only the progress bar, then fetches the rules on a new thread with request 83 and no
     * parameters. Each call starts a separate thread. A failed attempt calls this method again
     * after two seconds, so retries repeat until one succeeds or the activity is paused.
     */
    private void loadAlerts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each fetch fills a fresh list, so a reload replaces the entries instead of
                // appending to them.
                final List<ProductGroup> loaded = new ArrayList<ProductGroup>();
                boolean succeed = false;
                // With no OTP code nothing is requested and succeed stays false, so the method
                // keeps retrying every two seconds while the activity is not paused.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    ApiClient api = new ApiClient(AlertSettingActivity.this);
                    List<String> parameters = new ArrayList<>();
                    String result = api.requestApi(83, parameters);
                    try {
                        JSONArray array = new JSONArray(result);
                        // A reply that parses as a JSON array counts as success even when it is
                        // empty or when none of its entries pass the field checks below.
                        succeed = true;
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.getJSONObject(i);
                                // An entry that lacks any of these six fields, or holds JSON null
                                // in one, is skipped instead of failing the load.
                                if (!json.isNull("Id")
                                        && !json.isNull("AlertLevel")
                                        && !json.isNull("Name")
                                        && !json.isNull("DeviceSN")
                                        && !json.isNull("Email")
                                        && !json.isNull("IsAlertAllDevices")) {
                                    ProductGroup alert = new ProductGroup();
                                    alert.setId(json.getInt("Id"));
                                    alert.setName(json.getString("Name"));
                                    alert.setEmail(json.getString("Email"));
                                    // DeviceSN is split on ";", so "A;B" gives the serials A and B.
                                    // An empty string still adds one empty serial.
                                    for (String deviceSN : json.getString("DeviceSN").split(";")) {
                                        alert.getDeviceSerials().add(deviceSN);
                                    }
                                    alert.setAlertAllDevices(json.getBoolean("IsAlertAllDevices"));
                                    // Each number in AlertLevel is matched against the ordinals of
                                    // five StatusLevel values, and a number that matches none is
                                    // dropped. Text that is not a number throws into the catch
                                    // below; succeed is already true by then, so the rules read up
                                    // to that point are still shown.
                                    for (String level : json.getString("AlertLevel").split(";")) {
                                        int alertLevel = Integer.parseInt(level);
                                        if (alertLevel == StatusLevel.normal.ordinal()) {
                                            alert.getAlertLevels().add(StatusLevel.normal);
                                        } else if (alertLevel == StatusLevel.warning.ordinal()) {
                                            alert.getAlertLevels().add(StatusLevel.warning);
                                        } else if (alertLevel == StatusLevel.critical.ordinal()) {
                                            alert.getAlertLevels().add(StatusLevel.critical);
                                        } else if (alertLevel == StatusLevel.offline.ordinal()) {
                                            alert.getAlertLevels().add(StatusLevel.offline);
                                        } else if (alertLevel == StatusLevel.hardware.ordinal()) {
                                            alert.getAlertLevels().add(StatusLevel.hardware);
                                        }
                                    }
                                    loaded.add(alert);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A reply that is not a JSON array but begins with "{}" is taken as a
                        // successful load with no rules. Any other failure before the array is
                        // read leaves succeed false.
                        if (result.startsWith("{}")) {
                            succeed = true;
                        }
                    }
                }
                if (succeed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alerts.clear();
                            alerts.addAll(loaded);
                            showAlerts(alerts);
                        }
                    });
                } else if (!paused) {
                    // The sleep and the recursive call run on this worker thread. The new call
                    // starts its own thread and shows the progress bar again, and this thread then
                    // ends.
                    try {
                        Thread.sleep(2000);
                        loadAlerts();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Hides the progress bar, shows either the content panel or the no-data panel depending on the
     * list size, and installs a new adapter and layout manager on each call. It must run on the UI
     * thread, and both callers post it there.
     */
    protected void showAlerts(List<ProductGroup> plans) {
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(plans.size() > 0? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(plans.size() > 0? View.GONE : View.VISIBLE);

        adapter = new AlertSettingAdapter(plans, this, this);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_setting);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(this.getResources().getString(R.string.alert_setting));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backListener);

        recyclerView = findViewById(R.id.alertListView);
        com.selletra.powerpanellibrary.ListDividerDecoration dividerItemDecoration = new com.selletra.powerpanellibrary.ListDividerDecoration(this);
        recyclerView.addItemDecoration( dividerItemDecoration);
        ItemTouchHelper helper = new ItemTouchHelper(swipeCallback);
        helper.attachToRecyclerView(recyclerView);

        contentLayout = findViewById(R.id.alertView);
        contentLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)contentLayout.getBackground().mutate()).setColor(Color.WHITE);
        noDataLayout = findViewById(R.id.noDataLayout);
        progressBar = findViewById(R.id.progressBar);

        receiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The add icon opens the editor with LicenseSession's product group cleared, so no
        // previously selected group is carried into it.
        MenuItem menuItem = menu.add("add");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setIcon(R.drawable.btn_titlebar_add);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                LicenseSession.setProductGroup(null);
                Intent intent=new Intent();
                intent.setClass(AlertSettingActivity.this, AddOrUpdateAlertActivity.class);
                startActivity(intent);
                return true;
            }
        });

        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Setting paused here lets a pending retry in loadAlerts stop at its next check instead of
        // loading again.
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing paused before loadAlerts lets the new load retry on failure; every resume
        // starts a fresh load.
        paused = false;
        loadAlerts();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("alertMessage"));
    }
}
