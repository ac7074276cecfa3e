/*
 * Keeps one SummaryPopup for one map and drives it. show fills the popup from a location item and
 * returns its view, dismiss fades it out and forgets it, and navigateToDetail opens the URL that
 * the popup view carries as its tag. getPopup creates the popup lazily and reuses it, so state
 * lives in _popup between calls. navigateToDetail only has a view to act on after show and before
 * dismiss.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.maps.view.MapMarkerView;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.DebugConstants;

public class PopupHelper {

    private static boolean DEBUG = DebugConstants.DEBUG_MAPS;
    private static final String TAG = PopupHelper.class.getSimpleName();

    IMapPopup _popup;
    final String _mapOid;

    public PopupHelper(String mapOid) {
    	_mapOid = mapOid;
    }

    /**
     * The item argument is not used here; the same popup is reused for every item, and setItem
     * refills it.
     */
    IMapPopup getPopup(Context context, final ILocationItem item) {
        if (!(_popup instanceof SummaryPopup)) {
            _popup = new SummaryPopup(context, _mapOid);
        }

        return _popup;
    }

    View showGeoMapPopup(Context context, View mapView, ILocationItem item) {
        View popupView = null;
        IMapPopup aPopup = getPopup(context, item);
        if (aPopup != null) {
            aPopup.setItem(item);
            // The cast requires the view inflated by the popup to be a MapMarkerView.
            popupView = (MapMarkerView)aPopup.show(mapView);
            // the marker is always shown untranslated by default
            ((MapMarkerView)popupView).setMarkerOffset(0);
        }
        return popupView;
    }

    public View show(Context context, ILocationItem data, View mapView) {
        View popupView = showGeoMapPopup(context, mapView, data);
        if (popupView == null) {
            return null;
        }

        // a popup without a detail url must not be clickable
        if (popupView.getTag() == null) {
            popupView.setOnClickListener(null);
        }
        
        return popupView;
    }

    public void dismiss() {
        if (_popup != null) {
            _popup.dismiss();
        }

        // Cleared so that the next show builds a fresh SummaryPopup, and navigateToDetail returns
        // false until then.
        _popup = null;
    }

    public boolean navigateToDetail() {
        View view = null;
        
        if (_popup instanceof SummaryPopup) {
            view = ((SummaryPopup)_popup).getPopupView();
        }
        
        if (view != null) {
            String urlString = (String)view.getTag();
            if (!TextUtils.isEmpty(urlString)) {
                IntentBuilder builder=new IntentBuilder();
                view.getContext().startActivity(builder.buildBaseActivityIntentFromNxUrl(view.getContext(), 
                        urlString));
            }
            // Returns true whenever a popup view exists, even when the tag is empty and nothing is
            // launched.
            return true;
        }
        
        return false;
    }

}
