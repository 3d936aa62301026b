/*
 * Stand-in for Firebase Authentication's user information (firebase-auth): what one provider
 * knows of the user.
 */
package com.google.firebase.auth;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getEmail();

    String getDisplayName();
}
