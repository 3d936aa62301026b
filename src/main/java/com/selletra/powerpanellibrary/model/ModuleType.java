/*
 * Module kinds as plain enum constants, with no fields or behavior.
 */
package com.selletra.powerpanellibrary.model;

public enum ModuleType {
    rmc205,
    wifiCard,
    miniCard,
    embedded;
}
