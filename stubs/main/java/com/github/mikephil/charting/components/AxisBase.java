/*
 * Stand-in for MPAndroidChart (not served by the package registries here): an axis of a line
 * chart. The stand-in draws no axis lines, grid or labels, so only the axis minimum, which sets
 * where the drawn values start, is kept.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    /** null: the axis starts at the smallest value. */
    private Float axisMinimum;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setAxisLineColor(int color) {
    }

    public void setGridColor(int color) {
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public Float getAxisMinimum() {
        return axisMinimum;
    }
}
