/*
 * Stand-in for Google Sign-In's entry point (play-services-auth), which needs Google's account
 * servers. GoogleSignInAccount and GoogleSignInOptions are the real, served classes. The sign-in
 * screen is played by the test: the account it returns is the one whose profile (id, email,
 * givenName, familyName) a test puts in signInProfile; with none set, or when the screen hands back
 * no data, the sign-in is cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.HashSet;

public final class GoogleSignIn {

    /** Test hook: the profile of the user who signs in. Null means the user cancels. */
    public static JSONObject signInProfile;

    /** The account of the last completed sign-in, kept until sign-out. */
    static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    /** Reads the result of the sign-in screen started with GoogleSignInClient.getSignInIntent(). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        JSONObject profile = signInProfile;
        if (data == null || profile == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        // zaa is the served account class's own factory (id, id token, email, display name, given
        // name, family name, photo, expiry, obfuscated id, granted scopes); its name is obfuscated
        // in the served jar.
        lastSignedInAccount = GoogleSignInAccount.zaa(profile.optString("id", null), null,
                profile.optString("email", null), null, profile.optString("givenName", null),
                profile.optString("familyName", null), null, 0L, profile.optString("id", null),
                new HashSet<Scope>());
        return Tasks.forResult(lastSignedInAccount);
    }
}
