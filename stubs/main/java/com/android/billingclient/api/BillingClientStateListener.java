/*
 * Stand-in for Google Play Billing's BillingClientStateListener (billing service), which can't run here.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
