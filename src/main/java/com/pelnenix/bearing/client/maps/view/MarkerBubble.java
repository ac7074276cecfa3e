/*
 * Draws a speech-bubble background: a gradient, a stroked rounded body rectangle and a triangular
 * pointer centred under it, with vOffset pixels left empty below the pointer. By default that gap
 * is the intrinsic height of the default marker drawable. When the height spec is UNSPECIFIED, the
 * given size is taken as the body height and the pointer height and vOffset are added to it.
 * onSizeChanged rebuilds the body rectangle and pointer path from the new size, and onDraw paints
 * them.
 */
package com.pelnenix.bearing.client.maps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelnenix.bearing.R;

public class MarkerBubble extends View {

    /**
     * 30dp converted to pixels when the view is built; at density 2.0 this is 60 pixels.
     */
    final float carrotWidthInterpolated = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
    final float carrotHeightInterpolated = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

    GradientDrawable gradient;
    Path carrotPath;
    float rounding;
    RectF bubbleBody;
    Paint bodyFill;
    Paint bodyStroke;
    Paint carrotFill;
    
    int vOffset= getResources().getDrawable(R.drawable.marker_default).getIntrinsicHeight();

    public MarkerBubble(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MarkerBubble(Context context) {
        super(context);

        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
    		int hMode = MeasureSpec.getMode(heightMeasureSpec);

    		int width = MeasureSpec.getSize(widthMeasureSpec);

        // Bounds are set before any growth, so in the UNSPECIFIED case the gradient covers only
        // the body area and not the pointer or offset.
        gradient.setBounds(0, 0, width, height);

        if(hMode == MeasureSpec.UNSPECIFIED){
	        // A 140-pixel spec at density 2.0 becomes 140 + 60 + vOffset.
	        height = (int) (height + carrotHeightInterpolated);
	        height += vOffset;
        }

        setMeasuredDimension(width, height);
    }

    public RectF getBubbleBody() {
        return bubbleBody;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updatePath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        gradient.draw(canvas);
        // The body is only stroked; its fill comes from the gradient drawn before it.
        canvas.drawRoundRect(bubbleBody, rounding, rounding, bodyStroke);
        // The pointer is filled with a default Paint, then outlined with the body stroke.
        canvas.drawPath(carrotPath, bodyFill);
        canvas.drawPath(carrotPath, bodyStroke);
    }

    protected void init() {
        gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 
        		getResources().getColor(com.pelnenix.app0V0rELgfuM.R.color.map_popup_gradient_start), 
        		getResources().getColor(com.pelnenix.app0V0rELgfuM.R.color.map_popup_gradient_end)  });

        bodyFill = new Paint();

        carrotFill = new Paint();
        carrotFill.setStyle(Paint.Style.FILL);
        carrotFill.setColor(0xFF000000);

        bodyStroke = new Paint();
        bodyStroke.setStyle(Paint.Style.STROKE);
        bodyStroke.setColor(0xFF000000);
    }

    void updatePath() {
        updateRectangle();
        updateCarrot();
    }

    void updateRectangle() {
        // Uses the view's position in its parent; MapMarkerView places this view at 0,0, so that
        // equals local coordinates.
        float l = getLeft();
        float r = l + getMeasuredWidth();
        float t = getTop();
        // The body's bottom edge stops above the pointer and the offset gap.
        float b = t + getMeasuredHeight() - carrotHeightInterpolated - vOffset;

        bubbleBody = new RectF(l, t, r, b);
    }

    void updateCarrot() {
        // getWidth() / 2 is integer division: with width 200 and a 60-pixel pointer, it spans x 70
        // to 130 with its tip at x 100.
        float l = getWidth() / 2 - carrotWidthInterpolated / 2;
        float r = l + carrotWidthInterpolated;
        float s = getHeight() - carrotHeightInterpolated - vOffset;
        float b = getHeight() - vOffset;

        carrotPath = new Path();
        carrotPath.moveTo(l, s);
        carrotPath.lineTo(r, s);
        carrotPath.lineTo((carrotWidthInterpolated / 2) + l, b);
        // Returns to the start point, closing the triangle for filling and stroking.
        carrotPath.lineTo(l, s);
    }
    
    public void setVOffset(int offset){
    		// Stores the gap below the pointer and requests a redraw.
    		vOffset = offset;
    		invalidate();
    }
}
