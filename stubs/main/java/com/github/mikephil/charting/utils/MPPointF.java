/*
 * Stand-in for MPAndroidChart (not served by the package registries here): a point in pixels,
 * used by a marker to say where it is drawn relative to the touched value.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
