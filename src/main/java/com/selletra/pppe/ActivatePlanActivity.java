/*
 * Takes a plan key typed by the user, checks its length locally and sends it to the server for
 * redemption. onDoneClicked either shows an alert about the text or calls activatePlan.
 * activatePlan runs the request on a worker thread, hides the progress bar, then shows either a
 * success dialog that leaves the screen on OK or a failure alert. The active flag, kept by
 * onResume and onPause, tells showAlert whether the screen is in the foreground.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Redeems a 16-character key with request 54. Alerts are requested as shown only between onResume
 * and onPause.
 */
public class ActivatePlanActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout planLayout;
    private EditText planEdit;
    private ProgressBar progressBar;

    /**
     * True between onResume and onPause. It is passed to showAlert to say whether the screen is in
     * the foreground.
     */
    private boolean active;

    /**
     * Handles "alertMessage" broadcasts, and is registered only while the screen is resumed.
     */
    private BroadcastReceiver alertReceiver;

    private android.view.View.OnClickListener backClickListener = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_plan);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.activate_plan));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);

        planEdit = findViewById(R.id.planEdit);

        progressBar = findViewById(R.id.progressBar);

        planLayout = findViewById(R.id.planLayout);
        planLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable)planLayout.getBackground();
        drawable.setColor(Color.WHITE);

        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // The done action is the only path that submits the key.
        MenuItem doneItem = menu.add("done");
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        doneItem.setIcon(R.drawable.btn_titlebar_done);
        doneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                onDoneClicked();
                return true;
            }
        });

        return true;
    }

    public void onPause() {

        super.onPause();

        active = false;

        // Unregistered on pause, so alert broadcasts reach this screen only while it is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    public void onResume() {

        super.onResume();

        active = true;

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    /**
     * The checks run in order. Text that is blank after trimming gives input_key_alert. Otherwise
     * the untrimmed length must be exactly 16, so "ABC", or a 16-letter key with an extra space,
     * gives activate_key_fail. Valid text goes straight to activatePlan.
     */
    private void onDoneClicked() {

        boolean isValid = false;
        String errorMessage = "";

        if (planEdit.getText().toString().trim().isEmpty()) {

            errorMessage = getResources().getString(R.string.input_key_alert);
        }
        else if (planEdit.getText().toString().length() != 16) {

            errorMessage = getResources().getString(R.string.activate_key_fail);
        }
        else {

            isValid = true;
        }

        if (isValid == false) {

            PowerPanelUtils.showAlert(this, this, errorMessage, active);
        }
        else {

            activatePlan();
        }
    }

    private void activatePlan() {

        // Without an OTP or an activation code, the tap does nothing: no progress bar and no
        // alert.
        if (LicenseSession.getOtpCode() != null && LicenseSession.getActivationCode() != null) {


            progressBar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {

                public void run() {

                    // The failure text is fixed; nothing from the reply is shown.
                    String errorMessage = getResources().getString(R.string.activate_key_fail);
                    boolean success = false;

                    List<String> parameterList = new ArrayList<String>();
                    // The key is the only parameter and is sent exactly as typed, untrimmed.
                    parameterList.add(planEdit.getText().toString());
                    ApiClient client = new ApiClient(ActivatePlanActivity.this);
                    String returnString = client.requestApi(54, parameterList);
                    try {

                        JSONObject response = new JSONObject(returnString);

                        // Success needs a boolean result of true; a missing field or a reply that
                        // cannot be parsed leaves it false.
                        if (!response.isNull("result")) {

                            success = response.getBoolean("result");
                        }
                    }
                    catch (Exception exception) {


                    }

                    runOnUiThread(new Runnable() {

                        public void run() {

                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    if (success) {

                        runOnUiThread(new Runnable() {

                            public void run() {

                                // Touching outside this dialog does not dismiss it, and OK leaves
                                // the screen.
                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivatePlanActivity.this);
                                builder.setMessage(getResources().getString(R.string.activate_key_success)).setTitle(getResources().getString(R.string.success_alert));
                                builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        onBackPressed();
                                    }
                                });

                                Dialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    }
                    else {

                        // Shown in the foreground only while the screen is between onResume and
                        // onPause.
                        PowerPanelUtils.showAlert(ActivatePlanActivity.this, ActivatePlanActivity.this, errorMessage, active);
                    }
                }
            }).start();
        }
    }

}
