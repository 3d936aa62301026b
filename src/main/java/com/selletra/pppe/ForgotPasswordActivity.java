/*
 * Lets a user request a password reset for the account typed into the email field. The submit
 * listener checks the field on the UI thread and then starts a worker thread that sends the text
 * through ApiClient and reads a "Flag" from the JSON reply. A true Flag shows a dialog whose OK
 * button opens LoginActivity. Anything else shows a failure alert through PowerPanelUtils. Every
 * alert gets the active flag, which onCreate, onRestart and onStop maintain, and the alert
 * receiver is registered in onStart and removed in onStop.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private EditText emailInput;
    private LinearLayout inputLayout;
    private TextView submitButton;
    private ProgressBar progressBar;
    /**
     * True from onCreate or onRestart until the next onStop. It is handed to every showAlert call
     * from this screen.
     */
    private boolean active = false;
    private BroadcastReceiver alertReceiver;

    /**
     * The button is disabled and the spinner shown before validation, so a second tap cannot start
     * a parallel request. An empty field restores both at once and shows an alert instead of
     * starting the worker.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);

            // Only a zero-length string counts as empty here. A field holding just spaces passes
            // and is sent as it is.
            if (emailInput.getText().toString().isEmpty()) {
                submitButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);

                PowerPanelUtils.showAlert(ForgotPasswordActivity.this, ForgotPasswordActivity.this, getResources().getString(R.string.input_account_alert), active);
                return;
            }

            // The request runs off the UI thread, and submitRunnable re-enables the button when it
            // finishes.
            Thread thread = new Thread(submitRunnable);
            thread.start();
        }
    };

    /**
     * Runs on the worker thread started by the submit listener. success starts false, and only a
     * reply whose Flag is present and true sets it. A null or malformed response falls through to
     * the failure alert, because the catch below swallows every exception.
     */
    private Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {
            boolean success = false;

            ApiClient apiClient = new ApiClient(getApplicationContext());
            List<String> params = new ArrayList<String>();
            params.add(emailInput.getText().toString());
            String response = apiClient.requestApi(1, params);

            try {
                JSONObject obj = new JSONObject(response);
                // In org.json, isNull is true both for a missing key and for a JSON null value, so
                // either case leaves success false without throwing.
                if (obj.isNull("Flag") == false) {
                    success = obj.getBoolean("Flag");
                }
            } catch (Exception e) { }

            if (success) {
                // The dialog is built and shown on the UI thread, because this method runs on the
                // worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                        builder.setMessage(getResources().getString(R.string.forgot_success_alert)).setTitle(getResources().getString(R.string.success_alert));
                        builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(ForgotPasswordActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        });

                        Dialog dialog = builder.create();
                        // Taps outside the dialog do not dismiss it, so the expected exit is OK.
                        // That starts LoginActivity without finishing this activity, which stays
                        // on the back stack.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });
            } else {
                PowerPanelUtils.showAlert(ForgotPasswordActivity.this, ForgotPasswordActivity.this, getResources().getString(R.string.forgot_fail_alert), active);
            }

            // Posted after both outcomes, so the spinner hides and the button becomes usable again
            // whether the request succeeded or failed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    submitButton.setEnabled(true);
                }
            });
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.forgot_password_forgot));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        emailInput = findViewById(R.id.emailInput);
        inputLayout = findViewById(R.id.forgotInputLayout);
        inputLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // setBackgroundResource must run before this cast, which expects corner_radius_10 to
        // inflate to a GradientDrawable. setColor then fills that shape, and the submit button
        // repeats the same steps below.
        GradientDrawable drawable = (GradientDrawable) inputLayout.getBackground();
        drawable.setColor(Color.WHITE);

        submitButton = findViewById(R.id.forgotSubmitButton);
        submitButton.setOnClickListener(submitClickListener);
        submitButton.setBackgroundResource(R.drawable.corner_radius_10);
        drawable = (GradientDrawable) submitButton.getBackground();
        drawable.setColor(Color.parseColor("#d42034"));

        progressBar = findViewById(R.id.progressBar);

        // Marks the screen active for alerts from its first creation. onStop clears the flag.
        active = true;
        // Registered for "alertMessage" in onStart and unregistered in onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(ForgotPasswordActivity.this, false);
    }

    /**
     * Clearing active here means any alert raised after the screen leaves view, for example by a
     * request still running, receives false.
     */
    @Override
    public void onStop() {
        super.onStop();

        active = false;

        // Undoes the registration made in onStart, so the receiver is only attached while the
        // screen is visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Restores the flag cleared in onStop when the screen comes back; onCreate sets it the
        // first time.
        active = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
