/*
 * Replaces a database file with a bundled copy while keeping user data across the swap.
 * inflateBundledDatabaseAndMigrateDb moves databases out of the legacy storage folder, opens the
 * current database, saves user data under the context's mutex, backs the file up to a temp path,
 * installs the bundled file (unzipping .zip sources), restores user data and deletes the backup.
 * When installing or restoring fails after the backup, the backup is moved back to the target path
 * and false is returned. Progress goes to an optional delegate at 0, 25, 50 and 100 percent.
 */
package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.IOException;

public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();
    
    /**
     * App-context entry point that installs the bundled tumbleweed.sqlite3 asset into the private
     * databases directory.
     */
    public boolean inflateAndMigrateBundledAppDb(ILongRunningProcessDelegate delegate) {
           
        String bundledDbPath = "databases/tumbleweed.sqlite3";
                                                              
        return inflateBundledDatabaseAndMigrateDb(DatabaseHelper.getAbsoluteDatabaseStoragePath(), "tumbleweed.sqlite3", bundledDbPath, DBContextType.APP, delegate);
    }
            

    public boolean inflateBundledDatabaseAndMigrateDb(String targetDatabaseFolder,
                                                             String databaseFileName,
                                                             String fromBundledDatabasePath,   
                                                             DBContextType dbContextType,
                                                             ILongRunningProcessDelegate delegate) {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("databaseFolder = %s, databaseFileName = %s, bundledDatabasePath = %s, type = %s, delegate = %s", targetDatabaseFolder, databaseFileName, fromBundledDatabasePath, dbContextType, delegate));
        }
        // Null inputs return false before any file is moved or any progress is reported.
        if ((targetDatabaseFolder == null) || (databaseFileName == null) || (fromBundledDatabasePath == null)) return false;

        // Move databases from the old storage location, if present.
        checkDatabasesLocation();

        String targetDatabasePath = targetDatabaseFolder + "/" + databaseFileName;
        // The backup sits in the temp directory under the file name plus .bak, e.g.
        // tumbleweed.sqlite3 gives <temp>tumbleweed.sqlite3.bak, with no separator inserted
        // between the two parts.
        String backupDatabasePath = FileManager.getTempAbsolutePath() + databaseFileName + ".bak";
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("fullDatabasePath = %s, ", targetDatabasePath));
        }
        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(this, 0);
        }


        try {
            // Opens the current database before user data is read; a failure is only logged and
            // the migration goes on.
            StorageManager.getInstance().getDatabaseOpenHelper(dbContextType);
        } catch (Exception e) {
            CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", "Problem after database migration, couldn't open!", e);
        }

        // Extract and save user data from existing database, if any.        
        boolean saveUserDataOk = false;
        // Saving runs under the context's shared mutex object; a false result makes the restore
        // step below be skipped.
        synchronized (StorageManager.getMutexObject(dbContextType)) {
            saveUserDataOk = DataMigrationManager.getInstance().saveUserData(dbContextType);
            
            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("saveUserDataOk = %s, dbContextType = %s, databaseFileName = %s", saveUserDataOk, dbContextType, databaseFileName));
            }
        }

        if (dbContextType == DBContextType.APP) {
            // The app database is closed before its file is copied and then overwritten; event
            // contexts are not closed here.
            StorageManager.getInstance().closeAppDatabase();
        }
        // Copy current database to temp location. It will be restored or deleted at end of migration.        
        boolean copyOk = backupTargetDatabase(targetDatabasePath, backupDatabasePath);
        // A failed backup stops before the target is touched, leaving the current file in place.
        if (!copyOk) {
            return false;
        }

        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(this, 25);
        }
        // If bundled database file is zipped up, unzip it to database directory.
        if (fromBundledDatabasePath.endsWith(".zip")) {
            String unzippedFilePath = FileManager.getInstance().unzipZipArchiveFromPathToPath(fromBundledDatabasePath, targetDatabaseFolder, true);
            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("unzippedFilePath = %s, fromBundledDatabasePath = %s, targetDatabaseFolder = %s", unzippedFilePath, fromBundledDatabasePath, targetDatabaseFolder));
            }
            // A null result means nothing was extracted, so the backup is moved back over the
            // target.
            if (unzippedFilePath == null) {
                CCLogger.warn(TAG, "inflateBundledDatabaseAndMigrateDb", "Failed to unzip bundled datase file! Restoring backed up database to original path and exiting migration");
                FileManager.getInstance().moveFileSafely(backupDatabasePath, targetDatabasePath);
                return false;
            }
        } else {
            // Copy bundled database file to local folder.
            try {
                FileManager.copyFromBundle(fromBundledDatabasePath, targetDatabasePath);
            } catch (IOException e) {
                CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("Error copying database file from bundle. fromBundledDatabasePath = %s, targetDatabasePath = %s. Error message = %s", fromBundledDatabasePath, targetDatabasePath, e.getLocalizedMessage()), e);
                FileManager.getInstance().moveFileSafely(backupDatabasePath, targetDatabasePath);
                return false;
            }
        }
        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(this, 50);
        }

        // Restore user data from saved file.
        synchronized (StorageManager.getMutexObject(dbContextType)) {
            // When saving failed, restore is skipped and the bundled file is kept without the old
            // user data.
            if (saveUserDataOk) {
                boolean success = DataMigrationManager.getInstance().restoreUserData(delegate);
                if (!success) {
                    CCLogger.warn(TAG, "inflateBundledDatabaseAndMigrateDb", "user data restore failed! Restoring backed up database to original path and exiting migration.");
                    success = FileManager.getInstance().moveFileSafely(backupDatabasePath, targetDatabasePath);
                    if (DebugConstants.DEBUG) {
                        CCLogger.log(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("restore from databaseBackupPath = %s, to fullDatabasePath = %s, successful = %s", backupDatabasePath, targetDatabasePath, success));
                    }
                    return false;
                }
            }
        }

        // The deletion result only reaches the debug log; the method returns true either way.
        boolean success = FileManager.deletePath(backupDatabasePath);
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("deleted temp backup file. databaseBackupPath = %s, success = %s", backupDatabasePath, success));
        }
        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(this, 100);
            delegate.processDidComplete(this, null);
        }

        return true;
    }

    /**
     * Copies the whole legacy folder into the private databases directory, then deletes the legacy
     * one; an IOException from copying is logged and the legacy folder is kept.
     */
    private void checkDatabasesLocation(){
        File oldPath = new File(DatabaseHelper.getOldDatabasePath());
        if (oldPath.exists()) {
            File newPath = new File(DatabaseHelper.getAbsoluteDatabaseStoragePath());
            try {
                FileManager.copyDirectoryOneLocationToAnotherLocation(oldPath, newPath);
                FileManager.deletePath(DatabaseHelper.getOldDatabasePath());
            } catch (IOException e) {
                CCLogger.error(TAG, "checkDatabasesLocation", String.format("Error copying database file from old path to new path. oldPath = %s, newPath = %s", oldPath, newPath));
            }
        }
    }

    /**
     * Returns false both for an IOException and for a false result from FileManager.copy, and logs
     * both the same way.
     */
    protected boolean backupTargetDatabase(String targetDatabasePath, String backupDatabasePath) {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("backup existing database file. from targetDatabasePath = %s, to backupDatabasePath = %s ", targetDatabasePath, backupDatabasePath));
        }
        boolean copyOk = false;
        try {
            copyOk = FileManager.copy(targetDatabasePath, backupDatabasePath);
        } catch (IOException e) {
            // To find the error, check copyOk value below.
        }
        if (!copyOk) {
            CCLogger.error(TAG, "backupTargetDatabase", String.format("Error copying database file from bundle. targetDatabasePath = %s, backupDatabasePath = %s", targetDatabasePath, backupDatabasePath));
        }
        return copyOk;
}

}
