package com.selletra.powerpanellibrary.model;

/**
 * Wraps a shared device (a UserProfile) with the name of the account that shared it.
 */
public class TaggedProduct {

    private UserProfile product;
    /** Empty string if absent. */
    private String ownerName;

    /**
     * Neither argument is checked; a null product is returned as is by getProduct.
     */
    public TaggedProduct(UserProfile product, String ownerName) {
        this.product = product;
        this.ownerName = ownerName;
    }

    public UserProfile getProduct() { return product; }
    public String getOwnerName() { return ownerName != null ? ownerName : ""; }
}
