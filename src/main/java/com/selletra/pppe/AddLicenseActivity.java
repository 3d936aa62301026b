/*
 * Lets the user enter a license and adds it in two server steps. The done menu item rejects blank
 * input; otherwise submitLicenseRequest shows the progress bar and starts AddLicenseTask, which
 * checks the license with request 31. If that passes, the task calls verifyAndSaveLicense on its
 * own thread, which sends request 30. On success it stores an ActivationStatus holding the entered
 * text in LicenseSession and goes back. Failures in the first step appear in a dialog from
 * ErrorDialogTask, and those in the second come through showAlert. licenseEdit and progressBar are
 * package-visible so the task classes can read and change them.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.ActivationStatus;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddLicenseActivity extends AppCompatActivity {

    /**
     * Set in onStart, cleared in onStop and passed to showAlert from worker threads.
     */
    private boolean isResumed;
    private BroadcastReceiver alertReceiver;
    private Toolbar toolbar;
    private LinearLayout licenseLayout;
    /**
     * Package-private because AddLicenseTask reads the entered text and ErrorDialogTask hides the
     * progress bar.
     */
    EditText licenseEdit;
    ProgressBar progressBar;

    // Submit license request for authorization
    private void submitLicenseRequest() {
        // Returns before the progress bar is shown, so a missing OTP or activation code leaves the
        // form unchanged and shows no message.
        if (LicenseSession.getOtpCode() == null || LicenseSession.getActivationCode() == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // First step only; the save step starts from AddLicenseTask and only when its check
        // succeeds.
        new Thread(new AddLicenseTask(this)).start();
    }

    // License is verified successfully, save the license
    final void verifyAndSaveLicense() {
        // Called from AddLicenseTask's worker thread; if either session value is missing, no
        // request is sent.
        if (LicenseSession.getOtpCode() == null || LicenseSession.getActivationCode() == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                List<String> arguments = new ArrayList<>();
                // Argument order here is license text then activation code, the reverse of
                // AddLicenseTask's request. The text is sent untrimmed.
                arguments.add(licenseEdit.getText().toString());
                arguments.add(Integer.toString(LicenseSession.getActivationCode()));
                ApiClient apiClient = new ApiClient(AddLicenseActivity.this);
                // Blocking call with request code 30 on this second worker thread.
                final String response = apiClient.requestApi(30, arguments);
                // Find errors or a success in response
                try {
                    JSONObject json = new JSONObject(response);
                    // Counts as success only when "result" is present and true; invalid JSON
                    // leaves result false.
                    if (!json.isNull("result") && json.getBoolean("result")) {
                        result = true;
                    }
                } catch (Exception ignored) {
                }
                // The progress bar shown by submitLicenseRequest stays visible through both
                // requests and is hidden here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // Success, go back
                if (result) {
                    // The status message stored in the session is the raw entered license text.
                    ActivationStatus activationStatus = new ActivationStatus();
                    activationStatus.setMessage(licenseEdit.getText().toString());
                    LicenseSession.setActivationStatus(activationStatus);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                } else {
                    // A single generic message covers every failure in this step; the coded
                    // messages exist only in AddLicenseTask.
                    String errorMsg = getResources().getString(R.string.add_fail_alert);
                    PowerPanelUtils.showAlert(AddLicenseActivity.this, AddLicenseActivity.this, errorMsg, isResumed);
                }
            }
        }).start();
    }

    // Validate input of license form
    private void validateLicenseInput() {
        boolean submitRequest = true;
        String errorMsg = "";
        // Whitespace-only input is rejected, but nonblank input is sent with its spaces intact.
        if (licenseEdit.getText().toString().trim().isEmpty()) {
            submitRequest = false;
            errorMsg = getResources().getString(R.string.input_license_alert);
        }
        if (submitRequest) {
            submitLicenseRequest();
        } else {
            PowerPanelUtils.showAlert(AddLicenseActivity.this, AddLicenseActivity.this, errorMsg, isResumed);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_license);
        // Customize toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.add_license));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        licenseEdit = findViewById(R.id.licenseEdit);
        progressBar = findViewById(R.id.progressBar);
        // Customize license layout
        licenseLayout = findViewById(R.id.licenseLayout);
        licenseLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) licenseLayout.getBackground().mutate()).setColor(Color.WHITE);
        //Create new alert receiver
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The done item is added in code rather than from a menu resource; clicking it runs
        // validateLicenseInput.
        MenuItem item = menu.add("done");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.btn_titlebar_done);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                validateLicenseInput();
                return true;
            }
        });
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Alerts requested after this point by still-running workers get false for isResumed.
        isResumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, including the first, so isResumed needs no initial value.
        isResumed = true;
        // Register to receive alert broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Goes back right away, even while a request is running.
            onBackPressed();
        }
    };
}
