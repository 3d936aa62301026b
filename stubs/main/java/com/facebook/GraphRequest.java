/*
 * Stand-in for the Facebook SDK's Graph API request (facebook-core). The Graph server isn't
 * reachable here; the "me" request answers from the profile the token was issued with, with only
 * the fields asked for in the "fields" parameter (and the id). The callback runs on the main
 * thread, as the real executeAsync's does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = readMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    /** The asked-for fields of the token's user; null for a missing or expired token. */
    private JSONObject readMe() {
        if (accessToken == null || accessToken.isExpired() || accessToken.profile == null) {
            return null;
        }
        JSONObject me = new JSONObject();
        String fields = "id," + parameters.getString("fields", "");
        try {
            for (String field : fields.split(",")) {
                if (accessToken.profile.has(field.trim())) {
                    me.put(field.trim(), accessToken.profile.get(field.trim()));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
