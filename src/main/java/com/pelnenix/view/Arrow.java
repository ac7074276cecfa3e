/*
 * On every draw, fills a triangle inside the padding box. Its direction comes from the view's
 * position among its parent's children, and its colour from the page_indicator colour resource.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;

/**
 * A page indicator arrow: a triangle pointing left when the arrow is the first child of its
 * parent (the page indicator's left arrow), else right.
 */
public class Arrow extends View {

    /**
     * The paint and path are reused from one draw to the next; path.reset clears the previous
     * triangle before it is drawn again.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public Arrow(Context context) {
        super(context);
    }

    public Arrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This is decided at draw time, so moving the view within its parent flips the arrow, and
        // a view without a ViewGroup parent points right.
        boolean left = getParent() instanceof ViewGroup && ((ViewGroup) getParent()).indexOfChild(this) == 0;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float x0 = getPaddingLeft();
        float y0 = getPaddingTop();

        path.reset();
        // For a left arrow, the apex is at the middle of the left edge and the base runs along the
        // right edge: with no padding and a 20 x 10 box, the points are (20,0), (0,5) and (20,10).
        if (left) {
            path.moveTo(x0 + w, y0);
            path.lineTo(x0, y0 + h / 2);
            path.lineTo(x0 + w, y0 + h);
        } else {
            path.moveTo(x0, y0);
            path.lineTo(x0 + w, y0 + h / 2);
            path.lineTo(x0, y0 + h);
        }
        path.close();
        paint.setColor(getResources().getColor(R.color.page_indicator));
        canvas.drawPath(path, paint);
    }
}
