/*
 * Stand-in for MPAndroidChart (not served by the package registries here): a vertical axis (the
 * left or the right one).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
