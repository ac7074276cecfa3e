/*
 * Resolves the event for a screen by checking the activity's intent extra first and falling back
 * to the globally selected event. The fragment overload goes through the fragment's activity.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

/**
 * Finds the event an event screen shows: the one its intent carries under the active event extra,
 * else the selected event.
 */
public class ActiveEventHelper {

    /** The extra of an event screen's intent that holds its event. */
    public static final String EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent";

    /**
     * @param context the screen, or any other context (also null) for the selected event
     * @return the screen's event, or null when there is none
     */
    public static Event getActiveEvent(Context context) {
        // A context that is not an activity (or is null), an activity with no intent, or an extra
        // that is not an Event all fall through to the selected event.
        if (context instanceof Activity && ((Activity) context).getIntent() != null) {
            Parcelable event = ((Activity) context).getIntent().getParcelableExtra(EXTRA_ACTIVE_EVENT);
            if (event instanceof Event) {
                return (Event) event;
            }
        }
        return Event.getSelectedEvent();
    }

    /**
     * @return the event of the fragment's screen, or the selected event when it is not attached
     */
    public static Event getActiveEvent(Fragment fragment) {
        // A detached fragment has a null activity, which leads to the selected event.
        return getActiveEvent(fragment.getActivity());
    }
}
