/*
 * Lets the user link or unlink one social sign-in account (Apple, Google or Facebook) through
 * three switches. A user toggle passes each switch listener's tag check and goes to
 * onPlatformSwitchChanged and a confirm dialog. From there it either signs in with the provider,
 * builds a UserAccount and passes it to SaveAccountTask on a worker thread, or calls
 * cancelPlatformLink, which sends API request 75 on its own thread. Switch changes made in code
 * set a tag first, so the listener clears it and skips the flow once. While a request runs the
 * progress bar is visible and setSwitchesEnabled(true) locks the switches; the completion paths
 * hide the bar and call setSwitchesEnabled(false). Switch states follow
 * LicenseSession.getUserAccounts, which onCreate refreshes through API request 74.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.LoginProvider;
import com.selletra.powerpanellibrary.model.UserAccount;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAccountActivity extends AppCompatActivity {

    /**
     * Built in onCreate; starts Google sign-in when no account is signed in, and signs out after a
     * Google unlink.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Receives every activity result in onActivityResult so the callback registered in
     * initFacebookLogin can fire.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * Package-visible because ShowCombineFailRunnable and HideProgressRunnable use them. Code that
     * changes their checked state sets a non-null tag first, and only when the state will actually
     * change, since the listener is what clears it.
     */
    SwitchCompat appleSwitch, googleSwitch, facebookSwitch;
    /**
     * Shown while a link or unlink request runs; hidden by the failure handlers, the unlink thread
     * and HideProgressRunnable.
     */
    ProgressBar progressBar;
    private Toolbar toolbar;
    private LinearLayout socialAccountLayout;
    private BroadcastReceiver accountReceiver;
    /**
     * powerPanelSelected holds the choice in the select dialog. resumed is true from onCreate or
     * onResume until onStop and is passed to showAlert.
     */
    private boolean powerPanelSelected = true, resumed = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Starts Firebase's Apple OAuth flow, asking for email and name. Both a pending result and a
     * new flow end in handleAppleUser on success, or in turning the Apple switch off on failure.
     */
    private void signInWithApple( ) {

        OAuthProvider.Builder provider;

        provider = OAuthProvider.newBuilder("apple.com");

        ArrayList<String> scopes =
            new ArrayList<String>() {
                {
                    add("email");
                    add("name");
                }
            };

        provider.setScopes(scopes);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        Task<AuthResult> pending = mAuth.getPendingAuthResult();
        Task<AuthResult> authResultTask = null;

        // A non-null pending result is an Apple sign-in already in progress, so the listeners
        // attach to it instead of starting a second flow.
        if (pending != null) {

            authResultTask =
                    pending
                        .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    handleAppleUser(authResult);
                                }
                            });
            authResultTask.addOnFailureListener(
            new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Failure undoes the locked state: the spinner is hidden, the switches are
                    // unlocked and the Apple switch is turned off, tagged first only when checked
                    // so the listener skips that change.
                    progressBar.setVisibility(View.INVISIBLE);
                    setSwitchesEnabled(false);
                    if (appleSwitch.isChecked()) appleSwitch.setTag("");
                    appleSwitch.setChecked(false);
                }
            });

        }
        else {
            System.out.println("pending: null");
            authResultTask =
                    mAuth
                        .startActivityForSignInWithProvider(this, provider.build())
                        .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    // Sign-in successful!
                                    handleAppleUser(authResult);
                                }
                            })
                        .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    setSwitchesEnabled(false);
                                    if (appleSwitch.isChecked()) appleSwitch.setTag("");
                                    appleSwitch.setChecked(false);

                                }
                            });
        }

    }

    /**
     * Unlinks the provider's account on a new thread. It finds the account id and sends it to API
     * request 75. When the reply's Flag is true, it drops the provider's accounts from the session
     * list, clears the stored link if it belongs to this provider, and signs out of Google or
     * Facebook. Otherwise the switch is flipped back on and a failure alert is shown.
     */
    private void cancelPlatformLink(final CompoundButton toggle , final LoginProvider provider){

        new Thread(new Runnable() {
            @Override
            public void run() {

                Integer platformAccountId = null;
                boolean flag = false;
                //loop platform user id from user accounts list
                for(UserAccount userAccount: LicenseSession.getUserAccounts()){

                    if(userAccount.getProvider() != null){

                        if (userAccount.getProvider() == provider){
                            // There is no break, so if several accounts share the provider, the id
                            // of the last one is sent.
                            platformAccountId = userAccount.getId();
                        }

                    }
                }

                // call api 75
                if (platformAccountId != null){

                    ApiClient apiClient = new ApiClient(getApplicationContext());

                    List<String> emailList = new ArrayList<>();

                    emailList.add(Integer.toString(platformAccountId.intValue()));

                    String doc = apiClient.requestApi(75, emailList);

                    try {

                        JSONObject json = new JSONObject(doc);

                        // A missing Flag or a parse error counts as failure.
                        if(!json.isNull("Flag")) flag = json.getBoolean("Flag");


                    } catch(Exception e) {

                    }

                }

                // Posted before the branch so the spinner is hidden and the switches unlocked
                // whatever the result.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        setSwitchesEnabled(false);
                        progressBar.setVisibility(View.INVISIBLE);

                    }

                });

                if(flag) {

                    //remove from userAccount list
                    for(UserAccount userAccount: new ArrayList<>(LicenseSession.getUserAccounts())){
                      if(userAccount.getProvider() != null){
                        if (userAccount.getProvider() == provider){
                            LicenseSession.getUserAccounts().remove(userAccount);
                        }
                      }
                    }
                    //remove from preference
                    try {

                        SharedPreferences sharedPref = null;

                        // Same store name and schemes as SaveAccountTask, which wrote these three
                        // keys; any failure opening or editing it is caught and the sign-out below
                        // still runs.
                        sharedPref = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                        int platformStore = sharedPref.getInt("platform.store", -1);

                        // A missing platform.store reads as -1, which matches no ordinal, so
                        // nothing is removed; a stored link for another provider is also kept.
                        if (platformStore == provider.ordinal() ){

                            SharedPreferences.Editor editor = sharedPref.edit();

                            editor.remove("pid.store");

                            editor.remove("email.store");

                            editor.remove("platform.store");

                            editor.apply();

                        }

                    }
                    catch ( Exception  e ){

                        e.getStackTrace();

                    }
                    //signout platform user
                    switch(provider) {
                        case google:
                            googleSignInClient.signOut();
                            break;
                        case facebook:
                            LoginManager.getInstance().logOut();
                            break;
                        // No sign-out step is taken for Apple.
                        case apple:
                            break;
                    }

                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The tag goes on unconditionally because the flip always changes the
                            // state, and the listener then clears it instead of asking to link
                            // again. The user had turned the switch off, so the flip turns it back
                            // on.
                            toggle.setTag("");
                            toggle.setChecked(!toggle.isChecked());
                        }
                    });
                    // The alert gets the current resumed value along with the message.
                    String msg = getResources().getString(R.string.social_cancel_fail);
                    PowerPanelUtils.showAlert(SocialAccountActivity.this, SocialAccountActivity.this, msg, resumed);
                }

            }

        }).start();

    }

    /**
     * Receives only user-made switch changes. Turning a switch on links only when both other
     * switches are off; otherwise the switch is turned back off and the limit dialog is shown.
     * Turning a switch off asks to unlink.
     */
    private void onPlatformSwitchChanged(final CompoundButton platformSwitch, final LoginProvider platform, boolean isChecked) {

        if (isChecked) {

            // only one social account can be linked at a time,
            // so another linked platform has to be removed first

            boolean platform1IsOn = false;
            boolean platform2IsOn = false;

            // Each case picks the two switches other than the one for platform; for google they
            // are apple and facebook.
            switch (platform) {
                case apple:
                    platform1IsOn = googleSwitch.isChecked();
                    platform2IsOn = facebookSwitch.isChecked();
                    break;
                case google:
                    platform1IsOn = appleSwitch.isChecked();
                    platform2IsOn = facebookSwitch.isChecked();
                    break;
                case facebook:
                    platform1IsOn = googleSwitch.isChecked();
                    platform2IsOn = appleSwitch.isChecked();
                    break;
                // Any other provider leaves both flags false and goes straight to the confirm
                // dialog.
                default:
                    break;
            }

            if (platform1IsOn || platform2IsOn) {
                // The switch has just turned on, so the tag is set, and setChecked(false) fires
                // the listener, which clears it.
                if (platformSwitch.isChecked()) platformSwitch.setTag("");
                platformSwitch.setChecked(false);
                showLimitDialog();
            }
            else {
                confirmCombinePlatform(platformSwitch, platform);
            }

        } else {
            confirmCancelPlatform(platformSwitch, platform);

        }

    }

    /**
     * Called from the confirm dialog after the spinner is shown and the switches are locked; each
     * branch ends either in saveLinkedAccount or in a handler that undoes that state.
     */
    private void combinePlatform( LoginProvider platform ) {

        switch (platform) {

            case apple:

                signInWithApple( );
            break;

            case google:

                signInWithGoogle( );
                break;
            case facebook:

                AccessToken token = AccessToken.getCurrentAccessToken();

                // An unexpired current token skips the login screen and fetches the profile
                // directly. Otherwise the login result comes back through onActivityResult to the
                // callback set in initFacebookLogin.
                boolean isLoggedIn = token != null && !token.isExpired();

                if (isLoggedIn) {
                    fetchFacebookProfile(token);
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                }

                break;

        }

    }

    /**
     * Runs once from onCreate, before any switch can be toggled, so the login callback exists by
     * the time combinePlatform starts a Facebook login. Cancel and error reset the spinner, the
     * switch lock and the Facebook switch the same way as the other failure paths.
     */
    private void initFacebookLogin( ) {

        FacebookSdk.sdkInitialize(getApplicationContext());

        AppEventsLogger.activateApp(this);

        facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onCancel() {

                System.out.println("onCancel");

                progressBar.setVisibility(View.INVISIBLE);

                setSwitchesEnabled(false);

                if (facebookSwitch.isChecked()) facebookSwitch.setTag("");

                facebookSwitch.setChecked(false);

            }

            @Override
            public void onError(FacebookException e) {

                System.out.println("onError");

                progressBar.setVisibility(View.INVISIBLE);

                setSwitchesEnabled(false);

                if (facebookSwitch.isChecked()) facebookSwitch.setTag("");

                facebookSwitch.setChecked(false);

            }

            @Override
            public void onSuccess(LoginResult loginResult) {

                fetchFacebookProfile(loginResult.getAccessToken());

            }

        });

    }

    /**
     * Fetches the user's id, names and email with an asynchronous Graph "me" request. The callback
     * reads response.getJSONObject() rather than its object argument and needs all four fields.
     * If, say, the email permission was declined, getString("email") throws, flag stays false, and
     * the Facebook switch is turned off instead of linking.
     */
    private void fetchFacebookProfile(AccessToken currentAccessToken) {

        GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {

                boolean flag = false;

                UserAccount linkedAccount = new UserAccount();

                JSONObject me = response.getJSONObject();

                if(me != null) {

                    try {

                        String id = me.getString("id");

                        String first_name = me.getString("first_name");

                        String last_name = me.getString("last_name");

                        String mail = me.getString("email");

                        linkedAccount.setProviderUserId(id);

                        linkedAccount.setEmail(mail);

                        linkedAccount.setFirstName(first_name);

                        linkedAccount.setLastName(last_name);

                        linkedAccount.setProvider(LoginProvider.facebook);

                        flag = true;

                    } catch( JSONException e) {

                        e.getStackTrace();

                    }

                }

                if(flag) {

                    saveLinkedAccount(linkedAccount);

                } else {

                    progressBar.setVisibility(View.INVISIBLE);

                    setSwitchesEnabled(false);

                    if (facebookSwitch.isChecked()) facebookSwitch.setTag("");

                    facebookSwitch.setChecked(false);

                }

            }

        });

        Bundle parameters = new Bundle();

        // Limits the reply to the four fields the callback reads with getString.
        parameters.putString("fields", "id,first_name,last_name,email");

        request.setParameters(parameters);

        request.executeAsync();

    }

    /**
     * Refreshes the session's account list from API request 74 on a new thread, then re-syncs the
     * switches on the UI thread when parseAccounts returns true; on false the switches keep the
     * state set earlier in onCreate.
     */
    private void checkLinkedAccounts( final Context context ) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                boolean flag = false;

                ApiClient apiClient = new ApiClient(context);

                List<String> params = new ArrayList<>();

                String doc = apiClient.requestApi(74, params);

                flag = PowerPanelUtils.parseAccounts(doc);


                if(flag) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSwitchStates();

                        }
                    });


                }

            }

        }).start();

    }

    /**
     * Reuses a Google account already signed in on the device; otherwise it opens the sign-in
     * screen, whose result arrives in onActivityResult with request code 4566.
     */
    private void signInWithGoogle( ) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // has signed
        if (account != null) {
            progressBar.setVisibility(View.VISIBLE);
            setSwitchesEnabled(true);
            handleGoogleAccount(account);
        }
        else {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 4566);

        }

    }

    /**
     * getResult(ApiException.class) throws when sign-in failed or was cancelled; any exception
     * turns the Google switch off and unlocks the screen.
     */
    private void handleGoogleSignInResult( Task<GoogleSignInAccount> completedTask) {


        try {

            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            handleGoogleAccount(account);

        } catch (Exception e) {

            progressBar.setVisibility(View.INVISIBLE);

            setSwitchesEnabled(false);

            if (googleSwitch.isChecked()) googleSwitch.setTag("");

            googleSwitch.setChecked(false);

        }


    }

    // passing true locks the switches while a request is running
    final void setSwitchesEnabled(boolean enabled) {

        // Each switch gets the inverse of the argument, so setSwitchesEnabled(false) is the call
        // that re-enables them.
        appleSwitch.setEnabled(!enabled);

        googleSwitch.setEnabled(!enabled);

        facebookSwitch.setEnabled(!enabled);

    }

    /**
     * Builds the account from the first "apple.com" entry in the Firebase user's provider data.
     * The loop stops at that entry even when it has no email. A missing email, or a user without
     * an Apple entry, turns the Apple switch off instead of linking.
     */
    private void handleAppleUser( AuthResult user ) {

        boolean flag =false;
        UserAccount linkedAccount = new UserAccount();

        List<? extends UserInfo> providers = user.getUser().getProviderData();

        for(UserInfo provider: providers) {

            if (provider.getProviderId().equals("apple.com")) {

                if (provider.getEmail() != null) {

                    linkedAccount.setProviderUserId(provider.getUid());
                    linkedAccount.setEmail(provider.getEmail());
                    linkedAccount.setProvider(LoginProvider.apple);

                    String userNameString = "";
                    // A null or empty display name leaves both names unset; only the provider user
                    // id, email and provider are required to link.
                    if (provider.getDisplayName() != null && !provider.getDisplayName().isEmpty()) {

                        userNameString = provider.getDisplayName();
                        // The display name is split on spaces. "Ann Lee" gives firstName "Ann"
                        // and lastName "Lee". "Ann" alone leaves lastName unset. "Ann Marie Lee"
                        // stores only "Ann" and "Marie".
                        String[] names = userNameString.split(" ");
                        linkedAccount.setFirstName(names[0]);
                        if (names.length > 1) {
                            linkedAccount.setLastName(names[1]);
                        }
                    }
                    flag = true;
                }

                break;
            }
        }
        if(flag) {
            saveLinkedAccount(linkedAccount);
        } else {
            progressBar.setVisibility(View.INVISIBLE);

            setSwitchesEnabled(false);

            if (appleSwitch.isChecked()) appleSwitch.setTag("");
            appleSwitch.setChecked(false);
        }

    }

    /**
     * Copies the Google profile into a UserAccount and always passes it on; no field is checked
     * here.
     */
    private void handleGoogleAccount( GoogleSignInAccount account ) {

        UserAccount linkedAccount = new UserAccount();

        linkedAccount.setProviderUserId(account.getId());
        linkedAccount.setEmail(account.getEmail());
        linkedAccount.setFirstName(account.getGivenName());
        linkedAccount.setLastName(account.getFamilyName());
        linkedAccount.setProvider(LoginProvider.google);

        saveLinkedAccount(linkedAccount);

    }

    /**
     * Asks API request 76 whether the link for this email is confirmed. On a true Flag the
     * session's account id override becomes this email. Otherwise the thread sleeps 2 seconds and
     * calls itself, which starts a new thread, so checks repeat until the reply's Flag is true.
     */
    private void pollLinkStatus(final String linkedAccountEmail) {

        new Thread(new Runnable() {
          @Override
          public void run() {

            String doc = null;

            boolean flag = false;

            ApiClient apiClient = new ApiClient(getApplicationContext());

            List<String> emailList = new ArrayList<>();

            emailList.add(linkedAccountEmail);

            doc = apiClient.requestApi(76, emailList);

            try {

              JSONObject json = new JSONObject(doc);

              if(!json.isNull("Flag")) flag = json.getBoolean("Flag");

            } catch(Exception e) {

            }

            if(flag) {

              LicenseSession.setAccountIdOverride(linkedAccountEmail);

            } else {

              try {

                // An interrupted sleep is caught below and ends the polling without another
                // request.
                Thread.sleep(2000);

                pollLinkStatus(linkedAccountEmail);

              } catch(Exception e) {

                e.getStackTrace();
              }

            }

          }

        }).start();

    }

    /**
     * The resource id chosen here is also what showConfirmDialog's confirm button compares to
     * decide between unlink and link.
     */
    private void confirmCancelPlatform(CompoundButton toggle, LoginProvider provider) {
        int resId = R.string.social_cancel_msg;
        showConfirmDialog(toggle,resId , provider);
    }

    /**
     * Reached only when the other two switches are off.
     */
    private void confirmCombinePlatform(CompoundButton toggle, LoginProvider provider) {
        int resId = R.string.social_combine_msg;
        showConfirmDialog(toggle,resId , provider);

    }

    /**
     * Shows a non-cancelable confirmation with the platform name in bold. The user's toggle has
     * already changed the switch, so cancel flips it back. Confirm locks the screen and starts the
     * unlink or link chosen by msgTxt.
     */
    private void showConfirmDialog(final CompoundButton button, final int msgTxt, final LoginProvider provider){

        //create the custom-dialog
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //disable outside touch and back button
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.social_account_confirm_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView cancelButton = dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping always changes the state, so the tag is set unconditionally, and the
                // listener clears it without re-entering onPlatformSwitchChanged.
                button.setTag("");
                button.setChecked(!button.isChecked());
                dialog.dismiss();
            }
        });

        TextView confirmButton = dialog.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog closes before the spinner shows; from here the request's handlers
                // restore the switch state.
                dialog.dismiss();
                setSwitchesEnabled(true);
                progressBar.setVisibility(View.VISIBLE);
                if(msgTxt == R.string.social_cancel_msg  ) cancelPlatformLink(button, provider);
                else if(msgTxt == R.string.social_combine_msg  ) combinePlatform(provider);


            }
        });

        String platFromString = "";
        switch(provider) {
            case google:
                platFromString = "Google";
                break;
            case facebook:
                platFromString = "Facebook";
                break;
            case apple:
                platFromString = "Apple";
                break;
        }

        TextView msgContent = dialog.findViewById(R.id.msgContent);
        String msg = getResources().getString(msgTxt) ;
        // Every "%platform" in the message becomes the provider's display name, such as "Google"
        // for LoginProvider.google.
        msg = msg.replace("%platform", platFromString);
        msgContent.setText(msg);
        //bold platform text
        int index = msgContent.getText().toString().indexOf(platFromString);
        int len = platFromString.length();
        if(index >= 0) {
            SpannableString spanNew = new SpannableString(msgContent.getText().toString() );
            spanNew.setSpan(new StyleSpan(Typeface.BOLD), index, index + len,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msgContent.setText(spanNew);
        }


        dialog.show();

    }

    /**
     * Shown by onPlatformSwitchChanged when another switch is already on. The OK listener is empty
     * because the alert's button closes it, and a touch outside does not.
     */
    private void showLimitDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.TwoFactorAlertDialog);
        alert.setMessage(getResources().getString(R.string.social_limit_msg)).setTitle(getResources().getString(R.string.alert_alert));
        alert.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

          }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Shown by ShowSelectDialogRunnable after a link succeeds and the effective account id differs
     * from the linked email. It lists both ids and lets the user pick one. Confirming with the
     * social account picked starts pollLinkStatus for that email, while confirming the power panel
     * id or cancelling just closes the dialog.
     */
    final void showSelectDialog( final String linkedAccountEmail) {

        //create the custom-dialog
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //disable outside touch and back button
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.social_account_select_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView cancelButton = dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView confirmButton = dialog.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // powerPanelSelected is an activity field written by the two option listeners
                // below.
                if (!powerPanelSelected) {
                    pollLinkStatus(linkedAccountEmail);
                }
                dialog.dismiss();

            }
        });

        // power panel id
        ((TextView) dialog.findViewById(R.id.powerPanelEmail)).setText(LicenseSession.getEffectiveAccountId());
        // linked email
        ((TextView) dialog.findViewById(R.id.socialAccountEmail)).setText(linkedAccountEmail);

        final RelativeLayout powerPanelBorder = dialog.findViewById(R.id.powerPanelBorder);
        // The dialog opens with the power panel option marked: a blue border and tint on it, a
        // grey border and white fill on the other. The choice starts there too.
        powerPanelSelected = true;
        PowerPanelUtils.applyRoundedBackground(powerPanelBorder, Color.parseColor("#218bfe"), 0, 10.0f, this);

        final LinearLayout powerPanelSelect = dialog.findViewById(R.id.powerPanelSelect);
        PowerPanelUtils.applyRoundedBackground(powerPanelSelect, Color.parseColor("#e9effd"), 0, 10.0f, this);

        final RelativeLayout socialAccountBorder = dialog.findViewById(R.id.socialAccountBorder);
        PowerPanelUtils.applyRoundedBackground(socialAccountBorder, Color.parseColor("#cccccc"), 0, 10.0f, this);

        final LinearLayout socialAccountSelect = dialog.findViewById(R.id.socialAccountSelect);
        PowerPanelUtils.applyRoundedBackground(socialAccountSelect, Color.parseColor("#ffffff"), 0, 10.0f, this);

        final ImageView powerPanelRadio = dialog.findViewById(R.id.powerPanelRadio);
        final ImageView socialAccountRadio = dialog.findViewById(R.id.socialAccountRadio);

        powerPanelSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A tap on the option already chosen changes nothing; otherwise the borders, fills
                // and radio icons of the two options swap and the choice is recorded.
                if (!powerPanelSelected) {
                    powerPanelSelected = true;
                    PowerPanelUtils.applyRoundedBackground(powerPanelBorder, Color.parseColor("#218bfe"), 0, 10.0f, getApplicationContext());
                    PowerPanelUtils.applyRoundedBackground(powerPanelSelect, Color.parseColor("#e9effd"), 0, 10.0f, getApplicationContext());
                    PowerPanelUtils.applyRoundedBackground(socialAccountBorder, Color.parseColor("#cccccc"), 0, 10.0f, getApplicationContext());
                    PowerPanelUtils.applyRoundedBackground(socialAccountSelect, Color.parseColor("#ffffff"), 0, 10.0f, getApplicationContext());
                    socialAccountRadio.setImageResource(R.drawable.btn_radio);
                    powerPanelRadio.setImageResource(R.drawable.btn_radio_active_blue);

                }
            }

        });

        socialAccountSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Mirror of the listener above, moving the choice to the social account.
                if (powerPanelSelected) {
                    powerPanelSelected = false;
                    PowerPanelUtils.applyRoundedBackground(socialAccountBorder, Color.parseColor("#218bfe"), 0, 10.0f, getApplicationContext());
                    PowerPanelUtils.applyRoundedBackground(socialAccountSelect, Color.parseColor("#e9effd"), 0, 10.0f, getApplicationContext());
                    PowerPanelUtils.applyRoundedBackground(powerPanelBorder, Color.parseColor("#cccccc"), 0, 10.0f, getApplicationContext());
                    PowerPanelUtils.applyRoundedBackground(powerPanelSelect, Color.parseColor("#ffffff"), 0, 10.0f, getApplicationContext());
                    powerPanelRadio.setImageResource(R.drawable.btn_radio);
                    socialAccountRadio.setImageResource(R.drawable.btn_radio_active_blue);

                }
            }
        });

        dialog.show();

    }

    /**
     * Each call starts a new thread for SaveAccountTask, whose result handling posts back to the
     * UI thread through runOnUiThread.
     */
    private void saveLinkedAccount( UserAccount linkedAccount ) {

        new Thread(new SaveAccountTask(SocialAccountActivity.this, linkedAccount)).start();

    }

    /**
     * Turns on the switch of each provider found in the session's account list and skips accounts
     * with no provider. It never turns one off, so a switch whose account left the list stays on
     * until changed elsewhere.
     */
    private void updateSwitchStates( ) {

        for (UserAccount userAccount: LicenseSession.getUserAccounts()) {

            if(userAccount.getProvider() != null) {

              switch(userAccount.getProvider()) {

                case apple:

                  // The tag is set only when the switch is off, since setChecked(true) on a switch
                  // already on fires no change and a leftover tag would swallow the user's next
                  // toggle.
                  if (!appleSwitch.isChecked()) appleSwitch.setTag("");

                  appleSwitch.setChecked(true);

                  break;

                case google:

                  if (!googleSwitch.isChecked()) googleSwitch.setTag("");

                  googleSwitch.setChecked(true);

                  break;

                case facebook:

                  if (!facebookSwitch.isChecked()) facebookSwitch.setTag("");

                  facebookSwitch.setChecked(true);

                  break;

              }

            }

        }

    }

  /**
   * Every result goes to the Facebook callback manager first, which is how LoginManager's login
   * result reaches the callback from initFacebookLogin; code 4566 is the Google sign-in started in
   * signInWithGoogle.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 4566:

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            handleGoogleSignInResult(task);

            break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_social_account);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.social_account_combine));
        setSupportActionBar(toolbar);
        //Back Button
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);


        socialAccountLayout = findViewById(R.id.socialAccountLayout);
        socialAccountLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) socialAccountLayout.getBackground().mutate()).setColor(Color.WHITE);

        appleSwitch = findViewById(R.id.appleSwitch);
        appleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //a set tag marks a change made in code, so it is skipped once
                if (buttonView.getTag() != null) {
                    buttonView.setTag(null);
                }
                else {
                    // isChecked is the new state: true asks to link this provider, false to unlink
                    // it.
                    onPlatformSwitchChanged(buttonView, LoginProvider.apple, isChecked);
                }

            }
        });

        googleSwitch = findViewById(R.id.googleSwitch);

        googleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //a set tag marks a change made in code, so it is skipped once
                if (buttonView.getTag() != null) {
                    buttonView.setTag(null);
                }
                else {
                    onPlatformSwitchChanged(buttonView, LoginProvider.google, isChecked);
                }

            }

        });

        facebookSwitch = findViewById(R.id.facebookSwitch);

        facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //a set tag marks a change made in code, so it is skipped once
                if (buttonView.getTag() != null) {
                    buttonView.setTag(null);
                }
                else {
                    onPlatformSwitchChanged(buttonView, LoginProvider.facebook, isChecked);
                }

            }

        });

        progressBar = findViewById(R.id.progressBar);

        // Email is requested because handleGoogleAccount stores the signed-in account's getEmail
        // value as the linked email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Must run before any Facebook login and before onActivityResult, both of which need
        // facebookCallbackManager.
        initFacebookLogin();

        // Starts the asynchronous refresh; updateSwitchStates below runs at once from the list the
        // session already holds, and runs again when the refresh posts back.
        checkLinkedAccounts(this);
        updateSwitchStates();
        // Registered in onStart and unregistered in onStop.
        accountReceiver = new PowerPanelUtils.AlertReceiver(this, false);

        // to set resumed true when the first load of this activity
        resumed = true;

    }

    @Override
    public void onStop() {

        super.onStop();

        // Cleared when the activity stops; onResume sets it again.
        resumed = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);

    }

    @Override
    public void onResume() {

        super.onResume();

        resumed = true;

    }

    @Override
    public void onStart() {

        super.onStart();

        // Receives local broadcasts with the "alertMessage" action only while the activity is
        // started.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountReceiver,new IntentFilter("alertMessage"));

    }

}
