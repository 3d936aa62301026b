/*
 * Lets the user ask for a mail to be resent to an entered address. Submit disables itself and
 * shows the progress bar, then either rejects empty input at once or runs resendMailTask on a new
 * thread. That task sends the address to the API and turns the reply into a success dialog or an
 * error alert. The button and progress bar are restored on the UI thread after every request,
 * whatever the outcome. The success dialog's OK opens LoginActivity.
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

public class ResendMailActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private EditText emailInput;
    private LinearLayout resendInputLayout;
    private TextView submitButton;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;
    /**
     * Passed to showAlert. It is true from onCreate or onRestart until onStop.
     */
    private boolean isActive = false;

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is disabled before the check so that a second tap cannot start a second
            // request; the empty-input branch undoes this at once.
            submitButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            if (emailInput.getText().toString().isEmpty()) {
                submitButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                PowerPanelUtils.showAlert(ResendMailActivity.this, ResendMailActivity.this, getResources().getString(R.string.input_account_alert), isActive);
            } else {
                new Thread(resendMailTask).start();
            }
        }
    };

    /**
     * Runs off the UI thread and reads the EditText there, so it sends whatever the field holds
     * when the thread runs.
     */
    private Runnable resendMailTask = new Runnable() {
        @Override
        public void run() {
            // error starts at resend_msg_fail_3. It stays so when the reply is not JSON, when Flag
            // is false or missing, when Message is missing, or when Message is not an integer,
            // because the NumberFormatException is caught below.
            String error = getResources().getString(R.string.resend_msg_fail_3);
            boolean success = false;
            ApiClient client = new ApiClient(getApplicationContext());
            List<String> params = new ArrayList<String>();
            params.add(emailInput.getText().toString());
            String result = client.requestApi(50, params);
            try {
                JSONObject obj = new JSONObject(result);

                if (!obj.isNull("Flag") && obj.getBoolean("Flag") && !obj.isNull("Message")) {
                    int code = Integer.parseInt(obj.getString("Message"));
                    // Message codes: 0 is success, 1 and 2 select their own messages, and any
                    // other number keeps fail_3. The error set for 0 is never shown, because the
                    // success branch runs instead.
                    switch (code) {
                        case 0: {
                            success = true;
                            error = getResources().getString(R.string.resend_msg_fail_1);
                        }
                        break;
                        case 1:
                            error = getResources().getString(R.string.resend_msg_fail_1);
                            break;
                        case 2:
                            error = getResources().getString(R.string.resend_msg_fail_2);
                            break;
                        default:
                            error = getResources().getString(R.string.resend_msg_fail_3);
                    }
                }
            } catch (Exception e) {
            }
            if (success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // sent success
                        AlertDialog.Builder builder = new AlertDialog.Builder(ResendMailActivity.this);
                        // Only OK closes this dialog, since outside touches are ignored, and OK
                        // opens LoginActivity.
                        builder.setMessage(getResources().getString(R.string.resend_msg_success)).setTitle(getResources().getString(R.string.success_alert));
                        builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // return to login page
                                Intent intent = new Intent();
                                intent.setClass(ResendMailActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false); //不能取消
                        dialog.show();
                    }
                });
            } else {
                // The failure alert is requested from the worker thread, with the value isActive
                // has at that moment.
                PowerPanelUtils.showAlert(ResendMailActivity.this, ResendMailActivity.this, error, isActive);
            }
            // Posted after either branch, so the button and progress bar are reset on success and
            // on failure alike.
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
        setContentView(R.layout.activity_resend_mail);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.resend_mail_msg));
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        emailInput = findViewById(R.id.emailInput);
        resendInputLayout = findViewById(R.id.resendInputLayout);
        resendInputLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable inputSide = (GradientDrawable) resendInputLayout.getBackground();
        inputSide.setColor(Color.WHITE);

        submitButton = findViewById(R.id.resendSubmitButton);
        submitButton.setOnClickListener(submitClickListener);
        submitButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable buttonSide = (GradientDrawable) submitButton.getBackground();
        buttonSide.setColor(Color.parseColor("#d42034"));

        progressBar = findViewById(R.id.progressBar);

        isActive = true;
        receiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so the receiver only listens while the screen is
        // started; isActive turns false for later alerts.
        super.onStop();
        isActive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onRestart() {
        // onRestart runs before onStart when a stopped activity comes back, so isActive is true
        // again before the receiver is registered.
        super.onRestart();
        isActive = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("alertMessage"));
    }
}
