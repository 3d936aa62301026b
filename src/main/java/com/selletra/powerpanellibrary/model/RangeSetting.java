package com.selletra.powerpanellibrary.model;

/**
 * The ids and codes are boxed, so any may be null when unset; callers must check before unboxing.
 */
public class RangeSetting {
    private Integer deviceType;
    private Integer infoId;
    private Integer regionCode;
    private String version;

    public Integer getDeviceType() { return deviceType; }
    public Integer getInfoId() { return infoId; }
    public Integer getRegionCode() { return regionCode; }
    public String getVersion() { return version; }

    public void setDeviceType(Integer deviceType) { this.deviceType = deviceType; }
    public void setInfoId(Integer infoId) { this.infoId = infoId; }
    public void setRegionCode(Integer regionCode) { this.regionCode = regionCode; }
    public void setVersion(String version) { this.version = version; }
}
