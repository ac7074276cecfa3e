/*
 * Builds and animates the info window shown for a map marker. setItem derives a title, subtitle,
 * extra text and navigation URL from the item's location. show inflates the view once into the
 * given parent and copies those strings into it, and dismiss fades it out and hides it. The URL is
 * stored as the view's tag, which is how PopupHelper later finds where a tap should go. The
 * context is held weakly, so getContext returns null once it has been collected.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("DefaultLocale")
public class SummaryPopup implements IMapPopup {

    private static final String TAG = SummaryPopup.class.getSimpleName();
    private static boolean DEBUG = DebugConstants.DEBUG_MAPS;
    
    /**
     * These are filled by initDetailUrlAndTitle and read by fillView, so setItem must run before
     * show for the view to reflect the current item.
     */
    String extraText;
    String urlString;
    String subtitle;
    String title;
    
    ILocationItem _item;
    WeakReference<Context> _context;
    View _popupView;
    Animator _runningAnimation;
    /**
     * Set back to false when the fade-out animation ends.
     */
    final AtomicBoolean _isAnimating = new AtomicBoolean();
	final String _mapOid;

    public SummaryPopup(Context context, String mapOid) {
        setContext(context);
		_mapOid = mapOid;
    }

    protected void setContext(Context context) {
        _context = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return (_context == null) ? null : _context.get();
    }

    public View getPopupView() {
        return _popupView;
    }

    /**
     * The view is inflated once and reused by later calls. A null parent with no cached view, or a
     * parent with no context, yields null.
     */
    protected View getPopupView(ViewGroup parent) {
        if (_popupView == null && parent != null) {
            Context c = parent.getContext();
            if (c == null) {
                return null;
            }
            LayoutInflater i = LayoutInflater.from(c);
            _popupView = i.inflate(R.layout.view_marker_info_window, parent, false);
            // getParams hands back the view's own layout params, which inflating with a parent and
            // attachToRoot false fills from the layout's attributes.
            _popupView.setLayoutParams(getParams(_popupView, parent));
        }
        return _popupView;
    }

    private ViewGroup.LayoutParams getParams(View popup, View relativeTo) {
        ViewGroup.LayoutParams params = getGeomapDefaultLayoutParams(popup, relativeTo);

        return params;
    }

    private ViewGroup.LayoutParams getGeomapDefaultLayoutParams(View popup, View relativeTo) {
        ViewGroup.LayoutParams params = popup.getLayoutParams();

        return params;
    }

    @Override
    public void setItem(ILocationItem item) {
        CCLogger.log(this.getClass(), "setItem", "");
        _item = item;
        LocationWrapperFactory.BaseLocation loc = _item.getLocation();
         initDetailUrlAndTitle(loc);
    }

    @Override
    public View show(View parent) {
        View view = getPopupView((ViewGroup) parent);
        // fillView dereferences the view, so the first show needs a non-null parent that has a
        // context.
        fillView(view);

        return view;
    }

    @Override
    public void dismiss() {
        // There is nothing to do when the view was never inflated or an earlier fade-out has
        // already hidden it.
        if (_popupView == null || _popupView.getVisibility() == View.GONE) {
            return;
        }

        CCLogger.log(getClass(), "dismiss", null);

        // Any earlier fade is cancelled so that two animators never drive alpha at the same time.
        if (_runningAnimation != null) {
            _runningAnimation.cancel();
            _runningAnimation = null;
        }

        ObjectAnimator anim = getOutPopupAnimation(_popupView);
        _runningAnimation = anim;

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (_popupView != null) {
                    // Android also calls onAnimationEnd after a cancel, so a cancelled fade still
                    // hides the view. Once it is GONE, later dismiss calls return early.
                    _popupView.setVisibility(View.GONE);
                }

                _isAnimating.set(false);
            }
        });
        anim.start();
    }

    protected ObjectAnimator getOutPopupAnimation(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        // The duration is the platform's short animation time; this requires the weakly held
        // context to still be alive.
        animator.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));

        return animator;
    }

    /**
     * Each text view is hidden when its string is null or empty, so the missing lines collapse out
     * of the layout.
     */
    void fillView(View view) {
        TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
        titleTextView.setText(title);
        titleTextView.setVisibility(StringUtility.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);

        TextView subtitleTextView = (TextView) view.findViewById(R.id.list_item_subtitle);
        subtitleTextView.setText(subtitle);
        subtitleTextView.setVisibility(StringUtility.isNullOrEmpty(subtitle) ? View.GONE : View.VISIBLE);

        TextView textView = (TextView) view.findViewById(R.id.list_item_extra_text);
        textView.setText(extraText);
        textView.setVisibility(StringUtility.isNullOrEmpty(extraText) ? View.GONE : View.VISIBLE);
        // PopupHelper reads this tag to decide whether the popup is clickable and where it
        // navigates.
        view.setTag(urlString);
    }

    /**
     * A null location returns early and leaves the previous item's strings and URL in place.
     */
    protected void initDetailUrlAndTitle(LocationWrapperFactory.BaseLocation locationObject) {
        if (locationObject == null) {
            return;
        }

        // Reset first so that the branches which don't set it leave it empty instead of holding a
        // stale value.
        this.extraText = "";

        if (locationObject.hasMergedLocations()) {
            //
            // we have merged locations
            //

            this.title = "";
            this.subtitle = locationObject.tallyMergedLocations();

            ArrayList<String> mergedLocationOids = new ArrayList<>(locationObject.getMergedLocationOids());

            String locOidsStr = StringUtility.componentsJoinedByString(mergedLocationOids, ",");
            urlString = String.format("nx://itemsAtLocation?location_oids=%s&map_oid=%s", locOidsStr, _mapOid);

        } else {
            //
            // we have one location
            //
            boolean hasManyThings = locationObject.hasManyThings();
            boolean navigateToList = locationObject.shouldUseListUrl();

            // Several things at one location show the location name with a count. A single thing
            // shows the entity name, its date range, and the location name as extra text.
            if (hasManyThings) {
                this.title = locationObject.getName();
                this.subtitle = locationObject.tallyThingsAtLocation();
            } else {
                this.title = locationObject.getEntityName();
                this.subtitle = locationObject.getStartEndDate();
                this.extraText = locationObject.getName();
            }

            // The list URL uses the singular location_oid parameter; otherwise the URL is built
            // from the entity's table name and oid.
            if (navigateToList) {
            	urlString = String.format("nx://itemsAtLocation?location_oid=%s&map_oid=%s", locationObject.getLocationOid(), _mapOid);
            } else {
            	urlString = NavigatorUrl.detailUrlWithTableNameAndOid(locationObject.getEntityTableName(), locationObject.getEntityOid());
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "title=" + title + " subtitle=" + subtitle + " extraText=" + extraText + " url=" + urlString);
        }

    }

}
