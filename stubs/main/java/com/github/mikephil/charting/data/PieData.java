/*
 * Stand-in for MPAndroidChart (not served by the package registries here): the slices of a pie
 * chart.
 */
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {
}
