package com.selletra.powerpanellibrary.model;

/**
 * One row of a plan's features or add-ons. Selected rows are also listed on the plan's card.
 */
public class PlanFeature {
    private String title;
    private String description;
    private boolean available;
    private boolean selected;

    public PlanFeature(String title, String description, boolean available) {
        this(title, description, available, false);
    }

    public PlanFeature(String title, String description, boolean available, boolean selected) {
        this.title = title;
        this.description = description;
        this.available = available;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isSelected() {
        return selected;
    }
}
