/*
 * Removes a downloaded event from the device by its oid. It closes the event's database, deletes
 * its folders and the temp directory, and resets the stored Event record so it is no longer marked
 * as downloaded. It then clears the per-event state held elsewhere: the survey respondent token,
 * the game player, the event registration, the notification subscription and the event theme.
 * Last, it notifies observers of the events list.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.util.CCLogger;

import java.io.File;

public class EventRemovalTask extends EventBasicOperation {
    private static final String TAG = EventRemovalTask.class.getSimpleName();

    public EventRemovalTask(String eventOid) {
        super(eventOid);
    }

    public void removeEvent() {
        String folderPath = EventRelatedPathHelper.getEventFolder(eventOid);
        File folderPathFile = new File(folderPath);

        // The database is closed before the folders are deleted, so no open handle is left on
        // files removed below.
        StorageManager.getInstance().closeEventDatabase(eventOid);

        FileManager.getInstance().deleteDirectory(folderPathFile);

        // This folder can be null, and it is looked up a second time on the next line. When it is
        // null, only the event folder and the temp directory are deleted.
        if (EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid) != null) {
            File folderPathDb = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(folderPathDb);
        }
        cleanupTempDirectory();

        // The record may be null when nothing is stored for this oid. In that case only the files,
        // cache and outside state are cleared.
        Event theEvent = SyncObject.findFirstByOid(Event.class, eventOid);
        EventCache.getInstance().removeEventFromCache(eventOid);

        if (theEvent != null) {
            // The record is kept but marked as not downloaded, and its secret is dropped.
            theEvent.setIsDownloaded(false);
            theEvent.setEventSecret(null);

            //if the event is private, deleting the database also clears its url
            if (theEvent.getIsPrivate()) {
                theEvent.setDatabaseUrl(null);
            }
            // A failed save is logged and not rethrown, so the remaining cleanup steps still run.
            try {
                theEvent.save();
            } catch (Exception e) {
                CCLogger.error(TAG, "showRemoveConfirmationDialog", String.format("Error removing private event database url. event = %s. Error message = %s", theEvent, e.getLocalizedMessage()), e);
            }
        }

        //clear respondent for this event
        SurveyRespondentAccessToken.clearRespondentForEvent(eventOid);

        //Clear game player for this event
        if (ApplicationSettings.isFeatureEnabled("game")) {
            // This runs only when the game feature is on. clearCurrentPlayer takes no event oid,
            // so it clears whichever player is current.
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
        }

        //unregister the event registration
        EventRegistration registration = new EventRegistration(eventOid);
        registration.unregister();

        //unregister event from notification server
        NotificationSyncHelper.unsubscribeFromNotifications(eventOid);

        //Clear the event theme
        ApplicationDelegate.clearEventThemeContext(eventOid, ApplicationDelegate.getContext());

        //Notify directory that list changed
        ApplicationDelegate.getContext().getContentResolver().notifyChange( AppContentProvider.getEventsUri(), null);
    }
}
