/*
 * Password prompt for a network whose name is already held in the shared LicenseSession device
 * info. onCreate builds the message by putting that title into the layout text and wires up the
 * reveal toggle. The toolbar action stores a non-empty password as the device info description and
 * moves on to the cloud or the plain second Wi-Fi connect step, picked by the isCloudConnector
 * extra. An empty password shows an alert and keeps the user on this screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;

public class WifiPasswordActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView connectMessage;
    private RelativeLayout passwordLayout;
    private EditText passwordEdit;
    private ImageView passwordShow;

    private boolean cloudConnector = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_password);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.enter_password));

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        passwordEdit = findViewById(R.id.passwordEdit);
        // The listener runs only on later focus changes, after passwordShow has been assigned
        // further down.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus)
            {
                passwordShow.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        connectMessage = findViewById(R.id.connectMsg);
        // Example: a layout text of "Join %ssid" with title "Home" becomes "Join Home", and every
        // occurrence is replaced. The device info and its title must already be set, because both
        // are dereferenced here.
        connectMessage.setText(connectMessage.getText().toString().replace("%ssid", LicenseSession.getDeviceInfo().getTitle()));

        passwordLayout = findViewById(R.id.passwordLayout);
        passwordLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast is valid only while corner_radius_10 inflates to a GradientDrawable; the
        // password box gets a white rounded fill.
        GradientDrawable drawable = (GradientDrawable) passwordLayout.getBackground();
        drawable.setColor(Color.WHITE);

        passwordShow = findViewById(R.id.passwordShow);
        passwordShow.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                PowerPanelUtils.togglePasswordVisibility(passwordEdit, passwordShow, R.drawable.icon_password_show, R.drawable.icon_password_hide);
            }
        });

        if(getIntent() != null){
            // A missing extra keeps the default false, which leads to the plain connect step.
            cloudConnector = getIntent().getBooleanExtra("isCloudConnector", false);
        }
    }

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.set_password: {

                    // Only emptiness is checked, so any non-empty text, even spaces, is accepted
                    // and stored.
                    if(!passwordEdit.getText().toString().isEmpty()){
                        LicenseSession.getDeviceInfo().setDescription(passwordEdit.getText().toString());
                        Intent intent = new Intent();
                        // The title is left as it was; only the description changes before the
                        // next step opens.
                        intent.setClass(WifiPasswordActivity.this, cloudConnector ? CloudConnectWifi2Activity.class : ConnectWifi2Activity.class);
                        startActivity(intent);
                    }
                    else{
                        PowerPanelUtils.showAlert(WifiPasswordActivity.this, WifiPasswordActivity.this, getResources().getString(R.string.input_password_alert), true);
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
            WifiPasswordActivity.this.onBackPressed();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wifi_password_menu, menu);
        return true;
    }
}
