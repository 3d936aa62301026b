/*
 * Pair of a long timestamp and an int value, both fixed by the constructor.
 */
package com.selletra.powerpanellibrary.model;

/** Timestamped integer value. */
public class TimedValue {
    private long    timestamp;
    private int     value;

    public TimedValue(long timestamp, int value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public long getTimestamp() { return timestamp; }
    public int  getValue()     { return value; }
}
