/*
 * Holds two UserProfile references, primary and secondary; either may be null until set.
 */
package com.selletra.powerpanellibrary.model;

public class ProductPair {
    private UserProfile primary;
    private UserProfile secondary;

    public UserProfile getPrimary() { return primary; }
    public UserProfile getSecondary() { return secondary; }
    public void setPrimary(UserProfile p) { this.primary = p; }
    public void setSecondary(UserProfile s) { this.secondary = s; }
}
