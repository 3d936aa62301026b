/*
 * Runs the sign-in screen. It checks a typed email and password, or takes an identity from Google,
 * Facebook or Apple sign-in, and sends it to the server through ApiClient on worker threads. Each
 * attempt starts two workers at once: a version check that fills needsUpdate, and a login request
 * that fills loginFlag, loginMessage and the OTP fields. A third thread then polls those shared
 * fields until both answers are set and opens the main tabs, the two-factor screen, an update
 * dialog or an alert. The shared fields are reset to null on the calling thread before the poller
 * starts, so it waits for fresh answers. setButtonsEnabled(false) and the visible progress bar
 * mark an attempt in progress, and the ending paths turn both back.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.AccountAction;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LoginProvider;
import com.selletra.powerpanellibrary.model.TrialState;
import com.selletra.powerpanellibrary.model.UserAccount;
import com.selletra.powerpanellibrary.model.UserProfile;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private ImageView logoView;
    private LinearLayout inputLayout;
    private LinearLayout signUpBorder;
    private TextView loginButton;
    private TextView signUpButton;
    private EditText accountInput;
    private EditText passwordInput;
    private ImageView accountClearButton;
    private LinearLayout passwordButtonLayout;
    private ImageView passwordClearButton;
    private ImageView passwordShowButton;
    private TextView forgetLink;
    private TextView resendLink;
    /**
     * Package-visible, like setButtonsEnabled, so that LoginNavigationTask can end a social
     * attempt by hiding it on the UI thread.
     */
    ProgressBar progressBar;
    private TextView agreeMsg;
    private ImageView googleButton;
    private ImageView facebookButton;
    private ImageView appleButton;
    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;
    private BroadcastReceiver alertReceiver;
    /**
     * Tri-state answer of checkVersion: null while the version request is pending, then true or
     * false from the reply. Both pollers treat null as not yet answered.
     */
    Boolean needsUpdate = null;
    /**
     * Outcome of loginWithAccount or checkSocialAccount: null while pending, and also null when
     * the reply carried no Flag, in which case the pollers wait their full ten seconds.
     */
    Boolean loginFlag = null;
    /**
     * Server message from the last login reply. handleLoginResult searches it for a lock notice,
     * and LoginNavigationTask switches on it as a code.
     */
    String loginMessage = "";
    /**
     * Set only when the reply enables OTP. It is then handed to TwoFactorActivity.
     */
    String otpKey = null;
    /**
     * When true, the session data in the login reply is not applied, and a successful attempt goes
     * to TwoFactorActivity instead of the main tabs.
     */
    boolean otpEnabled = false;
    /**
     * True from onCreate or onResume until onStop. Every showAlert call here receives it.
     */
    boolean foreground = false;

    /**
     * Started on a worker thread by the sign-up button. It downloads the remote name list only
     * when PowerPanelUtils.remoteNames is empty. A reply that is an empty array or is not a JSON
     * array leaves result false and shows the network alert instead of opening SignUp1Activity.
     */
    private Runnable signUpRunnable = new Runnable() {

        @Override
        public void run() {

            boolean result = true;

            if (PowerPanelUtils.remoteNames.isEmpty()) {
                ApiClient apiClient = new ApiClient(getApplicationContext());
                result = false;
                String receive = apiClient.requestApi(5, new ArrayList<>());
                try {
                    JSONArray deviceNames = new JSONArray(receive);
                    if (deviceNames.length() > 0) {
                        result = true;
                        remoteNames_clear:
                        {
                            // Replaces the whole list, and only after the reply parsed as a
                            // non-empty array. This branch only runs when the list started empty.
                            PowerPanelUtils.remoteNames.clear();
                            for (int i=0; i < deviceNames.length(); i++) {
                                String deviceName = deviceNames.getString(i);
                                PowerPanelUtils.remoteNames.add(deviceName);
                            }
                        }
                    }
                }
                catch (Exception ignored) {

                }
            }

            // The UI is restored on either outcome, before navigating or alerting.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    setButtonsEnabled(true);
                }
            });

            if (result) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SignUp1Activity.class);
                startActivity(intent);
            }
            else {
                PowerPanelUtils.showAlert(LoginActivity.this, LoginActivity.this, getResources().getString(R.string.check_network_alert), foreground);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Finishes this activity and those below it in the task, rather than going back to an
        // earlier screen.
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        logoView = findViewById(R.id.logoView);
        logoView.setImageResource(R.drawable.logo_login);

        inputLayout = findViewById(R.id.inputLayout);
        inputLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast only holds while corner_radius_10 is a shape drawable; it is needed so the fill
        // color can be set in code.
        GradientDrawable backgroundShape = (GradientDrawable) inputLayout.getBackground();
        backgroundShape.setColor(Color.parseColor("#ffffff"));

        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = false;
                setButtonsEnabled(false);
                PowerPanelUtils.hideKeyboard(LoginActivity.this);
                progressBar.setVisibility(View.VISIBLE);
                // The checks stop at the first failure, in this order: empty account, then an
                // address that is not an email or is longer than 254 characters, then an empty
                // password.
                if (accountInput.getText().toString().isEmpty()) {
                    PowerPanelUtils.showAlert(LoginActivity.this, LoginActivity.this, getResources().getString(R.string.input_account_alert), foreground);
                }
                else if (!PowerPanelUtils.isValidEmail(accountInput.getText().toString()) || accountInput.getText().toString().length() > 254) {
                    PowerPanelUtils.showAlert(LoginActivity.this, LoginActivity.this, getResources().getString(R.string.input_email_alert), foreground);
                }
                else if (passwordInput.getText().toString().isEmpty()) {
                    PowerPanelUtils.showAlert(LoginActivity.this, LoginActivity.this, getResources().getString(R.string.input_password_alert), foreground);
                }
                else {
                    valid = true;
                }
                if (valid) {
                    // checkVersion and loginWithAccount reset needsUpdate and loginFlag to null on
                    // this thread before starting their workers. handleLoginResult is started
                    // last, so it waits for this attempt's answers and not the previous attempt's.
                    checkVersion();
                    loginWithAccount();
                    handleLoginResult();
                }
                else {
                    // A failed check ends the attempt at once, undoing the disabled state set
                    // above.
                    setButtonsEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        loginButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable loginButtonShape = (GradientDrawable) loginButton.getBackground();
        loginButtonShape.setColor(Color.parseColor("#d42034"));

        signUpBorder = findViewById(R.id.signUpBorder);
        signUpBorder.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable signUpBorderShape = (GradientDrawable) signUpBorder.getBackground();
        signUpBorderShape.setColor(Color.parseColor("#d42034"));
        // Sign-up is hidden whenever PowerPanelUtils.isPowerMasterProcess is true for this
        // context.
        signUpBorder.setVisibility(PowerPanelUtils.isPowerMasterProcess(this) ? View.GONE : View.VISIBLE);

        signUpButton = findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setButtonsEnabled(false);
                PowerPanelUtils.hideKeyboard(LoginActivity.this);
                progressBar.setVisibility(View.VISIBLE);
                // The runnable does network work, so it runs off the UI thread.
                new Thread(signUpRunnable).start();
            }
        });

        signUpButton.setBackgroundResource(R.drawable.button_inside_corner_radius);
        GradientDrawable signUpButtonShape = (GradientDrawable) signUpButton.getBackground();
        signUpButtonShape.setColor(Color.parseColor("#2b2b2b"));

        accountInput = findViewById(R.id.accountInput);
        // Prefills the field with the account id already held in the session, if there is one.
        if (!LicenseSession.getAccountId().isEmpty()) {
            accountInput.setText(LicenseSession.getAccountId());
        }
        // The clear button is visible only while the account field has focus.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                {
                    accountClearButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
        passwordInput = findViewById(R.id.passwordInput);
        // The clear and show buttons are visible only while the password field has focus.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                {
                    passwordButtonLayout.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        accountClearButton = findViewById(R.id.accountClear);
        accountClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountInput.setText("");
            }
        });

        passwordButtonLayout = findViewById(R.id.passwordButtonLayout);
        passwordClearButton = findViewById(R.id.passwordClear);
        passwordClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });

        passwordShowButton = findViewById(R.id.passwordShow);
        passwordShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PowerPanelUtils.togglePasswordVisibility(passwordInput, passwordShowButton, R.drawable.icon_password_show, R.drawable.icon_password_hide);
            }
        });

        forgetLink = findViewById(R.id.forgetLink);
        forgetLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        resendLink = findViewById(R.id.resendLink);
        resendLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), ResendMailActivity.class);
                startActivity(intent);
            }
        });

        progressBar = findViewById(R.id.progressBar);

        agreeMsg = findViewById(R.id.agreeMsg);
        agreeMsg.setClickable(true);
        // LinkMovementMethod is what lets the ClickableSpans added below receive taps.
        agreeMsg.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableAgreeMsg = new SpannableString(
                getResources().getString(R.string.agree_msg_login)
        );

        ClickableSpan terms = new ClickableSpan() {
            public void onClick(View view) {
                PowerPanelUtils.openUrl("https://www.upsmaker.example/global/en/policy/terms", LoginActivity.this);
            }
        };

        ClickableSpan privacy = new ClickableSpan() {
            public void onClick(View view) {
                PowerPanelUtils.openUrl("https://www.upsmaker.example/global/en/policy/privacy", LoginActivity.this);
            }
        };

        String source = spannableAgreeMsg.toString();
        String targetTerms = getResources().getString(R.string.terms_conditions_terms);
        String targetPrivacy = getResources().getString(R.string.privacy_policy_policy);

        // Each link is placed by finding its translated phrase inside the full translated
        // sentence. indexOf gives -1 when a translation lacks the phrase, and that span is then
        // skipped. The end variables hold lengths, so a 5-character phrase found at 11 is spanned
        // from 11 to 16.
        int startTerms = source.indexOf(targetTerms);
        int endTerms = targetTerms.length();

        int startPrivacy = source.indexOf(targetPrivacy);
        int endPrivacy = targetPrivacy.length();

        if (startTerms >= 0 && endTerms > 0) {
            spannableAgreeMsg.setSpan(terms, startTerms, startTerms + endTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableAgreeMsg.setSpan(new ForegroundColorSpan(Color.WHITE), startTerms, startTerms + endTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (startPrivacy >= 0 && endPrivacy > 0) {
            spannableAgreeMsg.setSpan(privacy, startPrivacy, startPrivacy + endPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableAgreeMsg.setSpan(new ForegroundColorSpan(Color.WHITE), startPrivacy, startPrivacy + endPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        agreeMsg.setText(spannableAgreeMsg);

        // The Google client asks for the email, which socialLogin sends to the server.
        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        googleButton = findViewById(R.id.googleButton);
        googleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                setButtonsEnabled(false);
                startGoogleSignIn();
            }
        });

        // Facebook results arrive in onActivityResult, which forwards them to this CallbackManager
        // and so to the callback registered here.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful login only yields a token; the profile is fetched next, in
                // handleFacebookToken.
                handleFacebookToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancel and error end the attempt quietly, with no alert.
                progressBar.setVisibility(View.INVISIBLE);
                setButtonsEnabled(true);
            }

            @Override
            public void onError(FacebookException error) {
                progressBar.setVisibility(View.INVISIBLE);
                setButtonsEnabled(true);
            }
        });
        facebookButton = findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                setButtonsEnabled(false);
                // A current token that has not expired is reused without the login dialog.
                // Otherwise the login asks for the email and public_profile permissions.
                AccessToken facebookToken = AccessToken.getCurrentAccessToken();

                if (facebookToken != null && !facebookToken.isExpired()) {
                    handleFacebookToken(facebookToken);
                }
                else {
                    LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email", "public_profile"));
                }
            }
        });

        appleButton = findViewById(R.id.appleButton);
        appleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                setButtonsEnabled(false);
                signInWithApple();
            }
        });

        foreground = true;
        // Built once here. onStart registers it for local "alertMessage" broadcasts, and onStop
        // unregisters it.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);

        Bundle extras = getIntent().getExtras();
        // A caller can pass needUpdate in the intent to show the update dialog at once.
        if (extras != null && extras.getBoolean("needUpdate", false)) {
            PowerPanelUtils.showUpdateDialog(this);
        }
        // A non-null email left in LicenseSession is shown once in an error dialog, then cleared
        // so a later onCreate does not show it again.
        if (LicenseSession.getEmail() != null) {
            PowerPanelUtils.showErrorDialog(this, LicenseSession.getEmail());
            LicenseSession.setEmail(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so alerts are received only while the
        // screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared here, not in onPause, so a paused but visible screen still counts as foreground.
        foreground = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    /**
     * Takes the first provider entry with id apple.com from the Firebase user and stops there.
     * Only when that entry carries an email does it build a social account and log in; otherwise
     * the attempt ends quietly. The display name is split on single spaces: "Ann Lee Smith" gives
     * first name Ann and last name Lee, and a one-word name sets only the first name.
     */
    private void handleAppleUser(AuthResult user) {
        UserAccount userAccount = new UserAccount();
        boolean valid = false;
        for (UserInfo entry: user.getUser().getProviderData()) {
            if (entry.getProviderId().equals("apple.com")) {
                if (entry.getEmail() != null) {
                    userAccount.setProviderUserId(entry.getUid());
                    userAccount.setEmail(entry.getEmail());
                    userAccount.setProvider(LoginProvider.apple);
                    if (entry.getDisplayName() != null && !entry.getDisplayName().isEmpty()) {
                        String displayName = entry.getDisplayName();
                        String[] names = displayName.split(" ");
                        userAccount.setFirstName(names[0]);
                        if (names.length > 1) {
                            userAccount.setLastName(names[1]);
                        }
                    }
                    valid = true;
                }
                break;
            }
        }
        if (valid) {
            socialLogin(userAccount);
        }
        else {
            progressBar.setVisibility(View.INVISIBLE);
            setButtonsEnabled(true);
        }
    }

    /**
     * Copies the Google id, email and names into a UserAccount marked as a Google login, with no
     * checks on the values.
     */
    private void handleGoogleAccount(GoogleSignInAccount account) {
        UserAccount userAccount = new UserAccount();
        userAccount.setProviderUserId(account.getId());
        userAccount.setEmail(account.getEmail());
        userAccount.setFirstName(account.getGivenName());
        userAccount.setLastName(account.getFamilyName());
        userAccount.setProvider(LoginProvider.google);
        socialLogin(userAccount);
    }

    /**
     * Shows a non-cancelable, full-width dialog from the given layout that only its OK button
     * closes. For the combine layout, "%email" in the first message is replaced with the email.
     * Then, if an email is given and appears in the message, its first occurrence is bolded. For
     * example, "Link %email?" with a 5-character email becomes "Link " plus the email plus "?",
     * bold from 5 to 10.
     */
    private void showDialog(Context context, int resId, String email) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature must come before setContentView to take effect.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(resId);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView ok = dialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView msg = dialog.findViewById(R.id.msgContent1);
        if (resId == R.layout.social_combine_dialog) {
            String originalString = msg.getText().toString();
            String newString = originalString.replace("%email", email);
            msg.setText(newString);
        }
        if (email != null) {
            String source = msg.getText().toString();
            int start = source.indexOf(email);
            int length = email.length();
            if (start >= 0) {
                SpannableString spannableString = new SpannableString(msg.getText().toString());
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                msg.setText(spannableString);
            }
        }
        dialog.show();
    }

    /**
     * Asks the user to choose. The no button opens SocialSignUpActivity and closes the dialog; the
     * yes button only closes it. LoginNavigationTask stores the social account in LicenseSession
     * before showing this dialog.
     */
    final void showAlreadyDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.social_already_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView no = dialog.findViewById(R.id.noButton);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SocialSignUpActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        TextView yes = dialog.findViewById(R.id.yesButton);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    final void showAnotherAccountDialog(Context context) {
        showDialog(context, R.layout.social_another_dialog, null);
    }

    /**
     * The email is both substituted into the message and bolded there.
     */
    final void showCombineAccountDialog(Context context, String email) {
        showDialog(context, R.layout.social_combine_dialog, email);
    }

    /**
     * Mirrors loginWithAccount for a social identity. It resets the shared login fields on the
     * caller's thread, then a worker sends the email, the provider's ordinal as text and the
     * provider user id, in that order. Unlike the password login, it also takes the session
     * account id from the reply's Account field, which LoginNavigationTask later writes to
     * storage.
     */
    private void checkSocialAccount(UserAccount account) {
        otpKey = null;
        otpEnabled = false;
        loginFlag = null;
        loginMessage = "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient apiClient = new ApiClient(getApplicationContext());
                List<String> params = new ArrayList<>();
                params.add(account.getEmail());
                params.add(Integer.toString(account.getProvider().ordinal()));
                params.add(account.getProviderUserId());
                String receive = apiClient.requestApi(71, params);
                // The waiting thread goes on once loginFlag is set, so it is set only after the
                // session holds the OTP setting, the OTP and the devices that the login returned.
                Boolean flag = null;
                try {
                    JSONObject object = new JSONObject(receive);
                    // Each key is read only when present and not null, so a partial reply applies
                    // whatever it has.
                    if (!object.isNull("Flag")) {
                        flag = object.getBoolean("Flag");
                    }
                    if (!object.isNull("Message")) {
                        loginMessage = object.getString("Message");
                    }
                    // If EnableOtp is absent, otpEnabled keeps the false it was reset to before
                    // the thread started.
                    if (!object.isNull("EnableOtp")) {
                        otpEnabled = object.getBoolean("EnableOtp");
                        LicenseSession.saveTwoFactorEnabled(otpEnabled, LoginActivity.this, true);
                    }
                    // With OTP on, only the key is kept for the two-factor screen. The session
                    // data below is applied only when OTP is off.
                    if (otpEnabled) {
                        if (!object.isNull("OtpKey")) {
                            otpKey = object.getString("OtpKey");
                        }
                    }
                    else {
                        if (!object.isNull("TopicId")) {
                            // The old topic is unsubscribed before the new one is stored and
                            // subscribed, so a change of topic drops the old subscription.
                            if (!LicenseSession.getTopic().isEmpty()) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(LicenseSession.getTopic());
                            }
                            LicenseSession.setTopic(object.getString("TopicId"));
                            FirebaseMessaging.getInstance().subscribeToTopic(object.getString("TopicId"));
                        }
                        if (!object.isNull("OtpKey")) {
                            LicenseSession.saveOtpCode(object.getString("OtpKey"), LoginActivity.this);
                        }
                        if (!object.isNull("Account")) {
                            LicenseSession.setAccountId(object.getString("Account"));
                        }
                        if (!object.isNull("acode")) {
                            LicenseSession.saveActivationCode(object.getInt("acode"), LoginActivity.this, true);
                        }
                        if (!object.isNull("RegionId")) {
                            LicenseSession.saveRegionId(object.getInt("RegionId"), LoginActivity.this, true);
                        }
                        if (!object.isNull("Package")) {
                            PowerPanelUtils.applyPlan(object.getString("Package"), LoginActivity.this);
                        }
                        if (!object.isNull("DevicesInfor")) {
                            // Both device maps are cleared before refilling, so devices from an
                            // earlier login do not linger.
                            LicenseSession.getProductsByName().clear();
                            LicenseSession.getProductsById().clear();

                            JSONArray deviceInfors = new JSONArray(object.getString("DevicesInfor"));

                            for (int i = 0; i < deviceInfors.length(); i++) {
                                JSONObject deviceInfor = deviceInfors.getJSONObject(i);

                                // Only entries with DeviceType 0 that also have a name, serial and
                                // Id are kept; the rest are skipped without notice.
                                if (!deviceInfor.isNull("DeviceType") && deviceInfor.getInt("DeviceType") == 0) {
                                    if (!deviceInfor.isNull("DeviceName") && !deviceInfor.isNull("DeviceSN") && !deviceInfor.isNull("Id")) {
                                        UserProfile product = new UserProfile();
                                        // The device name goes in the email field, the serial in
                                        // the display name and the Id in the access level. The two
                                        // maps are keyed by serial and by Id.
                                        product.setEmail(deviceInfor.getString("DeviceName"));
                                        product.setDisplayName(deviceInfor.getString("DeviceSN"));
                                        product.setAccessLevel(deviceInfor.getInt("Id"));

                                        if (!deviceInfor.isNull("Model")) {
                                            product.setAddress(deviceInfor.getString("Model"));
                                        }

                                        if (!deviceInfor.isNull("is_shared")) {
                                            product.setSubscribed(deviceInfor.getBoolean("is_shared"));
                                        }

                                        LicenseSession.getProductsByName().put(product.getDisplayName(), product);
                                        LicenseSession.getProductsById().put(product.getAccessLevel(), product);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ignored) {

                }
                // A parse failure still publishes any Flag read before it. A reply that fails
                // before Flag leaves loginFlag null until the poller gives up.
                loginFlag = flag;
            }
        }).start();
    }

    /**
     * Uses Firebase's Apple provider with the email and name scopes. A result that FirebaseAuth
     * already holds as pending is consumed instead of starting a new sign-in. Both routes go to
     * handleAppleUser on success and restore the UI on failure.
     */
    private void signInWithApple() {
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        provider.setScopes(new ArrayList<String>() {
            {
                add("email");
                add("name");
            }
        });
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Task<AuthResult> pending = firebaseAuth.getPendingAuthResult();

        if (pending != null) {
            pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                       @Override
                       public void onSuccess(AuthResult authResult) {
                           handleAppleUser(authResult);
                       }
                   })
                   .addOnFailureListener(new OnFailureListener() {
                       @Override
                       public void onFailure(Exception e) {
                           progressBar.setVisibility(View.INVISIBLE);
                           setButtonsEnabled(true);
                       }
                   });
        }
        else {
            System.out.println("pending: null");
            firebaseAuth.startActivityForSignInWithProvider(this, provider.build()).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    handleAppleUser(authResult);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    setButtonsEnabled(true);
                }
            });
        }
    }

    /**
     * Polls every 500 ms until both needsUpdate and loginFlag are set or 20 tries pass, then picks
     * one outcome. The update dialog wins if an update is needed. Success needs needsUpdate false
     * and loginFlag true. Every other case, a timeout included, shows a failure alert.
     */
    private void handleLoginResult() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait up to ten seconds for the version check and the login request.
                int counter = 0;
                while (counter < 20 && (loginFlag == null || needsUpdate == null)) {
                    counter++;
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        e.getStackTrace();
                    }
                }
                // An update takes priority even when the login itself succeeded.
                if (needsUpdate != null && needsUpdate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PowerPanelUtils.showUpdateDialog(LoginActivity.this);
                        }
                    });
                }
                else if (needsUpdate != null && !needsUpdate && loginFlag != null && loginFlag) {
                    Intent intent;
                    // Without OTP, the typed account and password go into the session, and the
                    // account and current topic are written to the encrypted preferences. A
                    // failure to open that store is swallowed, and the main tabs still open.
                    if (!otpEnabled) {
                        LicenseSession.setAccountId(accountInput.getText().toString());
                        LicenseSession.setPassword(passwordInput.getText().toString());
                        try {
                            SharedPreferences sharedPref = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), LoginActivity.this, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("account.store", accountInput.getText().toString());
                            editor.putString("topic.store", LicenseSession.getTopic());
                            editor.apply();
                        }
                        catch (Exception e) {
                            e.getStackTrace();
                        }
                        intent = new Intent();
                        intent.setClass(getApplicationContext(), MainTabActivity.class);
                    }
                    else {
                        // With OTP, nothing is saved here. The two-factor screen gets the login
                        // action's ordinal, the OTP key and the typed credentials.
                        intent = new Intent();
                        intent.putExtra("type", AccountAction.login.ordinal());
                        intent.putExtra("otp", otpKey);
                        intent.putExtra("account", accountInput.getText().toString());
                        intent.putExtra("password", passwordInput.getText().toString());
                        intent.setClass(getApplicationContext(), TwoFactorActivity.class);
                    }
                    startActivity(intent);
                }
                else {
                    int messageId = R.string.login_fail_alert;
                    // A message containing this English lock notice selects the lock alert instead
                    // of the generic failure text.
                    if (!loginMessage.isEmpty() && loginMessage.contains("Your account has been locked")) {
                        messageId = R.string.login_lock_alert;
                    }
                    PowerPanelUtils.showAlert(LoginActivity.this, LoginActivity.this, getResources().getString(messageId), foreground);
                }
                // Runs after every outcome, restoring the UI even once navigation has started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        setButtonsEnabled(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Same order as the password login: both resets happen on the calling thread before
     * LoginNavigationTask begins polling.
     */
    private void socialLogin(UserAccount account) {
        checkVersion();
        checkSocialAccount(account);
        new Thread(new LoginNavigationTask(this, account)).start();
    }

    /**
     * Resets needsUpdate, then a worker fetches the version reply and sets needsUpdate from
     * TrialState.isAfter on msg.version. A usable reply also records that value and the current
     * time in TrialState and in the encrypted preferences under version.store and
     * check.time.store. A reply that fails to parse, or lacks result true or msg.version, ends
     * with needsUpdate false, so it does not block login.
     */
    private void checkVersion() {
        needsUpdate = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient apiClient = new ApiClient(getApplicationContext());
                String receive = apiClient.requestApi(10, new ArrayList<>());
                boolean isLatest = false;
                try {
                    JSONObject object = new JSONObject(receive);
                    if (!object.isNull("result") && object.getBoolean("result")) {
                        if (!object.isNull("msg")) {
                            JSONObject msgObject = object.getJSONObject("msg");
                            if (!msgObject.isNull("version")) {
                                String trialDate = msgObject.getString("version");
                                isLatest = TrialState.isAfter(trialDate);
                                long now = new Date().getTime();
                                TrialState.setServerTime(now);
                                TrialState.setTrialExpiry(trialDate);
                                try {
                                    SharedPreferences sharedPref = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), LoginActivity.this, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("version.store", trialDate);
                                    editor.putLong("check.time.store", now);
                                    editor.apply();
                                }
                                catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                    }
                }
                catch (Exception ignored) {

                }
                needsUpdate = isLatest;
            }
        }).start();
    }

    /**
     * Asks the Graph API's me request for id, first_name, last_name and email.
     * JSONObject.getString throws when a field is missing, so a profile without an email, for
     * instance, ends the attempt with the UI restored. Only a complete profile reaches
     * socialLogin.
     */
    private void handleFacebookToken(AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                UserAccount account = new UserAccount();
                boolean valid = false;
                JSONObject result = response.getJSONObject();

                if (result != null) {
                    try {
                        String id = result.getString("id");
                        String firstName = result.getString("first_name");
                        String lastName = result.getString("last_name");
                        String email = result.getString("email");
                        account.setProviderUserId(id);
                        account.setEmail(email);
                        account.setFirstName(firstName);
                        account.setLastName(lastName);
                        account.setProvider(LoginProvider.facebook);
                        valid = true;
                    } catch (JSONException e) {
                        e.getStackTrace();
                    }
                }
                if (valid) {
                    socialLogin(account);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    setButtonsEnabled(true);
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * A Google account that is already signed in is reused directly. Otherwise the sign-in screen
     * opens with request code 4566, which onActivityResult watches for.
     */
    private void startGoogleSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            progressBar.setVisibility(View.VISIBLE);
            setButtonsEnabled(false);
            handleGoogleAccount(account);
        }
        else {
            startActivityForResult(googleSignInClient.getSignInIntent(), 4566);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, and any exception just
     * restores the UI.
     */
    private void handleGoogleResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            handleGoogleAccount(account);
        }
        catch (Exception exception) {
            progressBar.setVisibility(View.INVISIBLE);
            setButtonsEnabled(true);
        }
    }

    /**
     * Covers sign-up, login, forgot-password and the three social buttons. The resend link, the
     * inputs and the clear buttons are left as they are.
     */
    final void setButtonsEnabled(boolean enabled) {
        signUpButton.setEnabled(enabled);
        loginButton.setEnabled(enabled);
        forgetLink.setEnabled(enabled);
        appleButton.setEnabled(enabled);
        googleButton.setEnabled(enabled);
        facebookButton.setEnabled(enabled);
    }

    /**
     * Sends the typed account and password and applies the reply to the session as
     * checkSocialAccount does, except that the reply's Account field is not read here. The shared
     * fields are reset before the worker starts, and the worker reads the text fields itself.
     */
    private void loginWithAccount() {
        otpKey = null;
        otpEnabled = false;
        loginFlag = null;
        loginMessage = "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient apiClient = new ApiClient(getApplicationContext());
                List<String> params = new ArrayList<>();
                params.add(accountInput.getText().toString());
                params.add(passwordInput.getText().toString());
                String receive = apiClient.requestApi(2, params);
                // The waiting thread goes on once loginFlag is set, so it is set only after the
                // session holds the OTP setting, the OTP and the devices that the login returned.
                Boolean flag = null;
                try {
                    JSONObject object = new JSONObject(receive);
                    // A reply that is not JSON leaves loginFlag null, so handleLoginResult waits
                    // its full ten seconds before showing the failure alert.
                    if (!object.isNull("Flag")) {
                        flag = object.getBoolean("Flag");
                    }
                    if (!object.isNull("Message")) {
                        loginMessage = object.getString("Message");
                    }
                    if (!object.isNull("EnableOtp")) {
                        otpEnabled = object.getBoolean("EnableOtp");
                        LicenseSession.saveTwoFactorEnabled(otpEnabled, LoginActivity.this, true);
                    }
                    if (otpEnabled) {
                        if (!object.isNull("OtpKey")) {
                            otpKey = object.getString("OtpKey");
                        }
                    }
                    else {
                        if (!object.isNull("TopicId")) {
                            if (!LicenseSession.getTopic().isEmpty()) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(LicenseSession.getTopic());
                            }
                            LicenseSession.setTopic(object.getString("TopicId"));
                            FirebaseMessaging.getInstance().subscribeToTopic(object.getString("TopicId"));
                        }
                        // With OTP off, an OtpKey in the reply is saved as the session's OTP code
                        // rather than passed to a screen.
                        if (!object.isNull("OtpKey")) {
                            LicenseSession.saveOtpCode(object.getString("OtpKey"), LoginActivity.this);
                        }
                        if (!object.isNull("acode")) {
                            LicenseSession.saveActivationCode(object.getInt("acode"), LoginActivity.this, true);
                        }
                        if (!object.isNull("RegionId")) {
                            LicenseSession.saveRegionId(object.getInt("RegionId"), LoginActivity.this, true);
                        }
                        if (!object.isNull("Package")) {
                            PowerPanelUtils.applyPlan(object.getString("Package"), LoginActivity.this);
                        }
                        if (!object.isNull("DevicesInfor")) {
                            LicenseSession.getProductsByName().clear();
                            LicenseSession.getProductsById().clear();

                            JSONArray deviceInfors = new JSONArray(object.getString("DevicesInfor"));

                            for (int i = 0; i < deviceInfors.length(); i++) {
                                JSONObject deviceInfor = deviceInfors.getJSONObject(i);

                                if (!deviceInfor.isNull("DeviceType") && deviceInfor.getInt("DeviceType") == 0) {
                                    if (!deviceInfor.isNull("DeviceName") && !deviceInfor.isNull("DeviceSN") && !deviceInfor.isNull("Id")) {
                                        UserProfile product = new UserProfile();
                                        product.setEmail(deviceInfor.getString("DeviceName"));
                                        product.setDisplayName(deviceInfor.getString("DeviceSN"));
                                        product.setAccessLevel(deviceInfor.getInt("Id"));

                                        if (!deviceInfor.isNull("Model")) {
                                            product.setAddress(deviceInfor.getString("Model"));
                                        }

                                        if (!deviceInfor.isNull("is_shared")) {
                                            product.setSubscribed(deviceInfor.getBoolean("is_shared"));
                                        }

                                        LicenseSession.getProductsByName().put(product.getDisplayName(), product);
                                        LicenseSession.getProductsById().put(product.getAccessLevel(), product);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ignored) {

                }
                loginFlag = flag;
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook CallbackManager sees every result first; the Google result is then picked
        // out by request code 4566.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4566) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleResult(task);
        }
    }
}
