/*
 * Login provider constants; each name() is the lowercase identifier as written.
 */
package com.selletra.powerpanellibrary.model;

public enum LoginProvider {
    apple,
    google,
    facebook;
}
