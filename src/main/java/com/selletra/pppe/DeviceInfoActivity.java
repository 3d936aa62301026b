/*
 * Shows a device's model name and firmware version in two text views, filled from a JSON status
 * string. The string comes from LicenseSession.getProductId() once at creation, and later from
 * "deviceStatus" local broadcasts received while the screen is resumed. statusReceiver takes the
 * "status" extra and passes it to updateDeviceStatus, which decides between "--" placeholders and
 * the "Model" and "FV" fields. An alert receiver built by PowerPanelUtils listens for
 * "alertMessage" broadcasts over the same window from resume to pause.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;

import org.json.JSONObject;

public class DeviceInfoActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LinearLayout infoLayout;
    private TextView modelNameView;
    private TextView firmwareVersionView;
    private BroadcastReceiver alertReceiver;

    /**
     * Registered only between onResume and onPause, so status broadcasts sent while the screen is
     * paused never reach the views.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String curInfo = intent.getExtras().getString("status");
            updateDeviceStatus(curInfo);
        }
    };

    /**
     * A null string leaves both views unchanged and an empty string sets both to "--". A non-empty
     * string is parsed only while the default product is not active; otherwise the views keep
     * their text. For example, {"upsState":3} shows "--" twice, and {"Model":"X"} shows X with
     * "--" for firmware because "FV" is absent.
     */
    private void updateDeviceStatus(String curInfo) {
        if (curInfo != null && !curInfo.isEmpty() && !LicenseSession.getDefaultProduct().isActive()) {
            JSONObject jDevice;
            try {
                jDevice = new JSONObject(curInfo);
                // isNull is checked first because it is true both for a missing key and for JSON
                // null, so getInt only runs on a present value; a non-numeric upsState throws and
                // lands in the catch.
                if (!jDevice.isNull("upsState") && (jDevice.getInt("upsState") == 2 || jDevice.getInt("upsState") == 3) ) {
                    modelNameView.setText("--");
                    firmwareVersionView.setText("--");
                } else {
                    if (!jDevice.isNull("Model"))
                        modelNameView.setText(jDevice.getString("Model"));
                    else
                        modelNameView.setText("--");

                    if (!jDevice.isNull("FV"))
                        firmwareVersionView.setText(jDevice.getString("FV"));
                    else
                        firmwareVersionView.setText("--");
                }

            } catch (Exception e) {
                // A string that is not valid JSON leaves both views with the text they already
                // had.
                e.getStackTrace();
            }
        } else if (curInfo != null && curInfo.isEmpty()) {
            modelNameView.setText("--");
            firmwareVersionView.setText("--");
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_info);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.info_info));
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        infoLayout = findViewById(R.id.infoLayout);
        infoLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable) infoLayout.getBackground();
        drawable.setColor(0xffffffff);

        modelNameView = findViewById(R.id.modelName);
        firmwareVersionView = findViewById(R.id.firmwareVersion);

        // Fills the views once before any broadcast can arrive.
        updateDeviceStatus(LicenseSession.getProductId());

        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are registered on every resume, and onPause removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("deviceStatus"));
    }
}
