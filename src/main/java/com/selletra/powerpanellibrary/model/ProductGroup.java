/*
 * Mutable bean for a named device group owned by an email address, with its alert levels, the
 * serials of its devices and a flag for alerting on all devices.
 */
package com.selletra.powerpanellibrary.model;

import java.util.ArrayList;
import java.util.List;

public class ProductGroup {

    private String email;
    /**
     * Boxed, so a group that has not been given an id reads null.
     */
    private Integer id;
    private String name;
    /**
     * alertLevels and deviceSerials start empty and have no setters, so callers fill them through
     * the returned lists.
     */
    private List<StatusLevel> alertLevels = new ArrayList<>();
    /**
     * A plain list, so nothing stops the same serial from being added twice.
     */
    private List<String> deviceSerials = new ArrayList<>();
    private boolean alertAllDevices;

    public String getEmail() { return email; }
    public Integer getId() { return id; }
    public String getName() { return name; }
    public List<StatusLevel> getAlertLevels() { return alertLevels; }
    public List<String> getDeviceSerials() { return deviceSerials; }

    public void setEmail(String email) { this.email = email; }
    public void setId(Integer id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setAlertAllDevices(boolean alertAllDevices) { this.alertAllDevices = alertAllDevices; }
}
