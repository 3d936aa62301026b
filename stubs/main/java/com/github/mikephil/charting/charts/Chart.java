/*
 * Stand-in for MPAndroidChart (not served by the package registries here): the base of the chart
 * views. It keeps the data and settings it is given, draws the data plainly, and on a tap shows
 * the marker over the value under the finger.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true;
    private MarkerView marker;
    private Highlight highlighted;
    private float markerX, markerY;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        highlighted = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Removes the data; the chart then shows nothing. */
    public void clear() {
        mData = null;
        highlighted = null;
        invalidate();
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /** The value under (x, y) in view pixels, or null. */
    protected abstract Highlight getHighlightAt(float x, float y);

    protected abstract void drawData(Canvas canvas);

    protected Entry getEntryForHighlight(Highlight h) {
        for (Entry e : mData.getDataSetByIndex(h.getDataSetIndex()).getValues()) {
            if (e.getX() == h.getX() && e.getY() == h.getY()) return e;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mData == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            highlighted = getHighlightAt(event.getX(), event.getY());
            if (highlighted != null && marker != null) {
                // The marker is drawn at the tap point here, whereas MPAndroidChart places it at
                // the selected value's drawn position.
                markerX = event.getX();
                markerY = event.getY();
                marker.refreshContent(getEntryForHighlight(highlighted), highlighted);
            }
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, while MPAndroidChart writes its no-data text
        // instead.
        if (mData == null) return;
        drawData(canvas);
        if (highlighted != null && marker != null) {
            marker.draw(canvas, markerX, markerY);
        }
    }
}
