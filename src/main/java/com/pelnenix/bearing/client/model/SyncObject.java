/*
 * Models one database row as a ContentValues map keyed by column name, with static finders that
 * turn query results back into rows. Subclasses list their columns by extending
 * propertyNamesAndTypes and name their table with @DatabaseTable. Every read and write goes
 * through the DatabaseQueryHelper held by StorageManager, in the database that dbContextType
 * picks. Finders and JSON readers create rows reflectively with the no-argument constructor and
 * then hand them their values, so that constructor must do no work of its own. Dates are stored as
 * text through SyncDateHelper, either in UTC or in the selected event's time zone.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.OidGenerator;
import com.pelnenix.util.date.DateFormatterConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A row of a table: its values kept by column name as they are stored, with the finders and the
 * writes of the table the class names with @DatabaseTable, in the database its @DBContext names
 * (the event database when none).
 */
public abstract class SyncObject implements IJSONSerializable, Parcelable {

    private static final String TAG = SyncObject.class.getSimpleName();
    protected static final boolean DEBUG = DebugConstants.DEBUG_MODEL;

    /**
     * Columns every table shares; propertyNamesAndTypes declares them, and the write and key logic
     * below relies on them.
     */
    private static final String PK = "pk";
    private static final String OID = "oid";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String UPDATED_BY = "updated_by";
    private static final String LAST_SYNC = "last_sync";

    /**
     * The row's only state. setContentValues, initialize and readFromParcel replace it outright,
     * and a fresh row starts empty, so it has no pk and getId gives 0.
     */
    private ContentValues values = new ContentValues();

    public SyncObject() {
    }

    /**
     * Subclass Parcel constructors chain here so the values are read before anything else.
     */
    public SyncObject(Parcel in) {
        readFromParcel(in);
    }

    /** The columns every row has; subclasses add theirs to the map this returns. */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Builds a new map on every call, so subclasses can add to it freely, and insertion order
        // keeps these base columns first. propertyNames and propertyType rebuild it each time too.
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
        toReturn.put(PK, Long.class);
        toReturn.put(OID, String.class);
        toReturn.put(CREATED_AT, Date.class);
        toReturn.put(UPDATED_AT, Date.class);
        toReturn.put(UPDATED_BY, String.class);
        toReturn.put(LAST_SYNC, Date.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // ObjectJSONSerializer.columnValues uses this set to drop JSON fields the class does not
        // declare.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    /*
     * VALUES
     */

    /** Takes the row's values (a copy is not made). */
    public void setContentValues(ContentValues contentValues) {
        // Later puts on this row show up in the caller's ContentValues and the other way round,
        // because both refer to the same object.
        values = contentValues;
    }

    /** @return the row's values as they are stored */
    public ContentValues getContentValues() {
        return values;
    }

    /** Takes a copy of the values. */
    public void initialize(ContentValues contentValues) {
        // Unlike setContentValues, this leaves the caller's map and this row unable to affect each
        // other afterwards.
        values = new ContentValues(contentValues);
    }

    public String getAsString(String column) {
        return values.getAsString(column);
    }

    public Integer getAsInteger(String column) {
        return values.getAsInteger(column);
    }

    /**
     * A missing column and a stored 0 both give 0; use getAsInteger to tell them apart.
     */
    public int getAsIntPrimitive(String column) {
        Integer value = values.getAsInteger(column);
        return value == null ? 0 : value;
    }

    public Long getAsLong(String column) {
        return values.getAsLong(column);
    }

    public long getAsLongPrimitive(String column) {
        Long value = values.getAsLong(column);
        return value == null ? 0L : value;
    }

    public Double getAsDouble(String column) {
        return values.getAsDouble(column);
    }

    /** @return the value as a Boolean ("1", "true" and non-zero numbers are true), or null */
    public Boolean getAsBoolean(String column) {
        return values.getAsBoolean(column);
    }

    public void put(String column, String value) {
        values.put(column, value);
    }

    public void put(String column, Integer value) {
        values.put(column, value);
    }

    public void put(String column, Long value) {
        values.put(column, value);
    }

    public void put(String column, Double value) {
        values.put(column, value);
    }

    public void put(String column, Boolean value) {
        values.put(column, value);
    }

    /** @return the date stored in UTC, or null */
    public Date getAsUTCDate(String column) {
        // SyncDateHelper parses the stored text in the zone it was written in, so a date written
        // with putUTC must be read with this method.
        return SyncDateHelper.getDate(getAsString(column), DateFormatterConstants.UTC_TZ);
    }

    /** Stores the date in UTC; null clears it. */
    public void putUTC(String column, Date date) {
        putDate(column, date, DateFormatterConstants.UTC_TZ);
    }

    /** @return the date stored in the selected event's time zone, or null */
    public Date getAsEventDate(String column) {
        // Reads in the zone of whatever event is selected now. The result is the intended moment
        // only if that same zone was used when the date was written.
        return SyncDateHelper.getDate(getAsString(column), Event.getSelectedEventTimeZone());
    }

    /** Stores the date in the selected event's time zone; null clears it. */
    public void putEventTimeZone(String column, Date date) {
        putDate(column, date, Event.getSelectedEventTimeZone());
    }

    private void putDate(String column, Date date, TimeZone zone) {
        if (date == null) {
            // An explicit null keeps the column in the values, so update() clears the stored date
            // too instead of leaving it as it was.
            values.putNull(column);
        } else {
            values.put(column, SyncDateHelper.formatForDB(date, zone));
        }
    }

    /** Copies a stored date from another row, as it is stored. */
    public void copyDateValueFromSyncObject(SyncObject source, String fromColumn, String toColumn) {
        // The text is copied without conversion, so both columns must be read in the same zone.
        put(toColumn, source.getAsString(fromColumn));
    }

    /** @return the values of the columns joined by ", ", for logs */
    public String getFormattedValues(String... columns) {
        // For example, columns oid and title give "oid = x, title = y"; a missing column shows as
        // null.
        StringBuilder builder = new StringBuilder();
        for (String column : columns) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(column).append(" = ").append(getAsString(column));
        }
        return builder.toString();
    }

    public String getOid() {
        return getAsString(OID);
    }

    public void setOid(String oid) {
        put(OID, oid);
    }

    /** @return the row's local key, 0 before it is saved */
    public long getId() {
        return getAsLongPrimitive(PK);
    }

    public void setId(long id) {
        put(PK, id);
    }

    public Date getCreatedAt() {
        return getAsUTCDate(CREATED_AT);
    }

    public void setCreatedAt(Date date) {
        putUTC(CREATED_AT, date);
    }

    public Date getUpdatedAt() {
        return getAsUTCDate(UPDATED_AT);
    }

    public void setUpdatedAt(Date date) {
        putUTC(UPDATED_AT, date);
    }

    /** "S" for a row written by the sync, "C" for one the user changed. */
    public void setUpdatedBy(String updatedBy) {
        put(UPDATED_BY, updatedBy);
    }

    public Date getLastSync() {
        return getAsUTCDate(LAST_SYNC);
    }

    public void setLastSync(Date date) {
        putUTC(LAST_SYNC, date);
    }

    /** @return whether the row changed since it was last sent to the hub */
    public boolean hasChanged() {
        // A row never synced counts as changed. Otherwise only an updated_at strictly after
        // last_sync counts; equal times or a missing updated_at count as unchanged. Because save()
        // stamps the current time, saving after last_sync was set marks the row changed, unless
        // saveWithUpdatedAt is given a time not after last_sync.
        Date lastSync = getLastSync();
        Date updatedAt = getUpdatedAt();
        return lastSync == null || (updatedAt != null && updatedAt.after(lastSync));
    }

    /** @return whether the other object is a row of the same class with the same oid */
    public boolean sameAs(SyncObject other) {
        // Rows without an oid never match, not even the same object. The classes must match
        // exactly, so a subclass row never matches a row of its parent class.
        return other != null && other.getClass() == getClass() && getOid() != null && getOid().equals(other.getOid());
    }

    /** @return the table of this row */
    public String getTableName() {
        // Writes and deletes always use ownTable, so an override here changes only what callers
        // are told.
        return ownTable();
    }

    /** @return whether the column is left out of the JSON made by toJSON */
    protected boolean isIgnorableColumn(String column) {
        // Only the local pk is dropped, so the JSON still carries the oid and timestamps;
        // subclasses can widen this.
        return PK.equals(column);
    }

    /*
     * WRITES
     */

    /** Saves the row as changed now; see saveWithUpdatedAt. */
    public long save() {
        return saveWithUpdatedAt(new Date());
    }

    /**
     * Inserts the row, or replaces the stored row with the same key or oid. A row without an oid
     * gets a new local one.
     * @return the row's key, or -1 when it could not be written
     */
    public long saveWithUpdatedAt(Date updatedAt) {
        return saveRow(updatedAt);
    }

    /** The write of saveWithUpdatedAt, for subclasses whose parent changed what that does. */
    protected final long saveRow(Date updatedAt) {
        // The oid and timestamps are set before the insert so they are part of the written values.
        // created_at is set only while it is still empty, so repeated saves keep the first save's
        // time while updated_at moves each time.
        if (getOid() == null) {
            setOid(OidGenerator.generateOidString());
        }
        if (getAsString(CREATED_AT) == null) {
            setCreatedAt(updatedAt);
        }
        setUpdatedAt(updatedAt);
        // CONFLICT_REPLACE makes SQLite delete any row the insert clashes with on a unique key and
        // then insert afresh; when the values hold the pk read earlier, that same row is replaced.
        long id = getQueryHelper().insertWithOnConflict(dbContextType(getClass()), ownTable(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // A failed insert returns -1 and leaves the in-memory pk unchanged.
        if (id != -1) {
            setId(id);
        }
        return id;
    }

    /** Writes the values over the stored row, without touching updated_at. @return rows changed */
    public int update() {
        // Matches by oid when there is one. Nothing is inserted when no stored row matches, and
        // the result is then 0. Columns absent from the values keep their stored contents.
        return getQueryHelper().update(dbContextType(getClass()), ownTable(), values, keyWhere(), keyArgs());
    }

    /** @return the number of rows deleted */
    public long delete() {
        // With an oid, every row of the table that has that oid is deleted.
        return getQueryHelper().delete(dbContextType(getClass()), ownTable(), keyWhere(), keyArgs());
    }

    /** Gives the row the oid the hub chose for it, in the table too. */
    public void updateWithNewOid(String newOid) {
        // Only the oid column is rewritten, matched on the old oid; other unsaved changes to this
        // row stay in memory.
        String oldOid = getOid();
        setOid(newOid);
        ContentValues changed = new ContentValues();
        changed.put(OID, newOid);
        getQueryHelper().update(dbContextType(getClass()), ownTable(), changed, OID + " = ?", new String[] {oldOid});
    }

    /** The table the class is stored in (getTableName may name another, e.g. a backing row's). */
    private String ownTable() {
        // Looked up from the class through EntityMetadata, not from getTableName.
        return EntityMetadata.tableNameForClass(getClass());
    }

    /** The row by its oid (a save may have given it a new key since it was read), else by its key. */
    private String keyWhere() {
        // Example: oid x gives "oid = ?" with argument x, while a row with neither oid nor pk
        // gives "pk = ?" with argument 0.
        return getOid() != null ? OID + " = ?" : PK + " = ?";
    }

    private String[] keyArgs() {
        return new String[] {getOid() != null ? getOid() : String.valueOf(getId())};
    }

    /*
     * RELATIONS
     */

    /** @return the rows of the child table that point at this row */
    public List<? extends SyncObject> childObjectsForRelationship(MdEntityRelationship relationship) {
        // A child table with no model class gives an empty list. Otherwise the children are the
        // rows whose foreign key column equals this row's oid.
        Class<? extends SyncObject> childClass = EntityMetadata.modelClassForTableName(relationship.getChildEntityName());
        if (childClass == null) {
            return new ArrayList<SyncObject>();
        }
        return EntityMetadata.relatedEntities(relationship.getChildEntityName(), relationship.getForeignKeyName(),
                getOid(), null, childClass);
    }

    /** @return the rows of the other table that a join table links to this row */
    public List<? extends SyncObject> relatedObjectsThroughJoinTable(MdJoinTable joinTable) {
        Class<? extends SyncObject> otherClass = EntityMetadata.modelClassForTableName(joinTable.getTableTwoName());
        if (otherClass == null) {
            return new ArrayList<SyncObject>();
        }
        // For join table a_b with keys a_oid and b_oid, this gives "oid IN (SELECT b_oid FROM a_b
        // WHERE a_oid = ?)" bound to this row's oid, selecting rows of the second table.
        String where = String.format("oid IN (SELECT %s FROM %s WHERE %s = ?)", joinTable.getTableTwoKey(),
                joinTable.getJoinTableName(), joinTable.getTableOneKey());
        return findByCriteria(otherClass, where, new String[] {getOid()});
    }

    /*
     * JSON
     */

    /** @return the row's values, the ignorable columns left out */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Nulls go in as JSONObject.NULL because org.json's put with a Java null removes the key
        // instead. A value that put rejects is logged and skipped, and the rest still go in.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (isIgnorableColumn(entry.getKey())) {
                continue;
            }
            try {
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                CCLogger.error(TAG, "toJSON", "Unable to add " + entry.getKey(), e);
            }
        }
        return json;
    }

    /** @return the JSON's fields as values; strings, nested objects and arrays as their text */
    public static ContentValues jsonToContentValues(JSONObject json) throws JSONException {
        // Example: {"a":1,"b":2.5,"c":{"x":1}} gives a as long 1, b as double 2.5 and c as the
        // text {"x":1}. Integer and Long both become long, so whole numbers are stored the same
        // way.
        ContentValues contentValues = new ContentValues();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) {
                contentValues.putNull(key);
            } else if (value instanceof Boolean) {
                contentValues.put(key, (Boolean) value);
            } else if (value instanceof Integer || value instanceof Long) {
                contentValues.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                contentValues.put(key, ((Number) value).doubleValue());
            } else {
                contentValues.put(key, value.toString());
            }
        }
        return contentValues;
    }

    /*
     * PARCELABLE
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole ContentValues is written as one parcelable. readFromParcel reads it back with
        // the matching call and replaces the values outright.
        dest.writeParcelable(values, flags);
    }

    protected void readFromParcel(Parcel in) {
        values = in.readParcelable(ContentValues.class.getClassLoader());
    }

    /*
     * FINDERS
     */

    private static DatabaseQueryHelper getQueryHelper() {
        // Fetched from the StorageManager singleton on each call rather than held, so it uses
        // whatever helper the manager has at that moment.
        return StorageManager.getInstance().getDatabaseQueryHelper();
    }

    /** @return the database kind of the class, from its @DBContext (the event database when none) */
    public static DBContextType dbContextType(Class<?> clazz) {
        // For example, Notification has no annotation and lives in the event database, while
        // OpenedEvent is marked APP.
        DBContext context = clazz.getAnnotation(DBContext.class);
        return context == null ? DBContextType.EVENT : context.value();
    }

    private static <T extends SyncObject> List<T> objectsFromCursor(Class<T> clazz, Cursor cursor) {
        List<T> results = new ArrayList<T>();
        // A null cursor gives an empty list. Otherwise the finally block always closes the cursor,
        // even when building a row fails.
        if (cursor == null) {
            return results;
        }
        try {
            while (cursor.moveToNext()) {
                // Each row gets its own ContentValues, since setContentValues keeps the instance
                // it is given.
                ContentValues rowValues = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, rowValues);
                T object = clazz.newInstance();
                object.setContentValues(rowValues);
                results.add(object);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            CCLogger.error(TAG, "objectsFromCursor", "Unable to create " + clazz.getSimpleName(), e);
        } finally {
            cursor.close();
        }
        return results;
    }

    /**
     * @return the rows of the class's table (in the given event's database when a context is given)
     * that match; an empty list when there are none or the database is not open
     */
    public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> clazz,
            com.pelnenix.bearing.client.util.db.DBContext context, String where, String[] args, String orderBy,
            String limit) {
        String table = EntityMetadata.tableNameForClass(clazz);
        // Without a context, the query runs through the query helper in the class's own database;
        // distinct is used only on the raw path below.
        if (context == null) {
            return objectsFromCursor(clazz, getQueryHelper().cursorForQuery(table, null, where, args, null, orderBy,
                    limit, dbContextType(clazz)));
        }
        // With a context, the given event's database is queried directly, whatever the class's
        // @DBContext says.
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(context);
        if (db == null) {
            return new ArrayList<T>();
        }
        // Example: distinct, table people, where last_name = ?, orderBy first_name and limit 10
        // give "SELECT DISTINCT * FROM people WHERE last_name = ? ORDER BY first_name LIMIT 10".
        String sql = String.format("SELECT %s* FROM %s%s%s%s", distinct ? "DISTINCT " : "", table,
                where == null ? "" : " WHERE " + where, orderBy == null ? "" : " ORDER BY " + orderBy,
                limit == null ? "" : " LIMIT " + limit);
        return objectsFromCursor(clazz, db.rawQuery(sql, args));
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String[] args, String orderBy) {
        return findByCriteria(false, clazz, null, where, args, orderBy, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String[] args) {
        return findByCriteria(clazz, where, args, null);
    }

    /**
     * Differs from the String[] overload only in the third parameter's type, so passing a bare
     * null there will not compile without a cast.
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String orderBy) {
        return findByCriteria(clazz, where, null, orderBy);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where) {
        return findByCriteria(clazz, where, null, null);
    }

    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz) {
        return findByCriteria(clazz, null, null, null);
    }

    /** @return the first matching row, or null */
    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String where, String[] args) {
        // Limited to one row with no ordering, so when several rows match, which one comes back is
        // up to SQLite.
        List<T> results = findByCriteria(false, clazz, null, where, args, null, "1");
        return results.isEmpty() ? null : results.get(0);
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String where) {
        return findFirstByCriteria(clazz, where, null);
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String column, String value) {
        return findFirstByCriteria(clazz, column + " = ?", new String[] {value});
    }

    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid) {
        return oid == null ? null : findFirstByField(clazz, OID, oid);
    }

    /** @return the number of matching rows, 0 when the database is not open */
    public static long getCount(Class<? extends SyncObject> clazz, String where) {
        // where takes no arguments here, so any values must be written into it.
        Cursor cursor = getQueryHelper().cursorForQuery(EntityMetadata.tableNameForClass(clazz),
                new String[] {"COUNT(*)"}, where, null, null, null, null, dbContextType(clazz));
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static long getCount(Class<? extends SyncObject> clazz) {
        return getCount(clazz, null);
    }

    /** @return the latest date in the column among the matching rows, read in the zone; or null */
    public static Date getMaxDate(Class<? extends SyncObject> clazz, String column, TimeZone zone, String where) {
        // MAX compares the stored values the way SQLite does. The result is parsed in the given
        // zone, which should be the zone the column was written in.
        Cursor cursor = getQueryHelper().cursorForQuery(EntityMetadata.tableNameForClass(clazz),
                new String[] {"MAX(" + column + ")"}, where, null, null, null, null, dbContextType(clazz));
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? SyncDateHelper.getDate(cursor.getString(0), zone) : null;
        } finally {
            cursor.close();
        }
    }
}
