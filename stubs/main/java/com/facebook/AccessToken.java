/*
 * Stand-in for the Facebook SDK's access token (facebook-core); the real one is issued by
 * Facebook's servers. A token here is issued by the stand-in LoginManager and carries the
 * profile of the user it was issued to, which GraphRequest's "me" request reads back.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.Date;

public final class AccessToken {

    /** Tokens stay valid for 60 days, as Facebook's long-lived tokens do. */
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken currentAccessToken;

    final JSONObject profile;
    private final Date expires;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
        this.expires = new Date(new Date().getTime() + LIFETIME_MS);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
