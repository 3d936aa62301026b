package com.selletra.powerpanellibrary.model;

/**
 * All fields are boxed or references, so each getter returns null until its setter is called.
 */
public class SubscriptionProduct {

    private Integer productId;
    private String displayName;
    private TargetType tier;
    private String shortDescription;
    private String longDescription;
    /**
     * Boxed, so sorting by it needs a rule for null.
     */
    private Integer sortOrder;
    /**
     * Monthly and yearly prices are set independently; neither is derived from the other here.
     */
    private Double monthlyPrice;
    private Double yearlyPrice;

    public Integer getProductId() { return productId; }
    public String getDisplayName() { return displayName; }
    public TargetType getTier() { return tier; }
    public String getShortDescription() { return shortDescription; }
    public String getLongDescription() { return longDescription; }
    public Integer getSortOrder() { return sortOrder; }
    public Double getMonthlyPrice() { return monthlyPrice; }
    public Double getYearlyPrice() { return yearlyPrice; }

    public void setProductId(Integer productId) { this.productId = productId; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setTier(TargetType tier) { this.tier = tier; }
    public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }
    public void setLongDescription(String longDescription) { this.longDescription = longDescription; }
    public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; }
    public void setMonthlyPrice(Double monthlyPrice) { this.monthlyPrice = monthlyPrice; }
    public void setYearlyPrice(Double yearlyPrice) { this.yearlyPrice = yearlyPrice; }
}
