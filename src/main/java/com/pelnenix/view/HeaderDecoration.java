/*
 * Reserves space above adapter position 0 by giving that row the header's height as its top
 * offset, then paints the header into that gap on every list draw. The header is never attached to
 * the list, so it is measured and laid out by hand before each use.
 */
package com.pelnenix.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Shows a view as a header above a RecyclerView's first row, as wide as the list.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {

    private final View header;

    /**
     * @param header the header view; it is measured to the list's width
     */
    public HeaderDecoration(View header) {
        this.header = header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the first row gets the offset, and while position 0 is scrolled off, no header is
        // drawn either.
        if (parent.getChildAdapterPosition(view) == 0) {
            measureHeader(parent);
            outRect.top = header.getMeasuredHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                measureHeader(parent);
                c.save();
                // Moves the canvas to just above the first row's top, so the header scrolls along
                // with that row.
                c.translate(0, child.getTop() - header.getMeasuredHeight());
                header.draw(c);
                c.restore();
                break;
            }
        }
    }

    private void measureHeader(RecyclerView parent) {
        // The exact list width and an unbounded height let the header pick its own height for that
        // width.
        header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
