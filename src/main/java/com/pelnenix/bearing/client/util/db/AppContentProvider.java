/*
 * Exposes the app database to content-resolver queries. The first path segment of a URI names the
 * table, and the query goes straight to that table through StorageManager's handle. Each cursor is
 * tied to the queried URI, so observers of that URI see changes. Every write method throws, so
 * rows change only through other code, which must notify the URI itself.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Read-only provider over the app database: content://com.pelnenix.app0V0rELgfuM.app.provider/&lt;table&gt;,
 * e.g. {@link #getEventsUri()} for the events table. A cursor is notified of changes to its URI, so
 * whoever changes the table notifies that URI (as EventRemovalTask does).
 */
public class AppContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.pelnenix.app0V0rELgfuM.app.provider";

    /** @return the URI of the app database's events */
    public static Uri getEventsUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("events").build();
    }

    /**
     * Only the first path segment counts and any further segments are ignored. A URI with no path
     * segment makes get(0) throw.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static SQLiteDatabaseHolder database() {
        return StorageManager.getInstance().getWritableDatabase(DBContextType.APP);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabaseHolder db = database();
        // When no app database is open, the result is a null cursor rather than an error. groupBy,
        // having and limit are always null here.
        Cursor cursor = db == null ? null : db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder, null);
        if (cursor != null && getContext() != null) {
            // Ties the cursor to the exact URI that was queried, so a notifyChange on that URI
            // tells its observers to requery.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }
}
