/*
 * Chart marker that labels the highlighted entry with its Y value to one decimal place plus "%",
 * drawn centred above the touched point.
 */
package com.selletra.pppe;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class ChartValueMarker extends MarkerView {

    private TextView contentText;

    public ChartValueMarker(Context context, int layoutResource) {
        super(context, layoutResource);

        contentText = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Example: y 42.37 shows "42.4%"; the default locale decides the decimal separator.
        contentText.setText(String.format("%.1f", e.getY()) + "%");
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moving left by half the width and up by the full height puts the marker's bottom centre
        // on the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }



}
