/*
 * Binds a list of ProductPair entries to rows that each show up to two devices side by side, a
 * primary slot and a secondary slot, and wires each slot's taps to actions. onBindViewHolder fills
 * both slots from the same UserProfile fields; the edit icon opens showDeviceMenu, whose items
 * lead to editDevice, deleteDevice, toggleGroupMembership or showShareNotice, and the
 * pending-share buttons call respondToShare. Network actions run on new threads through
 * ApiClient.requestApi and read one boolean from the JSON reply. On success they update the static
 * LicenseSession collections and send a local broadcast so a listening screen reloads. The
 * isDashboardList flag, fixed at construction, separates the dashboard list from a group's member
 * list, which changes menu text and what deletion and membership changes touch.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.DeviceImageLoader;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PlanLevel;
import com.selletra.powerpanellibrary.model.ProductModel;
import com.selletra.powerpanellibrary.model.ProductPair;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * One adapter position is one ProductPair, so the item count is the number of pairs, each holding
 * up to two devices.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    // Properties
    private List<ProductPair> devices;
    /**
     * Used for resources, dialogs, ApiClient construction and local broadcasts, including from the
     * worker threads started below.
     */
    private Context context;
    /**
     * Starts the follow-up screens and runs UI work through runOnUiThread; toggleGroupMembership
     * checks it for null before posting to it.
     */
    private Activity activity;
    /**
     * True for the dashboard list and false for a group's member list; the three-argument
     * constructor leaves it true.
     */
    private boolean isDashboardList = true;

    // Constructor
    public DeviceListAdapter(List<ProductPair> deviceList, Context context, Activity activity) {
        // The caller's list is stored by reference, not copied, so getItemCount and
        // onBindViewHolder read whatever that list holds at the time.
        this.devices = deviceList;
        this.context = context;
        this.activity = activity;
    }
    /**
     * The isGroup argument is stored straight into isDashboardList, so passing true gives
     * dashboard behaviour and false gives group-list behaviour.
     */
    public DeviceListAdapter(List<ProductPair> deviceList, boolean isGroup, Context context, Activity activity) {
        this.isDashboardList = isGroup;
        this.devices = deviceList;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Answers a pending share on a worker thread by sending request type 67 with the pending
     * count, the accept flag as "true" or "false", and the active count, in that order. With no
     * OTP code in LicenseSession it does nothing, checked before starting the thread and again
     * inside it. On success, accepting clears the premium flag, while rejecting removes the device
     * from the session name map, id map, region ids and, when one exists, the current product
     * model's ids; both then broadcast refreshDashboard.
     */
    private void respondToShare(UserProfile device, boolean accept) {
        if (LicenseSession.getOtpCode() == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Send request.
                if (LicenseSession.getOtpCode() == null) {
                    return;
                }

                ApiClient manager = new ApiClient(context);

                List<String> parameters = new ArrayList<>();
                parameters.add(Integer.toString(device.getPendingCount()));
                parameters.add(accept ? "true" : "false");
                parameters.add(Integer.toString(device.getActiveCount()));
                String response = manager.requestApi(67, parameters);

                // Parse response.
                boolean updateSuccess = false;
                try {
                    JSONObject obj = new JSONObject(response);
                    // A reply that is not JSON, lacks Flag or holds a non-boolean there throws
                    // inside the try and leaves updateSuccess false, which routes to the failure
                    // alert.
                    updateSuccess = obj.getBoolean("Flag") ? obj.getBoolean("Flag") : false;
                } catch (Exception e) {}

                // Check result.
                if (updateSuccess) {
                    if (accept) {
                        // Clearing premium moves the device out of the share-answer branch of
                        // onBindViewHolder on its next bind.
                        device.setPremium(false);
                    } else {
                        // Name-keyed entries are removed by display name and id-keyed entries by
                        // access level, which these collections use as the device key.
                        LicenseSession.getProductsByName().remove(device.getDisplayName());
                        LicenseSession.getProductsById().remove(Integer.valueOf(device.getAccessLevel()));
                        LicenseSession.getRegionIds().remove(Integer.valueOf(device.getAccessLevel()));
                        // The dashboard has no current group.
                        if (LicenseSession.getProductModel() != null)
                            LicenseSession.getProductModel().getDeviceIds().remove(Integer.valueOf(device.getAccessLevel()));
                    }

                    // Only the action name is sent, with no extras; whatever receiver is
                    // registered for refreshDashboard performs the reload.
                    Intent intent = new Intent("refreshDashboard");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    PowerPanelUtils.showAlert(
                            activity,
                            context,
                            context.getResources().getString(R.string.confirm_share_fail),
                            true);
                }
            }
        }).start();
    }
    /**
     * Asks for confirmation and, once confirmed, deletes the device on a worker thread. In a group
     * list nothing happens while GroupDeviceActivity.navigating is true; the dashboard list shows
     * the dialog every time. A subscribed device is deleted with request type 68 and judged by the
     * Flag field of the reply; any other device uses type 33 and is judged by the result field.
     * Success broadcasts refreshDashboard, failure shows the delete_device_fail_alert message.
     */
    private void deleteDevice(UserProfile device) {
        if (isDashboardList || !GroupDeviceActivity.navigating) {
            // The CustomDialog style is applied here; the cancel button has an empty handler and
            // only dismisses the dialog.
            AlertDialog.Builder deleteAlertDialog = new AlertDialog.Builder(
                    context, R.style.CustomDialog);
            deleteAlertDialog
                    .setMessage(context.getResources().getString(R.string.delete_device_msg))
                    .setTitle(context.getResources().getString(R.string.notice_alert));
            deleteAlertDialog.setPositiveButton(context.getResources().getString(R.string.confirm_alert), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Send request.
                            if (LicenseSession.getOtpCode() == null) {
                                // Without an OTP code the confirmed delete is dropped silently,
                                // with no alert.
                                return;
                            }

                            ApiClient manager = new ApiClient(context);

                            String response;
                            int type = 0;
                            List<String> parameters = new ArrayList<>();
                            // Request type and parameters are chosen together: a subscribed device
                            // with pending count 4 and active count 9 sends type 68 with ["4",
                            // "9"], while an unsubscribed device with access level 12 sends type
                            // 33 with ["12"].
                            if (device.isSubscribed()) {
                                type = 68;
                                parameters.add(Integer.toString(device.getPendingCount()));
                                parameters.add(Integer.toString(device.getActiveCount()));
                            } else {
                                type = 33;
                                parameters.add(Integer.toString(device.getAccessLevel()));
                            }

                            response = manager.requestApi(type, parameters);

                            // Parse response.
                            boolean deleteSuccess = false;
                            try {
                                JSONObject obj = new JSONObject(response);
                                // The reply field checked follows the same subscribed test as the
                                // request, so each request type is read with its own success
                                // field.
                                if (device.isSubscribed()) {
                                    deleteSuccess = obj.getBoolean("Flag") ? obj.getBoolean("Flag") : false;
                                } else {
                                    // A missing or null result counts as failure; a non-boolean
                                    // result throws and also leaves deleteSuccess false.
                                    deleteSuccess = !obj.isNull("result") ? obj.getBoolean("result") : false;
                                }
                            } catch (Exception e) {}

                            // Check result.
                            if (deleteSuccess) {
                                // Only a group list prunes the session collections here. This path
                                // reads the current product model without a null check, so a group
                                // must be current whenever a group list deletes a device.
                                if (!isDashboardList) {
                                    LicenseSession.getProductsByName().remove(device.getDisplayName());
                                    LicenseSession.getProductsById().remove(Integer.valueOf(device.getAccessLevel()));
                                    LicenseSession.getRegionIds().remove(Integer.valueOf(device.getAccessLevel()));
                                    LicenseSession.getProductModel().getDeviceIds().remove(Integer.valueOf(device.getAccessLevel()));
                                }

                                // The same refreshDashboard broadcast as respondToShare follows
                                // every successful delete, from either list.
                                Intent intent = new Intent("refreshDashboard");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                PowerPanelUtils.showAlert(
                                        activity,
                                        context,
                                        context.getResources().getString(R.string.delete_device_fail_alert),
                                        true);
                            }
                        }
                    }).start();
                }
            });
            deleteAlertDialog.setNegativeButton(context.getResources().getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            Dialog deleteAlert = deleteAlertDialog.create();
            // A tap outside the dialog does not dismiss the confirmation, so a deletion is
            // confirmed or cancelled only through a button.
            deleteAlert.setCanceledOnTouchOutside(false);
            deleteAlert.show();
        }
    }
    /**
     * Stores the device as the session's default product before launching EditDeviceActivity, so
     * the device itself travels through LicenseSession; the intent carries only fromGroup, true
     * for a group list.
     */
    private void editDevice(UserProfile device) {
        LicenseSession.setDefaultProduct(device);

        Intent intent = new Intent();
        intent.putExtra("fromGroup", !isDashboardList);
        intent.setClass(context, EditDeviceActivity.class);
        activity.startActivity(intent);
    }
    /**
     * On the dashboard this opens AddToGroupActivity with the device stored as the default
     * product. In a group list it removes the device from the current group by resending the whole
     * group through request type 24, listing every remaining member rather than naming the one to
     * drop. On success the local ids are pruned and the activity goes back on the UI thread; on
     * failure a messageDialog broadcast is sent.
     */
    private void toggleGroupMembership(UserProfile device) {
        if (isDashboardList) {
            LicenseSession.setDefaultProduct(device);

            Intent intent = new Intent();
            intent.setClass(context, AddToGroupActivity.class);
            activity.startActivity(intent);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (LicenseSession.getOtpCode() == null) {
                        return;
                    }

                    ApiClient manager = new ApiClient(context);

                    // The group being edited is the session's current product model; its ids, name
                    // and time zone all feed the request.
                    ProductModel data = LicenseSession.getProductModel();
                    String normalAccessLevels = "";
                    String subscribeAccessLevels = "";
                    // Builds comma-separated level lists of the members that remain, split by
                    // subscription. Levels with no entry in getProductsById are skipped. Example:
                    // device ids [3, 5, 7], this device is 5, 3 is subscribed and 7 is not, giving
                    // normal "7" and subscribed "3". A list with no members is sent as "".
                    for (int accessLevel : data.getDeviceIds()) {
                        // Skipping the device's own access level is what takes it out of the
                        // group; levels absent from the id map are skipped too, because their
                        // subscription state cannot be looked up.
                        if (LicenseSession.getProductsById().containsKey(accessLevel) && accessLevel != device.getAccessLevel()) {
                            if (LicenseSession.getProductsById().get(accessLevel).isSubscribed()) {
                                // The comma goes before every entry except the first, so neither
                                // list gets a leading or trailing separator.
                                if (!subscribeAccessLevels.isEmpty()) {
                                    subscribeAccessLevels += ",";
                                }
                                subscribeAccessLevels += accessLevel;
                            } else {
                                if (!normalAccessLevels.isEmpty()) {
                                    normalAccessLevels += ",";
                                }
                                normalAccessLevels += accessLevel;
                            }
                        }
                    }

                    List<String> parameters = new ArrayList<>();
                    // The parameter order is group id, name, time zone, normal ids, then
                    // subscribed ids.
                    parameters.add(Integer.toString(data.getGroupId()));
                    // Name and time zone are resent as they are, so only the member lists change.
                    parameters.add(data.getName());
                    // Float.toString gives, for example, "8.0" for 8 and "-3.5" for -3.5.
                    parameters.add(Float.toString(data.getTimeZone()));
                    parameters.add(normalAccessLevels);
                    parameters.add(subscribeAccessLevels);
                    String response = manager.requestApi(24, parameters);

                    // Parse response.
                    boolean updateSuccess = false;
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A missing or null result counts as failure, as does a reply that is not
                        // JSON.
                        updateSuccess = !obj.isNull("result") ? obj.getBoolean("result") : false;
                    } catch (Exception e) {}

                    if (updateSuccess) {
                        // The local model loses the member only once the server has taken the
                        // change.
                        data.getDeviceIds().remove(Integer.valueOf(device.getAccessLevel()));
                        // Only group membership and the region ids change here; the name and id
                        // maps keep the device, since it is not deleted.
                        LicenseSession.getRegionIds().remove(Integer.valueOf(device.getAccessLevel()));

                        // The posted runnable runs later on the UI thread, so activity is checked
                        // again inside it before onBackPressed is called.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity != null) {
                                        // Going back happens only after the member has been
                                        // removed from the local model above.
                                        activity.onBackPressed();
                                    }
                                }
                            });
                        }
                    } else {
                        // The messageDialog broadcast carries no extras; its receiver decides what
                        // to show.
                        Intent intent = new Intent("messageDialog");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }).start();
        }
    }
    /**
     * Picks one of three outcomes by plan. A plan ordered after advanced in PlanLevel counts as
     * trial: a restricted device then opens ShareListActivity with the share bundle cleared, and
     * any other device gets the trial notice. Plans up to and including advanced get the share
     * notice, with only an OK button when an OTP is required, or else an upgrade button opening
     * PurchasePlanActivity plus a cancel button.
     */
    private void showShareNotice(UserProfile device) {
        // The test compares enum declaration order, so reordering PlanLevel constants changes
        // which plans count as trial.
        final boolean trial = LicenseSession.getPackageType().ordinal() > PlanLevel.advanced.ordinal();
        if (trial) {
            if (device.isRestricted()) {
                // The share bundle is reset and the device stored as default product before
                // ShareListActivity starts, since the device is passed through the session, not
                // the intent.
                LicenseSession.setShareBundle(null);
                LicenseSession.setDefaultProduct(device);

                Intent i = new Intent();
                i.setClass(context, ShareListActivity.class);
                context.startActivity(i);
                return;
            }

            // Dialogs are built inside runOnUiThread; called from the menu, which runs on the UI
            // thread, the runnable executes at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder
                            .setMessage(context.getResources().getString(R.string.share_trial_body))
                            .setTitle(context.getResources().getString(R.string.share_trial_title));
                    alertBuilder.setPositiveButton(context.getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    Dialog alertDialog = alertBuilder.create();
                    // Outside taps cannot dismiss this notice, so it is closed through its button.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder
                            .setMessage(context.getResources().getString(R.string.share_alert_body))
                            .setTitle(context.getResources().getString(R.string.share_alert_title));
                    // With an OTP required, the upgrade path is not offered and the notice has a
                    // single OK button.
                    if (LicenseSession.isOtpRequired()) {
                        alertBuilder.setPositiveButton(context.getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else {
                        alertBuilder.setPositiveButton(context.getResources().getString(R.string.upgrade_share), new DialogInterface.OnClickListener() {
                            // The upgrade button launches PurchasePlanActivity through context,
                            // with no extras.
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent();
                                i.setClass(context, PurchasePlanActivity.class);
                                context.startActivity(i);
                            }
                        });
                        alertBuilder.setNegativeButton(context.getResources().getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                    Dialog alertDialog = alertBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });
        }
    }
    /**
     * Switching to another device resets the session product id to null and the last sync time to
     * 0 before the device becomes the default product; reopening the same device keeps both. An
     * empty stored name also counts as a switch. The stored default product must not be null,
     * since its name is read before any check. It then sets deviceStatusEnabled, starts the status
     * timer, sends a default-product request and opens StatusActivity with fromSearch false.
     */
    private void openDeviceStatus(UserProfile device) {
        if (LicenseSession.getDefaultProduct().getDisplayName().isEmpty() || !LicenseSession.getDefaultProduct().getDisplayName().equals(device.getDisplayName())) {
            LicenseSession.setProductId(null);
            LicenseSession.setLastSyncTime(0L);
        }
        // The new default product is stored before the flag, timer and request below, so all three
        // act on this device.
        LicenseSession.setDefaultProduct(device);

        PowerPanelUtils.deviceStatusEnabled = true;
        PowerPanelUtils.startDeviceStatusTimer(context);
        PowerPanelUtils.sendDefaultProductRequest(context, true);

        Intent i = new Intent();
        i.putExtra("fromSearch", false);
        i.setClass(context, StatusActivity.class);
        activity.startActivity(i);
    }
    /**
     * Looks the bitmap up in PowerPanelUtils.bitmapCache by device address and shows it at once on
     * a hit. On a miss it hands the view, device and dashboard_default_device drawable to a
     * DeviceImageLoader run on a new thread, so each bind that misses starts its own thread.
     */
    private void loadDeviceImage(ImageView deviceImage, UserProfile device) {
        if (PowerPanelUtils.bitmapCache.containsKey(device.getAddress())) {
            deviceImage.setImageBitmap(PowerPanelUtils.bitmapCache.get(device.getAddress()));
        } else {
            new Thread(new DeviceImageLoader(
                context,
                activity,
                deviceImage,
                device,
                R.drawable.dashboard_default_device
            )).start();
        }
    }
    /**
     * Builds a new popup on every tap and dispatches on item order, not item id, because every
     * item is added with id 0. A device that is not active gets delete at order 1 and the group
     * action at order 2, plus edit at 0 and share at 3 when not subscribed; the group action reads
     * add on the dashboard and remove in a group. An active device gets only delete, at order 0.
     */
    private void showDeviceMenu(View editImage, UserProfile device) {
        // Gravity.RIGHT aligns the popup with the right edge of the edit icon.
        PopupMenu menu = new PopupMenu(editImage.getContext(), editImage, Gravity.RIGHT);
        PopupMenu.OnMenuItemClickListener menuListener;
        // The order numbers given here must stay in step with the switch cases in the listener
        // below, since the order is the only thing that tells items apart.
        if (!device.isActive()) {
            if (!device.isSubscribed()) {
                menu.getMenu().add(
                        0,
                        0,
                        0,
                        context.getResources().getString(R.string.edit_edit)
                );
                menu.getMenu().add(
                        0,
                        0,
                        3,
                        context.getResources().getString(R.string.share_device)
                );
            }
            menu.getMenu().add(
                    0,
                    0,
                    1,
                    context.getResources().getString(R.string.delete_delete)
            );
            menu.getMenu().add(
                    0,
                    0,
                    2,
                    isDashboardList ? context.getResources().getString(R.string.add_to_group) : context.getResources().getString(R.string.remove_from_group)
            );

            menuListener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // getOrder returns the order passed to add; for an inactive, unsubscribed
                    // device, tapping share yields 3 and calls showShareNotice.
                    switch (item.getOrder()) {
                        case 0:
                            editDevice(device);
                            break;

                        case 1:
                            deleteDevice(device);
                            break;

                        case 2:
                            toggleGroupMembership(device);
                            break;

                        case 3:
                            showShareNotice(device);
                            break;
                    }
                    return true;
                }
            };
        } else {
            menu.getMenu().add(
                    0,
                    0,
                    0,
                    context.getResources().getString(R.string.delete_delete)
            );

            menuListener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // In this branch delete was added at order 0, so case 0 here is delete rather
                    // than edit.
                    switch (item.getOrder()) {
                        case 0:
                            deleteDevice(device);
                            break;

                        case 1:
                            showShareNotice(device);
                            break;
                    }
                    return true;
                }
            };
        }

        menu.setOnMenuItemClickListener(menuListener);
        // Inflating adds the resource's items to the menu already built above and does not replace
        // them.
        menu.inflate(R.menu.empty_menu);
        menu.show();
    }

    // RecyclerView
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Each position is one pair: the primary fills the slot-1 views and the secondary the
        // slot-2 views, each through the same steps. Every visibility, listener and image is set
        // on each bind, because recycled holders still show the previous row's state.
        ProductPair ups = this.devices.get(position);

        if (ups.getPrimary() != null) {
            UserProfile device = ups.getPrimary();

            // Battery icons switch to their error variant once the expiry date plus the retry limit in months has passed.
            boolean expired = false;
            // Either value being null leaves expired false, so the normal battery icons are used.
            if (device.getExpiryDate() != null && device.getRetryLimit() != null) {
                Calendar validDate = Calendar.getInstance();
                validDate.setTime(device.getExpiryDate());
                // A retry limit of 3 moves the cutoff three calendar months past the expiry,
                // rolling into the next year when needed; a limit of 0 makes the expiry itself the
                // cutoff.
                validDate.add(Calendar.MONTH, device.getRetryLimit());
                // Using <= means the exact cutoff instant already counts as expired.
                if (validDate.getTime().getTime() <= new Date().getTime()) {
                    expired = true;
                }
            }

            // Device Layout
            holder.deviceLayout1.setVisibility(View.VISIBLE);
            holder.deviceLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status opens unless an OTP is required and the device is active but
                    // unverified; an OTP-required, active, unverified device ignores the tap,
                    // while a device that is not active opens every time.
                    if (!LicenseSession.isOtpRequired() || !device.isActive() || device.isVerified()) {
                        // The profile is read from the pair again at tap time, while the guard
                        // above uses the one captured at bind time.
                        openDeviceStatus(ups.getPrimary());
                    }
                }
            });

            // Three exclusive states: premium shows the accept/reject share panel, active without
            // premium shows the cover, and anything else hides both. Each branch sets both views'
            // visibility so a recycled holder cannot keep the panel or cover of a previous row.
            if (device.isPremium()) {
                holder.coverLayout1.setVisibility(View.GONE);

                holder.shareNotAcceptLayout1.setVisibility(View.VISIBLE);
                // The empty listener makes the panel clickable, so a tap on it is consumed instead
                // of reaching deviceLayout1's status handler.
                holder.shareNotAcceptLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // Reject and accept both go through respondToShare, which also checks the OTP code
                // before sending anything.
                holder.shareRejectLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        respondToShare(device, false);
                    }
                });
                holder.shareAcceptLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        respondToShare(device, true);
                    }
                });
            } else if (device.isActive()) {
                holder.shareNotAcceptLayout1.setVisibility(View.GONE);

                holder.coverLayout1.setVisibility(View.VISIBLE);
                // Verified picks the free-trial cover and unverified the locked one. Backgrounds
                // are reset from the resource and mutated on each bind, so one row's recolouring
                // does not leak into other views that share the drawable.
                if (device.isVerified()) {
                    holder.coverLayout1.setBackgroundResource(R.drawable.corner_radius_5);
                    ((GradientDrawable) holder.coverLayout1.getBackground().mutate()).setColor(Color.parseColor("#40d1e0ec"));
                    holder.coverContentLayout1.setBackgroundResource(R.drawable.corner_radius_15);
                    ((GradientDrawable) holder.coverContentLayout1.getBackground().mutate()).setColor(Color.parseColor("#0074c1"));
                    holder.coverText1.setText(context.getResources().getString(R.string.get_free_trial));
                } else {
                    holder.coverLayout1.setBackgroundResource(R.drawable.corner_radius_5);
                    ((GradientDrawable) holder.coverLayout1.getBackground().mutate()).setColor(Color.parseColor("#30000000"));
                    holder.coverContentLayout1.setBackgroundResource(R.drawable.corner_radius_15);
                    ((GradientDrawable) holder.coverContentLayout1.getBackground().mutate()).setColor(Color.parseColor("#3b3b3b"));
                    holder.coverText1.setText(context.getResources().getString(R.string.locked_dashboard));
                }
            } else {
                holder.shareNotAcceptLayout1.setVisibility(View.GONE);
                holder.coverLayout1.setVisibility(View.GONE);
            }

            // Offline or active devices are drawn at 30% opacity, every other device at full
            // opacity.
            holder.detailLayout1.setAlpha((device.getStatus() == StatusLevel.offline || device.isActive()) ? 0.3f : 1);

            // Set up details
            this.loadDeviceImage(holder.deviceImage1, device);
            // serialNumber1 is a plain string on the holder holding the slot's display name; an
            // empty slot sets it to "".
            holder.serialNumber1 = device.getDisplayName();
            holder.deviceName1.setText(device.getEmail());
            // getDeviceCount is shown as a percentage, so 72 becomes "72%".
            holder.batteryCapacity1.setText(Integer.toString(device.getDeviceCount()) + "%");
            // Thresholds are 95 and up for full, 60 to 94 for three quarters, 10 to 59 for a
            // quarter and below 10 for empty; 72 picks three quarters, or its error drawable when
            // expired.
            if (device.getDeviceCount() >= 95) {
                holder.batteryImage1.setImageResource(expired ? R.drawable.dashboard_icon_battery_full_error : R.drawable.dashboard_icon_battery_full);
            } else if (device.getDeviceCount() >= 60) {
                holder.batteryImage1.setImageResource(expired ? R.drawable.dashboard_icon_battery_three_quarters_error : R.drawable.dashboard_icon_battery_three_quarters);
            } else if (device.getDeviceCount() >= 10) {
                holder.batteryImage1.setImageResource(expired ? R.drawable.dashboard_icon_battery_quarter_error : R.drawable.dashboard_icon_battery_quarter);
            } else {
                holder.batteryImage1.setImageResource(expired ? R.drawable.dashboard_icon_battery_empty_error : R.drawable.dashboard_icon_battery_empty);
            }

            // Each case sets a plain colour, then replaces it with the rounded drawable and
            // recolours a mutated copy of that drawable with the same colour. getStatus must not
            // return null here, since switching on a null enum throws.
            switch (device.getStatus()) {
                case normal:
                    holder.stateView1.setBackgroundColor(Color.parseColor("#1c9c48"));
                    holder.stateView1.setBackgroundResource(R.drawable.left_corner_radius_5);
                    ((GradientDrawable) holder.stateView1.getBackground().mutate()).setColor(Color.parseColor("#1c9c48"));
                    break;

                case warning:
                    holder.stateView1.setBackgroundColor(Color.parseColor("#fdc503"));
                    holder.stateView1.setBackgroundResource(R.drawable.left_corner_radius_5);
                    ((GradientDrawable) holder.stateView1.getBackground().mutate()).setColor(Color.parseColor("#fdc503"));
                    break;

                case critical:
                    holder.stateView1.setBackgroundColor(Color.parseColor("#d51f35"));
                    holder.stateView1.setBackgroundResource(R.drawable.left_corner_radius_5);
                    ((GradientDrawable) holder.stateView1.getBackground().mutate()).setColor(Color.parseColor("#d51f35"));
                    break;

                case offline:
                    holder.stateView1.setBackgroundColor(Color.parseColor("#999999"));
                    holder.stateView1.setBackgroundResource(R.drawable.left_corner_radius_5);
                    ((GradientDrawable) holder.stateView1.getBackground().mutate()).setColor(Color.parseColor("#999999"));
                    break;
            }
            // The zone label comes from PowerPanelUtils.formatSignedHours applied to the device's
            // timezone hours.
            holder.timeZone1.setText(PowerPanelUtils.formatSignedHours(device.getTimezoneHours()));
            holder.editImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is built from the pair's primary as it stands when the icon is
                    // tapped.
                    showDeviceMenu(v, ups.getPrimary());
                }
            });

            // Setup trial
            if (device.getScore() != null && !device.isRestricted()) {
                holder.trialDays1.setVisibility(View.VISIBLE);
                holder.trialImage1.setVisibility(View.VISIBLE);
                // A score of 10 or more uses the normal unlock icon and text colour, below 10 the
                // error ones; 9 shows "9" in the error style and 10 shows "10" in the normal
                // style.
                holder.trialImage1.setImageResource(device.getScore() >= 10 ? R.drawable.dashboard_icon_unlock : R.drawable.dashboard_icon_unlock_error);
                holder.trialDays1.setTextColor(Color.parseColor(device.getScore() >= 10 ? "#999999" : "#d51f35"));
                holder.trialDays1.setText(Integer.toString(device.getScore()));
            } else {
                // Hiding both trial views matters on recycled rows, where a previous device may
                // have shown them.
                holder.trialDays1.setVisibility(View.GONE);
                holder.trialImage1.setVisibility(View.GONE);
            }
        } else {
            // INVISIBLE rather than GONE keeps the slot's space, so the other slot stays in place.
            holder.deviceLayout1.setVisibility(View.INVISIBLE);
            holder.serialNumber1 = "";
        }

        // The secondary slot repeats the primary's steps on the slot-2 views; a change to either
        // block needs the same change in the other.
        if (ups.getSecondary() != null) {
            UserProfile device = ups.getSecondary();

            // Battery icons switch to their error variant once the expiry date plus the retry limit in months has passed.
            boolean expired = false;
            // Same expiry rule as slot 1: both values must be present, and the cutoff is the
            // expiry moved forward by the retry limit in months.
            if (device.getExpiryDate() != null && device.getRetryLimit() != null) {
                Calendar validDate = Calendar.getInstance();
                validDate.setTime(device.getExpiryDate());
                validDate.add(Calendar.MONTH, device.getRetryLimit());
                if (validDate.getTime().getTime() <= new Date().getTime()) {
                    expired = true;
                }
            }

            // Device Layout
            holder.deviceLayout2.setVisibility(View.VISIBLE);
            holder.deviceLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!LicenseSession.isOtpRequired() || !device.isActive() || device.isVerified()) {
                        // As in slot 1, the secondary is read from the pair again at tap time.
                        openDeviceStatus(ups.getSecondary());
                    }
                }
            });

            if (device.isPremium()) {
                holder.coverLayout2.setVisibility(View.GONE);

                holder.shareNotAcceptLayout2.setVisibility(View.VISIBLE);
                holder.shareNotAcceptLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                holder.shareRejectLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        respondToShare(device, false);
                    }
                });
                holder.shareAcceptLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        respondToShare(device, true);
                    }
                });
            } else if (device.isActive()) {
                holder.shareNotAcceptLayout2.setVisibility(View.GONE);

                holder.coverLayout2.setVisibility(View.VISIBLE);
                if (device.isVerified()) {
                    holder.coverLayout2.setBackgroundResource(R.drawable.corner_radius_5);
                    ((GradientDrawable) holder.coverLayout2.getBackground().mutate()).setColor(Color.parseColor("#40d1e0ec"));
                    holder.coverContentLayout2.setBackgroundResource(R.drawable.corner_radius_15);
                    ((GradientDrawable) holder.coverContentLayout2.getBackground().mutate()).setColor(Color.parseColor("#0074c1"));
                    holder.coverText2.setText(context.getResources().getString(R.string.get_free_trial));
                } else {
                    holder.coverLayout2.setBackgroundResource(R.drawable.corner_radius_5);
                    ((GradientDrawable) holder.coverLayout2.getBackground().mutate()).setColor(Color.parseColor("#30000000"));
                    holder.coverContentLayout2.setBackgroundResource(R.drawable.corner_radius_15);
                    ((GradientDrawable) holder.coverContentLayout2.getBackground().mutate()).setColor(Color.parseColor("#3b3b3b"));
                    holder.coverText2.setText(context.getResources().getString(R.string.locked_dashboard));
                }
            } else {
                holder.shareNotAcceptLayout2.setVisibility(View.GONE);
                holder.coverLayout2.setVisibility(View.GONE);
            }

            // Same dimming rule as slot 1, 30% opacity for offline or active devices.
            holder.detailLayout2.setAlpha((device.getStatus() == StatusLevel.offline || device.isActive()) ? 0.3f : 1);

            // Set up details
            this.loadDeviceImage(holder.deviceImage2, device);
            holder.serialNumber2 = device.getDisplayName();
            holder.deviceName2.setText(device.getEmail());
            holder.batteryCapacity2.setText(Integer.toString(device.getDeviceCount()) + "%");
            // Same battery thresholds as slot 1: 95, 60 and 10.
            if (device.getDeviceCount() >= 95) {
                holder.batteryImage2.setImageResource(expired ? R.drawable.dashboard_icon_battery_full_error : R.drawable.dashboard_icon_battery_full);
            } else if (device.getDeviceCount() >= 60) {
                holder.batteryImage2.setImageResource(expired ? R.drawable.dashboard_icon_battery_three_quarters_error : R.drawable.dashboard_icon_battery_three_quarters);
            } else if (device.getDeviceCount() >= 10) {
                holder.batteryImage2.setImageResource(expired ? R.drawable.dashboard_icon_battery_quarter_error : R.drawable.dashboard_icon_battery_quarter);
            } else {
                holder.batteryImage2.setImageResource(expired ? R.drawable.dashboard_icon_battery_empty_error : R.drawable.dashboard_icon_battery_empty);
            }

            // Same colour handling as slot 1; a null status throws here as well.
            switch (device.getStatus()) {
                case normal:
                    holder.stateView2.setBackgroundColor(Color.parseColor("#1c9c48"));
                    holder.stateView2.setBackgroundResource(R.drawable.left_corner_radius_5);
                    ((GradientDrawable) holder.stateView2.getBackground().mutate()).setColor(Color.parseColor("#1c9c48"));
                    break;

                case warning:
                    holder.stateView2.setBackgroundColor(Color.parseColor("#fdc503"));
                    holder.stateView2.setBackgroundResource(R.drawable.left_corner_radius_5);
                    ((GradientDrawable) holder.stateView2.getBackground().mutate()).setColor(Color.parseColor("#fdc503"));
                    break;

                case critical:
                    holder.stateView2.setBackgroundColor(Color.parseColor("#d51f35"));
                    holder.stateView2.setBackgroundResource(R.drawable.left_corner_radius_5);
                    ((GradientDrawable) holder.stateView2.getBackground().mutate()).setColor(Color.parseColor("#d51f35"));
                    break;

                case offline:
                    holder.stateView2.setBackgroundColor(Color.parseColor("#999999"));
                    holder.stateView2.setBackgroundResource(R.drawable.left_corner_radius_5);
                    ((GradientDrawable) holder.stateView2.getBackground().mutate()).setColor(Color.parseColor("#999999"));
                    break;
            }
            holder.timeZone2.setText(PowerPanelUtils.formatSignedHours(device.getTimezoneHours()));
            holder.editImage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeviceMenu(v, ups.getSecondary());
                }
            });

            // Setup trial
            if (device.getScore() != null && !device.isRestricted()) {
                holder.trialDays2.setVisibility(View.VISIBLE);
                holder.trialImage2.setVisibility(View.VISIBLE);
                // Same score threshold of 10 as slot 1 picks the icon and text colour.
                holder.trialImage2.setImageResource(device.getScore() >= 10 ? R.drawable.dashboard_icon_unlock : R.drawable.dashboard_icon_unlock_error);
                holder.trialDays2.setTextColor(Color.parseColor(device.getScore() >= 10 ? "#999999" : "#d51f35"));
                holder.trialDays2.setText(Integer.toString(device.getScore()));
            } else {
                holder.trialDays2.setVisibility(View.GONE);
                holder.trialImage2.setVisibility(View.GONE);
            }
        } else {
            // An empty secondary slot stays INVISIBLE so a lone primary keeps its half of the row.
            holder.deviceLayout2.setVisibility(View.INVISIBLE);
            holder.serialNumber2 = "";
        }
    }
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so layout parameters are resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ups_list_adapter, parent, false);

        // The holder performs every view lookup and fixed styling once, leaving onBindViewHolder
        // only the per-device work.
        return new DeviceViewHolder(v);
    }
    @Override
    public int getItemCount() {
        // Counts pairs, so three pairs give three rows holding up to six devices.
        return this.devices.size();
    }

    // View holder class
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Fields ending in 1 belong to the primary slot and those ending in 2 to the secondary
         * slot.
         */
        public RelativeLayout deviceLayout1;
        public LinearLayout detailLayout1;
        public RelativeLayout coverLayout1;
        public RelativeLayout coverContentLayout1;
        public TextView coverText1;
        public RelativeLayout shareNotAcceptLayout1;
        /**
         * The reject border is only styled in the constructor; no listener or visibility change is
         * applied to it on bind.
         */
        public RelativeLayout shareRejectBorder1;
        public RelativeLayout shareRejectLayout1;
        public RelativeLayout shareAcceptLayout1;
        public View stateView1;
        public ImageView deviceImage1;
        public TextView deviceName1;
        public ImageView batteryImage1;
        public TextView batteryCapacity1;
        public TextView timeZone1;
        public ImageView editImage1;
        /**
         * typeLayout1 is coloured once here and never changed by onBindViewHolder.
         */
        public RelativeLayout typeLayout1;
        public ImageView trialImage1;
        public TextView trialDays1;
        /**
         * Not a view: a plain string that onBindViewHolder sets to the display name, or to "" for
         * an empty slot.
         */
        public String serialNumber1;

        public RelativeLayout deviceLayout2;
        public LinearLayout detailLayout2;
        public RelativeLayout coverLayout2;
        public RelativeLayout coverContentLayout2;
        public TextView coverText2;
        public RelativeLayout shareNotAcceptLayout2;
        public RelativeLayout shareRejectBorder2;
        public RelativeLayout shareRejectLayout2;
        public RelativeLayout shareAcceptLayout2;
        public View stateView2;
        public ImageView deviceImage2;
        public TextView deviceName2;
        public ImageView batteryImage2;
        public TextView batteryCapacity2;
        public TextView timeZone2;
        public ImageView editImage2;
        public RelativeLayout typeLayout2;
        public ImageView trialImage2;
        public TextView trialDays2;
        public String serialNumber2;

        // Constructor
        public DeviceViewHolder(View v) {
            super(v);

            deviceLayout1 = v.findViewById(R.id.deviceLayout1);
            // Each background is set from the resource and mutated before recolouring, so the
            // colour stays on this view instead of spreading to every view sharing the drawable.
            deviceLayout1.setBackgroundResource(R.drawable.corner_radius_5);
            ((GradientDrawable) deviceLayout1.getBackground().mutate()).setColor(Color.WHITE);

            detailLayout1 = v.findViewById(R.id.detailLayout1);

            coverLayout1 = v.findViewById(R.id.coverLayout1);
            // These starting colours are the same ones onBindViewHolder applies to an active,
            // unverified device.
            coverLayout1.setBackgroundResource(R.drawable.corner_radius_5);
            ((GradientDrawable) coverLayout1.getBackground().mutate()).setColor(Color.parseColor("#30000000"));
            coverContentLayout1 = v.findViewById(R.id.coverContentLayout1);
            coverContentLayout1.setBackgroundResource(R.drawable.corner_radius_15);
            ((GradientDrawable) coverContentLayout1.getBackground().mutate()).setColor(Color.parseColor("#3b3b3b"));
            coverText1 = v.findViewById(R.id.coverText1);

            shareNotAcceptLayout1 = v.findViewById(R.id.shareNotAcceptLayout1);
            // The share panel and its buttons are coloured only here, so every bind reuses these
            // colours.
            shareNotAcceptLayout1.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) shareNotAcceptLayout1.getBackground().mutate()).setColor(Color.parseColor("#40d1e0ec"));
            shareRejectBorder1 = v.findViewById(R.id.shareRejectBorder1);
            shareRejectBorder1.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) shareRejectBorder1.getBackground().mutate()).setColor(Color.parseColor("#dddddd"));
            shareRejectLayout1 = v.findViewById(R.id.shareRejectLayout1);
            shareRejectLayout1.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) shareRejectLayout1.getBackground().mutate()).setColor(Color.parseColor("#ffffff"));
            shareAcceptLayout1 = v.findViewById(R.id.shareAcceptLayout1);
            shareAcceptLayout1.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) shareAcceptLayout1.getBackground().mutate()).setColor(Color.parseColor("#0074c1"));

            stateView1 = v.findViewById(R.id.stateView1);
            deviceImage1 = v.findViewById(R.id.deviceImage1);
            deviceName1 = v.findViewById(R.id.deviceName1);
            batteryImage1 = v.findViewById(R.id.batteryImage1);
            batteryCapacity1 = v.findViewById(R.id.batteryCapacity1);
            timeZone1 = v.findViewById(R.id.timeZone1);
            editImage1 = v.findViewById(R.id.editImage1);
            typeLayout1 = v.findViewById(R.id.typeLayout1);
            typeLayout1.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) typeLayout1.getBackground().mutate()).setColor(Color.parseColor("#999999"));
            trialImage1 = v.findViewById(R.id.trialImage1);
            trialDays1 = v.findViewById(R.id.trialDays1);
            // Starts empty until a bind fills it.
            serialNumber1 = "";

            // Slot 2 setup mirrors slot 1 exactly, using the matching *2 resource ids.
            deviceLayout2 = v.findViewById(R.id.deviceLayout2);
            deviceLayout2.setBackgroundResource(R.drawable.corner_radius_5);
            ((GradientDrawable) deviceLayout2.getBackground().mutate()).setColor(Color.WHITE);

            detailLayout2 = v.findViewById(R.id.detailLayout2);

            coverLayout2 = v.findViewById(R.id.coverLayout2);
            coverLayout2.setBackgroundResource(R.drawable.corner_radius_5);
            ((GradientDrawable) coverLayout2.getBackground().mutate()).setColor(Color.parseColor("#30000000"));
            coverContentLayout2 = v.findViewById(R.id.coverContentLayout2);
            coverContentLayout2.setBackgroundResource(R.drawable.corner_radius_15);
            ((GradientDrawable) coverContentLayout2.getBackground().mutate()).setColor(Color.parseColor("#3b3b3b"));
            coverText2 = v.findViewById(R.id.coverText2);

            shareNotAcceptLayout2 = v.findViewById(R.id.shareNotAcceptLayout2);
            shareNotAcceptLayout2.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) shareNotAcceptLayout2.getBackground().mutate()).setColor(Color.parseColor("#40d1e0ec"));
            shareRejectBorder2 = v.findViewById(R.id.shareRejectBorder2);
            shareRejectBorder2.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) shareRejectBorder2.getBackground().mutate()).setColor(Color.parseColor("#dddddd"));
            shareRejectLayout2 = v.findViewById(R.id.shareRejectLayout2);
            shareRejectLayout2.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) shareRejectLayout2.getBackground().mutate()).setColor(Color.parseColor("#ffffff"));
            shareAcceptLayout2 = v.findViewById(R.id.shareAcceptLayout2);
            shareAcceptLayout2.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) shareAcceptLayout2.getBackground().mutate()).setColor(Color.parseColor("#0074c1"));

            stateView2 = v.findViewById(R.id.stateView2);
            deviceImage2 = v.findViewById(R.id.deviceImage2);
            deviceName2 = v.findViewById(R.id.deviceName2);
            batteryImage2 = v.findViewById(R.id.batteryImage2);
            batteryCapacity2 = v.findViewById(R.id.batteryCapacity2);
            timeZone2 = v.findViewById(R.id.timeZone2);
            editImage2 = v.findViewById(R.id.editImage2);
            typeLayout2 = v.findViewById(R.id.typeLayout2);
            typeLayout2.setBackgroundResource(R.drawable.corner_radius_2_5);
            ((GradientDrawable) typeLayout2.getBackground().mutate()).setColor(Color.parseColor("#999999"));
            trialImage2 = v.findViewById(R.id.trialImage2);
            trialDays2 = v.findViewById(R.id.trialDays2);
            // Starts empty until a bind fills it.
            serialNumber2 = "";
        }
    }
}
