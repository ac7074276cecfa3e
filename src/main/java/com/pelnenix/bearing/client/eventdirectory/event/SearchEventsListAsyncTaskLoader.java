package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Merges search results from the API with hidden downloaded events whose names match the same
 * search term.
 */
public class SearchEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {
    private String searchTerm;

    public SearchEventsListAsyncTaskLoader(Context context, String url) {
        super(context, url);
        if(!TextUtils.isEmpty(url)) {
            // The term is read back out of the URL so that the database query uses the same string
            // the API was sent.
            searchTerm = Uri.parse(url).getQueryParameter("search");
        }
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader() {
        // There is no offline search path; without an API page the list is empty.
        return Collections.emptyList();
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean hasMoreBefore) {
        List<Object> eventList = new ArrayList<>();
        if(rawResult != null) {
            int paginationSize = rawResult.length();
            Calendar currentSectionStartTime = null;

            // If there are more pages, only retrieve the database events that lie within
            // the bound of the last event returned in this page.
            LightWeightEvent lastEvent = paginationSize > 0 ? LightWeightEvent.fromJSON(rawResult.optJSONObject(rawResult.length() - 1)) : null;
            // Get list of events in the event list filtered by search term
            List<Event> downloadedEventsForPage = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(), !hasMoreBefore ? null : lastEvent, searchTerm);

            // Oids of the events returned by the API, used to skip database events that
            // were already added from the API response.
            Set<String> downloadedEvents = new HashSet<>();

            for(int i = 0; i < paginationSize; i++) {
                LightWeightEvent apiEvent = LightWeightEvent.fromJSON(rawResult.optJSONObject(i));

                // Add the database events that come before the event from the server.
                downloadedEvents.add(apiEvent.getOid());
                while(downloadedEventsForPage.size() > 0) {
                    LightWeightEvent eventFromDb = LightWeightEvent.fromEvent(downloadedEventsForPage.get(0));
                    if(eventFromDb.compareTimeOrderOfLightWeightEvent(apiEvent) == 1) {
                        if(!downloadedEvents.contains(eventFromDb.getOid())) {
                            currentSectionStartTime = addEventToList(eventList, eventFromDb, currentSectionStartTime);
                        }
                        // Duplicates are still removed from the pending list, so the loop keeps
                        // moving forward.
                        downloadedEventsForPage.remove(0);
                    } else {
                        break;
                    }
                }
                currentSectionStartTime = addEventToList(eventList, apiEvent, currentSectionStartTime);
            }

            // There still may be DB events that we have not added yet.
            for(int i = 0; i < downloadedEventsForPage.size(); i++) {
                LightWeightEvent eventFromDb = LightWeightEvent.fromEvent(downloadedEventsForPage.get(i));
                if(!downloadedEvents.contains(eventFromDb.getOid())) {
                    currentSectionStartTime = addEventToList(eventList, eventFromDb, currentSectionStartTime);
                }
            }
        }
        return eventList;
    }

    protected List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(LightWeightEvent topBound, LightWeightEvent bottomBound, String searchTerm) {
        // Get hidden events.
        String additionalSql = String.format("%s = '1'", "is_hidden");
        return getDownloadedEventsThatMatchSearchTermForPage(topBound, bottomBound, searchTerm, additionalSql);
    }

    protected List<Event> getDownloadedEventsThatMatchSearchTermForPage(LightWeightEvent topBound, LightWeightEvent bottomBound, String searchTerm, String additionalSql) {
        // Without a search term no downloaded records can match, so return an empty list.
        if(TextUtils.isEmpty(searchTerm)) {
            return new ArrayList<>();
        }

        // Build query.
        String queryCriteria = String.format("%s = '1' AND %s%s",
                "is_downloaded",
                "name",
                DatabaseQueryHelper.getBoundedLikeStatement());

        // Figure out lower bound criteria.
        String ibFilterCriteria = null;
        String obFilterCriteria = null;
        if (bottomBound != null) {
            String startTimeStr = bottomBound.getStartDateAsString();
            String endTimeStr = bottomBound.getEndDateAsString();
            ibFilterCriteria = String.format("%s > '%s' OR (%s == '%s' AND %s >= '%s')",
                    "start_date", startTimeStr,
                    "start_date", startTimeStr,
                    "end_date", endTimeStr);
        }

        // Figure out upper bound criteria.
        if (topBound != null) {
            String startTimeStr = topBound.getStartDateAsString();
            String endTimeStr = topBound.getEndDateAsString();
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
            queryCriteria += String.format(" AND ( %s = '1')", "published");
        }

        if(!TextUtils.isEmpty(additionalSql)) {
            queryCriteria += " AND (" + additionalSql + ")";
        }

        // Order events in descending order by start time.
        String orderCriteria = String.format("%s DESC, %s DESC", "start_date", "end_date");

        // Finally perform the query on the database.
        return Event.findByCriteria(Event.class, queryCriteria, new String[] {DatabaseQueryHelper.getBoundedLikeValue(searchTerm)}, orderCriteria);
    }
}
