package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import de.greenrobot.dao.DbUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteException;

/**
 * Migrates one event database: backs up the file, picks the scripts newer than the stored schema
 * version, runs them in order, and restores the backup if any script fails.
 */
public class EventDatabaseMigrationUtility {
    public enum MigrationStatus {
        SUCCESS,
        OUT_OF_SPACE_ERROR,
        GENERAL_ERROR,
    }

    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DB_MIGRATION;

    private WeakReference<Context> contextRef;
    private SQLiteDatabaseHolder db;
    private MigrationSpec spec;

    /**
     * @param context used to read and run the migration scripts.
     * @param database A reference that is already opened
     * @param migrationSpec Optional. Will use {@link com.pelnenix.bearing.client.util.db.MigrationSpec.EventSchemaSpec} if not specified.
     */
    public EventDatabaseMigrationUtility(Context context, SQLiteDatabaseHolder database, MigrationSpec migrationSpec) {
        // Held weakly so a long migration does not keep a destroyed context alive; every use must
        // handle a null result.
        contextRef = new WeakReference<Context>(context);
        this.db = database;
        // A null holder is rejected here, so the instance methods never check db for null.
        if (db == null) {
            throw new IllegalStateException("database cannot be null while migrating");
        }

        if (migrationSpec == null) {
            this.spec = new MigrationSpec.EventSchemaSpec();
        } else {
            this.spec = migrationSpec;
        }
    }

    /**
     * @param context used to read and run the migration scripts.
     * @param eventOid used to get the database holder
     * @param eventSpec Optional. Will use {@link com.pelnenix.bearing.client.util.db.MigrationSpec.EventSchemaSpec} if not specified.
     */
    public EventDatabaseMigrationUtility(Context context, String eventOid, MigrationSpec eventSpec) {
        // The holder comes from the storage manager, so the static migrate can catch the
        // IllegalStateException thrown when it is null.
        this(context, StorageManager.getInstance().getWritableDatabaseForDBContext(new DBContext.EventDb(eventOid)), eventSpec);
    }

    /**
     * Determines from db schema which scripts need to run if any.
     * If the migration table does not exist, all migration scripts are run.
     * Otherwise we run all migration scripts greater than the version.
     * @return null if an error occurred.
     */
    public List<String> getMigrationScriptsToRun() {
        List<String> scripts = null;

        Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - context was destroyed");
        } else {
            String[] allScripts = spec.getMigrations(context);

            try {
                if (!schemaMigrationsTableExists()) {
                    // It is an old db so we need to run all of them.
                    if (DEBUG) CCLogger.log(TAG, "getMigrationScriptsToRun", "Running all migration scripts.");
                    // Every script is returned, including any with a malformed name, because
                    // version checks only happen on the versioned path.
                    scripts = Arrays.asList(allScripts);
                } else {
                    // We read the version and run all that are newer than current version.
                    int currentVersion = getSchemaVersion();
                    if (DEBUG) CCLogger.log(TAG, "getMigrationScriptsToRun", "Running scripts to migrate from schema version = " + currentVersion);

                    // A version of 0 or less, including the -1 from an empty table, is treated as
                    // unknown and fails the whole migration rather than rerunning everything.
                    if (currentVersion > 0) {
                        scripts = new ArrayList<String>();
                        if (allScripts.length > 0) {
                            for (String script : allScripts) {
                                int version = getVersionFromName(script);
                                if (DEBUG) CCLogger.log(TAG, "getMigrationScriptsToRun", "Verifying migration = " + script);
                                // One badly named script discards the entire list, so no subset
                                // runs out of order.
                                if (version <= 0) {
                                    // invalidate the whole dataset since we do not trust migrations to run
                                    scripts = null;
                                    CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to invalid script = " + script);
                                    break;
                                } else if (currentVersion < version) {
                                    if (DEBUG) CCLogger.log(TAG, "getMigrationScriptsToRun", "Adding migration = " + script);
                                    scripts.add(script);
                                }
                            }
                        } else if (DEBUG) {
                            CCLogger.log(TAG, "getMigrationScriptsToRun", "No migration scripts to run.");
                        }
                    } else {
                        CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - schema version could not determined");
                        scripts = null;
                    }
                }
            } catch (MigrationException e) {
                CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to migration error", e);
                scripts = null;
            }
        }

        return scripts;
    }

    /**
     * Assume all migrations start with a 10 digit version and end with ".sql".
     * This returns the version prefix or -1 if invalid version
     * @param name a valid migration script
     * @return -1 on error
     */
    int getVersionFromName(String name) {
        // The name needs ten leading digits plus ".sql", e.g. "0000000005_add.sql" gives 5;
        // "5.sql" is too short and gives -1.
        if (name.endsWith(".sql") &&
                name.length() >= ".sql".length() + 10) {
            String number = name.substring(0, 10);
            try {
                // A sign character is accepted by parseInt, so "-000000001.sql" parses to -1 and
                // is still rejected as invalid.
                return Integer.parseInt(number);
            } catch (NumberFormatException e) {
                CCLogger.error(TAG, "getVersionFromName", "Invalid version in name = " + name);
            }
        }
        return -1;
    }

    /**
     * @return The version from the db -1 if unable since not valid to run.
     */
    private int getSchemaVersion() {
        Cursor cursor = null;
        try {
            String versionColumn = "version";
            String query = "select " + versionColumn + " from " + spec.getMigrationTable();
            cursor = db.rawQuery(query, null);
            // Only the first row is read; an empty table yields -1.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * @return false if the migration table does not exist.
     *
     * @throws MigrationException on an I/O error.
     */
    private boolean schemaMigrationsTableExists() throws MigrationException {
        boolean exists = false;

        Cursor cursor = null;
        try {
            // The table name is concatenated into the SQL, so the spec must supply a plain
            // identifier.
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + spec.getMigrationTable() + "'";
            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {
                exists = true;
            }
        } catch (SQLiteDiskIOException e) {
            throw new MigrationException("Unable to check schema due to sqlite disk i/o error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Run a migration
     *
     * @param migrationName name of migration to run.
     * @return SUCCESS on success or GENERAL_ERROR on error.
     */
    public MigrationStatus runMigration(String migrationName) {
        MigrationStatus status;
        Context context = contextRef.get();
        if (context == null) {
            status = MigrationStatus.GENERAL_ERROR;
        } else {
            try {
                // The script is resolved under the spec's path; the count of statements run is
                // logged only.
                int ran = DbUtils.executeSqlScript(context, db, spec.getPath() + "/" + migrationName, true);
                if (DEBUG) CCLogger.log(TAG, "runMigration", "Successfully ran " + ran + " statements in " + migrationName + " during migration.");
                status = MigrationStatus.SUCCESS;
            } catch (SQLException e) {
                CCLogger.error(TAG, "runMigration", "Unable to run migration " + migrationName + " due to sql error.", e);
                status = MigrationStatus.GENERAL_ERROR;
            } catch (IOException e) {
                CCLogger.error(TAG, "runMigration", "Unable to run migration " + migrationName + " due to I/O error.", e);
                status = MigrationStatus.GENERAL_ERROR;
            } catch (SQLiteException e) {
                CCLogger.error(TAG, "runMigration", "Unable to run migration " + migrationName + " due to sqlcipher error.", e);
                status = MigrationStatus.GENERAL_ERROR;
            }
        }

        return status;
    }

    /**
     *
     * @param source the source file to copy.
     * @param copyFile the destination for the file.
     * @return SUCCESS on success, OUT_OF_SPACE_ERROR if there is not enough space, GENERAL_ERROR otherwise.
     */
    public MigrationStatus makeBackup(File source, File copyFile) {
        MigrationStatus status;
        if (source == null || copyFile == null) {
            status = MigrationStatus.GENERAL_ERROR;
        } else {
            try {
                // check for usable space
                File parentDir = copyFile.getParentFile();
                // parentDir is null if the destination has no parent
                if (parentDir != null && parentDir.getUsableSpace() < source.length() + 1000000) {
                    // leave at least 1 MB free
                    status = MigrationStatus.OUT_OF_SPACE_ERROR;
                } else {
                    // copy
                    int bytesCopied = FileManager.copy(source, copyFile);
                    // A copy of zero bytes counts as a failure, so an empty source can never
                    // produce a usable backup.
                    status = bytesCopied > 0 ? MigrationStatus.SUCCESS : MigrationStatus.GENERAL_ERROR;
                }
            } catch (IOException e) {
                // Matches the exact message text of the I/O error; any other wording is reported
                // as a general error.
                if ("No space left on device".equals(e.getMessage())) {
                    status = MigrationStatus.OUT_OF_SPACE_ERROR;
                } else {
                    status = MigrationStatus.GENERAL_ERROR;
                }
            }
        }

        return status;
    }

    /**
     * @param context used to read and run the migration scripts.
     * @param oid uses event oid to make the object and get db full path
     * @return the resulting MigrationStatus.
     */
    public static MigrationStatus migrate(Context context, String oid) {
        MigrationSpec defaultSpec = new MigrationSpec.EventSchemaSpec();
        return migrate(context, oid, defaultSpec);
    }

    /**
     * The database file is replaced only on failure, and only if the backup was made first; a
     * failed backup stops before any script runs.
     */
    public static MigrationStatus migrate(Context context, String oid, MigrationSpec spec) {
        MigrationStatus status;
        try {
            EventDatabaseMigrationUtility utility = new EventDatabaseMigrationUtility(context, oid, spec);
            String source = DatabaseHelper.getEventDBFullPathForOid(oid);
            if (source == null) {
                status = MigrationStatus.GENERAL_ERROR;
            } else {
                File sourceFile = new File(source);
                String backupName = source + ".copy";
                File copyFile = new File(backupName);
                status = utility.makeBackup(sourceFile, copyFile);

                if (status == MigrationStatus.SUCCESS) {
                    List<String> migrationScripts = utility.getMigrationScriptsToRun();
                    if (migrationScripts == null) {
                        status = MigrationStatus.GENERAL_ERROR;
                    } else {
                        // Stops at the first failing script, leaving status as that failure.
                        for (String script : migrationScripts) {
                            status = utility.runMigration(script);
                            if (status != MigrationStatus.SUCCESS) {
                                break;
                            }
                        }

                        if (status != MigrationStatus.SUCCESS) {
                            // restore backup and store status; the open database is closed first,
                            // so it is opened again from the restored file
                            StorageManager.getInstance().closeEventDatabase(oid);
                            boolean suc = sourceFile.delete();
                            if (!suc || !copyFile.renameTo(sourceFile)) {
                                CCLogger.error(TAG, "migrateAndLaunchEvent", "Unable to restore backup = " + backupName + " to source = " + source);
                            } else {
                                // actually worked
                                copyFile.delete();
                            }
                        } else {
                            // success: delete backup.
                            copyFile.delete();
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            CCLogger.error(TAG, "doInBackground: ", e.getMessage());
            status = MigrationStatus.GENERAL_ERROR;
        }
        return status;
    }
}
