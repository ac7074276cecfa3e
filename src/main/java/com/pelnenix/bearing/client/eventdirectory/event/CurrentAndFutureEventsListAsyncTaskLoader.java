/*
 * Builds the current and upcoming event list by merging each server page with events stored
 * locally as downloaded, ordered by start date and then end date, and passes every row through
 * addEventToList along with the running section date. With no server data it lists downloaded
 * events only; with a page it merges only downloaded events that are also hidden, bounded below by
 * getLastEvent and, when another page follows, above by this page's last event. The local filter
 * is built as a SQL where clause that keeps events that have not yet ended and, for signed-out
 * users, only published ones.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class CurrentAndFutureEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {
    public CurrentAndFutureEventsListAsyncTaskLoader(Context context, String directoryUrl) {
        super(context, directoryUrl);
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader() {
        List<Object> eventList = new ArrayList<Object>();

        Calendar currentSectionDate = null;

	    // Without server results, the list is built from downloaded events only.
        List<Event> downloadedEventList = getDownloadedEventsForPage(getLastEvent(), null, null);
        for (int position = 0; position < downloadedEventList.size(); position++) {
            LightWeightEvent lightWeightEvent = LightWeightEvent.fromEvent(downloadedEventList.get(position));
            // The returned section date goes into the next call, so section state carries across
            // rows.
            currentSectionDate = addEventToList(eventList, lightWeightEvent, currentSectionDate);
        }
        return eventList;
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray jsonArray, boolean hasNextPage) {
        List<Object> list = new ArrayList<Object>();

        if (jsonArray != null) {
            int size = jsonArray.length();

            Calendar currentSectionDate = null;

	        LightWeightEvent upperBoundEvent = null;
	        // Without a next page the upper bound stays null, so all remaining downloaded events
	        // land on this final page.
	        if (hasNextPage && jsonArray.length() > 0) {
		        // The last event of this page bounds the downloaded events merged into it
		        upperBoundEvent = LightWeightEvent.fromJSON(jsonArray.optJSONObject(size - 1));
	        }

            // Sorted ascending by start date and then end date, which the merge below relies on.
            List<Event> downloadedCurrentAndUpcomingEvents = getDownloadedHiddenEventsForPage(getLastEvent(), upperBoundEvent);

            for (int position = 0; position < size; position++) {
                LightWeightEvent event = LightWeightEvent.fromJSON(jsonArray.optJSONObject(position));

                // Merge step: downloaded events that compare as -1 against the current server
                // event are added first and consumed, and any other result leaves them for later.
                // For example, with downloaded events A and B and server event S, if A compares -1
                // to S and B does not, the list gets A then S, and B waits for the next server
                // event or for the tail loop.
                while (downloadedCurrentAndUpcomingEvents.size() > 0) {
                    LightWeightEvent downloadedEvent = LightWeightEvent.fromEvent(downloadedCurrentAndUpcomingEvents.get(0));
                    int comparisonResult = downloadedEvent.compareTimeOrderOfLightWeightEvent(event);

                    if (comparisonResult == -1) {
                        currentSectionDate = addEventToList(list, downloadedEvent, currentSectionDate);

                        downloadedCurrentAndUpcomingEvents.remove(0);
                    } else {
                        break;
                    }
                }

                currentSectionDate = addEventToList(list, event, currentSectionDate);
            }

            // Downloaded events that never compared earlier than a server event on this page are
            // appended in their stored order.
            for (int position = 0; position < downloadedCurrentAndUpcomingEvents.size(); position++) {
                LightWeightEvent lightWeightEvent = LightWeightEvent.fromEvent(downloadedCurrentAndUpcomingEvents.get(position));
                currentSectionDate = addEventToList(list, lightWeightEvent, currentSectionDate);
            }
        }
        return list;
    }

    protected List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent beforeEvent, LightWeightEvent afterEvent) {
        // Limits the merged local events to rows whose is_hidden value is 1.
        String hiddenEventsWHERE = String.format("%s = '1'", "is_hidden");
        return getDownloadedEventsForPage(beforeEvent, afterEvent, hiddenEventsWHERE);
    }

    protected List<Event> getDownloadedEventsForPage(LightWeightEvent beforeEvent, LightWeightEvent afterEvent, String additionalWhereClause) {
        // Base filter keeps events whose end_date compares on or after getCurrentDate(); the
        // comparison is done on text values.
        String isEndDateValid = String.format("%s >= '%s'", "end_date", getCurrentDate());
        String isInstartDateOrder = null;
        String isInendDateOrder = null;

        // Exclusive lower bound: a later start, or the same start with a later end than
        // beforeEvent.
        if (beforeEvent != null) {
            isInstartDateOrder = String.format("%s > '%s' OR (%s == '%s' AND %s > '%s')",
                    "start_date", beforeEvent.getStartDateAsString(),
                    "start_date", beforeEvent.getStartDateAsString(),
                    "end_date", beforeEvent.getEndDateAsString());
        }

        // Inclusive upper bound: an earlier start, or the same start with an end no later than
        // afterEvent, so an event tied with afterEvent stays on this page.
        if (afterEvent != null) {
            isInendDateOrder = String.format("%s < '%s' OR (%s == '%s' AND %s <= '%s')",
                    "start_date", afterEvent.getStartDateAsString(),
                    "start_date", afterEvent.getStartDateAsString(),
                    "end_date", afterEvent.getEndDateAsString());
        }

        if (beforeEvent != null) {
            isEndDateValid += " AND (" + isInstartDateOrder + ")";
        }
        if (afterEvent != null) {
            isEndDateValid += " AND (" + isInendDateOrder  + ")";
        }

        // Signed-out users see only events whose published value is 1.
        if (!AuthenticationHelper.isAuthenticated()) {
            isEndDateValid += String.format(" AND ( %s = '1')", "published");
        }

        if (!TextUtils.isEmpty(additionalWhereClause)) {
            isEndDateValid += " AND (" + additionalWhereClause + ")";
        }

        // Every result must also have is_downloaded set to 1, and the ordering matches the order
        // the merge expects.
        String whereClause = String.format("%s = '1' AND (%s)", "is_downloaded", isEndDateValid);
        String orderBy = String.format("%s ASC, %s ASC", "start_date", "end_date");

        return Event.findByCriteria(Event.class, whereClause, orderBy);
    }
}
