package com.pelnenix.bearing.client.global.model.list;

/**
 * A list's data: a count of rows, the row at a position, and loading with more rows.
 */
public interface IModel {

    /** @return the number of rows */
    int getCount();

    /** @return the row at the position */
    Object getItem(int position);

    /** @return true when there are no rows */
    boolean isEmpty();

    /** @return true when more rows can still be loaded */
    boolean hasMore();

    /** Loads the rows; more is true to load further rows after those already loaded. */
    void loadWithMore(boolean more);
}
