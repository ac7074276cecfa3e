/*
 * Triggers paged loading from scroll events. Each onScrolled call compares the adapter's item
 * count with the count recorded after the last load, and clears the loading flag once the list has
 * grown. When fewer than VISIBLE_THRESHOLD rows lie beyond the visible ones, it raises the page
 * number and calls onLoadMore once.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of an endless list: when the last rows come near the screen it asks for the next
 * page with {@link #onLoadMore(int)}, and asks again only after the list has grown.
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener {

    /** How many rows before the end a next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int previousTotal;
    /**
     * Starts as true, so the first scroll records the initial count instead of requesting page 2
     * at once.
     */
    private boolean loading = true;
    /**
     * The first page is taken as already loaded, so the first request is for page 2.
     */
    private int currentPage = 1;

    public EndlessOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Asks for a page.
     *
     * @param page the page asked for: 2 for the page after the first one, and so on
     */
    public abstract void onLoadMore(int page);

    /** Starts over from the first page, as after a refresh. */
    public void resetLoadingState() {
        // Call this when the list is reloaded from scratch, or the old previousTotal would block
        // the growth check.
        previousTotal = 0;
        loading = true;
        currentPage = 1;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // A load that adds no rows leaves loading true, so no further page is requested until the
        // count grows or the state is reset.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // With 50 rows, 10 visible and the first visible at 36: 50 - 10 = 40 and 36 + 5 = 41, so
        // 40 <= 41 and page 2 is requested.
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }
}
