/*
 * Stand-in for the Facebook SDK's login manager (facebook-login); the real one signs in on
 * Facebook's servers. Login starts the Facebook login screen for a result, which the test plays:
 * when it answers RESULT_OK, the user signed in is the one whose Graph profile (id, first_name,
 * last_name, email) a test puts in signInProfile; with none set, or any other answer, the login is
 * cancelled. The result reaches the callback through the activity's CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    /** Test hook: the Graph profile of the user who logs in. Null means the user cancels. */
    public static JSONObject signInProfile;

    /** The request code of the login screen, as the real SDK's. */
    private static final int LOGIN_REQUEST_CODE = 64206;

    /** The action of the login screen's intent. */
    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                JSONObject profile = signInProfile;
                if (resultCode == Activity.RESULT_OK && profile != null) {
                    AccessToken token = new AccessToken(profile);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
