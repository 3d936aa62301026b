/*
 * Form for joining a network typed in by hand: a name, a security type, and a password when that
 * type needs one. onCreate replaces the shared LicenseSession device info with a fresh
 * DisplayConfig whose count, used here as the security type, starts at 0. onStart rereads that
 * count each time the screen comes forward, then refreshes the label and shows or hides the
 * password row. The toolbar action validates the fields and writes the name and password into the
 * same shared object. It then opens either the cloud or the plain second Wi-Fi connect step,
 * depending on the isCloudConnector extra.
 */
package com.selletra.pppe;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.DisplayConfig;
import com.selletra.powerpanellibrary.model.LicenseSession;

public class WifiOthersActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout nameLayout;
    private LinearLayout securityPasswordLayout;
    private RelativeLayout passwordLayout;
    private View passwordLine;
    private TextView securityText;
    private EditText nameEdit;
    private EditText passwordEdit;
    private ImageView passwordShow;
    private RelativeLayout securityLayout;

    /**
     * Chooses the next screen; stays false unless the launching intent carries isCloudConnector
     * set to true.
     */
    private boolean cloudConnector = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_others);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.other_network_connect));

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        nameLayout = findViewById(R.id.nameLayout);
        // corner_radius_10 must inflate to a GradientDrawable for the cast below; both grouped
        // sections get a white rounded fill this way.
        nameLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable) nameLayout.getBackground();
        drawable.setColor(Color.WHITE);

        securityPasswordLayout = findViewById(R.id.securityPasswordLayout);
        securityPasswordLayout.setBackgroundResource(R.drawable.corner_radius_10);
        drawable = (GradientDrawable) securityPasswordLayout.getBackground();
        drawable.setColor(Color.WHITE);

        passwordLayout = findViewById(R.id.passwordLayout);
        passwordLine = findViewById(R.id.passwordLine);

        securityLayout = findViewById(R.id.securityLayout);
        // Started without extras or a result request; the security label is refreshed from the
        // shared session count in onStart when this screen comes back.
        securityLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {

                Intent intent = new Intent();
                intent.setClass(WifiOthersActivity.this, SecurityActivity.class);
                startActivity(intent);

            }
        });
        securityText = findViewById(R.id.securityText);

        nameEdit = findViewById(R.id.nameEdit);

        passwordEdit = findViewById(R.id.passwordEdit);
        // The reveal icon is visible only while the password field has focus; the listener fires
        // only on later focus changes, after passwordShow is assigned below.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View view, boolean isFocused)
            {
                passwordShow.setVisibility(isFocused ? View.VISIBLE : View.INVISIBLE);
            }
        });

        passwordShow = findViewById(R.id.passwordShow);
        passwordShow.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                PowerPanelUtils.togglePasswordVisibility(passwordEdit, passwordShow, R.drawable.icon_password_show, R.drawable.icon_password_hide);
            }
        });

        // Runs once per creation rather than in onStart, so a count changed while this screen is
        // in the background survives the return; any earlier device info in the session is
        // discarded.
        LicenseSession.setDeviceInfo(new DisplayConfig());
        LicenseSession.getDeviceInfo().setVisible(false);
        LicenseSession.getDeviceInfo().setCount(0);

        if(getIntent() != null){
            // A missing extra keeps the default false.
            cloudConnector = getIntent().getBooleanExtra("isCloudConnector", false);
        }
    }

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.set_others: {
                    // Any failed check clears this flag, so the next screen opens only when every
                    // check passes.
                    boolean allow = true;

                    // The name is checked first, and an empty name skips the password check, so
                    // each tap shows at most one alert.
                    if(!nameEdit.getText().toString().isEmpty()){
                        LicenseSession.getDeviceInfo().setTitle(nameEdit.getText().toString());
                        // A password is only required when a security type is selected
                        if(LicenseSession.getDeviceInfo().getCount() != 0){
                            // Example: with count 2 and an empty password, the password alert
                            // appears and the user stays here; with count 0 this block is skipped
                            // and no password is stored.
                            if(!passwordEdit.getText().toString().isEmpty()){
                                LicenseSession.getDeviceInfo().setDescription(passwordEdit.getText().toString());
                            }
                            else{
                                allow = false;
                                PowerPanelUtils.showAlert(WifiOthersActivity.this, WifiOthersActivity.this, getResources().getString(R.string.input_password_alert), true);
                            }
                        }
                    }
                    else{
                        allow = false;
                        PowerPanelUtils.showAlert(WifiOthersActivity.this, WifiOthersActivity.this, getResources().getString(R.string.input_name_alert), true);
                    }

                    if (allow) {
                        Intent intent = new Intent();
                        // By this point the title, and the password when one was required, are in
                        // the shared LicenseSession device info.
                        intent.setClass(WifiOthersActivity.this, cloudConnector ? CloudConnectWifi2Activity.class : ConnectWifi2Activity.class);
                        startActivity(intent);
                    }
                    break;
                }
            }
            // Returning true marks every menu click as handled, including ids not matched above.
            return true;
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WifiOthersActivity.this.onBackPressed();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wifi_others_menu, menu);
        return true;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Refreshes on each start, so a count changed while another screen was in front appears
        // when this one returns.
        updateSecurityText();
    }

    private void updateSecurityText(){
        // Maps count 1, 2 and 3 to WEP, WPA and WPA2, and 0 to the localized none label; any other
        // value leaves the label as it was.
        switch (LicenseSession.getDeviceInfo().getCount())
        {
            case 1:
                securityText.setText("WEP");
                break;
            case 2:
                securityText.setText("WPA");
                break;
            case 3:
                securityText.setText("WPA2");
                break;
            case 0:
                securityText.setText(getResources().getString(R.string.none_connect));
                break;
        }

        // The password row and its divider are hidden only for count 0, in line with the menu
        // handler, which requires a password for any nonzero count.
        int visibility = LicenseSession.getDeviceInfo().getCount() == 0 ? View.GONE : View.VISIBLE;
        passwordLayout.setVisibility(visibility);
        passwordLine.setVisibility(visibility);
    }
}
