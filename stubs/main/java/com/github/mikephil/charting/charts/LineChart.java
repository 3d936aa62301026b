/*
 * Stand-in for MPAndroidChart (not served by the package registries here): a line chart view. It
 * draws each data set as a plain line in its colour, filled below when the set asks for it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class LineChart extends BarLineChartBase<LineData> {
    private float minX, maxX, minY, maxY;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Finds the value range of all sets; false when there is no entry. */
    private boolean measureRange() {
        boolean any = false;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getValues()) {
                if (!any) {
                    minX = maxX = e.getX();
                    minY = maxY = e.getY();
                    any = true;
                }
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        // Only the left axis minimum is used here; MPAndroidChart by default also leaves space
        // above and below the y range.
        if (getAxisLeft().getAxisMinimum() != null) minY = getAxisLeft().getAxisMinimum();
        return any;
    }

    private float toPixelX(float x) {
        // Values span the whole view width with no room kept for axis labels, unlike
        // MPAndroidChart; a single x value sits mid-view.
        return maxX > minX ? (x - minX) / (maxX - minX) * getWidth() : getWidth() / 2f;
    }

    private float toPixelY(float y) {
        return maxY > minY ? getHeight() - (y - minY) / (maxY - minY) * getHeight() : getHeight() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (!measureRange()) return;
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            Path line = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) line.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
                else line.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(toPixelX(set.getEntryForIndex(set.getEntryCount() - 1).getX()), getHeight());
                fill.lineTo(toPixelX(set.getEntryForIndex(0).getX()), getHeight());
                fill.close();
                if (set.getFillDrawable() != null) {
                    int saveId = canvas.save();
                    canvas.clipPath(fill);
                    set.getFillDrawable().setBounds(0, 0, getWidth(), getHeight());
                    set.getFillDrawable().draw(canvas);
                    canvas.restoreToCount(saveId);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor());
                    paint.setAlpha(64);
                    canvas.drawPath(fill, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
        }
    }

    /** The entry nearest to the tap along x (then y), over all sets. */
    @Override
    protected Highlight getHighlightAt(float x, float y) {
        if (!measureRange()) return null;
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            for (Entry e : mData.getDataSetByIndex(s).getValues()) {
                // Multiplying the x gap by the view height lets x decide first and y only break
                // ties, roughly like MPAndroidChart's pick by closest x.
                float distance = Math.abs(toPixelX(e.getX()) - x) * getHeight() + Math.abs(toPixelY(e.getY()) - y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return best;
    }
}
