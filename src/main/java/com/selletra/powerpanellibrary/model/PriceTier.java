/*
 * Quantity range with a display label, used as one step of a price scale.
 */
package com.selletra.powerpanellibrary.model;

public class PriceTier {
    /**
     * Both bounds are boxed and may be null; nothing here checks that minQuantity is at most
     * maxQuantity.
     */
    private Integer minQuantity;
    private Integer maxQuantity;
    private String label;

    public Integer getMinQuantity() { return minQuantity; }
    public Integer getMaxQuantity() { return maxQuantity; }
    public String getLabel() { return label; }

    public void setMinQuantity(Integer minQuantity) { this.minQuantity = minQuantity; }
    public void setMaxQuantity(Integer maxQuantity) { this.maxQuantity = maxQuantity; }
    public void setLabel(String label) { this.label = label; }
}
