/*
 * Shares a device with another account. It shows the email of the product being shared and reads
 * the target account from a text field. The product comes from the session's share bundle when one
 * exists and from the default product otherwise. The done item checks that the account is not
 * empty, then calls submitShare, which sends the product's access level and the account on a
 * background thread. Success closes the screen; failure shows a message whose last argument
 * depends on whether the screen is stopped. The alert receiver is registered only between onStart
 * and onStop.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddShareActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView deviceNameText;
    private EditText accountInput;
    private LinearLayout accountLayout;
    private ProgressBar progressBar;

    /**
     * True between onStop and onStart. The failure alert receives !isPaused.
     */
    private boolean isPaused = false;

    private BroadcastReceiver alertReceiver;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the done item's path, the back arrow has no request guard and closes the
            // screen at any time.
            onBackPressed();
        }
    };

    private void submitShare() {
        // Returns silently, with no message and no spinner, when the OTP code is empty or no
        // activation code is set.
        if (LicenseSession.getOtpCode().isEmpty() || LicenseSession.getActivationCode() == null)
            return;

        progressBar.setVisibility(View.VISIBLE);

        Thread requestApi = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker thread, this time for a null OTP code.
                if (LicenseSession.getOtpCode() == null || LicenseSession.getActivationCode() == null)
                    return;

                ApiClient client = new ApiClient(getApplicationContext());
                // The same choice as the header text in onCreate: the share bundle's profile when
                // present, else the default product.
                UserProfile product = LicenseSession.getShareBundle() != null ?
                        LicenseSession.getShareBundle().getProfile() : LicenseSession.getDefaultProduct();

                // Two positional parameters: the product's access level as a decimal string, then
                // the account exactly as typed, untrimmed.
                List<String> params = new ArrayList<>();
                params.add(Integer.toString(product.getAccessLevel()));
                params.add(accountInput.getText().toString());

                // Request code 69 carries the share request.
                String response = client.requestApi(69, params);
                // getBoolean throws when Flag is missing or the response is not JSON, and the
                // empty catch turns every such case into a failure. A response with Flag false
                // also leaves flag false and shows add_share_fail.
                boolean flag = false;
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("Flag"))
                        flag = object.getBoolean("Flag");
                } catch (Exception ee) { }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // GONE hides the spinner and also removes it from the layout.
                        progressBar.setVisibility(View.GONE);
                    }
                });

                // On failure the alert is raised from this worker thread with !isPaused, so its
                // last argument is false while the screen is stopped.
                if (flag) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                } else
                    PowerPanelUtils.showAlert(AddShareActivity.this, AddShareActivity.this,
                            getResources().getString(R.string.add_share_fail), !isPaused);
            }
        });
        requestApi.start();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_share);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.add_share_device));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);

        deviceNameText = findViewById(R.id.deviceName);
        deviceNameText.setText((LicenseSession.getShareBundle() != null ? LicenseSession.getShareBundle().getProfile() : LicenseSession.getDefaultProduct()).getEmail());

        accountInput = findViewById(R.id.accountInput);

        accountLayout = findViewById(R.id.accountLayout);
        accountLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) accountLayout.getBackground().mutate()).setColor(Color.WHITE);

        progressBar = findViewById(R.id.progressBar);

        // Constructed with false here, while the other two alert screens pass true. It is
        // registered in onStart.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    /** Create the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item = menu.add("done");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.btn_titlebar_done);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only emptiness is checked, so whitespace-only text passes and is sent.
                if (accountInput.getText().toString().isEmpty()) {
                    PowerPanelUtils.showAlert(AddShareActivity.this, AddShareActivity.this,
                            getResources().getString(R.string.input_account_alert), true);
                } else
                    submitShare();
                return true;
            }
        });

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the screen stopped, so a failure that arrives later builds its alert with false as
        // the last argument.
        isPaused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        isPaused = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
