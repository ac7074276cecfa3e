package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;

/**
 * Told of the user's taps on the buttons of the session detail's main section.
 */
public interface SessionDetailMainCallback {

    /** The schedule button was tapped while it offered the action. */
    void onScheduleActionSelected(SessionDetailMainSection section, AvailableAction action);

    /** The reminder button was tapped; section.hasReminder() tells the state before the tap. */
    void onReminderSelected(SessionDetailMainSection section);

    /** The bookmark button was tapped; section.isBookmarked() tells the state before the tap. */
    void onBookmarkSelected(SessionDetailMainSection section);
}
