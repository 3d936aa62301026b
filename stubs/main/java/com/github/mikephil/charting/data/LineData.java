/*
 * Stand-in for MPAndroidChart (not served by the package registries here): the series of a line
 * chart.
 */
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
}
