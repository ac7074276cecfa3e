package com.pelnenix.view.util;

import android.view.View;

/**
 * A list row whose content can be swiped aside to show actions behind it.
 */
public interface ISwipable {

    /**
     * @return whether the row can be swiped now
     */
    boolean isSwipable();

    /**
     * @return the view that moves with the swipe
     */
    View getContentView();
}
