/*
 * Serves an attachments table through the Android content provider interface, using URIs of the
 * form authority/<eventOid>/attachments, optionally followed by an attachment oid. Each operation
 * first resolves a database from the URI's first path segment, which succeeds only when that
 * segment matches the event whose database StorageManager currently holds; otherwise query returns
 * null and delete and update return zero. Item URIs add an oid condition to the caller's
 * selection. Writes notify observers of the URI, while applyBatch silences per-operation
 * notifications through a shared flag and sends a single one after the transaction succeeds.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsContentProvider extends ContentProvider {
    static final String                  TAG         = AttachmentsContentProvider.class.getSimpleName();

    /**
     * Code 1 matches the collection URI and code 2 a single attachment; query and
     * whereClauseForUri branch on these codes.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Returns a builder rather than a Uri so callers such as insert can append an attachment oid
     * before building; the path is the event oid followed by attachments, matching pattern 1.
     */
    public static Uri.Builder getUri(String eventOid) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.pelnenix.app0V0rELgfuM.attachments.provider").appendPath(eventOid).appendPath("attachments");
    }

    static {
        uriMatcher.addURI("com.pelnenix.app0V0rELgfuM.attachments.provider", "*/attachments", 1);
        uriMatcher.addURI("com.pelnenix.app0V0rELgfuM.attachments.provider", "*/attachments/*", 2);
    }

    public static Cursor defaultQuery(ContentResolver contentResolver,
            String eventOid, String kind, boolean sorted) {
        return defaultQuery(contentResolver, eventOid, kind, null, sorted);
    }

    /**
     * A null or empty kind applies no filter; otherwise kind is passed as a bound argument. sorted
     * asks for the newest updated_at first, and null columns returns every column.
     */
    public static Cursor defaultQuery(ContentResolver contentResolver, String eventOid,
        String kind, String[] columns, boolean sorted) {

        Uri uri = AttachmentsContentProvider.getUri(eventOid).build();

        String selection = null;
        String[] selectionArgs = null;
        String order = null;

        if (!TextUtils.isEmpty(kind)) {
            selection = "kind=? ";
            selectionArgs = new String[] { kind };
        }

        if (sorted) {
            order = "updated_at DESC";
        }

        return contentResolver.query(uri, columns, selection, selectionArgs, order);
    }

    /**
     * Cleared by applyBatch while its operations run so notifyChange stays quiet, then set again
     * once the transaction ends.
     */
    private boolean notificationsAllowed;

    @Override
    public boolean onCreate() {
        notificationsAllowed = true;

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
        Cursor c = null;
        // Null when the URI names an event other than the open one, in which case the method
        // returns null.
        SQLiteDatabaseHolder db = getWritableDatabase(uri);

        if (db != null) {
            // Set the table we're querying.
            SQLiteQueryBuilderHolder queryBuilder = db.getSQLiteQueryBuilder();
            queryBuilder.setTables("attachments");

            // For a single-item URI the oid is added to the selection as it is for delete and
            // update.
            if (uriMatcher.match(uri) == 2) {
                selection = whereClauseForUri(uri, selection);
            }
            c = queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);

            // Make sure that potential listeners are getting notified
            if (c != null && getContext() != null) {
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        // Skipped while applyBatch has notificationsAllowed false, so a batch yields one
        // notification instead of one per operation.
        if (getContext() != null && notificationsAllowed) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;
        SQLiteDatabaseHolder db = getWritableDatabase(uri);

        if (db != null) {
            // CONFLICT_REPLACE replaces a row that clashes on a unique constraint instead of
            // rejecting the insert; a result of -1 skips the notification below.
            id = db.insertWithOnConflict("attachments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        if (id != -1) {
            notifyChange(uri);
        }

        // The returned URI is built from the request's event oid and the oid in values, not from
        // the row id: event path .../attachments with oid a1 gives .../attachments/a1.
        String eventOid = uri.getPathSegments().get(0);
        return AttachmentsContentProvider.getUri(eventOid).appendPath(values.getAsString("oid")).build();
    }

    /**
     * Collection URIs pass the caller's selection through unchanged, item URIs prepend an oid
     * test, and any other URI throws IllegalArgumentException, which query, delete and update let
     * propagate.
     */
    String whereClauseForUri(Uri uri, String selection) throws IllegalArgumentException {
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case 1:
                break;
            case 2:
                // adding the base table ID to the original query
                String oid = uri.getLastPathSegment();
                // Single quotes in the oid are doubled so the value stays inside one SQL string
                // literal, and the caller's selection is parenthesised so its OR terms stay bound
                // to the oid test. E.g. oid a1 with selection kind=? becomes oid = 'a1' AND
                // (kind=?).
                String where = String.format("oid = '%s'", oid.replace("'", "''"));
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                selection = where;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return selection;

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        SQLiteDatabaseHolder database = getWritableDatabase(uri);

        if (database != null) {
            selection = whereClauseForUri(uri, selection);
            rowsDeleted = database.delete("attachments", selection, selectionArgs);

            // Observers are notified even when no rows were deleted; update below does the same.
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        SQLiteDatabaseHolder database = getWritableDatabase(uri);

        if (database != null) {
            selection = whereClauseForUri(uri, selection);

            rowsUpdated = database.update("attachments", values, selection, selectionArgs);

            notifyChange(uri);
        }

        return rowsUpdated;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                                                throws OperationApplicationException {
        boolean notifyResults = false;
        ContentProviderResult[] results = null;

        // An empty list returns null without opening a transaction; the transaction is opened on
        // the database for the first operation's URI.
        if (operations.size() > 0) {
            SQLiteDatabaseHolder db = getWritableDatabase(operations.get(0).getUri());

            if (db != null) {
                // super.applyBatch calls back into this provider's insert, update and delete for
                // each operation, so clearing the flag here keeps those calls silent.
                notificationsAllowed = false;
                db.beginTransaction();
                try {
                    results = super.applyBatch(operations);
                    db.setTransactionSuccessful();
                    notifyResults = true;
                } finally {
                    db.endTransaction();
                    notificationsAllowed = true;

                    if (notifyResults) {
                        notifyChange(operations.get(0).getUri());
                    }
                }
            }
        }

        return results;
    }

    /**
     * A URI naming another event logs a warning and one without path segments logs an error; both
     * return null, which every caller checks before touching the table.
     */
    SQLiteDatabaseHolder getWritableDatabase(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 0) {
            String eventOid = pathSegments.get(0);
            if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                return StorageManager.getInstance().getWritableDatabase();
            } else {
                CCLogger.warn(TAG,
                    "getWritableDatabase",
                    "unable to get database for event: " + eventOid
                            + "\n current event database is for event: " + StorageManager.getEventDatabaseOid());
            }
        } else {
            CCLogger.error(TAG, "getWritableDatabase", "expected Uri with event in path segments");
        }

        return null;
    }
}
