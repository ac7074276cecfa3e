package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to clean out any stuff related to a user who is logging out
 */
public class LogOutCleanupManager
{
    private static final String TAG = LogOutCleanupManager.class.getSimpleName();
    private static final String[] USER_DATA_TABLES = {"bookmarks", "compass_items", "ratings", "contacts",
                                                        "reminders", "schedule_items", "schedule_item_invitees", "social_connections",
                                                        "notifications", "user_groups", "attendees", "deleted_items", "attachments" };
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;


    /**
     * Clean out the data of the user that is logging out
     */
    protected void clean()
    {
        // The last notification sync date is dropped first so the next user's notification sync
        // does not resume from the previous user's position.
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        // With a selected event, only that event's user data is cleared; the app-level branch runs
        // only when no event is selected.
        if (Event.getSelectedEvent() != null)
        {
            String eventOid = Event.getSelectedEventOid();
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearSelectedEventUserData();

            // Clear the player data but don't touch the eventOid
            clearPlayerData(eventOid);

            // The broadcast is sent after the player data is reloaded, so listeners see the
            // post-logout player state.
            User.broadcastUserChanged(true, eventOid);
        }
        else if (User.getInstance().isAuthenticatedAsAppUser())
        {
            clearCCUserData();
            User.broadcastUserChanged();
        }
        // Cached downloads and app settings are wiped only once no user profile remains on the
        // device, so other signed-in profiles keep them.
        if (!User.getInstance().hasUserProfiles())
        {
            onNoMoreUserProfiles();
        }
        // Runs on every logout path, whichever branch was taken above.
        clearHasHiddenEventsInPreview();
    }

    /**
     * This method will only clean the users info and data associated with the passed in event.
     */
    protected void clean(String eventOid)
    {
        EventSetting.deleteSettingForName("notificationLastSyncDate");
        // An empty or null oid skips the unsubscribe and data wipe, but the notification sync date
        // and the hidden-preview flag are still removed.
        if (!TextUtils.isEmpty(eventOid))
        {
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearEventUserData(eventOid);
        }

        clearHasHiddenEventsInPreview();
    }

    /**
     * Called only when no user profile remains.
     */
    private void onNoMoreUserProfiles()
    {
        clearCachedDownloads();
        cleanAppSettings();
    }

    /**
     * App-level logout: the access token is cleared before the cookies, events and HTTP client are
     * reset.
     */
    private void clearCCUserData()
    {
        clearUserInfo();
        clearCookies();
        clearPreviewEvents();
        clearEventData();
        onLogout();
        // The HTTP client is rebuilt last, after cookies and tokens are cleared.
        CompassHttpClient.reinitialize();
    }

    private void clearSelectedEventUserData()
    {
        // A null selected event makes this a no-op.
        if (Event.getSelectedEvent() != null)
        {
            clearCurrentProfile(Event.getSelectedEventOid());
            clearCookies();
            // Passing a null oid makes clearEventData fall back to the selected event's oid.
            clearEventData(null, Event.getSelectedEvent());
            onLogout();
            CompassHttpClient.reinitialize();
        }
    }

    private void clearEventUserData(String eventOid)
    {
        if (eventOid != null)
        {
            // The stored last user for this event is blanked before the profile is cleared.
            PreferencesHelper.setLastUser("", eventOid);
            clearCurrentProfile(eventOid);
            clearCookies();
            clearEventData(eventOid, null);
            onLogout();
            CompassHttpClient.reinitialize();
        }
    }

    /**
     * Sync flags are reset to "false" rather than deleted, while the badge cache setting is
     * removed outright.
     */
    protected void cleanAppSettings ()
    {
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncBookmarks");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncRatings");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncSchedule");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "hasUserCheckedInToSessionOnce");
        AppSetting.deleteSettingForName("my_badge_cache");
    }

    private void clearPreviewEvents()
    {
        // Events from getEvents(null, true); only preview events are removed below.
        List<Event> myEvents = Event.getEvents(null, true);

        if (!myEvents.isEmpty())
        {
            for (Event myEvent : myEvents)
            {
                if (myEvent.isPreview())
                {
                    // Only downloaded previews have local data and a profile to remove; the event
                    // row itself is deleted either way.
                    if (myEvent.isDownloaded())
                    {
                        SurveyRespondentAccessToken.clearRespondentForEvent(myEvent.getOid());
                        EventRemovalTask task = new EventRemovalTask(myEvent.getOid());
                        task.removeEvent();
                        User.getInstance().clearEventProfile(myEvent.getOid());
                    }

                    // Delete the event so that it won't try and fetch any event data
                    myEvent.delete();
                }
            }
        }
    }

    /**
     * Clears user data in every downloaded event. Non-selected events go first and the selected
     * event last, because each call switches the selected event and its database.
     */
    private void clearEventData()
    {
        List<Event> downloadedEvents = Event.getDownloadedEvents();

        try
        {
            Iterator<Event> it = downloadedEvents.iterator();

            // First clear out all of the events that aren't the selected event
            Event selectedEvent = Event.getSelectedEvent();
            while (it.hasNext())
            {
                Event event = it.next();
                // This is a reference comparison, so an equal but separate instance of the
                // selected event would be cleared twice.
                if (selectedEvent != event)
                {
                    clearEventData(null, event);
                }
            }

            if (selectedEvent != null)
            {
                clearEventData(null, selectedEvent);
            }
            else
            {
                // The selected event is null so make the selected event null
                Event.setSelectedEvent((Event) null);
            }
        }
        catch (Exception e)
        {
            // Any failure stops the remaining events from being cleared; it is only logged.
            CCLogger.error(TAG, "clearEventData",
                           String.format("Error deleting cached events. Error message = %s", e.getLocalizedMessage()), e);
        }

    }

    /**
     * Needs a non-empty oid or an event; with neither it does nothing. A given oid wins over the
     * event when both are present.
     */
    private void clearEventData(String eventOid, Event event)
    {
        if (!TextUtils.isEmpty(eventOid) || event != null)
        {
            if (TextUtils.isEmpty(eventOid))
            {
                eventOid = Event.getSelectedEventOid();
            }

            clearAttendeeSyncData();

            // If the current event has a respondent for it then make sure the event's respondent is updated to be the anonymous user
            SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(eventOid);

            // The event is made the selected one only when its oid differs from the resolved oid.
            // Its database is closed first so the event database is reopened for it.
            if (event != null && (eventOid == null || eventOid.compareTo(event.getOid()) != 0))
            {
                // Close the database that was opened for the event
                StorageManager.getInstance().closeEventDatabase(event.getOid());

                // This is a different event than the currently selected event so set it to the selected event.
                Event.setSelectedEvent(event);
            }

            // Points the event database at the resolved oid so the table deletes below hit that
            // event's database.
            if (!TextUtils.isEmpty(eventOid))
            {
                StorageManager.setEventDatabaseOid(eventOid);
            }

            // Remove any alarms that are still set.
            ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
            mgr.removeAllAlarmsForLogOut();

            // Clear out all of the user specific data (things that are synced up to the hub for the user)
            // This should remove the data before the user logs in again, wiping everything that might have come down in syncs
            DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
            // A table missing in this event's schema is skipped instead of failing the deletes.
            for (String table : USER_DATA_TABLES)
            {
                if (DEBUG)
                {
                    CCLogger.log(TAG, "clearEventData: clearing objects of table=" + table);
                }

                if (helper.isTableExists(table, DBContext.DBContextType.EVENT))
                {
                    helper.deleteAll(DBContext.DBContextType.EVENT, table);
                }
            }

            FeedItem.clearLikesIncludesYouInUnfilteredFeeds();
            FeedItem.clearFlagsIncludesYouInUnfilteredFeeds();

            EventSetting.cleanupOnLogout();

            // Keeps the next user from seeing a rights-change dialog.
            AccessHandler.setShowRightsChangeDialogSetting(false);
        }
    }

    private void clearAttendeeSyncData()
    {
        // Stop the attendee sync.
        AttendeeSync attendeeSync = new AttendeeSync();
        // The sync is stopped before its saved position is deleted, so a running sync cannot store
        // it again.
        attendeeSync.stopAttendeeSync();

        // In case of logout, we also want to delete previously stored attendeeNextSync and attendeeRemainingUrls
        // so that when a new user logs in, the sync will start fresh.
        EventSetting.deleteSettingForName("attendeeNextSync");
        EventSetting.deleteSettingForName("attendeeRemainingUrls");
    }

    private void clearPlayerData(String eventOid)
    {
        // Make sure the current player isn't loaded in the player singleton
        if (ApplicationSettings.isFeatureEnabled("game"))
        {
            // Clearing then reloading for the same event leaves the singleton holding the player
            // for the now logged-out state.
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
            Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
        }
    }

    private void onLogout()
    {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    private void clearCachedDownloads()
    {
        AppSetting pausedEvents = AppSetting.settingForName("cachedDownloadInfo");
        // Nothing to do when the setting is absent or empty.
        if (pausedEvents != null && !StringUtility.isNullOrEmpty(pausedEvents.getAttributeValue()))
        {
            JSONArray events = null;
            try
            {
                // Remove the paused events. The stored json may be a single object or an array.
                if (pausedEvents.getAttributeValue().startsWith("{"))
                {
                    // If the json isn't an array but a single object then this must be the old format that was stored
                    org.json.JSONObject object = JSONObjectInstrumentation.init(pausedEvents.getAttributeValue());
                    Event event = Event.fromJSON(object);

                    events = new JSONArray();

                    // A single object that yields no event oid produces an empty array, so nothing
                    // is removed.
                    if (event.getOid() != null)
                    {
                        // There must be an event decoded from the json so add the json to the events array
                        events.put(object);
                    }
                }
                else
                {
                    events = JSONArrayInstrumentation.init(pausedEvents.getAttributeValue());
                }

                // Clean out the download data and the actual data for the event
                for (int i = 0; i < events.length(); i++)
                {
                    org.json.JSONObject event = events.getJSONObject(i);
                    // A missing "oid" gives optString's default of "", which is passed to
                    // EventRemovalTask.
                    EventRemovalTask task = new EventRemovalTask(event.optString("oid"));
                    task.removeEvent();
                }
            }
            catch (Exception e)
            {
                CCLogger.error(TAG, "clearCachedDownloads",
                               String.format("Error - failed to parse json for paused events = %s. Error message = %s", pausedEvents, e.getLocalizedMessage()), e);
            }
            // The setting is deleted even if parsing failed, so bad JSON is not retried on every
            // logout.
            pausedEvents.delete();
        }
    }

    private void clearCookies()
    {
        // CookieSyncManager must be created before CookieManager is used on older Android
        // versions.
        CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void clearUserInfo()
    {
        AuthenticationHelper.clearAccessToken();

        String ident = User.getInstance().getIdent();

        // clear out any and all cached badges
        MyBadgeCache helper = new MyBadgeCache();
        // The badge cache entry for the user's ident is removed and saved before the cached
        // profile is cleared, while the ident is still readable.
        helper.remove(ident).save();

        // A null event oid clears the app-level cached profile.
        User.getInstance().clearCachedProfile(null);

        User.getInstance().updateAppAccessTokenInfo();
    }

    private void clearCurrentProfile(String eventOid)
    {
        // Clear the event profile if there is one, clear out the cached profile, and then make sure the singleton's profiles are up to date
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearCachedProfile(eventOid);
        // Refreshes the singleton's profiles so hasUserProfiles reflects the removal.
        User.getInstance().updateUserProfiles();
    }

    private void clearHasHiddenEventsInPreview()
    {
        // Remove the app setting that tells us there are hidden events in the preview list.
        AppSetting.deleteSettingForName("has_hidden_events_in_preview");
    }
}
