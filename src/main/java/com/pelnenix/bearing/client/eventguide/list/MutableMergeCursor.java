/*
 * Presents a growing list of cursors as one continuous range of rows. getCount sums the open
 * cursors. Each move walks the list to find which cursor holds the absolute position, positions it
 * there and remembers it; every getter then reads from that remembered cursor. Closed cursors are
 * skipped both when counting and when moving, so closing one shifts the positions of all rows
 * after it.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A merge cursor that more cursors can be added to after it is made, e.g. one per page of a list:
 * its rows are the rows of its cursors in the order they were added.
 */
public class MutableMergeCursor extends AbstractCursor {

    private final List<Cursor> cursors = new ArrayList<Cursor>();
    /**
     * The cursor holding the current row, set only by onMove; null before the first move and after
     * a move that finds no row.
     */
    private Cursor cursor;

    /**
     * @param cursors the first cursors, or null for none
     */
    public MutableMergeCursor(Cursor[] cursors) {
        if (cursors != null) {
            for (Cursor c : cursors) {
                add(c);
            }
        }
    }

    /**
     * Appends a cursor's rows.
     *
     * @return false when the cursor is null or already in this cursor
     */
    public boolean add(Cursor c) {
        // Without the duplicate check, the same cursor added twice would have its rows counted and
        // reached twice.
        if (c == null || cursors.contains(c)) {
            return false;
        }
        cursors.add(c);
        return true;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Cursor c : cursors) {
            if (!c.isClosed()) {
                count += c.getCount();
            }
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Reset first, so a failed move leaves no stale cursor behind from the last row.
        cursor = null;
        int start = 0;
        for (Cursor c : cursors) {
            if (c.isClosed()) {
                continue;
            }
            int count = c.getCount();
            // With open cursors of 25 and 10 rows, position 30 fails here for the first (30 < 25
            // is false), so start becomes 25; it passes for the second (30 < 35), which is moved
            // to its row 5.
            if (newPosition < start + count) {
                cursor = c;
                return c.moveToPosition(newPosition - start);
            }
            start += count;
        }
        // Past the last row, or with no open cursor, the move fails and cursor stays null.
        return false;
    }

    @Override
    public String[] getColumnNames() {
        // Before any move, the column names of the first open cursor are used; with none open,
        // there are no columns.
        if (cursor != null) {
            return cursor.getColumnNames();
        }
        for (Cursor c : cursors) {
            if (!c.isClosed()) {
                return c.getColumnNames();
            }
        }
        return new String[0];
    }

    @Override
    public String getString(int column) {
        // Like every getter below, this requires a successful move first, since cursor is set only
        // there.
        return cursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return cursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return cursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return cursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return cursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return cursor.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return cursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return cursor.isNull(column);
    }

    /** Closes this cursor and every cursor added to it. */
    @Override
    public void close() {
        for (Cursor c : cursors) {
            c.close();
        }
        super.close();
    }
}
