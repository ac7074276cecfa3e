/*
 * Reports the fixed drag directions for every row, and the fixed swipe directions only for rows
 * that are ISwipable and say they can swipe now. During a swipe it moves only the row's content
 * view sideways by dX and puts it back when the helper clears the row. Moves are refused, and a
 * finished swipe changes no data.
 */
package com.pelnenix.view.util;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

/**
 * Lets ISwipable rows be swiped in the given directions, moving only their content view; rows
 * are not dragged.
 */
public class ItemTouchCallback extends ItemTouchHelperExtension.Callback {

    private final int dragDirs;
    private final int swipeDirs;

    /**
     * @param dragDirs  drag directions (ItemTouchHelper flags)
     * @param swipeDirs swipe directions (ItemTouchHelper flags, e.g. START)
     */
    public ItemTouchCallback(int dragDirs, int swipeDirs) {
        this.dragDirs = dragDirs;
        this.swipeDirs = swipeDirs;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        boolean swipable = viewHolder instanceof ISwipable && ((ISwipable) viewHolder).isSwipable();
        // A row that is not ISwipable, or whose isSwipable returns false, gets swipe flags 0 and
        // cannot be swiped.
        return makeMovementFlags(dragDirs, swipable ? swipeDirs : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses every move, so a drag never changes positions.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // Only translationX is set and dY is ignored, so the content slides sideways over whatever
        // is behind it; the default drawing of the whole row is not called.
        if (viewHolder instanceof ISwipable) {
            ((ISwipable) viewHolder).getContentView().setTranslationX(dX);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ISwipable) {
            ((ISwipable) viewHolder).getContentView().setTranslationX(0);
        }
    }
}
