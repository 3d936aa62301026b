/*
 * Mutable bean for one plan tier, filled through setters and read through getters. The list fields
 * start empty rather than null, and the boxed fields read null until set.
 */
package com.selletra.powerpanellibrary.model;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscription plan tier with its features, add-ons, Play SKU details and purchases.
 */
public class PlanDetails {

    private Integer planId;
    private String description;
    private PlanLevel packageType;
    private ServiceLevel serviceLevel;
    /**
     * Primitive, so it reads 0 days until set, unlike the boxed planId and sortOrder, which read
     * null.
     */
    private int trialDays;
    private List<PlanFeature> features = new ArrayList<>();
    private List<PlanFeature> addOns = new ArrayList<>();
    private SkuDetails skuDetails;
    private LicenseState quota;
    private Integer sortOrder;
    private List<Integer> supportedRegions = new ArrayList<>();
    /**
     * Has no setter; callers add purchases through the list that getPurchases returns.
     */
    private List<PurchaseRecord> purchases = new ArrayList<>();

    public Integer getPlanId()                  { return planId; }
    /**
     * A null description is reported as "", so callers can display it without a null check.
     */
    public String getDescription()              { return description != null ? description : ""; }
    public PlanLevel getPackageType()           { return packageType; }
    public ServiceLevel getServiceLevel()       { return serviceLevel; }
    public int getTrialDays()                   { return trialDays; }
    public List<PlanFeature> getFeatures()          { return features; }
    public List<PlanFeature> getAddOns()            { return addOns; }
    public SkuDetails getSkuDetails()           { return skuDetails; }
    public LicenseState getQuota()              { return quota; }
    public Integer getSortOrder()               { return sortOrder; }
    public List<Integer> getSupportedRegions()  { return supportedRegions; }
    public List<PurchaseRecord> getPurchases()  { return purchases; }

    public void setPlanId(Integer planId)            { this.planId = planId; }
    public void setDescription(String description)   { this.description = description; }
    public void setPackageType(PlanLevel pt)         { this.packageType = pt; }
    public void setServiceLevel(ServiceLevel sl)     { this.serviceLevel = sl; }
    public void setTrialDays(int trialDays)          { this.trialDays = trialDays; }
    /**
     * The list setters accept null, which replaces the initial empty list and makes the matching
     * getter return null.
     */
    public void setFeatures(List<PlanFeature> features)  { this.features = features; }
    public void setAddOns(List<PlanFeature> addOns)      { this.addOns = addOns; }
    public void setSkuDetails(SkuDetails details)    { this.skuDetails = details; }
    public void setQuota(LicenseState quota)         { this.quota = quota; }
    public void setSortOrder(Integer so)             { this.sortOrder = so; }
    /**
     * Replaces the list rather than copying into it, so later changes to the caller's list show up
     * here.
     */
    public void setSupportedRegions(List<Integer> r) { this.supportedRegions = r; }
}
