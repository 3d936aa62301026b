/*
 * Stand-in for Firebase Authentication's user (firebase-auth). A test builds one with the user's
 * id, email and name; signing in with a provider gives a copy whose provider data holds that
 * provider's entry.
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {

    private final String uid;
    private final String email;
    private final String displayName;
    private final String providerId;
    private final List<UserInfo> providerData = new ArrayList<>();

    public FirebaseUser(String uid, String email, String displayName) {
        this(uid, email, displayName, "firebase");
    }

    private FirebaseUser(String uid, String email, String displayName, String providerId) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.providerId = providerId;
    }

    /**
     * This user as signed in through the given provider. The provider shares the email and the
     * name only when its scopes ask for them.
     */
    FirebaseUser signedInWith(OAuthProvider provider) {
        FirebaseUser user = new FirebaseUser(uid, email, displayName);
        user.providerData.add(new FirebaseUser(uid, provider.hasScope("email") ? email : null,
                provider.hasScope("name") ? displayName : null, provider.getProviderId()));
        return user;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
