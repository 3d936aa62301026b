/*
 * Pairs a Play SKU with an active flag, both fixed in the constructor.
 */
package com.selletra.powerpanellibrary.model;

import com.android.billingclient.api.SkuDetails;

/**
 * Play SKU details paired with an active flag.
 */
public class PurchaseRecord {

    private SkuDetails skuDetails;
    private boolean active;

    /**
     * Neither field has a setter, so a record keeps these values for its whole life.
     */
    public PurchaseRecord(SkuDetails skuDetails, boolean active) {
        this.skuDetails = skuDetails;
        this.active = active;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public boolean isActive() {
        return active;
    }
}
