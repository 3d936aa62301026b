/*
 * Collects a support request: the account id is shown read-only, the user picks a category from a
 * popup and types a message, and the send button posts both to the API on a background thread.
 * showMenu stores the chosen popup position in selectedCategory, and onSendClick later uses that
 * position to index categoryNames, so the two category arrays are read in parallel. On success a
 * local "toPage" broadcast is sent and a dialog leads back out of the screen. On failure or
 * invalid input an alert is shown through PowerPanelUtils. The alert receiver is registered in
 * onStart and unregistered in onStop, so it listens only while the activity is started.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class ContactUsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private LinearLayout topLayout;
    private TextView accountText;

    private RelativeLayout categoryLayout;
    private TextView categoryText;

    private LinearLayout messageLayout;
    private EditText messageEdit;

    private TextView sendButton;

    private ProgressBar progressBar;

    /**
     * Passed to PowerPanelUtils.showAlert. It is set in onCreate and onRestart and cleared in onStop.
     */
    private boolean isResumed = false;

    /**
     * Popup position of the chosen category, or -1 until the user picks one; validateInput rejects
     * any negative value before the worker thread uses it as an array index.
     */
    private int selectedCategory = -1;
    /**
     * Localized titles shown in the popup; the same index selects the matching entry in
     * categoryNames, so both arrays must keep the same length and order.
     */
    private final int[] categoryTitleIds = {R.string.add_device,
                                            R.string.purchase_purchase,
                                            R.string.trial_trial,
                                            R.string.delete_account,
                                            R.string.other_contact};
    /**
     * Fixed English names sent to the server whatever the display language; for example, picking
     * the third popup entry gives order 2 and sends "Trial".
     */
    private final String[] categoryNames = {"Add Device", "Purchase", "Trial", "Delete Account", "Other"};

    private BroadcastReceiver alertReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        // Setting for Toolbar
        this.toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.contact_us));
        setSupportActionBar(toolbar);  // set toolbar
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(onBackClick);


        // Account info
        this.topLayout = findViewById(R.id.topLayout);
        this.topLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast assumes corner_radius_10 yields a GradientDrawable; setting its color then
        // fills the rounded shape white.
        GradientDrawable topBg = (GradientDrawable) topLayout.getBackground();
        topBg.setColor(Color.WHITE);

        this.accountText = findViewById(R.id.accountText);
        this.accountText.setText(LicenseSession.getAccountId());


        // Category menu
        this.categoryLayout = findViewById(R.id.categoryLayout);
        this.categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        this.categoryText = findViewById(R.id.categoryText);


        // Input Message
        this.messageLayout = findViewById(R.id.messageLayout);
        this.messageLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable messageBg = (GradientDrawable) messageLayout.getBackground();
        messageBg.setColor(Color.WHITE);

        this.messageEdit = findViewById(R.id.messageEdit);

        // Progress bar
        this.progressBar = findViewById(R.id.progressBar);


        // Send button
        this.sendButton = findViewById(R.id.sendButton);
        this.sendButton.setOnClickListener(onSendClick);
        this.sendButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable sendBg = (GradientDrawable) sendButton.getBackground();
        sendBg.setColor(Color.parseColor("#d42034"));


        this.isResumed = true;

        // Built once here and then registered and unregistered on every start and stop, so the
        // same instance is reused.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        this.isResumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private View.OnClickListener onSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabling the button first stops a second tap from starting a parallel request while
            // this one runs; every exit path below turns it back on.
            sendButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);

            // validateInput shows its own alert, so this branch only restores the button and the
            // spinner.
            if (!validateInput()) {
                sendButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }

            // The network call runs off the main thread; anything that touches views is posted
            // back with runOnUiThread.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiClient ac = new ApiClient(getApplicationContext());
                    // Parameters are positional: the category name first, then the message text
                    // untrimmed, although validation trims it.
                    List<String> parms = new ArrayList<>();
                    parms.add(categoryNames[selectedCategory]);
                    parms.add(messageEdit.getText().toString());

                    String response = ac.requestApi(56, parms);
                    boolean isOK = false;
                    // Any exception while parsing, such as a non-JSON response, leaves isOK false
                    // and falls through to the failure alert.
                    try {
                        JSONObject result = new JSONObject(response);
                        // Only a present, true "Flag" counts as success.
                        if (!result.isNull("Flag") && result.getBoolean("Flag")) {
                            isOK = true;
                        }

                    } catch (Exception e) {
                    }

                    if (isOK) {
                        // The "toPage" broadcast with page 0 is sent before the dialog, so it goes
                        // out whether or not the user taps OK.
                        Intent intent = new Intent("toPage");
                        intent.putExtra("toPage", 0);
                        LocalBroadcastManager.getInstance(ContactUsActivity.this).sendBroadcast(intent);

                        ContactUsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
                                builder.setMessage(getResources().getString(R.string.msg_4_contact)).setTitle(getResources().getString(R.string.success_alert));

                                builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ContactUsActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onBackPressed();
                                            }
                                        });
                                    }
                                });

                                Dialog dialog = builder.create();
                                // Outside touches don't dismiss the dialog, so OK is the intended
                                // way out of the screen.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });

                    } else {
                        // isResumed is read at this moment on the worker thread, so it reflects
                        // whether onStop has run since the tap.
                        PowerPanelUtils.showAlert(ContactUsActivity.this, ContactUsActivity.this, getResources().getString(R.string.msg_3_contact), isResumed);
                    }

                    // Runs after both outcomes, so the spinner hides and the button re-enables
                    // either way; on success this happens while the dialog is already showing.
                    ContactUsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            sendButton.setEnabled(true);
                        }
                    });
                }
            });
            th.start();
        }
    };


    private boolean validateInput() {
        // A message of only spaces trims to empty and is rejected like a missing category; both
        // cases share one alert text.
        if (this.selectedCategory < 0 || messageEdit.getText().toString().trim().isEmpty()) {
            PowerPanelUtils.showAlert(ContactUsActivity.this, ContactUsActivity.this, getResources().getString(R.string.msg_2_contact), isResumed);
            return false;
        }
        return true;
    }

    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };


    public void showMenu(View v) {
        final PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
        int i = 0;
        for (int titleId: this.categoryTitleIds) {
            // Every item gets ID 0, so the item's order, set to the array index i, is the only
            // thing that identifies it in the click handler.
            popup.getMenu().add(Menu.NONE, 0, i, getResources().getString(titleId));
            i++;
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                selectedCategory = item.getOrder();
                // Turns the label black once a category is chosen, then shows that category's
                // localized title.
                categoryText.setTextColor(getResources().getColor(R.color.colorBlack));
                categoryText.setText(getResources().getString(categoryTitleIds[item.getOrder()]));
                return true;
            }
        });
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }


}
