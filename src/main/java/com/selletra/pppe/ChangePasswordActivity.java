/*
 * Lets the user change the account password by entering the current password, a new one and a
 * confirmation. The toolbar's done item runs submitPasswordChange, which checks the fields and, if
 * they pass, calls changePassword. changePassword sends both passwords to the server on a worker
 * thread and reads the "Flag" field of the reply. On success it stores the new password in
 * LicenseSession and closes the screen; otherwise it shows an alert. Each field has a show button
 * that is visible only while that field has focus and toggles whether its text is readable. An
 * AlertReceiver listens for "alertMessage" broadcasts between onResume and onPause.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private BroadcastReceiver alertReceiver;

    private RelativeLayout currentLayout;

    private EditText currentInput, newInput, confirmInput;

    private LinearLayout confirmLayout;

    private ImageView currentShowButton, newShowButton, confirmShowButton;

    private ProgressBar progressBar;

    /**
     * Passed as the last argument to showAlert when the change fails. onStart and onPause both set
     * it to true.
     */
    private boolean paused = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Shows the progress bar on the calling UI thread before the worker starts. The worker hides
     * it again before handling either outcome.
     */
    private void changePassword(final String current, final String input) {
        progressBar.setVisibility(View.VISIBLE);
        // update password on cloud
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                List<String> values = new ArrayList<>();
                values.add(current);
                values.add(input);
                ApiClient apiClient = new ApiClient(getApplicationContext());
                // Request 65 carries the current password, then the new one, in that order.
                final String response = apiClient.requestApi(65, values);
                try {
                    JSONObject jsonData = new JSONObject(response);
                    // Success requires a "Flag" field that is present and true. An unparsable or
                    // empty reply leaves isSuccess false, which leads to the failure alert.
                    isSuccess = !jsonData.isNull("Flag") && jsonData.getBoolean("Flag");
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // update UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // check alert
                if (isSuccess) {
                    // On success the new password is stored in the session through setPassword
                    // before the screen closes.
                    LicenseSession.setPassword(input);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Closing runs on the UI thread through onBackPressed, like the
                            // toolbar's back action.
                            onBackPressed();
                        }
                    });
                } else {
                    // The failure alert uses the change_password_fail text. The screen stays open
                    // so the user can edit the fields and try again.
                    PowerPanelUtils.showAlert(ChangePasswordActivity.this, ChangePasswordActivity.this,
                            ChangePasswordActivity.this.getResources().getString(R.string.change_password_fail), paused);
                }
            }
        });
        t.start();
    }

    /**
     * The rules are checked in order, and the first one that fails picks the message. For example,
     * current "abc", new "x1" and confirm "" pass the first rule and fail the second, which shows
     * input_password_confirm_alert. An empty new password shows input_password_alert whatever the
     * confirmation holds.
     */
    private void submitPasswordChange() {
        PowerPanelUtils.hideKeyboard(this);
        // check current password field
        String current = currentInput.getText().toString();
        String input = newInput.getText().toString();
        String confirm = confirmInput.getText().toString();
        int alertMsg = 0;
        if (current.isEmpty() || input.isEmpty()) {
            alertMsg = R.string.input_password_alert;
        } else if (confirm.isEmpty() || !input.equals(confirm)) {
            alertMsg = R.string.input_password_confirm_alert;
        } else {
            // success, show progressbar and change password
            changePassword(current, input);
            // Returning here skips the alert below. Every path that reaches the alert has set
            // alertMsg to a real string id first.
            return;
        }
        PowerPanelUtils.showAlert(this, this, getResources().getString(alertMsg), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.change_password));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);

        // input text
        currentInput = findViewById(R.id.currentInput);
        // Each show button is tied to the focus of its own field, so at most one of them is
        // visible at a time.
        currentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                  @Override
                                                  public void onFocusChange(View v, boolean hasFocus) {
                                                      currentShowButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                                                  }
                                              }
        );
        newInput = findViewById(R.id.newInput);
        newInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                  @Override
                                                  public void onFocusChange(View v, boolean hasFocus) {
                                                      newShowButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                                                  }
                                              }
        );
        confirmInput = findViewById(R.id.confirmInput);
        confirmInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                      @Override
                                                      public void onFocusChange(View v, boolean hasFocus) {
                                                          confirmShowButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                                                      }
                                                  }
        );


        // current layout
        currentLayout = findViewById(R.id.currentLayout);
        currentLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) currentLayout.getBackground().mutate()).setColor(Color.WHITE);
        // confirm layout
        confirmLayout = findViewById(R.id.confirmLayout);
        confirmLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) confirmLayout.getBackground().mutate()).setColor(Color.WHITE);


        // progress
        progressBar = findViewById(R.id.progressBar);

        // show/hide password buttons
        currentShowButton = findViewById(R.id.currentShow);
        currentShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two icon ids are passed in show-then-hide order to
                // PowerPanelUtils.togglePasswordVisibility.
                PowerPanelUtils.togglePasswordVisibility(currentInput, currentShowButton, R.drawable.icon_password_show, R.drawable.icon_password_hide);
            }
        });
        newShowButton = findViewById(R.id.newShow);
        newShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PowerPanelUtils.togglePasswordVisibility(newInput, newShowButton, R.drawable.icon_password_show, R.drawable.icon_password_hide);
            }
        });
        confirmShowButton = findViewById(R.id.confirmShow);
        confirmShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PowerPanelUtils.togglePasswordVisibility(confirmInput, confirmShowButton, R.drawable.icon_password_show, R.drawable.icon_password_hide);
            }
        });
        // receivers
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // create done button
        MenuItem done = menu.add("done");
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        done.setIcon(R.drawable.btn_titlebar_done);
        done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                submitPasswordChange();
                return true;
            }
        });
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume registers the receiver, and onPause removes it, so registrations do not pile
        // up across pause and resume cycles.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
