/*
 * Collects the first sign-up details (names, email, password twice, an occupation and a country)
 * and passes them to SignUp2Activity. Occupation and country are picked on separate screens. The
 * chosen positions live in the static occupationIndex and countryIndex, which onCreate resets to
 * -1 and onRestart reads to fill the labels when the user comes back. The next button checks the
 * fields in a fixed order and shows an alert only for the first problem found.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.PowerPanelUtils;

public class SignUp1Activity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private LinearLayout signUpLayout;
    private RelativeLayout nextButton;
    private ImageView passwordShowIcon;
    private ImageView confirmShowIcon;
    private RelativeLayout occupationLayout;
    private RelativeLayout countryLayout;
    private TextView occupationInput;
    private TextView countryInput;
    /**
     * Position of the chosen occupation in PowerPanelUtils.planLabelIds, or -1 when none has been
     * picked; static, so it can be set without a reference to this activity.
     */
    public static int occupationIndex;
    /**
     * Position of the chosen country in PowerPanelUtils.remoteNames, or -1 when none has been
     * picked.
     */
    public static int countryIndex;

    private BroadcastReceiver alertReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up1);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.sign_up_sign));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        firstNameInput = findViewById(R.id.firstNameInput);
        lastNameInput = findViewById(R.id.lastNameInput);
        emailInput = findViewById(R.id.emailSignUpInput);
        passwordInput = findViewById(R.id.passwordSignUpInput);
        // Each show/hide icon is visible only while its password field has focus.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordShowIcon.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        passwordShowIcon = findViewById(R.id.passwordShow);
        passwordShowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the field between hidden and plain text and swaps the icon between the
                // show and hide drawables.
                PowerPanelUtils.togglePasswordVisibility(passwordInput, passwordShowIcon,
                        R.drawable.icon_password_show, R.drawable.icon_password_hide);
            }
        });
        confirmPasswordInput = findViewById(R.id.confirmSignUpInput);
        confirmPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                confirmShowIcon.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        confirmShowIcon = findViewById(R.id.confirmShow);
        confirmShowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PowerPanelUtils.togglePasswordVisibility(confirmPasswordInput, confirmShowIcon,
                        R.drawable.icon_password_show, R.drawable.icon_password_hide);
            }
        });
        signUpLayout = findViewById(R.id.signUpLayout);
        // Set to a shape drawable first so the background can be cast to GradientDrawable and
        // filled white with rounded corners.
        signUpLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable signUpDrawable = (GradientDrawable) signUpLayout.getBackground();
        signUpDrawable.setColor(Color.WHITE);
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: first name, last name, email present, email valid,
                // password present, confirmation present and equal, occupation chosen, country
                // chosen. The first failure shows its alert and stops the rest.
                if (firstNameInput.getText().toString().isEmpty()) {
                    PowerPanelUtils.showAlert(SignUp1Activity.this, SignUp1Activity.this,
                            SignUp1Activity.this.getResources().getString(R.string.input_first_name_alert),
                            true);
                } else if (lastNameInput.getText().toString().isEmpty()) {
                    PowerPanelUtils.showAlert(SignUp1Activity.this, SignUp1Activity.this,
                            SignUp1Activity.this.getResources().getString(R.string.input_last_name_alert),
                            true);
                } else if (emailInput.getText().toString().isEmpty()) {
                    PowerPanelUtils.showAlert(SignUp1Activity.this, SignUp1Activity.this,
                            SignUp1Activity.this.getResources().getString(R.string.input_account_alert),
                            true);
                } else if (!PowerPanelUtils.isValidEmail(emailInput.getText().toString())) {
                    PowerPanelUtils.showAlert(SignUp1Activity.this, SignUp1Activity.this,
                            SignUp1Activity.this.getResources().getString(R.string.input_email_alert),
                            true);
                } else if (passwordInput.getText().toString().isEmpty()) {
                    PowerPanelUtils.showAlert(SignUp1Activity.this, SignUp1Activity.this,
                            SignUp1Activity.this.getResources().getString(R.string.input_password_alert),
                            true);
                } else if (confirmPasswordInput.getText().toString().isEmpty() ||
                        !passwordInput.getText().toString().equals(
                                confirmPasswordInput.getText().toString())) {
                    PowerPanelUtils.showAlert(SignUp1Activity.this, SignUp1Activity.this,
                            SignUp1Activity.this.getResources().getString(R.string.input_password_confirm_alert),
                            true);
                } else if (occupationIndex == -1) {
                    PowerPanelUtils.showAlert(SignUp1Activity.this, SignUp1Activity.this,
                            SignUp1Activity.this.getResources().getString(R.string.input_occupation_alert),
                            true);
                } else if (countryIndex == -1) {
                    PowerPanelUtils.showAlert(SignUp1Activity.this, SignUp1Activity.this,
                            SignUp1Activity.this.getResources().getString(R.string.input_country_alert),
                            true);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("firstName", firstNameInput.getText().toString());
                    intent.putExtra("lastName", lastNameInput.getText().toString());
                    intent.putExtra("account", emailInput.getText().toString());
                    intent.putExtra("password", passwordInput.getText().toString());
                    // Occupation and country are passed as the labels' CharSequence text, not as
                    // indexes.
                    intent.putExtra("occupation", occupationInput.getText());
                    intent.putExtra("country", countryInput.getText());
                    // The intent is addressed explicitly to SignUp2Activity, using the clicked
                    // view's context.
                    intent.setClass(v.getContext(), SignUp2Activity.class);
                    startActivity(intent);
                }
            }
        });
        nextButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable) nextButton.getBackground();
        drawable.setColor(Color.parseColor("#da252b"));
        occupationInput = findViewById(R.id.occupationInput);
        occupationLayout = findViewById(R.id.occupationLayout);
        occupationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), OccupationActivity.class);
                startActivity(intent);
            }
        });
        countryInput = findViewById(R.id.countryInput);
        countryLayout = findViewById(R.id.countryLayout);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), CountryActivity.class);
                startActivity(intent);
            }
        });
        // Reset on each creation so choices from an earlier sign-up are not reused; the checks
        // above then require a fresh pick.
        occupationIndex = -1;
        countryIndex = -1;
        // Registered in onStart and unregistered in onStop.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (occupationIndex != -1) {
            occupationInput.setText(
                    getResources().getString(PowerPanelUtils.planLabelIds.get(occupationIndex)));
            occupationInput.setTextColor(Color.BLACK);
        }
        // The country index is also checked against the size of remoteNames, so an index past the
        // end leaves the label unchanged.
        if (countryIndex != -1 && PowerPanelUtils.remoteNames.size() > countryIndex) {
            countryInput.setText(PowerPanelUtils.remoteNames.get(countryIndex));
            countryInput.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The registration is paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
}
