/*
 * Two target kinds, device and group, as plain enum constants.
 */
package com.selletra.powerpanellibrary.model;

public enum TargetType {
    device,
    group;
}
