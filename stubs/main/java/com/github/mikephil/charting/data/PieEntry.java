/*
 * Stand-in for MPAndroidChart (not served by the package registries here): one pie slice, its
 * value kept as the entry's y (the legend that would name it isn't drawn).
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value, String label) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
