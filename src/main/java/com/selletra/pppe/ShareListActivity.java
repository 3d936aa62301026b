/*
 * Shows the shares of the current account in a list, lets the user remove one by swiping it left
 * and confirming, and opens AddShareActivity to add one while fewer than three non-rejected shares
 * exist. loadShares and deleteShare call the API on worker threads and hand results back to the UI
 * thread. There the shared shares list is changed, and updateViews rebuilds the adapter and
 * switches between the list and the empty-state layout. onStart starts a load when LicenseSession
 * has no share bundle or after a return from the add screen. onStop sets isPaused, which ends the
 * load retry loop.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.RequestStatus;
import com.selletra.powerpanellibrary.model.ShareInfo;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareListActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView deviceName;
    private TextView noShareMsg;
    private LinearLayout shareLayout;
    private LinearLayout noShareLayout;
    private RelativeLayout listLayout;
    private RecyclerView listView;
    /**
     * Replaced with a fresh adapter on every updateViews call; the swipe dialog buttons notify
     * whichever adapter is current at that moment.
     */
    ShareListAdapter adapter;
    /**
     * Backing list for the adapter, changed only on the UI thread: by the posted Runnables from
     * the load and delete threads, and read by the swipe handler and the add-limit check. onCreate
     * may swap it for the share bundle's item list.
     */
    List<ShareInfo> shares = new ArrayList<>();
    /**
     * True between onStop and the next onStart; a failed load only retries while it is false, and
     * delete-failure alerts pass its negation to showAlert.
     */
    private boolean isPaused = false;
    /**
     * Set when the add screen is opened so the next onStart reloads the list even when a share
     * bundle exists.
     */
    private boolean needsReload = false;
    private BroadcastReceiver alertReceiver;

    /**
     * Enables left swipes only, with no dragging; a swipe does not delete at once but first asks
     * for confirmation.
     */
    private ItemTouchHelper.Callback swipeCallback =
            new ItemTouchHelper.Callback() {
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView,
                                      @NonNull RecyclerView.ViewHolder viewHolder,
                                      @NonNull RecyclerView.ViewHolder target) {
                    // Reordering is not supported, so no move is accepted.
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    ShareListAdapter.ShareViewHolder shareHolder =
                            (ShareListAdapter.ShareViewHolder) viewHolder;
                    // The index the row had at swipe time; the size check below skips the dialog
                    // if the list no longer reaches that index.
                    int position = viewHolder.getAdapterPosition();
                    if (shares.size() > position) {
                        ShareInfo share = shares.get(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ShareListActivity.this);
                        // The title's %1 placeholder is replaced with the swiped share's name.
                        builder.setMessage(getResources().getString(R.string.stop_share_msg))
                                .setTitle(getResources().getString(R.string.stop_share_title)
                                        .replace("%1", share.getName()));
                        builder.setPositiveButton(getResources().getString(R.string.confirm_alert),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // ItemTouchHelper leaves the swiped row slid away;
                                        // notifying the adapter redraws it in place until the
                                        // server confirms removal and updateViews rebuilds the
                                        // list.
                                        adapter.notifyDataSetChanged();
                                        deleteShare(shares.get(position));
                                    }
                                });
                        builder.setNegativeButton(getResources().getString(R.string.cancel_alert),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling only restores the row; nothing is sent to the
                                        // server.
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                        Dialog deleteDialog = builder.create();
                        // Touching outside the dialog does not dismiss it, leaving the buttons to
                        // close it and restore the row.
                        deleteDialog.setCanceledOnTouchOutside(false);
                        deleteDialog.show();
                    }
                }

                // Red background with a delete icon revealed behind the swiped row
                @Override
                public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Drawn before the row itself, so the red strip and icon show in the gap the
                    // row leaves as it slides left.
                    Drawable deleteIcon = ContextCompat.getDrawable(
                            ShareListActivity.this, R.drawable.btn_delete);
                    int iconMargin;
                    int iconTop;
                    int iconBottom;
                    int iconRight;
                    int iconLeft;

                    View itemView = viewHolder.itemView;
                    int itemBottom = itemView.getBottom();
                    int itemTop = itemView.getTop();
                    int itemHeight = itemBottom - itemTop;
                    int intrinsicWidth = deleteIcon.getIntrinsicWidth();
                    int intrinsicHeight = deleteIcon.getIntrinsicHeight();
                    ColorDrawable background = new ColorDrawable();
                    background.setColor(Color.parseColor("#ff3b30"));
                    // dX is negative for a left swipe, so the strip runs from the row's moved
                    // right edge to its real one; with right 1080 and dX -300 it spans x 780 to
                    // 1080.
                    background.setBounds(itemView.getRight() + Math.round(dX),
                            itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background.draw(c);
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setTextSize(PowerPanelUtils.dpToPx(getApplicationContext(), 17.0F));
                    textPaint.setColor(Color.WHITE);
                    // The icon is centred vertically and inset from the right by the same gap: a
                    // 150 px row with a 60 px icon gives a 45 px margin, so the icon sits 45 px
                    // below the row top and 45 px in from the right edge.
                    iconMargin = (itemHeight - intrinsicHeight) / 2;
                    iconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    iconBottom = iconTop + intrinsicHeight;
                    iconRight = itemView.getRight() - iconMargin;
                    iconLeft = itemView.getRight() - iconMargin - intrinsicWidth;
                    deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                    deleteIcon.draw(c);
                    // The base call applies the translation to the row, drawing it over the
                    // background and icon.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }

                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView,
                             @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Drag flags are 0 and LEFT is the only swipe direction.
                    return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT);
                }
            };

    /**
     * Sends delete request 68 with the share id and activation code on a new thread. This happens
     * only when an OTP code exists and the activation code is non-null; otherwise nothing happens
     * and the row just stays restored.
     */
    private void deleteShare(ShareInfo share) {
        if (!LicenseSession.getOtpCode().isEmpty()) {
            if (LicenseSession.getActivationCode() != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient apiClient = new ApiClient(getApplicationContext());
                        List<String> params = new ArrayList<>();
                        params.add(Integer.toString(share.getId()));
                        params.add(Integer.toString(LicenseSession.getActivationCode()));
                        // Blocking network call, which is why this runs off the UI thread.
                        String result = apiClient.requestApi(68, params);
                        boolean isSuccess = false;
                        // Success needs a reply whose Flag is true; a non-JSON reply or a missing
                        // Flag throws, is swallowed and counts as failure.
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getBoolean("Flag")) {
                                isSuccess = jsonObject.getBoolean("Flag");
                            }

                        } catch (Exception e) {}

                        if (isSuccess) {
                            // The exact ShareInfo object is removed, not the swiped index, on
                            // the UI thread, which then rebuilds the views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shares.remove(share);
                                    updateViews();
                                }
                            });
                        } else {
                            // On failure the list is left unchanged and an alert is shown; its
                            // last argument is false once the activity is stopped.
                            PowerPanelUtils.showAlert( ShareListActivity.this,
                                    ShareListActivity.this, ShareListActivity.this.getResources().getString(R.string.delete_share_fail),
                                    !isPaused);
                        }
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Fetches the share list with request 66 on a new thread, keeps only entries matching this
     * user and activation code, and on success replaces shares on the UI thread. On failure it
     * sleeps two seconds on that thread and calls itself again, starting another thread, for as
     * long as the activity is not stopped.
     */
    private void loadShares() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                final List<ShareInfo> loaded = new ArrayList<>();
                // Without an OTP code no request is made and isSuccess stays false, so loading
                // retries every two seconds until onStop.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    List<String> params = new ArrayList<>();
                    params.add(Integer.toString(LicenseSession.getActivationCode()));
                    ApiClient apiClient = new ApiClient(ShareListActivity.this);
                    String result =
                            apiClient.requestApi(66, params);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // A missing or false result marks failure and nothing is parsed.
                        if (!jsonObject.isNull("result")
                                && jsonObject.getBoolean("result")) {
                            isSuccess = true;
                        }

                        if (isSuccess) {
                            // The list is replaced only after a successful reply, so a success
                            // with no "msg" or "body" shows the empty-state layout.
                            if (!jsonObject.isNull("msg")) {
                                jsonObject =
                                        jsonObject.getJSONObject("msg");
                                if (!jsonObject.isNull("body")) {
                                    // body holds the share array as a JSON string, so it is parsed
                                    // a second time.
                                    JSONArray shareArray = new JSONArray(
                                            jsonObject.getString("body"));
                                    for (int i = 0; i < shareArray.length(); i++) {
                                        jsonObject = shareArray.getJSONObject(i);
                                        // Entries lacking any of the five required keys are
                                        // skipped without error.
                                        if (!jsonObject.isNull("acode") &&
                                                !jsonObject.isNull("shared_acode")
                                                && !jsonObject.isNull("dcode") &&
                                                !jsonObject.isNull("status")
                                                && !jsonObject.isNull("Id")) {
                                            int acode = jsonObject.getInt("acode");
                                            int dcode = jsonObject.getInt("dcode");
                                            int status = jsonObject.getInt("status");
                                            int id = jsonObject.getInt("Id");
                                            UserProfile user;
                                            // The profile to match against comes from the share
                                            // bundle when one exists, else from the default
                                            // product.
                                            if (LicenseSession.getShareBundle() != null) {
                                                user = LicenseSession.getShareBundle().getProfile();
                                            } else {
                                                user = LicenseSession.getDefaultProduct();
                                            }
                                            // An entry is kept only when its dcode equals the
                                            // user's access level, its acode equals the current
                                            // activation code, and both shared name parts are
                                            // present; for example an entry with acode 5 is
                                            // dropped when the activation code is 7.
                                            if (user != null
                                                    && user.getAccessLevel() == dcode
                                                    && acode == LicenseSession.getActivationCode() &&
                                                    !jsonObject.isNull("SharedFirstName") &&
                                                    !jsonObject.isNull("SharedLastName")) {
                                                String name = jsonObject.getString("SharedFirstName") +
                                                        " " + jsonObject.getString("SharedLastName");
                                                // status is used as an index into
                                                // RequestStatus.values(). An out-of-range value
                                                // throws, which ends the loop; entries added so far
                                                // are still applied because isSuccess is already
                                                // true.
                                                loaded.add(new ShareInfo(id, name,
                                                        RequestStatus.values()[status]));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                // isSuccess here means the server replied with result true, even if parsing
                // stopped early.
                if (isSuccess) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is cleared and refilled in place, so the same List object
                            // stays shared with the rest of the activity.
                            shares.clear();
                            shares.addAll(loaded);
                            updateViews();
                        }
                    });
                } else {
                    // Retrying stops once the activity is stopped; onStart starts a new load only
                    // under its own conditions.
                    if (!isPaused) {
                        try {
                            Thread.sleep(2000);
                            loadShares();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Must run on the UI thread. Shows the list layouts when there is at least one share and the
     * empty-state layout otherwise, then attaches a new adapter and layout manager over the
     * current shares list.
     */
    protected void updateViews() {
        shareLayout.setVisibility(shares.size() > 0 ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(shares.size() > 0 ? View.VISIBLE : View.GONE);
        noShareLayout.setVisibility(shares.size() > 0 ? View.GONE : View.VISIBLE);
        adapter = new ShareListAdapter(shares, this, this);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_list);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.share_list));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        deviceName = findViewById(R.id.deviceName);
        noShareMsg = findViewById(R.id.noShareMsg);
        // The header and empty-state message use the share bundle profile's email when a bundle
        // exists, else the default product's email, and that email replaces %1 in the message.
        if (LicenseSession.getShareBundle() != null) {
            deviceName.setText(LicenseSession.getShareBundle().getProfile().getEmail());
            noShareMsg.setText(getResources().getString(R.string.no_shared_msg)
                    .replace("%1", LicenseSession.getShareBundle().getProfile().getEmail()));
        } else {
            deviceName.setText(LicenseSession.getDefaultProduct().getEmail());
            noShareMsg.setText(getResources().getString(R.string.no_shared_msg)
                    .replace("%1", LicenseSession.getDefaultProduct().getEmail()));
        }
        shareLayout = findViewById(R.id.shareLayout);
        noShareLayout = findViewById(R.id.noShareLayout);
        listLayout = findViewById(R.id.listLayout);
        // The background is set to a shape drawable first so it can be cast to GradientDrawable
        // and recoloured white while keeping its rounded corners.
        listLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable listDrawable = (GradientDrawable) listLayout.getBackground();
        listDrawable.setColor(getResources().getColor(R.color.colorWhite));
        listView = findViewById(R.id.listView);
        ListDividerDecoration itemDecoration = new ListDividerDecoration(this);
        itemDecoration.setLeftMargin(15.0F);
        itemDecoration.setRightMargin(12.0F);
        listView.addItemDecoration(itemDecoration);

        // Attaches the swipe callback so left swipes on rows reach onSwiped.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(listView);
        // A share bundle supplies the list directly and it is drawn at once; without one the list
        // stays empty until the load started in onStart returns.
        shares = new ArrayList<>();
        // Created here but only registered between onStart and onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
        if (LicenseSession.getShareBundle() != null) {
            shares = LicenseSession.getShareBundle().getItems();
            updateViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Adds one add action to the toolbar; 1 is SHOW_AS_ACTION_IF_ROOM.
        MenuItem addMenu = menu.add("add");
        addMenu.setShowAsAction(1);
        addMenu.setIcon(R.drawable.btn_titlebar_add);
        addMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // At most three shares that were not rejected are allowed
                boolean available = true;
                // Counts shares whose status is not rejected and stops at the third. One rejected
                // and three non-rejected shares reach a count of 3 and refuse the add, while two
                // non-rejected shares plus any number of rejected ones allow it.
                int count = 0;
                for (ShareInfo share : shares) {
                    if (share.getStatus() != RequestStatus.rejected) {
                        count++;
                        if (count >= 3) {
                            available = false;
                            break;
                        }
                    }
                }

                if (available) {
                    // Marks the list stale so onStart reloads it when the user returns from the
                    // add screen.
                    needsReload = true;
                    Intent intent = new Intent();
                    intent.setClass(ShareListActivity.this,
                            AddShareActivity.class);
                    startActivity(intent);
                } else {
                    PowerPanelUtils.showAlert( ShareListActivity.this,
                            ShareListActivity.this, ShareListActivity.this.getResources().getString(R.string.share_limit_msg),
                            true);
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the load retry loop and marks later delete alerts as coming from a stopped
        // activity.
        isPaused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        isPaused = false;
        // Loads when there is no share bundle to show or an add was started; the flag is cleared
        // right after starting the load, not when the load finishes.
        if (LicenseSession.getShareBundle() == null ||  needsReload) {
            loadShares();
            needsReload = false;
        }
        // The registration is paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
}
