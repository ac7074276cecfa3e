/*
 * Draws one filled circle centred in the padding box, with the largest radius that fits, in the
 * page_indicator colour.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.app0V0rELgfuM.R;

/**
 * A filled page indicator dot; the page indicator dims the ones of inactive pages.
 */
public class Circle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Circle(Context context) {
        super(context);
    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        paint.setColor(getResources().getColor(R.color.page_indicator));
        // The radius is half the smaller side, so a 40 x 20 content box gives radius 10, centred
        // at (20,10) plus the padding offsets.
        canvas.drawCircle(getPaddingLeft() + w / 2, getPaddingTop() + h / 2, Math.min(w, h) / 2, paint);
    }
}
