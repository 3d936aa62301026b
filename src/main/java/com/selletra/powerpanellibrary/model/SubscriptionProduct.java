/*
 * Mutable bean for one site: id, name, target type and id, country, address and coordinates. Each
 * field is a boxed value or a reference, so each reads null until set.
 */
package com.selletra.powerpanellibrary.model;

public class SubscriptionProduct {

    private Integer siteId;
    private String name;
    /**
     * targetType and targetId are set separately; nothing here checks that the id fits the type.
     */
    private TargetType targetType;
    private String country;
    /**
     * Free-form text; nothing here derives it from the coordinates or the reverse.
     */
    private String address;
    /**
     * Null until the site's device or group is picked.
     */
    private Integer targetId;
    /**
     * Latitude and longitude are set independently; neither is derived from the other here.
     */
    private Double latitude;
    private Double longitude;

    public Integer getSiteId() { return siteId; }
    public String getName() { return name; }
    public TargetType getTargetType() { return targetType; }
    public String getCountry() { return country; }
    public String getAddress() { return address; }
    public Integer getTargetId() { return targetId; }
    /**
     * Boxed, so an unset coordinate is null rather than 0.0, which would be a real location.
     */
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }

    public void setSiteId(Integer siteId) { this.siteId = siteId; }
    public void setName(String name) { this.name = name; }
    public void setTargetType(TargetType targetType) { this.targetType = targetType; }
    public void setCountry(String country) { this.country = country; }
    public void setAddress(String address) { this.address = address; }
    public void setTargetId(Integer targetId) { this.targetId = targetId; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
}
