/*
 * Three request status constants with no fields; ordinals zero through two.
 */
package com.selletra.powerpanellibrary.model;

public enum RequestStatus {
    waiting,
    accepted,
    rejected;
}
