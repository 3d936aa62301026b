/*
 * Stand-in for Firebase Authentication's generic OAuth provider (firebase-auth), e.g. "apple.com".
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class OAuthProvider {

    private final String providerId;
    private final List<String> scopes;

    private OAuthProvider(String providerId, List<String> scopes) {
        this.providerId = providerId;
        this.scopes = scopes;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    /** Whether the user was asked to share this (e.g. "email", "name"). */
    boolean hasScope(String scope) {
        return scopes.contains(scope);
    }

    /**
     * Unlike the library's builder, this one takes only scopes and no custom parameters.
     */
    public static class Builder {
        private final String providerId;
        private List<String> scopes = new ArrayList<>();

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes = new ArrayList<>(scopes);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId, scopes);
        }
    }
}
