/*
 * Ordered service levels, each tied to a fixed numeric value.
 */
package com.selletra.powerpanellibrary.model;

public enum ServiceLevel {
    level0(0),
    level1(10),
    level2(20),
    level2plus(25),
    level3(30),
    level3a(41);

    private int value;

    ServiceLevel(int value) { this.value = value; }

    public int getValue() { return value; }

    /** Looks up a level by value; level0 is never returned. */
    public static ServiceLevel fromValue(int v) {
        for (ServiceLevel sl : ServiceLevel.values()) {
            if (sl != level0 && sl.value == v) return sl;
        }
        // Reached when no non-level0 constant matches: fromValue(0) and fromValue(15) both give
        // null.
        return null;
    }
}
