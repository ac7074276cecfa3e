/*
 * Holds the mutable paging state of a multi-level list: the offset where the next page starts, and
 * the cached total. The query adds PAGE_SIZE and the offset as its LIMIT and OFFSET.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

/**
 * Where a multi-level list's next page starts and how many records the list has in all.
 */
public class MLLDefinition {

    /** Rows in one page of a multi-level list. */
    public static final int PAGE_SIZE = 25;

    /**
     * Starts at 0, the first page; the third page starts at 2 × PAGE_SIZE = 50.
     */
    private int offset;

    /** The list's record count; below 0 until it was counted. */
    int totalRecordsCount = -1;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getTotalRecordsCount() {
        return totalRecordsCount;
    }

    public void setTotalRecordCount(int totalRecordsCount) {
        this.totalRecordsCount = totalRecordsCount;
    }
}
