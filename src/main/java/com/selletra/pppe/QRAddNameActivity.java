/*
 * Asks for a device name after a device is added by QR code, and registers that name with the
 * server. onCreate reads a serial number, a device type and a JSON log from the intent extras. It
 * builds a UserProfile from the log's SN, Model and FV keys and makes it the session's active
 * product. confirmName checks that a name was typed, then sends the active product's fields with
 * the name, serial number and type as request 17 on a worker thread. On success it stores the
 * name, switches timers and restarts the app at the main tabs; on failure a dialog lets the user
 * retry.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ModuleType;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <h1>QRAddNameActivity</h1>
 * The application's QR code add device name activity, which allows the user to enter a display name for the device.
 *
 */

public class QRAddNameActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private LinearLayout nameLayout, nameBorder;
    private TextView confirmButton;
    private EditText nameEdit;
    private BroadcastReceiver alertReceiver;
    /**
     * Both are set from intent extras in onCreate. latestLog is JSON text whose SN, Model and FV
     * keys fill the active product.
     */
    String latestLog = "", serialNumber = "";
    /**
     * Sent as a number, the ordinal of a ModuleType value. The default is kept when the intent
     * lacks "rType".
     */
    int deviceType = ModuleType.miniCard.ordinal();

    /**
     * Runs on the UI thread from the confirm button and has three outcomes. An empty name shows an
     * alert. An active product with no display name jumps straight to the main tabs. Otherwise the
     * name is sent to the server.
     */
    private void confirmName() {
        String nameMessage = "";
        boolean validated = true;

        PowerPanelUtils.hideKeyboard(this);

        // Trimming rejects a name made only of spaces, but the untrimmed text is what gets sent
        // and stored. For example, "  Lab " passes and is sent with its spaces.
        if (nameEdit.getText().toString().trim().isEmpty()) {
            nameMessage = getResources().getString(R.string.input_name_alert);
            validated = false;
        }

        if (!validated) {
            PowerPanelUtils.showAlert(this, this, nameMessage, true);
        } else if (LicenseSession.getActiveProduct().getDisplayName().isEmpty()) {
            Intent intent = new Intent();
            // NEW_TASK with CLEAR_TASK starts the main tabs as the only activity of a new task, so
            // this screen cannot be returned to.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(this, MainTabActivity.class);
            startActivity(intent);
        } else {
            progressBar.setVisibility(View.VISIBLE);

            // Stays disabled until the response arrives, so a second tap cannot send a second
            // request.
            confirmButton.setClickable(false);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiClient apiClient = new ApiClient(getApplicationContext());

                    List<String> parameterList = new ArrayList<>();
                    parameterList.add(LicenseSession.getActiveProduct().getDisplayName());
                    parameterList.add(nameEdit.getText().toString());
                    parameterList.add(LicenseSession.getActiveProduct().getAddress());
                    parameterList.add(LicenseSession.getActiveProduct().getRegion());
                    parameterList.add(serialNumber);
                    parameterList.add(Integer.toString(deviceType));
                    // Parameters in order: display name, typed name, address, region, serial
                    // number, device type.
                    String responseString = apiClient.requestApi(17, parameterList);

                    boolean successful = false;
                    try {
                        JSONObject responseObject = new JSONObject(responseString);
                        // Any exception, including a response that is not JSON, counts as failure.
                        successful = !responseObject.isNull("Flag") && responseObject.getBoolean("Flag");
                    } catch (Exception e) {
                        // Unsuccessful
                    }

                    // The button is re-enabled before branching so the user can retry after the
                    // failure dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            confirmButton.setClickable(true);
                        }
                    });

                    if (successful) {
                        // The typed name is stored with setEmail. The active product is then put
                        // into the by-name collection under its display name.
                        LicenseSession.getActiveProduct().setEmail(nameEdit.getText().toString());
                        LicenseSession.getProductsByName().put(LicenseSession.getActiveProduct().getDisplayName(), LicenseSession.getActiveProduct());

                        PowerPanelUtils.stopSharedDeviceTimer();
                        PowerPanelUtils.startRetryTimer(getApplicationContext());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.setClass(QRAddNameActivity.this, MainTabActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alertDialogBuilder;
                                alertDialogBuilder = new AlertDialog.Builder(QRAddNameActivity.this);
                                alertDialogBuilder.setMessage(getResources().getString(R.string.add_fail_msg)).setTitle(getResources().getString(R.string.add_device_alert));

                                // The button only closes the dialog. The screen stays open, so the
                                // name can be changed and sent again.
                                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                Dialog alertDialog = alertDialogBuilder.create();
                                // A touch outside the dialog does not close it.
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_add_name);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.name_device));
        setSupportActionBar(toolbar);

        nameBorder = findViewById(R.id.nameBorder);
        // mutate keeps the colour change to this view's own drawable state.
        nameBorder.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) nameBorder.getBackground().mutate()).setColor(getResources().getColor(R.color.colorBorder));

        nameLayout = findViewById(R.id.nameLayout);
        nameLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) nameLayout.getBackground().mutate()).setColor(Color.WHITE);

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) confirmButton.getBackground().mutate()).setColor(Color.parseColor("#da232b"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmName();
            }
        });

        nameEdit = findViewById(R.id.nameEdit);

        progressBar = findViewById(R.id.progressBar);

        // getExtras must not return null here, so this screen needs to be started with extras. A
        // missing "rSN" gives an empty serial number.
        serialNumber = this.getIntent().getExtras().getString("rSN", "");
        // This has no default. A missing "latestLog" is null and makes the parse below throw, and
        // the catch absorbs it.
        latestLog = this.getIntent().getExtras().getString("latestLog");
        deviceType = this.getIntent().getExtras().getInt("rType", ModuleType.miniCard.ordinal());

        // If parsing fails, the active product is not replaced, and confirmName uses whatever the
        // session already held.
        try {
            UserProfile userProfile = new UserProfile();
            JSONObject responseObject = new JSONObject(latestLog);
            if (!responseObject.isNull("SN")) {
                userProfile.setDisplayName(responseObject.getString("SN"));
            }
            if (!responseObject.isNull("Model")) {
                userProfile.setAddress(responseObject.getString("Model"));
            }
            if (!responseObject.isNull("FV")) {
                userProfile.setRegion(responseObject.getString("FV"));
            }
            // Set only after all three keys are read. A key absent from the log leaves that field
            // as UserProfile initialises it.
            LicenseSession.setActiveProduct(userProfile);
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Registered in onStart and unregistered in onStop, so alerts are handled only while the
        // screen is visible.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
