/*
 * Shows the account's email address and lets the user replace it after confirming. onCreate starts
 * a background poll that asks the server for the stored address, retrying each second until it
 * gets one or the screen is paused. When the server's address differs, the poll updates the
 * session override and the field's hint. The edit text first turns on editing; on its next tap it
 * validates the input and asks for confirmation before submitEmail sends it on a worker thread. A
 * successful submit stores the new address as the session override and leaves the screen.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmailSettingActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout settingInputLayout;
    private EditText emailInput;
    private TextView editUpdateText;
    private ProgressBar progressBar;
    /**
     * Stops the polling loop and is passed to showAlert. It is set in onPause and cleared in
     * onResume.
     */
    private boolean paused = false;
    /**
     * Set when the confirmed request starts and cleared on the UI thread after submitEmail ends.
     * While it is true, taps on the update text do nothing.
     */
    private boolean saving = false;
    /**
     * False until the first tap on the update text. That tap switches into edit mode, and every
     * later tap goes to confirmEmailChange.
     */
    private boolean editing = false;
    private BroadcastReceiver alertReceiver;

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_setting);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.email_setting));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(navigationClickListener);

        emailInput = findViewById(R.id.emailInput);
        emailInput.setHint(LicenseSession.getEffectiveAccountId());

        settingInputLayout = findViewById(R.id.settingInputLayout);
        settingInputLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable layoutDrawable = (GradientDrawable) settingInputLayout.getBackground();
        layoutDrawable.setColor(0xffffffff);

        editUpdateText = findViewById(R.id.editUpdateText);
        editUpdateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editing) {
                    confirmEmailChange();
                } else {
                    editing = true;
                    editUpdateText.setText(getResources().getString(R.string.update_alert));
                    emailInput.setEnabled(true);
                    //Get current email as default
                    emailInput.setText(LicenseSession.getEffectiveAccountId());
                }
            }
        });

        progressBar = findViewById(R.id.progressBar);

        pollEmailSetting();

        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Unregistered here and registered again in onResume, so alerts arrive only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    /**
     * Ignored while a save runs. The input must be non-empty and pass isValidEmail, or the input
     * alert shows. Otherwise a dialog asks first; touching outside won't close it, and only its
     * confirm button starts the request.
     */
    private void confirmEmailChange() {
        if (!saving) {
            PowerPanelUtils.hideKeyboard(EmailSettingActivity.this);
            if (!emailInput.getText().toString().isEmpty() && PowerPanelUtils.isValidEmail(emailInput.getText().toString())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TwoFactorDialog);
                // The %email placeholder in the message text is replaced with the typed address.
                builder.setMessage(getResources().getString(R.string.email_setting_msg).replace("%email", emailInput.getText().toString())).setTitle(getResources().getString(R.string.confirm_alert));
                builder.setPositiveButton(getResources().getString(R.string.confirm_alert), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saving = true;
                        progressBar.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                submitEmail();
                            }
                        }).start();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                PowerPanelUtils.showAlert(EmailSettingActivity.this, EmailSettingActivity.this, getResources().getString(R.string.input_email_alert), !paused);
            }
        }
    }

    /**
     * Each try runs on a fresh thread. A retry sleeps one second and then calls this method again,
     * which starts another thread while the current one ends. A try counts as done when the reply
     * has a non-null Email value; a parse failure or a missing key means another try, unless
     * paused is set. Once the poll has stopped, onResume does not start it again.
     */
    private void pollEmailSetting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!LicenseSession.getOtpCode().isEmpty()) {
                    ApiClient apiClient = new ApiClient(getApplicationContext());
                    String response = apiClient.requestApi(61, new ArrayList<String>());
                    boolean complete = false;
                    String email = "";
                    try {
                        JSONObject object = new JSONObject(response);

                        if (object.isNull("Email") == false) {
                            complete = true;
                            email = object.getString("Email");
                        }
                    } catch (Exception e) {

                    }
                    if (complete) {
                        // The override and the hint change only when the server's address differs
                        // from the effective one.
                        if (!LicenseSession.getEffectiveAccountId().equals(email)) {
                            LicenseSession.setAccountIdOverride(email);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emailInput.setHint(LicenseSession.getEffectiveAccountId());
                                }
                            });
                        }
                    } else {
                        if (!paused) {
                            try {
                                Thread.sleep(1 * 1000, 0);
                            } catch (Exception exception) {
                                exception.getStackTrace();
                            }
                            pollEmailSetting();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread. Request 76 carries the typed address, and success needs a
     * non-null Flag of true in the JSON reply.
     */
    private void submitEmail() {
        ApiClient apiClient = new ApiClient(getApplicationContext());
        List<String> myList = new ArrayList<>();
        myList.add(emailInput.getText().toString());
        String response = apiClient.requestApi(76, myList);
        boolean result = false;
        try {
            JSONObject object = new JSONObject(response);

            if (object.isNull("Flag") == false && object.getBoolean("Flag")) {
                result = true;
            }
        } catch (Exception e) {

        }
        if (result) {
            LicenseSession.setAccountIdOverride(emailInput.getText().toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Leaves through onBackPressed on the UI thread once the new address is
                    // stored.
                    onBackPressed();
                }
            });
        } else {
            PowerPanelUtils.showAlert(EmailSettingActivity.this, EmailSettingActivity.this, getResources().getString(R.string.set_email_fail), !paused);
        }
        // Posted in both outcomes, after the leave on success, so the spinner is hidden and saving
        // is cleared even when the request failed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                saving = false;
            }
        });
    }

}
