package com.pelnenix.bearing.client.maps.view.popup;

import android.view.View;

import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;

/**
 * A popup that tells about one item on a map.
 */
public interface IMapPopup {

    /**
     * Chooses the item the popup tells about.
     */
    void setItem(ILocationItem item);

    /**
     * Fills the popup's view for the item.
     *
     * @param parent the view the popup is shown over, which its view is made for
     * @return the popup's view
     */
    View show(View parent);

    /**
     * Hides the popup.
     */
    void dismiss();
}
