/*
 * Serves rows of the attendees table, joined to their contacts, through content URIs built by
 * getUri. query gets a query builder from the StorageManager singleton and joins attendees (alias
 * a) to contacts (alias c). It pages results with optional limit and offset URI parameters.
 * getProjection builds column lists with those same aliases, so callers should pass its result as
 * the projection.
 */
package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;

public class AttendeeContentProvider extends ContentProvider
{
    private static String getBasePath(String tag)
    {
        // The tag sits between fixed segments and gets a trailing slash; for example, tag "x"
        // gives attendee/x/.
        return "attendee/" + tag + "/";
    }

    public static Uri getUri(String tag)
    {
        return Uri.parse("content://com.pelnenix.app0V0rELgfuM.attendee.provider/" + getBasePath(tag));
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    /*
     * Queries the Sqlite database using the Builder pattern.
     * This method returns a cursor to the data that we want.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilderHolder builder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
        // The left outer join keeps attendees with no matching contact; their c columns come back
        // null. The aliases a and c are what getProjection's prefixes refer to.
        builder.setTables(String.format("%s a LEFT OUTER JOIN %s c ON a.contact_id = c.oid", "attendees", "contacts"));

        Cursor cursor = null;
        try
        {
            String limitClause = null;
            String limit  = uri.getQueryParameter("limit");
            String offset = uri.getQueryParameter("offset");
            // Paging applies only when both parameters are present, in SQLite's "offset,count"
            // form; limit=20 and offset=40 give "40,20". A non-numeric value throws
            // NumberFormatException, which the catch below turns into a null result.
            if(limit != null && offset != null)
                limitClause  = Long.parseLong(offset.trim()) + "," + Long.parseLong(limit.trim());

            // Query database, and return cursor
            cursor = builder.query(projection, selection, selectionArgs, null, null, sortOrder, limitClause);

            // make sure that potential listeners are getting notified of any changes to the db
            if (cursor != null && getContentResolver() != null) cursor.setNotificationUri(getContentResolver(), uri);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure, including bad paging parameters, gives the caller a null cursor instead
            // of an exception.
            cursor = null;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] as)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as)
    {
        return 0;
    }

    private ContentResolver getContentResolver()
    {
        // Returns null while the provider has no context, so query skips setNotificationUri
        // instead of failing.
        return (getContext()==null)? null : getContext().getContentResolver();
    }


    public static String[] getProjection(String[] projectionColumns)
    {
        ArrayList<String> projection = new ArrayList<String>();
        for(String projectionColumn : projectionColumns)
            projection.add("a." + projectionColumn);
        // Three columns always follow the caller's, so the result has projectionColumns.length + 3
        // entries; {"name"} gives a.name, a.sort_index, c.is_linkedin_connection,
        // a.visible_on_attendee_list. Caller columns must belong to attendees, since each gets the
        // a. prefix.
        projection.add("a.sort_index");
        projection.add("c.is_linkedin_connection");
        projection.add("a.visible_on_attendee_list");

        return projection.toArray(new String[0]);
    }
}
