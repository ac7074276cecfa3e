/*
 * Loads a paged list of events over HTTP and merges each page into one growing list for the UI,
 * where month header `Calendar` objects sit between `LightWeightEvent` items. `loadInBackground`
 * fetches `nextUrl` (with an access token when signed in), records the server's next link, and
 * hands the raw events to a subclass, which builds the header/event list. `deliverResult` then
 * appends that page to `cachedData`, dropping a leading header that repeats the last event's
 * month. `loadNextPage` triggers the next fetch, and `hasMore` reports whether one remains. When
 * offline, the subclass's no-argument builder supplies the list and paging stops.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>>
{
    /**
     * Every page delivered so far, merged into one list; null until the first delivery.
     */
    protected List<Object> cachedData;
    /**
     * Empty when the server reports no next page and null after an offline or failed load; either
     * makes `hasMore` false.
     */
    private String nextUrl;
    private Exception exception;
    private LightWeightEvent lastLightWeightEvent;

    public EventsListAsyncTaskLoader(Context context, String id)
    {
        super(context);
        // The id passed in is used as the URL of the first page.
        nextUrl = appendPreviewParam(id);
    }

    @Override
    public List<Object> loadInBackground()
    {
        // Stays null when the response has no "events" array; `deliverResult` ignores a null page
        // once a cache exists.
        List<Object> objects = null;
        if (NetworkAvailabilityCheck.isOnline())
        {
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(appendAccessToken(nextUrl));

            if (result != null && result.getError() == null)
            {
                JSONObject responseTextObject = (JSONObject) result.getResult().getObject();
                JSONObject links = responseTextObject.optJSONObject("links");
                if (links != null)
                {
                    nextUrl = getNextPageUrl(links);
                }
                else
                {
                    // A response without a links object ends paging.
                    nextUrl = "";
                }

                JSONArray rawEventsData = responseTextObject.optJSONArray("events");
                if (null != rawEventsData)
                {
                    // The flag is true when a further page URL exists, so the subclass knows
                    // whether more events follow.
                    objects = insertDownloadedEventAndAddSectionHeader(rawEventsData, !TextUtils.isEmpty(nextUrl));
                }
            }
            else
            {
                exception = null != result && null != result.getError() ? result.getError().getException() : null;
                // A failed request ends paging rather than retrying the same URL.
                nextUrl = null;
            }
        }
        else
        {
            exception = null;
            nextUrl = null;
            objects = insertDownloadedEventAndAddSectionHeader();
        }
        return objects;
    }

    /**
     * Adds preview=true only for a signed-in user and a non-empty id; otherwise the id is returned
     * unchanged.
     */
    String appendPreviewParam(String id)
    {
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(id))
        {
            Uri.Builder builder = Uri.parse(id).buildUpon();
            builder.appendQueryParameter("preview", "true");
            id = builder.toString();
        }
        return id;
    }

    /**
     * The token is added per request and never stored in `nextUrl`, so next links taken from the
     * server stay token-free.
     */
    String appendAccessToken(String nextUrl)
    {
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(nextUrl))
        {
            Uri.Builder builder = Uri.parse(nextUrl).buildUpon();
            builder.appendQueryParameter("access_token", User.getInstance().getAccessToken());
            nextUrl = builder.toString();
        }
        return nextUrl;
    }

    /**
     * `isNull` is true both for a missing "next" key and for JSON null, and both give "".
     */
    protected String getNextPageUrl(JSONObject links)
    {
        if (links.isNull("next"))
        {
            return "";
        }
        else
        {
            return links.optString("next");
        }
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();

        if (cachedData != null)
        {
            // Calls the superclass directly so the cached list is not merged into itself again.
            super.deliverResult(cachedData);
        }
        else
        {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<Object> objects)
    {
        // The first delivery becomes the cache as-is.
        if (cachedData == null)
        {
            cachedData = objects;
        }
        else if (null != objects && objects.size() > 0)
        {
            //To remove any leading duplicate section header
            Calendar lastEventStartDate = null;
            if (getLastEvent() != null)
                lastEventStartDate = getLastEvent().getStartDate();

            // Assumes each page the subclass returns starts with a header. Example: the cache ends
            // with a March event and the new page starts with a March header, so that header is
            // removed.
            Calendar firstObjectStartDate = (Calendar) objects.get(0);
            if (isSameMonthYear(lastEventStartDate, firstObjectStartDate))
                objects.remove(0);

            // Builds a new list rather than adding to the one already delivered.
            List<Object> tempObject = new ArrayList<Object>(cachedData);
            tempObject.addAll(objects);
            cachedData = tempObject;
        }

        if (cachedData != null && cachedData.size() > 0)
        {
            // Remembers the final element, assumed to be an event, for the header check on the
            // next page.
            lastLightWeightEvent = (LightWeightEvent) cachedData.get(cachedData.size() - 1);
        }

        super.deliverResult(cachedData);
    }

    public boolean hasMore()
    {
        return !TextUtils.isEmpty(nextUrl);
    }

    protected String getCurrentDate()
    {
        return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
    }

    /**
     * Adds a header before the event only when its month or year differs from
     * `lastEventStartDate`. The returned start date becomes the caller's next
     * `lastEventStartDate`.
     */
    protected Calendar addEventToList(List events, LightWeightEvent eventToAdd, Calendar lastEventStartDate)
    {
        Calendar eventStartDate = eventToAdd.getStartDate();

        if (!isSameMonthYear(lastEventStartDate, eventStartDate))
        {
            events.add(eventStartDate);
        }
        events.add(eventToAdd);
        return eventStartDate;
    }

    public void loadNextPage()
    {
        forceLoad();
    }

    protected abstract List<Object> insertDownloadedEventAndAddSectionHeader();

    protected abstract List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventJsonArray, boolean JsonImportEnds);

    protected boolean isSameMonthYear(Calendar calendar, Calendar calendarToCompare)
    {
        // A null first calendar counts as a different month, so the first event always gets a
        // header; the second calendar must not be null.
        return calendar != null && calendar.get(Calendar.YEAR) == calendarToCompare.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == calendarToCompare.get(Calendar.MONTH);
    }

    protected LightWeightEvent getLastEvent()
    {
        return lastLightWeightEvent;
    }
}
