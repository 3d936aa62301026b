/*
 * Shows two tabbed lists of device shares for the signed-in account and keeps them in sync with
 * the server. Each time the activity starts, loadShares fetches every share record on a background
 * thread and sorts it into two local collections. Records the account owns go into sharesByDevice,
 * and records shared with the account go into sharedDevices. It then swaps both into the fields on
 * the UI thread, and refreshList rebuilds the adapter for whichever tab is selected. Swiping left
 * on a row in the second tab asks for confirmation, and removeShare deletes that share on the
 * server before dropping it locally. The isPaused flag, set in onStop, ends the load retry loop.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.selletra.powerpanellibrary.model.ProfileBundle;
import com.selletra.powerpanellibrary.model.RequestStatus;
import com.selletra.powerpanellibrary.model.ShareInfo;
import com.selletra.powerpanellibrary.model.TaggedProduct;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareDeviceActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout tabLayout;
    private RelativeLayout toShareLayout;
    private RelativeLayout fromShareLayout;
    private RelativeLayout toListLayout;
    private RelativeLayout fromListLayout;
    private RecyclerView toListView;
    private RecyclerView fromListView;
    /**
     * Index of the highlighted tab: 0 for the toShare list, 1 for the fromShare list. It starts at
     * 0 to match the highlight onCreate gives toShareLayout.
     */
    int selectedTab = 0;
    private BroadcastReceiver alertReceiver;
    /**
     * Entries shared with this account, shown in tab 1; replaced wholesale by loadShares and
     * shrunk by removeShare, always on the UI thread.
     */
    List<TaggedProduct> sharedDevices = new ArrayList<>();
    /**
     * Share lists keyed by dcode for devices this account owns, shown in tab 0; a device with no
     * entry here is still listed, with an empty share list.
     */
    Map<Integer, ProfileBundle> sharesByDevice = new HashMap<Integer, ProfileBundle>();
    /**
     * Recreated by every tab-1 refresh; the swipe dialog calls notifyDataSetChanged on whichever
     * instance is current when a button is pressed.
     */
    ShareDeviceAdapter shareAdapter;
    private boolean isPaused = false;
    /**
     * Enables left swipes on the fromShare list only (onCreate attaches it there); a swipe
     * confirms removal instead of dismissing the row.
     */
    private ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            final ShareDeviceAdapter.ShareViewHolder holder = (ShareDeviceAdapter.ShareViewHolder)viewHolder;
            final int position = viewHolder.getAdapterPosition();
            // Guards against a position beyond the list, for example when the list was replaced by
            // a reload while the row was being swiped.
            if (sharedDevices.size() > position) {
                // The device is captured before the dialog opens, so later reordering of
                // sharedDevices cannot change which share is removed.
                final TaggedProduct swipedDevice = sharedDevices.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(ShareDeviceActivity.this);
                builder.setMessage(getResources().getString(R.string.remove_share_msg)).setTitle(getResources().getString(R.string.notice_alert));
                builder.setPositiveButton(getResources().getString(R.string.confirm_alert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons notify the adapter so the swiped row is drawn back in
                        // place; the row itself only disappears once removeShare gets the server's
                        // confirmation and refreshes the list.
                        shareAdapter.notifyDataSetChanged();
                        removeShare(swipedDevice);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shareAdapter.notifyDataSetChanged();
                    }
                });
                Dialog dialog = builder.create();
                // Outside taps cannot dismiss the dialog, so one of the two buttons normally runs
                // and restores the swiped row.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.LEFT);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            Drawable icon = ContextCompat.getDrawable(ShareDeviceActivity.this, R.drawable.btn_delete);
            // The icon keeps its intrinsic size and is centred vertically, with the same gap on
            // the right as above and below it. For a 100px row and a 40x40 icon, the margin is
            // (100-40)/2 = 30. The icon then spans right-70 to right-30 horizontally and top+30 to
            // top+70 vertically.
            int intrinsicWidth = icon.getIntrinsicWidth();
            int intrinsicHeight = icon.getIntrinsicHeight();

            View itemView = viewHolder.itemView;
            int itemHeight = itemView.getBottom() - itemView.getTop();
            ColorDrawable background = new ColorDrawable();
            background.setColor(Color.parseColor("#ff3b30"));
            // dX is negative during a left swipe, so the coloured rectangle runs from the row's
            // right edge back by the swiped distance. It grows as the row slides. The icon is
            // painted at a fixed position inside it and is revealed as the row uncovers it.
            background.setBounds(itemView.getRight() + Math.round(dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
            background.draw(c);

            TextPaint mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(PowerPanelUtils.dpToPx(getApplicationContext(), 17));
            mTextPaint.setColor(Color.WHITE);

            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int deleteIconMargin = (itemHeight - intrinsicHeight) / 2;
            int deleteIconLeft = itemView.getRight() - deleteIconMargin - intrinsicWidth;
            int deleteIconRight = itemView.getRight() - deleteIconMargin;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;
            icon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
            icon.draw(c);

            // Called last so the default drawing of the translated row goes over the background
            // and icon painted above.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    // TitleBar back button
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    private void selectTab(int tab) {
        // Tapping the tab that is already selected does nothing, so no redundant list rebuild
        // happens.
        if (tab != selectedTab) {
            // The background is reset and mutated before recolouring so that each layout gets its
            // own drawable copy. Otherwise changing one layout's colour could affect other views
            // sharing the same resource.
            toShareLayout.setBackgroundResource(R.drawable.corner_radius_10);
            ((GradientDrawable)toShareLayout.getBackground().mutate()).setColor(tab == 0 ? Color.parseColor("#f0f0f0") : getResources().getColor(R.color.colorWhite));
            fromShareLayout.setBackgroundResource(R.drawable.corner_radius_10);
            ((GradientDrawable)fromShareLayout.getBackground().mutate()).setColor(tab == 1 ? Color.parseColor("#f0f0f0") : getResources().getColor(R.color.colorWhite));
            selectedTab = tab;

            // Rebuilds the list from the data already held; it does not fetch from the server
            // again.
            refreshList();
        }
    }

    /**
     * Fetches all share records on a new thread and, on success, publishes them on the UI thread.
     * On failure it retries every two seconds until it succeeds or the activity stops.
     */
    private void loadShares() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                // Results are collected in locals and only copied into the fields on the UI
                // thread, so the adapters never see a half-filled collection.
                final Map<Integer, ProfileBundle> loadedShares = new HashMap<Integer, ProfileBundle>();
                final List<TaggedProduct> loadedDevices = new ArrayList<TaggedProduct>();
                // With no OTP code no request is made, result stays false, and the retry branch
                // below keeps polling every two seconds until a code exists or the activity stops.
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    ApiClient client = new ApiClient(ShareDeviceActivity.this);
                    String strErrorResponse = client.requestApi(66, new ArrayList<String>());
                    try {
                        JSONObject jsonRoot = new JSONObject(strErrorResponse);
                        // A missing or false result counts as failure and triggers the retry
                        // below.
                        result = (!jsonRoot.isNull("result") && jsonRoot.getBoolean("result"));
                        if (result) {
                            loadedShares.clear();
                            loadedDevices.clear();
                            if (!jsonRoot.isNull("msg")) {
                                JSONObject jsonMsg = jsonRoot.getJSONObject("msg");
                                if (!jsonMsg.isNull("body")) {
                                    // The body field holds a JSON array encoded as a string, so it
                                    // is parsed a second time.
                                    JSONArray perms = new JSONArray(jsonMsg.getString("body"));
                                    for (int i = 0; i < perms.length(); i++) {
                                        final JSONObject jsonItem = perms.getJSONObject(i);
                                        // Records missing any of the five required fields are
                                        // skipped silently.
                                        if (!jsonItem.isNull("acode") && !jsonItem.isNull("shared_acode") &&
                                            !jsonItem.isNull("dcode") && !jsonItem.isNull("status") && !jsonItem.isNull("Id")) {
                                            int acode = jsonItem.getInt("acode");
                                            int sharedAcode = jsonItem.getInt("shared_acode");
                                            int dcode = jsonItem.getInt("dcode");
                                            int status = jsonItem.getInt("status");
                                            int Id = jsonItem.getInt("Id");
                                            // Only records for a dcode present in the session's
                                            // product map are kept; others belong to devices this
                                            // account does not know.
                                            if (LicenseSession.getProductsById().containsKey(dcode)) {
                                                // A record whose acode equals this account's
                                                // activation code is a share this account owns; it
                                                // goes into the per-device bundles for tab 0.
                                                if (acode == LicenseSession.getActivationCode()) {
                                                    if (!jsonItem.isNull("SharedFirstName") && !jsonItem.isNull("SharedLastName")) {
                                                        String FullName = jsonItem.getString("SharedFirstName") + " " + jsonItem.getString("SharedLastName");
                                                        // Several records for one dcode append to a single
                                                        // bundle, so a device shared with three people gets
                                                        // one bundle with three ShareInfo items.
                                                        if (loadedShares.containsKey(dcode)) {
                                                            ProfileBundle bundle = loadedShares.get(dcode);
                                                            // The numeric status indexes RequestStatus by
                                                            // ordinal. An out-of-range value throws into the
                                                            // catch below, which keeps result true, so the
                                                            // entries parsed before it are still published.
                                                            ShareInfo item = new ShareInfo(Id, FullName, RequestStatus.values()[status]);
                                                            bundle.getItems().add(item);
                                                        }
                                                        else {
                                                            List<ShareInfo> items = new ArrayList<ShareInfo>();
                                                            items.add(new ShareInfo(Id, FullName, RequestStatus.values()[status]));
                                                            ProfileBundle bundle = new ProfileBundle(LicenseSession.getProductsById().get(dcode), items);
                                                            loadedShares.put(dcode, bundle);
                                                        }
                                                    }
                                                }
                                                else if (sharedAcode == LicenseSession.getActivationCode()) {
                                                    if (!jsonItem.isNull("FirstName") && !jsonItem.isNull("LastName")) {
                                                        String FullName = jsonItem.getString("FirstName") + " " + jsonItem.getString("LastName");
                                                        if (status != RequestStatus.rejected.ordinal()) {
                                                            UserProfile product = LicenseSession.getProductsById().get(dcode);
                                                            // The share Id and the owner's acode are stored on
                                                            // the shared product profile. removeShare later
                                                            // reads them back through getPendingCount and
                                                            // getActiveCount as the request parameters.
                                                            product.setPendingCount(Id);
                                                            // The premium flag is set true only while the share
                                                            // is still waiting; any other non-rejected status
                                                            // sets it false.
                                                            product.setPremium(status == RequestStatus.waiting.ordinal());
                                                            product.setActiveCount(acode);
                                                            TaggedProduct prod = new TaggedProduct(LicenseSession.getProductsById().get(dcode), FullName);
                                                            loadedDevices.add(prod);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                    }
                }

                if (result) {
                    // Both fields are replaced on the UI thread together with the refresh, so the
                    // lists and the displayed adapter change in one step.
                    ShareDeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sharesByDevice.clear();
                            sharesByDevice.putAll(loadedShares);
                            sharedDevices.clear();
                            sharedDevices.addAll(loadedDevices);
                            refreshList();
                        }
                    });
                }
                else if (!isPaused) {
                    // Retry until the list is loaded or the activity is paused
                    try {
                        // The sleep runs on this background thread, and the recursive call starts
                        // a fresh thread, so this one ends after scheduling the next attempt.
                        Thread.sleep(2000);
                        loadShares();
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }


            }
        })).start();
    }

    /**
     * Builds a new adapter for the selected tab from the current fields and hides the other tab's
     * container. A container with nothing to show is hidden as well.
     */
    protected void refreshList() {
        if (selectedTab == 0) {
            List<ProfileBundle> allItems = new ArrayList<ProfileBundle>();
            for (Map.Entry<Integer, UserProfile> entry : LicenseSession.getProductsById().entrySet()) {
                // Only products that are neither subscribed nor active are offered in tab 0.
                if (!entry.getValue().isSubscribed() && !entry.getValue().isActive()) {
                    int id = entry.getKey();
                    ProfileBundle bundle = null;
                    if (sharesByDevice.containsKey(id)) {
                        bundle = sharesByDevice.get(id);
                        allItems.add(bundle);
                    }
                    else {
                        allItems.add(new ProfileBundle(entry.getValue(), new ArrayList<ShareInfo>()));
                    }
                }
            }
            // Both tabs order their rows by the profile's email, compared case-sensitively by
            // String.compareTo.
            Collections.sort(allItems, new Comparator<ProfileBundle>() {
                @Override
                public int compare(final ProfileBundle object1, final ProfileBundle object2) {
                    return object1.getProfile().getEmail().compareTo(object2.getProfile().getEmail());
                }
            });

            fromListLayout.setVisibility(View.GONE);
            toListLayout.setVisibility(allItems.size() > 0 ? View.VISIBLE : View.GONE);
            ShareListAdapter2 adapter2 = new ShareListAdapter2(allItems, this, this);
            toListView.setAdapter(adapter2);
            toListView.setLayoutManager(new LinearLayoutManager(this));
        }
        else if (selectedTab == 1) {
            toListLayout.setVisibility(View.GONE);
            fromListLayout.setVisibility(sharedDevices.size() > 0 ? View.VISIBLE : View.GONE);
            // Sorting happens in place, so sharedDevices itself takes the displayed order. That
            // order is what keeps the swipe callback's position lookup pointing at the right
            // entry.
            Collections.sort(sharedDevices, new Comparator<TaggedProduct>() {
                @Override
                public int compare(final TaggedProduct object1, final TaggedProduct object2) {
                    return object1.getProduct().getEmail().compareTo(object2.getProduct().getEmail());
                }
            });
            shareAdapter = new ShareDeviceAdapter(sharedDevices, this, this);
            fromListView.setAdapter(shareAdapter);
            fromListView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    /**
     * Deletes one shared device on the server and removes it locally only after the server reports
     * success. Without an OTP code it does nothing and leaves the list unchanged.
     */
    private void removeShare(final TaggedProduct product) {
        if (!LicenseSession.getOtpCode().isEmpty()) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;
                    ApiClient client = new ApiClient(getApplicationContext());
                    List<String> oPresets = new ArrayList<String>();
                    // The first parameter is the share Id and the second the owner's acode, as
                    // stored on the profile by loadShares.
                    oPresets.add(Integer.toString(product.getProduct().getPendingCount()));
                    oPresets.add(Integer.toString(product.getProduct().getActiveCount()));
                    String output = client.requestApi(68, oPresets);
                    try {
                        JSONObject jsonObject = new JSONObject(output);
                        // Success requires a Flag field set to true. A missing field, a parse
                        // error or a false value all leave result false and lead to the failure
                        // alert.
                        if (jsonObject.getBoolean("Flag")) {
                            result = jsonObject.getBoolean("Flag");
                        }
                    } catch (Exception ex) {

                    }

                    if (result) {
                        // The entry is removed locally only after the server confirms, on the UI
                        // thread, which then rebuilds the list.
                        ShareDeviceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sharedDevices.remove(product);
                                refreshList();
                            }
                        });
                    }
                    else {
                        // The last argument passes whether the activity is still in the
                        // foreground, so the alert call knows if the screen is showing.
                        PowerPanelUtils.showAlert(ShareDeviceActivity.this, ShareDeviceActivity.this, getResources().getString(R.string.delete_share_fail), !isPaused);
                    }
                }
            })).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);

        // Titlebar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.share_device));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back); // back button
        toolbar.setNavigationOnClickListener(backClickListener);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)tabLayout.getBackground().mutate()).setColor(getResources().getColor(R.color.colorWhite));
        toShareLayout = findViewById(R.id.toShareLayout);
        toShareLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)toShareLayout.getBackground().mutate()).setColor(Color.parseColor("#f0f0f0"));
        toShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });

        fromShareLayout = findViewById(R.id.fromShareLayout);
        fromShareLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)fromShareLayout.getBackground().mutate()).setColor(getResources().getColor(R.color.colorWhite));
        fromShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        toListLayout = findViewById(R.id.toListLayout);
        toListLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)toListLayout.getBackground().mutate()).setColor(getResources().getColor(R.color.colorWhite));

        fromListLayout = findViewById(R.id.fromListLayout);
        fromListLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)fromListLayout.getBackground().mutate()).setColor(getResources().getColor(R.color.colorWhite));

        toListView = findViewById(R.id.toListView);
        ListDividerDecoration toDecorator = new ListDividerDecoration(this);
        toDecorator.setLeftMargin(15);
        toDecorator.setRightMargin(12);
        toListView.addItemDecoration(toDecorator);

        fromListView = findViewById(R.id.fromListView);
        ListDividerDecoration fromDecorator = new ListDividerDecoration(this);
        fromDecorator.setLeftMargin(15);
        fromDecorator.setRightMargin(12);
        fromListView.addItemDecoration(fromDecorator);

        // Swipe-to-remove applies to the fromShare list only; the toShare list has no touch
        // helper.
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(fromListView);

        // The receiver is created once here and is registered in onStart and unregistered in
        // onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public void onStop() {
        // isPaused is set here so a load retry or removal finishing after the activity stops sees
        // the stopped state.
        super.onStop(); // Always call the superclass method first
        isPaused = true;
        // Unregistering here pairs with the registration in onStart, so the receiver is registered
        // only while the activity is started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before loadShares so a failing load keeps retrying while the activity is
        // visible. Loading on every start means returning to the screen always shows fresh data.
        isPaused = false;

        loadShares();

        // Listens for local broadcasts with the alertMessage action for as long as the activity is
        // started.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
