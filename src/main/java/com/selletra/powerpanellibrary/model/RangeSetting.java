package com.selletra.powerpanellibrary.model;

/**
 * Bounds and step are boxed, so any may be null when unset; callers must check before unboxing.
 */
public class RangeSetting {
    private Integer minValue;
    private Integer maxValue;
    private Integer stepValue;
    private String unit;

    public Integer getMinValue() { return minValue; }
    public Integer getMaxValue() { return maxValue; }
    public Integer getStepValue() { return stepValue; }
    public String getUnit() { return unit; }

    public void setMinValue(Integer minValue) { this.minValue = minValue; }
    public void setMaxValue(Integer maxValue) { this.maxValue = maxValue; }
    public void setStepValue(Integer stepValue) { this.stepValue = stepValue; }
    public void setUnit(String unit) { this.unit = unit; }
}
