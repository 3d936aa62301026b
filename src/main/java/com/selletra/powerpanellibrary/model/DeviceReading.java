package com.selletra.powerpanellibrary.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One device's readings at one moment. Only deviceId and timestamp are set by the constructor.
 * Every measurement is a boxed value that stays null until its setter runs, so callers must
 * null-check before unboxing.
 */
public class DeviceReading {

    private Map<String, Alarm> alarms;
    /**
     * This single alarm is separate from the alarms map. setAlarm never adds it to the map.
     */
    private Alarm alarm;
    private Float temperature;
    private Float batteryLevel;
    private Float loadLevel;
    private Float inputVoltage;
    private Float frequency;
    private Float outputVoltage;
    private Integer stateCode;
    private Float runtimeMinutes;
    private Integer mode;
    private long deviceId;
    private long timestamp;
    private Float batteryVoltage;

    public DeviceReading(long deviceId, long timestamp) {
        // The map starts empty rather than null, so getAlarms() can be iterated without a check.
        this.alarms = new HashMap<String, Alarm>();
        this.deviceId = deviceId;
        this.timestamp = timestamp;
    }

    /**
     * Get the device mode.
     *
     * @return device mode.
     */
    public Integer getMode() {

        return this.mode;
    }

    /**
     * Get the device runtime.
     *
     * @return device runtime.
     */
    public Float getBatteryRuntime() {
        // Reads runtimeMinutes; the Battery-prefixed accessor names map onto that field.
        return this.runtimeMinutes;
    }

    /**
     * Get the battery charge.
     *
     * @return battery charge.
     */
    public Float getBatteryCharge() {
        // Reads batteryLevel; "charge" in the accessor name and "level" in the field are the same
        // value.
        return this.batteryLevel;
    }

    /**
     * Get the alarm collection.
     *
     * @return alarm collection.
     */
    public Map<String, Alarm> getAlarms() {

        // Returns the live map, not a copy, so changes made by callers are seen by every later
        // reader of this reading.
        return this.alarms;
    }

    /** Get the current alarm.
     *
     * @return current alarm.
     */
    public Alarm getAlarm() {
        return this.alarm;
    }

    /**
     * Get the load level.
     *
     * @return load level.
     */
    public Float getLoadLevel() {
        return this.loadLevel;
    }

    /**
     * Get the input voltage.
     *
     * @return input voltage.
     */
    public Float getInputVoltage() {
        return this.inputVoltage;
    }

    /**
     * Get the frequency.
     *
     * @return frequency.
     */
    public Float getFrequency() {
        return this.frequency;
    }

    /**
     * Get the battery voltage.
     *
     * @return battery voltage.
     */
    public Float getBatteryVoltage() {
        return this.batteryVoltage;
    }

    /**
     * Get the output voltage.
     *
     * @return output voltage.
     */
    public Float getOutputVoltage() {
        return this.outputVoltage;
    }

    /**
     * Get the state code.
     *
     * @return state code.
     */
    public Integer getStateCode() {
        return this.stateCode;
    }

    /**
     * Get the temperature.
     *
     * @return temperature.
     */
    public Float getTemperature() {
         return this.temperature;
    }

    /**
     * Get the timestamp.
     *
     * @return timestamp.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Set the mode.
     *
     * @param value mode.
     */
    public void setMode(Integer value) {
        this.mode = value;
    }

    /**
     * Set the runtime.
     *
     * @param value runtime value.
     */
    public void setBatteryRuntime(Float value) {
        this.runtimeMinutes = value;
    }

    /**
     * Set the battery charge.
     *
     * @param value battery charge.
     */
    public void setBatteryCharge(Float value) {
        this.batteryLevel = value;
    }

    /**
     * Set the alarm object.
     *
     * @param value alarm object.
     */
    public void setAlarm(Alarm value) {
        this.alarm = value;
    }

    /**
     * Set the load level.
     *
     * @param value load level.
     */
    public void setLoadLevel(Float value) {
        this.loadLevel = value;
    }

    /**
     * Set the input voltage.
     *
     * @param value input voltage.
     */
    public void setInputVoltage(Float value) {
        this.inputVoltage = value;
    }

    /**
     * Set the frequency.
     *
     * @param value frequency.
     */
    public void setFrequency(Float value) {
        this.frequency = value;
    }

    /**
     * Set the battery voltage.
     *
     * @param value battery voltage.
     */
    public void setBatteryVoltage(Float value) {
        this.batteryVoltage = value;
    }

    /**
     * Set the output voltage.
     *
     * @param value output voltage.
     */
    public void setOutputVoltage(Float value) {
        this.outputVoltage = value;
    }

    /**
     * Set the state code.
     *
     * @param value state code.
     */
    public void setStateCode(Integer value) {
        this.stateCode = value;
    }

    /**
     * Set the temperature.
     *
     * @param value temperature.
     */
    public void setTemperature(Float value) {
        this.temperature = value;
    }
}
