/*
 * Edits the session's group: its name, its time zone and which devices belong to it, then saves
 * them through the API on a background thread. onCreate copies the time zone and the device ids so
 * that back or cancel can put them back, while the popup and the add-device screen work on the
 * shared model in place. onStart redraws the member summary each time the screen becomes visible,
 * so it shows the model's device ids as they are at that moment. A successful save updates the
 * session's region ids from the difference between the copied and current members, stores the name
 * and finishes.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductModel;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Edits the session's ProductModel as a group: the name field, the time zone and the member
 * devices map to its name, time zone and device ids. Edits are made on that shared model
 * directly.
 */
public class EditGroupActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout nameLayout;
    private LinearLayout contentLayout;
    private RelativeLayout timeZoneLayout;
    private RelativeLayout deviceLayout;
    private TextView timeZoneText;
    private TextView deviceText;
    private EditText nameEdit;
    private ProgressBar progressBar;
    /**
     * Time zone at the moment the screen opened. Back and cancel write it back into the model.
     */
    private float timeZoneOffset;
    /**
     * Copy of the member ids taken in onCreate, separate from the model's own list, so it keeps
     * the membership from when the screen opened. It serves both as the undo value for back and as
     * the baseline the save compares against.
     */
    private List<Integer> selectedDeviceIds = new ArrayList<>();
    /**
     * Set on the UI thread when a save starts and cleared by the worker once the reply is parsed.
     * While it is true, cancel is ignored and onBackPressed leaves the model as it is.
     */
    private boolean saving = false;
    /**
     * True from onCreate or onRestart until onStop, and passed to showAlert when the save fails.
     */
    private boolean resumed = false;
    private BroadcastReceiver alertReceiver;

    /**
     * Only edit_group triggers a save, and a name that is blank once trimmed is turned away with
     * an alert first. Every item still returns true.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.edit_group) {
                PowerPanelUtils.hideKeyboard(EditGroupActivity.this);
                boolean validResult = true;
                String alertMsg = "";
                if (nameEdit.getText().toString().trim().isEmpty()) {
                    validResult = false;
                    alertMsg = getResources().getString(R.string.input_name_alert);
                }
                if (!validResult) {
                    PowerPanelUtils.showAlert(EditGroupActivity.this, EditGroupActivity.this, alertMsg, true);
                } else {
                    //Save name
                    saveGroup();
                }
            }
            return true;
        }
    };

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel leaves as the back key does, which puts back the members and rating from when
            // the screen opened. It is ignored while a save is running.
            if (!saving) {
                onBackPressed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        //Setting up Toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.edit_group));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        nameLayout = findViewById(R.id.nameLayout);
        nameLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable nameLayoutDrawable = (GradientDrawable) nameLayout.getBackground();
        nameLayoutDrawable.setColor(0xffffffff);

        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable contentLayoutDrawable = (GradientDrawable) contentLayout.getBackground();
        contentLayoutDrawable.setColor(0xffffffff);

        timeZoneLayout = findViewById(R.id.timeZoneLayout);
        deviceLayout = findViewById(R.id.deviceLayout);
        timeZoneText = findViewById(R.id.timeZoneText);
        deviceText = findViewById(R.id.deviceText);
        nameEdit = findViewById(R.id.nameEdit);
        progressBar = findViewById(R.id.progressBar);

        if (LicenseSession.getProductModel() != null) {
            ProductModel group = LicenseSession.getProductModel();
            nameEdit.setText(group.getName());
            timeZoneText.setText(PowerPanelUtils.formatUtcOffset(group.getTimeZone()));
            timeZoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu(view);
                }
            });
            deviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The device list is chosen on a separate screen. onStart refreshes the
                    // summary when this one is shown again.
                    Intent intent = new Intent();
                    intent.setClass(EditGroupActivity.this, GroupAddDeviceActivity.class);
                    startActivity(intent);
                }
            });
            timeZoneOffset = group.getTimeZone();
            // A new list is built so that later edits to the model's list don't change this
            // snapshot.
            selectedDeviceIds = new ArrayList<>(group.getDeviceIds());
        }

        resumed = true;
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    /**
     * The back key and cancel undo unsaved changes. A save that went through leaves with finish()
     * instead, so what it saved stays.
     */
    @Override
    public void onBackPressed() {
        if (!saving && LicenseSession.getProductModel() != null) {
            // Both values are put back together, even if only one of them was changed.
            LicenseSession.getProductModel().setDeviceIds(selectedDeviceIds);
            LicenseSession.getProductModel().setTimeZone(timeZoneOffset);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_group_menu, menu);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (LicenseSession.getProductModel() != null) {
            // Runs on first start and on every return, so the text reflects the model's current
            // device ids rather than the snapshot.
            deviceText.setText(PowerPanelUtils.joinDeviceNames(this, LicenseSession.getProductModel().getDeviceIds()));
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    /**
     * Labels are added in list order, each with id 0, and the item's order decides the hour.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
        int i = 0;
        for (String label : PowerPanelUtils.timeZoneLabels) {
            popup.getMenu().add(Menu.NONE, 0, i, label);
            i++;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The hour is the order minus 12, so order 0 gives -12.0 and order 20 gives 8.0.
                // The model changes at once, before any save.
                LicenseSession.getProductModel().setTimeZone((float) (item.getOrder() - 12));
                timeZoneText.setText(PowerPanelUtils.formatUtcOffset(LicenseSession.getProductModel().getTimeZone()));
                return true;
            }
        });
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }

    /**
     * Needs a one-time code, a group and a non-null time zone. If any of these is missing it
     * returns with no alert and no request.
     */
    private void saveGroup() {

        if (LicenseSession.getOtpCode() != null) {
            if (LicenseSession.getProductModel() != null) {
                if (LicenseSession.getProductModel().getTimeZone() != null) {
                    saving = true;
                    progressBar.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ApiClient apiClient = new ApiClient(getApplicationContext());
                            ProductModel group = LicenseSession.getProductModel();
                            String unlicensedIds = "";
                            String licensedIds = "";
                            // Each member id goes into one of two comma lists, depending on
                            // whether its product is subscribed. Ids with no entry in
                            // getProductsById are left out of both. For members 3, 5, 8 and 9,
                            // where 3 and 8 are subscribed, 5 is not and 9 is unknown, licensedIds
                            // is 3,8 and unlicensedIds is 5.
                            for (int levelId : group.getDeviceIds()) {
                                if (LicenseSession.getProductsById().containsKey(levelId)) {
                                    if (LicenseSession.getProductsById().get(levelId).isSubscribed()) {
                                        if (!licensedIds.isEmpty()) {
                                            licensedIds += ",";
                                        }
                                        licensedIds += levelId;
                                    } else {
                                        if (!unlicensedIds.isEmpty()) {
                                            unlicensedIds += ",";
                                        }
                                        unlicensedIds += levelId;
                                    }
                                }
                            }

                            // Request 24 takes group id, trimmed name, time zone, unlicensed ids
                            // and licensed ids, in this order.
                            List<String> myList = new ArrayList<>();
                            myList.add(Integer.toString(group.getGroupId()));
                            myList.add(nameEdit.getText().toString().trim());
                            myList.add(Float.toString(group.getTimeZone()));
                            myList.add(unlicensedIds);
                            myList.add(licensedIds);
                            String response = apiClient.requestApi(24, myList);
                            // Success needs a JSON reply with a non-null result of true. Anything
                            // else, including a parse error, counts as failure.
                            boolean result = false;
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.isNull("result") == false) {
                                    result = object.getBoolean("result");
                                }
                            } catch (Exception exception) {

                            }
                            // Cleared on the worker thread, so cancel works again after a failure,
                            // and back then restores the opening members and time zone.
                            saving = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            if (result) {
                                // Only ids known in getProductsById are checked. An id that was a
                                // member at opening but no longer is gets removed from the region
                                // ids, and an id that was not a member but now is gets added. Ids
                                // whose membership didn't change are left alone.
                                for (Map.Entry<Integer, UserProfile> entry : LicenseSession.getProductsById().entrySet()) {
                                    int deviceId = entry.getKey().intValue();
                                    if (selectedDeviceIds.contains(deviceId)) {
                                        if (!LicenseSession.getProductModel().getDeviceIds().contains(deviceId)) {
                                            LicenseSession.getRegionIds().remove(Integer.valueOf(deviceId));
                                        }
                                    }
                                    if (!selectedDeviceIds.contains(deviceId)) {
                                        if (LicenseSession.getProductModel().getDeviceIds().contains(deviceId)) {
                                            LicenseSession.getRegionIds().add(Integer.valueOf(deviceId));
                                        }
                                    }
                                }

                                // The name reaches the model only after the server has accepted
                                // it; the time zone and members were already written there.
                                LicenseSession.getProductModel().setName(nameEdit.getText().toString().trim());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            } else {
                                // On failure the model keeps the edited time zone and members, so
                                // leaving with back is what restores them.
                                PowerPanelUtils.showAlert(EditGroupActivity.this, EditGroupActivity.this, getResources().getString(R.string.edit_group_msg), resumed);
                            }
                        }
                    }).start();
                }
            }
        }
    }

}
