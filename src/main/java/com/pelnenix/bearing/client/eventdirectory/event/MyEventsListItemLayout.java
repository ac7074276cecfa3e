/*
 * Lays out one row of an events list as a vertical timeline on the left, with a date label and an
 * optional card to its right. The constructors inflate the three child layouts into this group and
 * read the spacing dimensions. onFinishInflate then looks up the child views that onMeasure and
 * onLayout both rely on. onMeasure sizes the timeline first so the remaining width can go to the
 * date and card, then derives the row height from the timeline pieces and the card. The two public
 * toggles change only the dot's opacity and the lower line's visibility.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;

public class MyEventsListItemLayout extends ViewGroup {

    /**
     * Small padding; onLayout indents the timeline from the left edge by twice this value.
     */
    private int spacing;
    private int largeBuffer;
    /**
     * Half of largeBuffer, rounded down (33 px gives 16). It is the gap between the date baseline
     * and the card, and is added under the card in the row height.
     */
    private int halfBuffer;
    View timeline;
    View circle;
    View lineAboveCircle;
    View lineBelowCircle;
    View date;
    View whiteCard;

    public MyEventsListItemLayout(Context context) {
        super(context);
        init(context);
    }

    public MyEventsListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyEventsListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init (Context context) {
        // The three inflations attach their views to this group in this order, so the card
        // backdrop is drawn first and the date last.
        inflate(context, R.layout._list_item_event_directory_card_backdrop, this);
        inflate(context, R.layout.list_item_separator, this);
        inflate(context, R.layout._ed_list_date, this);
        spacing = getResources().getDimensionPixelSize(R.dimen.padding_small);
        largeBuffer = getResources().getDimensionPixelSize(R.dimen.padding_xlarge);
        halfBuffer = (int) Math.floor((double) largeBuffer / 2);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        circle = findViewById(R.id.cc_event_directory_timeline_dot);
        // The dot and both lines start dimmed at 0.3 alpha; circleEnabled later switches only the
        // dot between 0.3 and full opacity.
        circle.setAlpha(0.3f);
        lineAboveCircle = findViewById(R.id.vertical_line_above_dot);
        lineAboveCircle.setAlpha(0.3f);
        lineBelowCircle = findViewById(R.id.vertical_line_below_dot);
        lineBelowCircle.setAlpha(0.3f);
        timeline = findViewById(R.id.cc_ed_card_timeline);
        whiteCard = findViewById(R.id.cc_event_directory_white_card);
        date = findViewById(R.id.list_item_date);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
        int containerSpacing = MeasureSpec.getSize(heightMeasureSpec);
        int unlimitedHeight = MeasureSpec.makeMeasureSpec(containerSpacing, MeasureSpec.UNSPECIFIED);
        int scrollHeight = MeasureSpec.makeMeasureSpec(containerSpacing, MeasureSpec.AT_MOST);
        int timelineWidthSpec = MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.AT_MOST);
        // The timeline is measured first because its width is needed to compute the card width;
        // its height is measured again below once the row height is known.
        timeline.measure(timelineWidthSpec, scrollHeight);

        int cardMargins = getResources().getDimensionPixelSize(R.dimen.padding_large);
        // A 1080 px wide row with a 200 px timeline and 48 px margins leaves 832 px as the width
        // limit for both the date and the card.
        int cardWidth = containerWidth - timeline.getMeasuredWidth() - cardMargins;
        int cardWidthSpec = MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.AT_MOST);

        date.measure(cardWidthSpec, unlimitedHeight);
        if (whiteCard != null) whiteCard.measure(cardWidthSpec, unlimitedHeight);

        // Row height is the line above the dot, plus the dot, plus largeBuffer, then either the
        // card plus halfBuffer or, with no card, the line-above height a second time.
        int calculatedHeight = lineAboveCircle.getMeasuredHeight() + circle.getMeasuredHeight() + largeBuffer;
        if (whiteCard != null) {
            calculatedHeight += (whiteCard.getMeasuredHeight() + halfBuffer);
        } else {
            calculatedHeight += lineAboveCircle.getMeasuredHeight();
        }
        int heightSpec = MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.AT_MOST);
        timeline.measure(timelineWidthSpec, heightSpec);
        setMeasuredDimension(containerWidth, calculatedHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are repositioned only when this view's bounds change; otherwise the earlier
        // placement is kept.
        if (changed) {
            int position = 0;
            int left = 0;
            int top = position;
            left = left + (spacing * 2);

            timeline.layout(left, top, timeline.getMeasuredWidth(), timeline.getMeasuredHeight());

            left = left + timeline.getRight();
            // The date's top is aligned with the bottom of the line above the dot, which
            // timeline.layout has just positioned, so the date sits level with the dot.
            top = position + lineAboveCircle.getBottom();
            int dateRight = r;
            int dateBottom = top + date.getMeasuredHeight();
            date.layout(left, top, dateRight, dateBottom);

            // The card starts halfBuffer below the date's text baseline rather than below the
            // bottom of the date view.
            top = top + date.getBaseline() + halfBuffer;
            if (whiteCard != null) {
                int cardRight = left + whiteCard.getMeasuredWidth();
                int cardBottom = top + whiteCard.getMeasuredHeight();
                whiteCard.layout(left, top, cardRight, cardBottom);
            }
        }
    }

    public void bottomLineEnabled(boolean enabled) {
        // INVISIBLE rather than GONE keeps the line's space, so the line is hidden without freeing
        // its space in the layout.
        lineBelowCircle.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void circleEnabled(boolean enabled) {
        circle.setAlpha(enabled ? 1.0f : 0.3f);
    }
}
