/*
 * Mutable bean describing one license or plan offer: product name, price and currency, kind, key,
 * plan name, expiry time, levels, billing period and seat count. Every field is a boxed value or a
 * reference, so each reads null until set.
 */
package com.selletra.powerpanellibrary.model;

public class LicenseDetails {
    private String productName;
    /**
     * Price and currency are separate fields; nothing here ties them together or checks that the
     * price is non-negative.
     */
    private Double price;
    private String currency;
    private LicenseKind kind;
    private String licenseKey;
    private String planName;
    private Long expiryTime;
    private PlanLevel packageType;
    private ServiceLevel serviceLevel;
    private BillingPeriod billingPeriod;
    /**
     * Boxed, so an unset seat count reads null, not 0; callers must check before unboxing.
     */
    private Integer seats;

    public String getProductName() { return productName; }
    public Double getPrice() { return price; }
    public String getCurrency() { return currency; }
    public LicenseKind getKind() { return kind; }
    public String getLicenseKey() { return licenseKey; }
    public String getPlanName() { return planName; }
    public Long getExpiryTime() { return expiryTime; }
    public PlanLevel getPackageType() { return packageType; }
    public ServiceLevel getServiceLevel() { return serviceLevel; }
    public BillingPeriod getBillingPeriod() { return billingPeriod; }
    public Integer getSeats() { return seats; }

    public void setPrice(Double price) { this.price = price; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setKind(LicenseKind kind) { this.kind = kind; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
    public void setPlanName(String planName) { this.planName = planName; }
    public void setExpiryTime(Long expiryTime) { this.expiryTime = expiryTime; }
    public void setBillingPeriod(BillingPeriod period) { this.billingPeriod = period; }
    public void setSeats(Integer seats) { this.seats = seats; }
}
