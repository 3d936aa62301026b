/*
 * Status levels; UserProfile.getStatus falls back to offline, and the source-and-text Alarm
 * constructor uses hardware.
 */
package com.selletra.powerpanellibrary.model;

public enum StatusLevel {
    normal,
    warning,
    critical,
    offline,
    hardware;
}
