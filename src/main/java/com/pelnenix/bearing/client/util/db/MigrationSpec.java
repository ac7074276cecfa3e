/*
 * Describes where one set of SQL migration scripts lives in the app's assets and which table
 * records how far they have run. Subclasses supply the folder and the table. getMigrations lists
 * the folder and sorts the names, so zero-padded numeric prefixes put the scripts in version
 * order. Two fixed specs cover the event schema and the app's own tables, and each has its own
 * version table, so the two sets advance independently.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * A set of schema migration scripts: the asset folder that holds them (named
 * NNNNNNNNNN_description.sql) and the table whose version column says which have run.
 */
public abstract class MigrationSpec {

    private static final String TAG = MigrationSpec.class.getSimpleName();

    /** @return the asset folder of the scripts */
    public abstract String getPath();

    /** @return the table holding the schema version */
    public abstract String getMigrationTable();

    /**
     * @return the script file names in version order, none when the folder cannot be read
     */
    public String[] getMigrations(Context context) {
        try {
            String[] scripts = context.getAssets().list(getPath());
            // A null listing is treated like an empty folder, so callers get an array rather than
            // null.
            if (scripts == null) {
                return new String[0];
            }
            // This is a plain string sort. 0000000002_a.sql comes before 0000000010_b.sql only
            // because the prefixes have equal width; with unpadded numbers, 10_b would sort before
            // 2_a.
            Arrays.sort(scripts);
            return scripts;
        } catch (IOException e) {
            // A read failure is logged and returned as no scripts rather than thrown, so callers
            // cannot tell an unreadable folder from an empty one.
            CCLogger.error(TAG, "getMigrations", "Unable to list migrations in " + getPath(), e);
            return new String[0];
        }
    }

    /**
     * The migrations of the event schema that the hub ships.
     */
    public static class EventSchemaSpec extends MigrationSpec {
        @Override
        public String getPath() {
            return "migrations/event";
        }

        @Override
        public String getMigrationTable() {
            return "schema_migrations";
        }
    }

    /**
     * The migrations of the app's own tables in an event database.
     */
    public static class NativeSpec extends MigrationSpec {
        @Override
        public String getPath() {
            return "migrations/native";
        }

        @Override
        public String getMigrationTable() {
            return "native_schema_migrations";
        }
    }
}
