/*
 * Arranges the non-GONE children in a paged grid of equal cells, each page one screen width wide
 * with at most three columns and three rows. onMeasure sizes every visible child to the largest
 * child's size (padding included) and stores the cell size, columns, rows and page count in
 * fields. onLayout reuses those fields, so it depends on a preceding measure pass. When the width
 * mode is not EXACTLY, the measured width is the page count times the screen width, so the pages
 * sit side by side.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class DashboardLayout extends ViewGroup
{
    private static final boolean DEBUG = DebugConstants.DEBUG_PAGINATION;
    private static final String TAG = DashboardLayout.class.getSimpleName();

    /**
     * Start at 1 so the divisions in onMeasure never divide by zero, even with no visible
     * children.
     */
    private int mMaxChildWidth = 1;
    private int mMaxChildHeight = 1;
    /**
     * Zero until measured; onLayout gives up when columns times rows is zero.
     */
    private int mMaxColumnPerPage = 0;
    private int mMaxRowPerPage = 0;
    /**
     * Read once from the display metrics in init and used as the width of every page.
     */
    private int _screenWidth;
    /**
     * Only recomputed when the width mode is not EXACTLY; otherwise it keeps its earlier value.
     */
    private int _pages = 1;

    public DashboardLayout(final Context context)
    {
        super(context, null);
        init(context);
    }

    public DashboardLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs, 0);
        init(context);
    }

    public DashboardLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(final Context context)
    {
        _screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getPages()
    {
        return _pages;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        mMaxChildWidth = 1;
        mMaxChildHeight = 1;

        /*
         * This is the initial measurement pass through all of our children.
         * We need to do this to determine the actual width and height of
         * the biggest child.
         */

        // Let the children measure without constraints
        final int myWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.UNSPECIFIED);
        final int myHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.UNSPECIFIED);

        final int count = getChildCount();
        int visibleCount = 0;

        // Measure pass, to evaluate how big our children want to be
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE)
            {
                // have the child measure itself. This will set its
                //  measured height and width fields
                child.measure(myWidthMeasureSpec, myHeightMeasureSpec);
                visibleCount++;

                // The cell size adds the child's padding on top of its measured size.
                mMaxChildWidth = Math.max(mMaxChildWidth,
                        child.getMeasuredWidth() + child.getPaddingLeft() + child.getPaddingRight());
                mMaxChildHeight = Math.max(mMaxChildHeight,
                        child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom());
            }
        }

        // Re-measure each child, fixing its size so it can't get bigger
        // and won't ask for any less
        final int correctedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxChildWidth, MeasureSpec.EXACTLY);
        final int correctedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE)
            {
                child.measure(correctedWidthMeasureSpec, correctedHeightMeasureSpec);
            }
        }

        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // at most 3 columns and 3 rows per page
        mMaxColumnPerPage = (int) Math.floor(_screenWidth / mMaxChildWidth);
        // Rows come from the height spec, not the screen; if a cell is taller than that height,
        // rows become 0 and no page holds any children.
        mMaxRowPerPage = (int) Math.floor(heightSize / mMaxChildHeight);
        if (mMaxRowPerPage > 3)
            mMaxRowPerPage = 3;

        if (mMaxColumnPerPage > 3)
        {
            mMaxColumnPerPage = 3;
        }

        final int maxChildrenPerPage = mMaxColumnPerPage * mMaxRowPerPage;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        float finalWidth = 0;
        switch (widthMode)
        {
        case MeasureSpec.EXACTLY:
            // Nothing we can do: we have to take what we are given
            finalWidth = resolveSize(mMaxChildWidth, widthMeasureSpec);
            break;

        default:
            if (maxChildrenPerPage != 0)
            {
                // Rounds the page count up: 10 visible children at 9 per page give 10 / 9 = 1,
                // plus 1 for the remainder, so 2 pages and a width of 2 × 1080 = 2160.
                _pages = visibleCount / maxChildrenPerPage;
                if (visibleCount % maxChildrenPerPage > 0)
                    _pages += 1;
            }
            else
            {
                CCLogger.warn(TAG, "onMeasure: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
                _pages = 1;
            }
            finalWidth = _pages * _screenWidth;
            break;
        }

        // Falls back to resolveSize when the computed width is zero, for example when the screen
        // width read as 0.
        setMeasuredDimension((finalWidth > 0 ? (int) finalWidth : resolveSize(mMaxChildWidth, widthMeasureSpec)),
                heightSize);

        if (DEBUG)
            CCLogger.log(getClass(), "onMeasure",
                    "dashboard size = " + getMeasuredHeight() + " x " + getMeasuredWidth() + "(height x width), " + count
                            + " children in " + _pages + " pages");
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        // Despite its name, this holds the layout's height.
        final int parentTop = b - t;

        final int count = getChildCount();

        int visibleChildren = 0;
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE)
            {
                visibleChildren++;
            }
        }

        if (visibleChildren == 0)
        {
            return;
        }

        int childLeft;
        int childTop;

        // Leftover width is split into columns + 1 equal gaps: (1080 - 3 × 300) / 4 = 45 px; a
        // negative result is clamped to 0 below.
        int horizontalSpacing = (_screenWidth - mMaxChildWidth * mMaxColumnPerPage) / (mMaxColumnPerPage + 1);
        int verticalSpacing = (parentTop - mMaxChildHeight * mMaxRowPerPage) / (mMaxRowPerPage + 1);

        horizontalSpacing = (horizontalSpacing > 0 ? horizontalSpacing : 0);
        verticalSpacing = (verticalSpacing > 0 ? verticalSpacing : 0);

        // Place visible children in a grid, one screen width per page
        int visibleChildIndex = 0;
        int pageIndex = 0;

        final int maxChildrenPerPage = mMaxColumnPerPage * mMaxRowPerPage;
        if (maxChildrenPerPage == 0)
        {
            CCLogger.warn(TAG, "onLayout: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
            return;
        }

        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE)
            {
                // Moves to the next page after every maxChildrenPerPage visible children.
                if (visibleChildIndex > 0 && visibleChildIndex % maxChildrenPerPage == 0)
                    pageIndex++; //next page

                // The row is local to the page, but the column counts across all pages (local
                // column plus columns × page).
                final int row = (visibleChildIndex - maxChildrenPerPage * pageIndex) / mMaxColumnPerPage;
                final int col = (visibleChildIndex % mMaxColumnPerPage) + mMaxColumnPerPage * pageIndex;

                // The pageIndex term adds each earlier page's trailing gap, so each page starts
                // one gap after a screen-width boundary. With the numbers above, index 9 gets
                // column 3 and left 900 + 5 × 45 = 1125 = 1080 + 45.
                childLeft = col * mMaxChildWidth + (col + pageIndex + 1) * horizontalSpacing;
                childTop = row * mMaxChildHeight + (row + 1) * verticalSpacing;

                child.layout(childLeft, childTop, childLeft + mMaxChildWidth, childTop + mMaxChildHeight);

                visibleChildIndex++;
            }
        }
    }
}
