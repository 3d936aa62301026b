/*
 * Second step of an email sign-up: the name, account, password, occupation and country come from
 * the launching intent's extras, and the user adds a yes/no choice, a device selection and
 * agreement to the terms. The register listener validates on the UI thread and then starts
 * registerTask on a new thread, which sends API request 0 and reads the JSON reply. Results go
 * back to the UI thread through runOnUiThread, and on success a dialog leads to LoginActivity. The
 * public static selectedDeviceIndexes list is created empty in onCreate and only read here, in
 * onRestart and at validation. The alert receiver is registered in onStart and removed in onStop.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SignUp2Activity extends AppCompatActivity {
    private boolean isForeground;
    private Toolbar toolbar;
    private TextView registerButton;
    private LinearLayout signUpLayout;
    private ImageView yesButton;
    private ImageView noButton;
    private LinearLayout yesLayout;
    private LinearLayout noLayout;
    /**
     * Starts true, and setYesSelected only swaps images when the value changes, so the radio
     * images shown at first come from the layout, not from this field.
     */
    private boolean yesSelected = true;
    private CheckBox agreeCheckBox;
    private RelativeLayout valuableDeviceLayout;
    private TextView valuableDeviceText;
    /**
     * Static and public, so it is shared by every instance and reachable from other classes. Each
     * onCreate replaces it with a new empty list, dropping earlier choices, and it stays null
     * until the first onCreate.
     */
    public static List<Integer> selectedDeviceIndexes;
    /**
     * Read from the layout before any text change so onRestart can restore the placeholder colour
     * when the selection is empty.
     */
    private int defaultTextColor;
    private ProgressBar progressBar;
    /**
     * These six values come from the intent extras in onCreate and are sent unchanged, in a fixed
     * order, as the first six request parameters.
     */
    private String firstName;
    private String lastName;
    private String account;
    private String password;
    private String occupation;
    private String country;
    private TextView agreeMessage;
    /**
     * The button is disabled and the spinner shown before validation, so a second tap cannot start
     * a second request. If validation fails both are restored here; otherwise registerTask
     * restores them when it ends. The checkbox is tested first, so when both checks fail only the
     * agreement alert is shown.
     */
    private final View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            registerButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            boolean validated = true;
            if (!agreeCheckBox.isChecked()) {
                validated = false;
                com.selletra.powerpanellibrary.PowerPanelUtils.showAlert(SignUp2Activity.this, SignUp2Activity.this, getResources().getString(R.string.agree_msg_sign), isForeground);
            } else if (selectedDeviceIndexes.isEmpty()) {
                validated = false;
                com.selletra.powerpanellibrary.PowerPanelUtils.showAlert(SignUp2Activity.this, SignUp2Activity.this, getResources().getString(R.string.select_backup_msg_sign), isForeground);
            }
            if (validated) {
                new Thread(registerTask).start();
            } else {
                registerButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Runs on its own thread. The request parameters are positional: first name, last name,
     * account, password, occupation, country, device summary text, then "true" or "false" for the
     * yes/no choice. Registration counts as a success only when the reply parses as JSON and has a
     * non-null Flag that is true. A missing Flag, a reply that doesn't parse, or any exception
     * leaves registerSuccess false.
     */
    private final Runnable registerTask = new Runnable() {
        @Override
        public void run() {
            boolean registerSuccess = false;
            ApiClient webService = new ApiClient(getApplicationContext());
            List<String> parameters = new ArrayList<>();
            parameters.add(firstName);
            parameters.add(lastName);
            parameters.add(account);
            parameters.add(password);
            parameters.add(occupation);
            parameters.add(country);
            // The device choice is sent as the label text that onRestart built, not as the indexes
            // themselves.
            parameters.add(valuableDeviceText.getText().toString());
            parameters.add(yesSelected ? "true" : "false");
            String serviceResponse = webService.requestApi(0, parameters);
            try {
                JSONObject jsonObject = new JSONObject(serviceResponse);
                // isNull is true for a missing key as well as for a JSON null, and both count as
                // failure.
                if (jsonObject.isNull("Flag")) {
                    registerSuccess = false;
                } else {
                    registerSuccess = jsonObject.getBoolean("Flag");
                }
            } catch (Exception exception) {}
            final boolean success = registerSuccess;
            if (success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Built inside runOnUiThread because dialogs must be created and shown on
                        // the UI thread.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SignUp2Activity.this);
                        alertBuilder.setMessage(getResources().getString(R.string.register_success_alert)).setTitle(getResources().getString(R.string.success_alert));
                        alertBuilder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens LoginActivity on top of this screen. This activity is not
                                // finished, so back returns to it.
                                Intent intent = new Intent();
                                intent.setClass(SignUp2Activity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        });
                        Dialog alertDialog = alertBuilder.create();
                        // Blocks only outside taps. The back key can still cancel the dialog,
                        // leaving the user on this screen without going to login.
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    }
                });
            } else {
                // Reached for a false Flag as well as for any parse failure above, and the same
                // message is shown in both cases.
                com.selletra.powerpanellibrary.PowerPanelUtils.showAlert(SignUp2Activity.this, SignUp2Activity.this, getResources().getString(R.string.register_fail_alert), isForeground);
            }
            // Posted after either branch, so the spinner is hidden and the button re-enabled after
            // success as well as failure.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    registerButton.setEnabled(true);
                }
            });
        }
    };
    private BroadcastReceiver alertReceiver;
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Does nothing when the value is unchanged, so repeated taps on the same option don't reload
     * images. Example: with yes selected, a tap on the no row passes false, makes the no image
     * active and the yes image plain, then stores false.
     */
    private void setYesSelected(boolean yesSelected) {
        if (yesSelected != this.yesSelected){
            if (yesSelected) {
                yesButton.setImageResource(R.drawable.btn_radio_active);
                noButton.setImageResource(R.drawable.btn_radio);
            } else {
                yesButton.setImageResource(R.drawable.btn_radio);
                noButton.setImageResource(R.drawable.btn_radio_active);
            }
            this.yesSelected = yesSelected;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up2);

        // getExtras must be non-null for this screen to start. A missing key makes getString
        // return null, and that null is later added to the request parameters.
        firstName = getIntent().getExtras().getString("firstName");
        lastName = getIntent().getExtras().getString("lastName");
        account = getIntent().getExtras().getString("account");
        password = getIntent().getExtras().getString("password");
        occupation = getIntent().getExtras().getString("occupation");
        country = getIntent().getExtras().getString("country");

        //Toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.sign_up_sign));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        agreeCheckBox = findViewById(R.id.agreeCheck);
        signUpLayout = findViewById(R.id.signUp2Layout);
        // The shared rounded drawable is set first and then cast to GradientDrawable so it can be
        // filled white. The cast needs that resource to be a shape drawable.
        signUpLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable signUpLayoutGradient = (GradientDrawable) signUpLayout.getBackground();
        signUpLayoutGradient.setColor(Color.parseColor("#ffffff"));

        yesButton = findViewById(R.id.yesButton);
        noButton = findViewById(R.id.noButton);

        yesLayout = findViewById(R.id.yesLayout);
        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setYesSelected(true);
            }
        });

        noLayout = findViewById(R.id.noLayout);
        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setYesSelected(false);
            }
        });

        registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(registerClickListener);
        // Same rounded background as the form, filled red here.
        registerButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable registerButtonGradient = (GradientDrawable) registerButton.getBackground();
        registerButtonGradient.setColor(Color.parseColor("#d42034"));

        valuableDeviceText = findViewById(R.id.valuableDeviceInput);
        // Captured here, before onRestart first changes the colour to black.
        defaultTextColor = valuableDeviceText.getCurrentTextColor();

        valuableDeviceLayout = findViewById(R.id.valuableDeviceLayout);
        // Opening the device screen stops this one. Returning goes through onRestart, which
        // rebuilds the summary from selectedDeviceIndexes.
        valuableDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), ValuableDeviceActivity.class);
                startActivity(intent);
            }
        });

        progressBar = findViewById(R.id.progressBar); 

        agreeMessage = findViewById(R.id.agreeMsg);
        agreeMessage.setClickable(true);
        // LinkMovementMethod is required for the ClickableSpans below to receive taps. Without it
        // the text is only coloured.
        agreeMessage.setMovementMethod(LinkMovementMethod.getInstance());

        String msg = getResources().getString(R.string.agree_msg_full_sign);
        SpannableString ss = new SpannableString(msg);
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                com.selletra.powerpanellibrary.PowerPanelUtils.openUrl("https://www.upsvendor.example/global/en/policy/terms", SignUp2Activity.this);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                com.selletra.powerpanellibrary.PowerPanelUtils.openUrl("https://www.upsvendor.example/global/en/policy/privacy", SignUp2Activity.this);
            }
        };

        int termsStartIndex = ss.toString().indexOf(getResources().getString(R.string.terms_conditions_terms));
        int termsLength = getResources().getString(R.string.terms_conditions_terms).length();
        int privacyStartIndex = ss.toString().indexOf(getResources().getString(R.string.privacy_policy_policy));
        int privacyLength = getResources().getString(R.string.privacy_policy_policy).length();

        // The length check also skips an empty phrase, which would otherwise match at index 0 and
        // add a zero-length span.
        if (termsStartIndex >= 0 && termsLength > 0) {
            ss.setSpan(termsSpan, termsStartIndex, termsStartIndex + termsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The colour span covers the same range as the clickable span, so exactly the tappable
            // words are shown in the link colour.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkRed)), termsStartIndex, termsStartIndex + termsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (privacyStartIndex >= 0 && privacyLength > 0) {
            ss.setSpan(privacySpan, privacyStartIndex, privacyStartIndex + privacyLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkRed)), privacyStartIndex, privacyStartIndex + privacyLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        agreeMessage.setText(ss);

        // Cleared in onStop and set again in onRestart; passed to showAlert with each alert.
        isForeground = true;

        // Created empty on each create, so the device rows start unselected and the validation in
        // registerClickListener fails until indexes are added.
        selectedDeviceIndexes = new ArrayList<Integer>();

        // Notify user alert message
        alertReceiver = new com.selletra.powerpanellibrary.PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removed here because onStart adds it again each time the screen becomes visible. Without
        // this, registrations would pile up.
        isForeground = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    /**
     * Rebuilds the device summary on return from another activity. Indexes are sorted so labels
     * follow list order: [3, 0] gives the label for 0, then ", ", then the label for 3. Each index
     * must be valid for PowerPanelUtils.labelIds.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        isForeground = true;
        if (selectedDeviceIndexes != null && selectedDeviceIndexes.size() > 0) {
            valuableDeviceText.setText("");
            // Sorting changes the shared list in place, so any other reader sees it sorted
            // afterwards.
            Collections.sort(selectedDeviceIndexes);
            for (int position : selectedDeviceIndexes) {
                if (valuableDeviceText.getText().equals("")) {
                    valuableDeviceText.setText(getResources().getString(com.selletra.powerpanellibrary.PowerPanelUtils.labelIds.get(position)));
                } else {
                    valuableDeviceText.setText(valuableDeviceText.getText()+", "+getResources().getString(com.selletra.powerpanellibrary.PowerPanelUtils.labelIds.get(position)));
                }
            }
            // Black text marks a filled selection, while the placeholder branch below uses the
            // colour saved from the layout.
            valuableDeviceText.setTextColor(Color.BLACK);
        } else {
            valuableDeviceText.setText(getResources().getString(R.string.select_msg_sign));
            valuableDeviceText.setTextColor(defaultTextColor);
        }
    }

    /**
     * Registered each time the screen becomes visible; onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Only local broadcasts with the action "alertMessage" reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
