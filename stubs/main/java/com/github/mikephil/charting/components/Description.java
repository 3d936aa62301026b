/*
 * Stand-in for MPAndroidChart (not served by the package registries here): the text written in a
 * chart's corner, which the stand-in doesn't draw.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    public void setText(String text) {
    }
}
