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
import org.json.JSONObject;

/**
 * Loads past events: API pages are followed backwards through the "prev" link, and downloaded
 * events from the database are merged into them in time order.
 */
public class PastEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    public PastEventsListAsyncTaskLoader(Context context, String url) {
        super(context, url);
    }

    @Override
    protected String getNextPageUrl(JSONObject links) {
        // An empty string marks that there is no previous page.
        return links.isNull("prev") ? "" : links.optString("prev");
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader() {
        List<Object> eventsList = new ArrayList<>();
        Calendar currentSectionStartTime = null;

        // Retrieve all downloaded events older than the last event, with no lower bound.
        List<Event> eventsFromDb = getDownloadedEventsForPage(getLastEvent(), null, null);
        for(int i = 0; i < eventsFromDb.size(); i++) {
            LightWeightEvent event = LightWeightEvent.fromEvent(eventsFromDb.get(i));
            currentSectionStartTime = addEventToList(eventsList, event, currentSectionStartTime);
        }
        return eventsList;
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean hasMoreBefore) {
        List<Object> eventsList = new ArrayList<>();
        if(rawResult != null) {
            int paginationSize = rawResult.length();
            Calendar currentSectionStartTime = null;

            // If there are more pages, only retrieve the database events that lie within
            // the bound of the first event returned in this page.
            LightWeightEvent lastEvent = paginationSize > 0 ? LightWeightEvent.fromJSON(rawResult.optJSONObject(0)) : null;
            List<Event> downloadedEventsForPage = getDownloadedHiddenEventsForPage(getLastEvent(), !hasMoreBefore ? null : lastEvent);
            // Walk the page from its end and merge the ordered database events in between
            // the events returned by the API.
            for(int i = paginationSize - 1; i >= 0; i--) {
                LightWeightEvent apiEvent = LightWeightEvent.fromJSON(rawResult.optJSONObject(i));
                while (downloadedEventsForPage.size() > 0) {
                    LightWeightEvent eventFromDb = LightWeightEvent.fromEvent(downloadedEventsForPage.get(0));
                    // Event from DB is before the API event.  So can be added safely.
                    if(eventFromDb.compareTimeOrderOfLightWeightEvent(apiEvent) == 1) {
                        currentSectionStartTime = addEventToList(eventsList, eventFromDb, currentSectionStartTime);
                        downloadedEventsForPage.remove(0);
                    } else {
                        break;
                    }
                }
                currentSectionStartTime = addEventToList(eventsList, apiEvent, currentSectionStartTime);
            }
            // There still may be DB events that we have not added yet.
            for (int i = 0; i < downloadedEventsForPage.size(); i++) {
                LightWeightEvent eventFromDb = LightWeightEvent.fromEvent(downloadedEventsForPage.get(i));
                currentSectionStartTime = addEventToList(eventsList, eventFromDb, currentSectionStartTime);
            }
        }
        return eventsList;
    }

    @SuppressWarnings("unchecked")
    protected List<Event> getDownloadedEventsForPage(LightWeightEvent topBound, LightWeightEvent bottomBound, String additionalSql) {
        String now = getCurrentDate();
        // Build query.  For past page we should only return events that have ended.
        String queryCriteria = String.format("%s < '%s'", "end_date", now);

        // Figure out lower bound criteria.
        String ibFilterCriteria = null;
        String obFilterCriteria = null;
        if (bottomBound != null) {
            String startTimeStr = bottomBound.getStartDateAsString();
            String endTimeStr = bottomBound.getEndDateAsString();
            // Lower bound is inclusive: a tie on start date still matches if the end date is equal
            // or later.
            ibFilterCriteria = String.format("%s > '%s' OR (%s == '%s' AND %s >= '%s')",
                    "start_date", startTimeStr,
                    "start_date", startTimeStr,
                    "end_date", endTimeStr);
        }

        // Figure out upper bound criteria.
        if (topBound != null) {
            String startTimeStr = topBound.getStartDateAsString();
            String endTimeStr = topBound.getEndDateAsString();
            // Upper bound is exclusive: the top-bound event itself is never returned, so it is not
            // repeated.
            obFilterCriteria = String.format("%s < '%s' OR ( %s == '%s' AND %s < '%s')",
                    "start_date", startTimeStr,
                    "start_date", startTimeStr,
                    "end_date", endTimeStr);
        }

        // Finish off query criteria.
        if(bottomBound != null) {
            queryCriteria += " AND (" + ibFilterCriteria + ")";
        }

        if(topBound != null) {
            queryCriteria += " AND (" + obFilterCriteria + ")";
        }

        if(!AuthenticationHelper.isAuthenticated()) {
            // Users who are not signed in only see published events.
            queryCriteria += String.format(" AND ( %s = '1')", "published");
        }

        // Add additional sql if exist
        if(!TextUtils.isEmpty(additionalSql)) {
            queryCriteria += " AND (" + additionalSql + ")";
        }

        // Add filter for is_downloaded attribute.
        queryCriteria = String.format("%s = '1' AND (%s)", "is_downloaded", queryCriteria);

        // Order events in descending order by start time.
        String orderCriteria = String.format("%s DESC, %s DESC", "start_date", "end_date");

        // Finally perform the query on the database.
        return (List<Event>) Event.findByCriteria(Event.class, queryCriteria, orderCriteria);
    }

    protected List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent topBound, LightWeightEvent bottomBound) {
        // Get hidden events.
        String additionalSql = String.format("%s = '1'", "is_hidden");
        return getDownloadedEventsForPage(topBound, bottomBound, additionalSql);
    }
}
