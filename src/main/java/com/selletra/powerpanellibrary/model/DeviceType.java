/*
 * Enumerates the device kinds the library tells apart.
 */
package com.selletra.powerpanellibrary.model;

public enum DeviceType {
    ups,
    mobileDevice,
    miniCard,
    smartPlug,
    rmc,
    wifiCard,
    embedded
}
