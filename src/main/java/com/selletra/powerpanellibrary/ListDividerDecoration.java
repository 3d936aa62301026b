/*
 * Paints a one-pixel divider inside the bottom edge of each attached child but the last. It spans
 * the list's padded width minus the two margins, which are kept in dp and turned into pixels only
 * at draw time, so a margin change shows on the next draw.
 */
package com.selletra.powerpanellibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a one-pixel divider under each row of a list but the last, inset by the margins (in dp).
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final float density;
    private float leftMargin;
    private float rightMargin;

    public ListDividerDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.parseColor("#ffdddddd"));
    }

    public void setLeftMargin(float leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setRightMargin(float rightMargin) {
        this.rightMargin = rightMargin;
    }

    public void setInset(float inset) {
        leftMargin = inset;
        rightMargin = inset;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Example: density 2, padding 0 and a left margin of 16 dp give left = 32 px.
        float left = parent.getPaddingLeft() + leftMargin * density;
        float right = parent.getWidth() - parent.getPaddingRight() - rightMargin * density;
        // Stops one short of getChildCount(), so the last attached view, not the adapter's last
        // item, goes without a divider; with zero or one child nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            float bottom = child.getBottom();
            canvas.drawRect(left, bottom - 1, right, bottom, paint);
        }
    }
}
