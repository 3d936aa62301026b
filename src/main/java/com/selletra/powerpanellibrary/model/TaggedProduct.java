package com.selletra.powerpanellibrary.model;

/**
 * Wraps a UserProfile with an optional tag label.
 */
public class TaggedProduct {

    private UserProfile product;
    /** Empty string if absent. */
    private String tag;

    /**
     * Neither argument is checked; a null product is returned as is by getProduct.
     */
    public TaggedProduct(UserProfile product, String tag) {
        this.product = product;
        this.tag = tag;
    }

    public UserProfile getProduct() { return product; }
    public String getTag() { return tag != null ? tag : ""; }
}
