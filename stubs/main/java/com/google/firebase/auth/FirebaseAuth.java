/*
 * Stand-in for Firebase Authentication (firebase-auth), used for Sign in with Apple through an
 * OAuth provider; the real one needs Firebase's and the provider's servers. The user a provider's
 * sign-in returns is the one a test puts in signInUser; with none set, the sign-in is cancelled.
 */
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    /** Test hook: the user the provider's sign-in page signs in. Null means the user cancels. */
    public static FirebaseUser signInUser;

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * A sign-in that was left running when the app went away. Every sign-in here ends before
     * startActivityForSignInWithProvider returns, so none is ever pending.
     */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        FirebaseUser user = signInUser;
        if (user == null) {
            return Tasks.forException(new FirebaseException("The sign-in was cancelled by the user."));
        }
        final FirebaseUser signedIn = user.signedInWith(provider);
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return signedIn;
            }
        });
    }
}
