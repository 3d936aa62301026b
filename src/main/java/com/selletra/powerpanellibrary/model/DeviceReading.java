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
    private Float environmentTemperature;
    private Float inputFrequency;
    private Float inputVoltage;
    private Float load;
    private Float outputVoltage;
    private Integer batteryRuntime;
    private Float environmentHumidity;
    private Integer batteryCapacity;
    private long deviceId;
    private long timestamp;
    private Float outputFrequency;

    public DeviceReading(long deviceId, long timestamp) {
        // The map starts empty rather than null, so getAlarms() can be iterated without a check.
        this.alarms = new HashMap<String, Alarm>();
        this.deviceId = deviceId;
        this.timestamp = timestamp;
    }

    /**
     * Get the battery capacity.
     *
     * @return battery capacity.
     */
    public Integer getBatteryCapacity() {

        return this.batteryCapacity;
    }

    /**
     * Get the environment humidity.
     *
     * @return environment humidity.
     */
    public Float getEnvironmentHumidity() {
        return this.environmentHumidity;
    }

    /**
     * Get the environment temperature.
     *
     * @return environment temperature.
     */
    public Float getEnvironmentTemperature() {
        return this.environmentTemperature;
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
     * Get the input frequency.
     *
     * @return input frequency.
     */
    public Float getInputFrequency() {
        return this.inputFrequency;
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
     * Get the load.
     *
     * @return load.
     */
    public Float getLoad() {
        return this.load;
    }

    /**
     * Get the output frequency.
     *
     * @return output frequency.
     */
    public Float getOutputFrequency() {
        return this.outputFrequency;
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
     * Get the battery runtime.
     *
     * @return battery runtime.
     */
    public Integer getBatteryRuntime() {
        return this.batteryRuntime;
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
     * Set the battery capacity.
     *
     * @param value battery capacity.
     */
    public void setBatteryCapacity(Integer value) {
        this.batteryCapacity = value;
    }

    /**
     * Set the environment humidity.
     *
     * @param value environment humidity.
     */
    public void setEnvironmentHumidity(Float value) {
        this.environmentHumidity = value;
    }

    /**
     * Set the environment temperature.
     *
     * @param value environment temperature.
     */
    public void setEnvironmentTemperature(Float value) {
        this.environmentTemperature = value;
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
     * Set the input frequency.
     *
     * @param value input frequency.
     */
    public void setInputFrequency(Float value) {
        this.inputFrequency = value;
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
     * Set the load.
     *
     * @param value load.
     */
    public void setLoad(Float value) {
        this.load = value;
    }

    /**
     * Set the output frequency.
     *
     * @param value output frequency.
     */
    public void setOutputFrequency(Float value) {
        this.outputFrequency = value;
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
     * Set the battery runtime.
     *
     * @param value battery runtime.
     */
    public void setBatteryRuntime(Integer value) {
        this.batteryRuntime = value;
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
