/*
 * Stand-in for com.loopeer.itemtouchhelperextension.Extension (not served here): implemented by a
 * swipeable view holder to give the width of the action area its swipe reveals.
 */
package com.loopeer.itemtouchhelperextension;

public interface Extension {

    /**
     * The width in pixels that the row's content may slide to reveal its action area.
     */
    float getActionWidth();
}
