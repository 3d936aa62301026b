/*
 * Pairs one UserProfile with a list of ShareInfo items; the constructor stores both references as
 * given and the getters return them directly.
 */
package com.selletra.powerpanellibrary.model;

import java.util.List;

public class ProfileBundle {
    private UserProfile profile;
    private List<ShareInfo> items;

    public ProfileBundle(UserProfile profile, List<ShareInfo> items) {
        this.profile = profile;
        this.items = items;
    }

    public List<ShareInfo> getItems() {
        return items;
    }

    public UserProfile getProfile() {
        return profile;
    }
}
