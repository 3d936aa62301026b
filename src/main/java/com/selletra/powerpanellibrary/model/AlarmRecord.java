package com.selletra.powerpanellibrary.model;

/**
 * One alarm entry for a device, by its serial number, at a timestamp.
 */
public class AlarmRecord {
    private String serialNumber;
    private long timestamp;
    private Alarm alarm;
    private String levelCode;
    private boolean active;

    /**
     * The short form leaves levelCode null and active false. Use the long form to record an active
     * alarm or its level code.
     */
    public AlarmRecord(String serialNumber, long timestamp, Alarm alarm) {
        this.serialNumber = serialNumber;
        this.timestamp = timestamp;
        this.alarm = alarm;
    }

    public AlarmRecord(String serialNumber, long timestamp, Alarm alarm, String levelCode, boolean active) {
        this.serialNumber = serialNumber;
        this.timestamp = timestamp;
        this.alarm = alarm;
        this.levelCode = levelCode;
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
     * Get the fault's level code.
     *
     * @return level code.
     */
    public String getLevelCode() {
        // Null when built with the three-argument constructor.
        return this.levelCode;
    }

    /**
     * Get the device serial number.
     * @return device serial number.
     */
    public String getSerialNumber() {
        return this.serialNumber;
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
