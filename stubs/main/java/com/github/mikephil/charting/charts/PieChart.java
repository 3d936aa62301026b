/*
 * Stand-in for MPAndroidChart (not served by the package registries here): a pie chart view. It
 * draws the slices of its first data set clockwise from the top, each in its colour.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in writes no labels on the slices and draws no see-through ring: nothing to set. */
    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    private float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntryForIndex(i).getValue();
        return total;
    }

    private RectF circle() {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        return new RectF(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (mData.getDataSetCount() == 0) return;
        PieDataSet set = mData.getDataSetByIndex(0);
        float total = total(set);
        if (!(total > 0f)) return;
        paint.setStyle(Paint.Style.FILL);
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / total * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(circle(), angle, sweep, true, paint);
            angle += sweep;
        }
    }

    /** The slice under the tap; its x is the slice's index. */
    @Override
    protected Highlight getHighlightAt(float x, float y) {
        if (mData.getDataSetCount() == 0) return null;
        PieDataSet set = mData.getDataSetByIndex(0);
        float total = total(set);
        RectF circle = circle();
        float dx = x - circle.centerX(), dy = y - circle.centerY();
        if (!(total > 0f) || Math.hypot(dx, dy) > circle.width() / 2f) return null;
        double fromTop = (Math.toDegrees(Math.atan2(dy, dx)) + 90.0 + 360.0) % 360.0;
        float angle = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            angle += set.getEntryForIndex(i).getValue() / total * 360f;
            if (fromTop < angle) return new Highlight(i, set.getEntryForIndex(i).getValue(), 0);
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        return mData.getDataSetByIndex(h.getDataSetIndex()).getEntryForIndex((int) h.getX());
    }
}
