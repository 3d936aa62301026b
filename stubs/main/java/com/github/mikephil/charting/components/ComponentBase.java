/*
 * Stand-in for MPAndroidChart (not served by the package registries here): what every chart part
 * (axis, legend, description) has: whether it shows, and its text colour. The stand-in draws only
 * the data, so there is nothing of these parts to show or colour.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setTextColor(int color) {
    }
}
