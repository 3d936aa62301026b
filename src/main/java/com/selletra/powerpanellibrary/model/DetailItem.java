package com.selletra.powerpanellibrary.model;

/**
 * One labelled row of a detail list, with a divider line under it when divider is true.
 */
public class DetailItem {
    private String label;
    private String value;
    private boolean divider;

    public DetailItem(String label, String value, boolean divider) {
        this.label = label;
        this.value = value;
        this.divider = divider;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean hasDivider() {
        return divider;
    }
}
