/*
 * Lays out a map marker popup: a MarkerBubble background sized to hold up to three stacked text
 * views. onFinishInflate finds the bubble and text views by id, so this view must be inflated from
 * a layout with those ids before it is measured or laid out. onMeasure measures the visible texts
 * within a reduced width, sums their heights plus padding, and measures the bubble with that
 * height so the bubble can add its pointer; the view takes the bubble's size. onLayout stretches
 * the bubble over the whole view and stacks the visible texts inside it.
 */
package com.pelnenix.bearing.client.maps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;

public class MapMarkerView extends ViewGroup {

    private MarkerBubble bubble;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView extraTextView;

    public MapMarkerView(Context context) {
        super(context);
    }

    public MapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapMarkerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bubble = (MarkerBubble) findViewById(R.id.event_guide_map_marker_bubble);
        titleTextView = (TextView) findViewById(R.id.list_item_title);
        subtitleTextView = (TextView) findViewById(R.id.list_item_subtitle);
        extraTextView = (TextView) findViewById(R.id.list_item_extra_text);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int standardPadding = getResources().getDimensionPixelOffset(R.dimen.padding_large);

    	// The bubble may use the given width minus eight paddings, and the texts four paddings
    	// less: with width 1000 and padding 20, the bubble limit is 840 and the text limit 760.
    	int parentWidth = MeasureSpec.getSize(widthMeasureSpec) - standardPadding * 8;
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int w = parentWidth - standardPadding*4;
        int wMost = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int h = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);

        // Starts with one padding and adds each visible text's height plus a padding; two 40-pixel
        // texts with padding 20 give 20 + 60 + 60 = 140.
        int height = standardPadding;

        View[] children = {titleTextView, subtitleTextView, extraTextView};
        for(View child : children){
	    		// GONE texts take no space here or in onLayout, so hiding one shrinks the bubble.
	    		if(child == bubble || child.getVisibility() == GONE)
	    			continue;

	    		// Moves the text to the end of the child order so it draws over the bubble.
	    		bringChildToFront(child);
	    		child.measure(wMost, h);
	    		height += child.getMeasuredHeight() + standardPadding;
        }
        
        wMost = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
        // Mode 0 is UNSPECIFIED, which MarkerBubble reads as "this is the body height" and grows
        // by its pointer height and vOffset.
        bubble.measure(wMost, MeasureSpec.makeMeasureSpec(height, 0));

        setMeasuredDimension(bubble.getMeasuredWidth(), bubble.getMeasuredHeight());
    }
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    	boolean result = super.drawChild(canvas, child, drawingTime);
    	
    	return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    		// Must match the padding used in onMeasure, or the stacked texts will not fit the
    		// measured bubble.
    		int standardPadding = getResources().getDimensionPixelOffset(R.dimen.padding_large);
    	
    		int left = 0,
    			top = 0;
    	
    		// The bubble is placed at 0,0, so its parent-relative position matches its own
    		// coordinates, which MarkerBubble relies on when it builds its body rectangle.
    		bubble.layout(0, 0, r - l, b - t);
	
    	
    		View[] children = {titleTextView, subtitleTextView, extraTextView};
    		// Texts are indented two paddings, and each sits one padding below the previous one,
    		// matching the heights summed in onMeasure.
    		left += standardPadding * 2;
    		for(View child : children){
	    		if(child == bubble || child.getVisibility() == GONE)
	    			continue;
	
	    		top += standardPadding;
	    		int bot = top + child.getMeasuredHeight();
	    		child.layout(left, top, left + child.getMeasuredWidth(), bot);
	    		top = bot;
    		}
    }
    
    public void setMarkerOffset(int offset){
    	// Changes the empty space the bubble leaves below its pointer.
    	bubble.setVOffset(offset);
    }
}
