package com.selletra.powerpanellibrary.model;

/**
 * One alarm entry for a named device at a timestamp.
 */
public class AlarmRecord {
    private String name;
    private long timestamp;
    private Alarm alarm;
    private String detail;
    private boolean active;

    /**
     * The short form leaves detail null and active false. Use the long form to record an active
     * alarm or details.
     */
    public AlarmRecord(String name, long timestamp, Alarm alarm) {
        this.name = name;
        this.timestamp = timestamp;
        this.alarm = alarm;
    }

    public AlarmRecord(String name, long timestamp, Alarm alarm, String detail, boolean active) {
        this.name = name;
        this.timestamp = timestamp;
        this.alarm = alarm;
        this.detail = detail;
        this.active = active;
    }

    /**
     * Get the device alarm.
     * @return device alarm.
     */
    public Alarm getAlarm() {
        return this.alarm;
    }

    /**
     * Get the device alarm details.
     *
     * @return device alarm details.
     */
    public String getDetail() {
        // Null when built with the three-argument constructor.
        return this.detail;
    }

    /**
     * Get the device name.
     * @return device name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get the record timestamp.
     *
     * @return record timestamp.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Is the alarm active?
     *
     * @return active flag.
     */
    public boolean isActive() {
        return this.active;
    }
}
