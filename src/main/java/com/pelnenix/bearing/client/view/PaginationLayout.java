/*
 * Makes a horizontal scroll view act as a pager whose page is one view width. When a drag is
 * released, the view snaps to the nearest page. A fling replaces the inertial scroll with a smooth
 * scroll of one page in the fling's direction. Both go through scrollToPage, which clamps the
 * target page. Scroll and layout changes are passed on to the delegate.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Scrolls its one child (e.g. a DashboardLayout, one screen width per page) by whole pages of its
 * own width: a drag settles on the nearest page, a fling moves one page on. A delegate (e.g. a
 * PageIndicator) is told of scrolling and of each layout.
 */
public class PaginationLayout extends HorizontalScrollView {

    /**
     * Told of a PaginationLayout's page changes.
     */
    public interface PaginationLayoutDelegate {

        /** The layout scrolled. */
        void onScrollChanged(PaginationLayout pager);

        /** The layout was laid out, so its page count may have changed. */
        void didFinishLayout(PaginationLayout pager);
    }

    private PaginationLayoutDelegate delegate;
    /**
     * Set by fling during the current touch event, so the snap on release is skipped when the
     * scroll view has already flung.
     */
    private boolean flung;

    public PaginationLayout(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
    }

    public PaginationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    public PaginationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
    }

    public void setDelegate(PaginationLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @return the index of the page shown (the nearest one while scrolling)
     */
    public int getActivePage() {
        // Rounds to the nearest page: with width 400, scrollX 500 gives 1.25, so page 1, and
        // scrollX 650 gives 1.625, so page 2.
        return getWidth() == 0 ? 0 : Math.round((float) getScrollX() / getWidth());
    }

    /**
     * @return the index of the last page, i.e. the page count minus one (0 when all fits on one
     * page)
     */
    public int getTotalPages() {
        if (getChildCount() == 0 || getWidth() == 0) {
            return 0;
        }
        // A child 1000 wide in a 400-wide view gives ceil(2.5) = 3 pages, so 2 is returned.
        return Math.max(0, (int) Math.ceil((double) getChildAt(0).getWidth() / getWidth()) - 1);
    }

    /**
     * Scrolls smoothly to a page; out-of-range pages are clamped.
     */
    public void scrollToPage(int page) {
        // The scroll view also caps the target at the child's right edge, so the last page may end
        // there instead of at a whole multiple of the width.
        smoothScrollTo(Math.max(0, Math.min(page, getTotalPages())) * getWidth(), 0);
    }

    @Override
    public void fling(int velocityX) {
        flung = true;
        // Guarding the width keeps position finite before the first layout. At 520 of 400 the
        // position is 1.3: a positive velocity goes to page 2, any other to page 1. From exactly
        // 1.0 they go to 2 and 0.
        float position = (float) getScrollX() / Math.max(getWidth(), 1);
        scrollToPage(velocityX > 0 ? (int) Math.floor(position) + 1 : (int) Math.ceil(position) - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        flung = false;
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
            scrollToPage(getActivePage());
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (delegate != null) {
            delegate.onScrollChanged(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (delegate != null) {
            // Called after super has laid out the child, so the delegate reads the final width and
            // page count.
            delegate.didFinishLayout(this);
        }
    }
}
