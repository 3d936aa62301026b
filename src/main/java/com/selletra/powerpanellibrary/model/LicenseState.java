/*
 * License states as plain constants; name() returns the lowercase identifier.
 */
package com.selletra.powerpanellibrary.model;

public enum LicenseState {
    available,
    using,
    expired;
}
