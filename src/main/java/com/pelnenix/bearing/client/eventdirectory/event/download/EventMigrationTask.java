package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.util.CCLogger;

/**
 * Runs the schema migrations for one event's database, first the downloaded copy and then the
 * native spec, then records the event as opened.
 */
public class EventMigrationTask extends EventBasicOperation {

    private static final String TAG = EventMigrationTask.class.getSimpleName();

    public EventMigrationTask(String eventOid) {
        super(eventOid);
    }


    public EventDatabaseMigrationUtility.MigrationStatus migrateEvent() {
        return migrateEvent(this.eventOid);
    }

    /**
     * Migrates the downloaded event database and, if that succeeds, the local one. Afterwards the event is
     * recorded as opened and its game settings are fetched.
     * @param eventOid
     * @return            The status of the migration.
     */
    protected EventDatabaseMigrationUtility.MigrationStatus migrateEvent(String eventOid) {
        // The local migration runs only when this returns SUCCESS; any other status is returned
        // unchanged.
        EventDatabaseMigrationUtility.MigrationStatus status = migrateDownloadedDatabase(eventOid);

        if (status == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
            status = migrateLocalDatabase(eventOid);
        }

        // The event is recorded as opened and game settings fetched even when a migration failed,
        // as long as the event row exists.
        Event event = Event.findFirstByOid(Event.class, eventOid);
        if (event != null) {
            new OpenedEvent(event).save();

            downloadGameSettings();
        }

        return status;
    }

    protected EventDatabaseMigrationUtility.MigrationStatus migrateDownloadedDatabase(String eventOid) {
        return EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid);
    }

    /**
     * Migrates the event database using the native migration spec.
     * @param eventOid
     */
    protected EventDatabaseMigrationUtility.MigrationStatus migrateLocalDatabase(String eventOid) {
        MigrationSpec.NativeSpec spec = new MigrationSpec.NativeSpec();

        return EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid, spec);
    }

    /**
     * Attempts to download the game settings file for this event if game is enabled.
     */
    private void downloadGameSettings() {
        if ((ApplicationSettings.isFeatureEnabled("game"))) {
            // Reads the URL from a fresh OpenedEvent rather than the event just saved, so it
            // depends on whatever event OpenedEvent currently resolves to.
            String gameUrl = new OpenedEvent().getGameSettingsUrl();

            if (!TextUtils.isEmpty(gameUrl)) {
                try {
                    GameJSON gameJSON = new GameJSON(gameUrl);
                    gameJSON.save(ApplicationDelegate.getContext().getContentResolver());
                } catch (IllegalArgumentException e1) {
                    CCLogger.warn(TAG, "downloadGameSettings", "Unable to download game settings - " + e1.getMessage());
                }
            }
        }
    }
}
