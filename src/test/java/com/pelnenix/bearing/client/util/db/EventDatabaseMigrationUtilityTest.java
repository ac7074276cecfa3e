/*
 * Robolectric test of EventDatabaseMigrationUtility.migrate on the event database that AppFixture
 * opens. It alters that database with raw SQL through StorageManager and checks the result through
 * sqlite_master and schema_migrations. Its three steps share one database and depend on running in
 * order. First, a missing version table makes the first event script run. Second, once version 1
 * is stored, a rerun skips that script. Third, a custom spec whose second script fails returns
 * GENERAL_ERROR, leaves the database as it was before the run, and leaves no ".copy" file.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;
import com.pelnenix.host.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventDatabaseMigrationUtilityTest {

    /**
     * Id of the event opened by AppFixture, used both for migrate and for locating the database
     * file.
     */
    private static final String OID = AppFixture.EVENT_OID;
    /** The index the event schema's first script makes. */
    private static final String INDEX = "index_schedule_items_on_entity";

    @Test
    public void newerScriptsRunAndAFailedScriptRestoresTheBackup() {
        AppFixture.openEvent();
        Context context = ApplicationDelegate.getContext();
        // a database from before the event schema's first script
        sql("DROP INDEX " + INDEX, "DROP TABLE schema_migrations");
        // With schema_migrations dropped no version is stored, so migrate treats the first script
        // as new; the result is the index plus one row for version 1.
        assertEquals(MigrationStatus.SUCCESS, EventDatabaseMigrationUtility.migrate(context, OID));
        assertTrue(has(INDEX));
        assertEquals(1, count("SELECT version FROM schema_migrations WHERE version = 1"));

        // scripts not newer than the stored version are left alone
        sql("DROP INDEX " + INDEX);
        // The index is dropped again, but version 1 is now stored, so the script is skipped and
        // the index stays missing.
        assertEquals(MigrationStatus.SUCCESS, EventDatabaseMigrationUtility.migrate(context, OID));
        assertFalse(has(INDEX));

        // the second script fails (its table is gone): the first one's work is undone with the file
        sql("DROP TABLE schema_migrations", "DROP TABLE group_restrictions");
        // schema_migrations is dropped again so the event script runs, and group_restrictions is
        // dropped so the native script, listed second, fails after the first has already run.
        MigrationSpec bothSchemas = new MigrationSpec() {
            @Override
            public String getPath() {
                return "migrations";
            }

            @Override
            public String getMigrationTable() {
                return "schema_migrations";
            }

            @Override
            public String[] getMigrations(Context context) {
                return new String[] {"event/0000000001_index_schedule_items.sql", "native/0000000001_index_group_restrictions.sql"};
            }
        };
        assertEquals(MigrationStatus.GENERAL_ERROR, EventDatabaseMigrationUtility.migrate(context, OID, bothSchemas));
        // Neither the index nor schema_migrations made by the first script remains, and the backup
        // kept beside the database file has been removed.
        assertFalse(has(INDEX));
        assertFalse(has("schema_migrations"));
        assertFalse(new File(DatabaseHelper.getEventDBFullPathForOid(OID) + ".copy").exists());
    }

    private static void sql(String... statements) {
        for (String statement : statements) {
            StorageManager.getInstance().getWritableDatabase().execSQL(statement);
        }
    }

    private static boolean has(String name) {
        // True when sqlite_master has one entry, table or index, with that name.
        return count("SELECT name FROM sqlite_master WHERE name = '" + name + "'") == 1;
    }

    private static int count(String query) {
        // Only the row count is used; the cursor is closed before the count is returned.
        Cursor cursor = StorageManager.getInstance().getWritableDatabase().rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
