/*
 * Reasons a one-time password is requested: purchase, device sharing or sign-in.
 */
package com.selletra.powerpanellibrary.model;

public enum OtpPurpose {
    purchase,
    shareDevice,
    authOtp
}
