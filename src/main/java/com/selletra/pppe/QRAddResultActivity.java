/*
 * Shows the outcome of adding a device by QR code, using the result code, device type and UPS flag
 * from the intent. showResult picks a success or failure icon and two messages, and puts the
 * device type's card code in place of "%name". Back does nothing, so the OK button, which restarts
 * the app at the main tabs, is the only way on.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.ModuleType;

/**
 * <h1>QRAddResultActivity</h1>
 * The application's QR code add device result activity, indicating the result of adding a device.
 *
 */

public class QRAddResultActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView primaryMessage, secondaryMessage, okButton;
    private ImageView resultImage;
    private LinearLayout imageLayout;
    /**
     * resultCode starts at -1, but onCreate always overwrites it. getInt without a default returns
     * 0 when "resultCode" is missing, so a missing code shows the success text of code 0.
     */
    private int resultCode = -1, deviceType = ModuleType.miniCard.ordinal();
    /**
     * Read only for result codes 0 and 2, where true hides the second message.
     */
    private boolean haveUps = false;
    private BroadcastReceiver alertReceiver;

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_add_result);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.add_device));
        setSupportActionBar(toolbar);

        // getExtras must not return null, so the screen needs extras. A missing "rType" falls back
        // to the miniCard ordinal.
        deviceType = this.getIntent().getExtras().getInt("rType", ModuleType.miniCard.ordinal());
        haveUps = this.getIntent().getExtras().getBoolean("haveUPS", false);
        resultCode = this.getIntent().getExtras().getInt("resultCode");

        imageLayout = findViewById(R.id.imageLayout);
        resultImage = findViewById(R.id.resultImage);

        okButton = findViewById(R.id.okButton);
        okButton.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) okButton.getBackground().mutate()).setColor(Color.parseColor("#da232b"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Clearing the task finishes every activity in it, so back from the main tabs
                // cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(QRAddResultActivity.this, MainTabActivity.class);
                startActivity(intent);
            }
        });

        primaryMessage = findViewById(R.id.msgText1);
        secondaryMessage = findViewById(R.id.msgText2);

        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);

        // Called last, after every view and extra it reads has been set.
        showResult();
    }

    /**
     * Codes 0 and 2 show success text 1, and 4, 6 and 7 show success texts 8, 9 and 10. Codes 5
     * and 8 show the failed icon with texts 4/5 and 6/7. Any other code, such as 1, 3 or -1,
     * changes nothing and leaves the layout's own images and text.
     */
    private void showResult() {
        if (resultCode == 0 || resultCode == 2) {
            imageLayout.setBackgroundResource(R.drawable.bg_icon_setting);
            resultImage.setImageResource(R.drawable.icon_setting_success);
            primaryMessage.setText(getResources().getString(R.string.rmc_add_msg_1).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), deviceType)));
            secondaryMessage.setText(getResources().getString(R.string.rmc_add_msg_2));
            // The only branch that sets the second message's visibility; the other branches keep
            // the visibility from the layout.
            secondaryMessage.setVisibility(haveUps ? View.GONE : View.VISIBLE);
        } else if (resultCode == 4) {
            imageLayout.setBackgroundResource(R.drawable.bg_icon_setting);
            resultImage.setImageResource(R.drawable.icon_setting_success);
            primaryMessage.setText(getResources().getString(R.string.rmc_add_msg_8).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), deviceType)));
            secondaryMessage.setText(getResources().getString(R.string.rmc_add_msg_2));
        } else if (resultCode == 5) {
            imageLayout.setBackgroundResource(R.drawable.bg_icon_setting_failed);
            resultImage.setImageResource(R.drawable.icon_setting_failed);
            primaryMessage.setText(getResources().getString(R.string.rmc_add_msg_4).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), deviceType)));
            secondaryMessage.setText(getResources().getString(R.string.rmc_add_msg_5));
        } else if (resultCode == 6) {
            imageLayout.setBackgroundResource(R.drawable.bg_icon_setting);
            resultImage.setImageResource(R.drawable.icon_setting_success);
            primaryMessage.setText(getResources().getString(R.string.rmc_add_msg_9).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), deviceType)));
            // Here the second message also has "%name" replaced; the other branches set it
            // unchanged.
            secondaryMessage.setText(getResources().getString(R.string.rmc_add_msg_2).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), deviceType)));
        } else if (resultCode == 7) {
            imageLayout.setBackgroundResource(R.drawable.bg_icon_setting);
            resultImage.setImageResource(R.drawable.icon_setting_success);
            primaryMessage.setText(getResources().getString(R.string.rmc_add_msg_10).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), deviceType)));
            secondaryMessage.setText(getResources().getString(R.string.rmc_add_msg_2));
        } else if (resultCode == 8) {
            imageLayout.setBackgroundResource(R.drawable.bg_icon_setting_failed);
            resultImage.setImageResource(R.drawable.icon_setting_failed);
            primaryMessage.setText(getResources().getString(R.string.rmc_add_msg_6).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), deviceType)));
            secondaryMessage.setText(getResources().getString(R.string.rmc_add_msg_7));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with the registration in onStart, so alerts reach this screen only while it is
        // visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
