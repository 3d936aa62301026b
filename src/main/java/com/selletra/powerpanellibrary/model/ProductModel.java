package com.selletra.powerpanellibrary.model;

import java.util.ArrayList;
import java.util.List;

public class ProductModel {
    private int groupId;
    private String name;
    /**
     * Boxed: null when no time zone was set.
     */
    private Float timeZone;
    private List<Integer> deviceIds = new ArrayList<>();

    public int getGroupId() { return groupId; }
    public String getName() { return name != null ? name : ""; }
    public Float getTimeZone() { return timeZone; }
    public List<Integer> getDeviceIds() { return deviceIds; }

    public void setGroupId(int groupId) { this.groupId = groupId; }
    public void setName(String name) { this.name = name; }
    public void setTimeZone(Float timeZone) { this.timeZone = timeZone; }
    /**
     * Accepts null, which then makes getDeviceIds return null instead of the initial empty list.
     */
    public void setDeviceIds(List<Integer> deviceIds) { this.deviceIds = deviceIds; }
}
