package com.selletra.powerpanellibrary.model;

/**
 * Settings for one display item. Title and description read back as "" when unset.
 */
public class DisplayConfig {
    private String title;
    private String description;
    private boolean enabled;
    private boolean visible;
    private int count;

    /**
     * Items start enabled and visible with a count of zero, so a new config shows unless turned
     * off.
     */
    public DisplayConfig() {
        this.enabled = true;
        this.visible = true;
        this.count = 0;
    }

    /**
     * Get the display item description.
     *
     * @return display item description.
     */
    public String getDescription() {
        // Null is turned into "", so callers can use the result without a null check.
        return (this.description == null ? "" : this.description);
    }

    /**
     * Get the display count.
     *
     * @return display count.
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Get the display item title.
     *
     * @return display item title.
     */
    public String getTitle() {
        return (this.title == null ? "" : this.title);
    }

    /**
     * Get the visible flag.
     *
     * @return visible flag.
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Get the enabled flag.
     *
     * @return enabled flag.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Set the visible flag.
     *
     * @param value visible flag.
     */
    public void setVisible(boolean value) {
        this.visible = value;
    }

    /**
     * Set the enabled flag.
     *
     * @param value enabled flag.
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Set the display item description.
     *
     * @param value display item description.
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Set the display count.
     *
     * @param value display count.
     */
    public void setCount(int value) {
        // Stored as given; nothing here rejects negative values.
        this.count = value;
    }

    /**
     * Set the display item title.
     *
     * @param value display item title.
     */
    public void setTitle(String value) {
        this.title = value;
    }
}
