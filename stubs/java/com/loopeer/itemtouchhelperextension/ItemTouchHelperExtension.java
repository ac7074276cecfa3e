/*
 * Stand-in for com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension (not served here): a
 * swipe-to-reveal helper using RecyclerView's ItemTouchHelper.Callback. Swiping a row slides it by
 * up to its action width (Extension.getActionWidth(), else the row width) in the callback's swipe
 * directions; released past the callback's swipe threshold it stays open, otherwise it closes.
 */
package com.loopeer.itemtouchhelperextension;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelperExtension extends RecyclerView.ItemDecoration
        implements RecyclerView.OnItemTouchListener, RecyclerView.OnChildAttachStateChangeListener {

    /**
     * The ItemTouchHelper callback: getMovementFlags gives the swipe directions, onChildDraw gets
     * the row's offset while it is dragged or open, and clearView is called when the row closes.
     */
    public abstract static class Callback extends ItemTouchHelper.Callback {
    }

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;
    private float downX;
    private float downY;
    private float startDx;
    /** Offset of the dragged or open row. */
    private float dX;
    private RecyclerView.ViewHolder touched;
    private RecyclerView.ViewHolder swiped;
    private RecyclerView.ViewHolder opened;

    public ItemTouchHelperExtension(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts handling swipes on the rows of recyclerView.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    /**
     * Closes the row left open, if any.
     */
    public void closeOpenedPreItem() {
        if (opened != null) {
            RecyclerView.ViewHolder holder = opened;
            opened = null;
            dX = 0;
            callback.clearView(recyclerView, holder);
            recyclerView.invalidate();
        }
    }

    /** Limits an offset of holder to its swipe directions and action width. */
    private float clamp(RecyclerView.ViewHolder holder, float dx) {
        int flags = callback.convertToAbsoluteDirection(callback.getMovementFlags(recyclerView,
                holder), ViewCompat.getLayoutDirection(recyclerView));
        int directions = (flags >> 8) & 0xFF;
        float width = holder instanceof Extension
                ? ((Extension) holder).getActionWidth() : holder.itemView.getWidth();
        float min = (directions & ItemTouchHelper.LEFT) != 0 ? -width : 0;
        float max = (directions & ItemTouchHelper.RIGHT) != 0 ? width : 0;
        return Math.max(min, Math.min(max, dx));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = e.getX();
            downY = e.getY();
            View child = rv.findChildViewUnder(downX, downY);
            touched = child == null ? null : rv.getChildViewHolder(child);
            if (touched != opened) {
                closeOpenedPreItem();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = e.getX() - downX;
            if (touched != null && swiped == null && Math.abs(dx) > touchSlop
                    && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                startDx = touched == opened ? dX : 0;
                if (clamp(touched, startDx + dx) != startDx) {
                    swiped = touched;
                    opened = null;
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
            break;
        default:
            touched = null;
            break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (swiped == null) {
            return;
        }
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            dX = clamp(swiped, startDx + e.getX() - downX);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            float full = clamp(swiped, dX < 0 ? -Float.MAX_VALUE : Float.MAX_VALUE);
            if (dX != 0 && Math.abs(dX) >= Math.abs(full) * callback.getSwipeThreshold(swiped)) {
                dX = full;
                opened = swiped;
            } else {
                dX = 0;
                callback.clearView(rv, swiped);
            }
            swiped = null;
            touched = null;
            break;
        default:
            break;
        }
        rv.invalidate();
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = swiped != null ? swiped : opened;
        if (holder != null) {
            callback.onChildDraw(c, parent, holder, dX, 0, ItemTouchHelper.ACTION_STATE_SWIPE,
                    swiped != null);
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
    }

    /** A recycled row must not keep the open offset. */
    @Override
    public void onChildViewDetachedFromWindow(View view) {
        if (opened != null && opened.itemView == view) {
            closeOpenedPreItem();
        }
    }
}
