package com.pelnenix.bearing.client.eventguide.bookmark;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To centralize bookmark functionality in one class
 *
 * To use it:
 * 1. Initialize an image button.  For example, in the list view:
 * 1a. If this is a list holder object, hold a bookmark helper object.
 *
 *     bookmarkHelper = new BookmarkHelper(contextActivity, tablename, R.drawable.flag);
 *
 *     bookmarkHelper.initButton is necessary for each bookmark button, so that it carries its own metadata.
 *
 *
 * Instrumentation entry points:
 * created as a bookmark: BookmarkHelper.BookmarkListener.onClick()
 */
public class BookmarkHelper {
    /**
     * Helper that ties list bookmark buttons to their items, toggles bookmarks and logs analytics.
     */
    private static final String TAG = BookmarkHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    // Bookmark button icon
    private int buttonResource;

    // Main table
    private String tableName;

    /**
     * Bookmark Metadata holds the oid and list position of the item a bookmark button belongs to.
     */
    public static class BookmarkMetadata {
        public String oid;
        public int position;
    }

    /**
     * Click listener for a bookmark button of a list item.
     */
    class BookmarkListener implements View.OnClickListener {

        ADataSourceAdapter adapter;
        JSONObject item;

        BookmarkListener(ADataSourceAdapter adapter, JSONObject item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onClick(View view) {

            BookmarkHelper.BookmarkMetadata metadata = (BookmarkHelper.BookmarkMetadata) view.getTag();
            if(metadata != null){
                // The access handler is looked up once by fragment tag and cached on the helper.
                if (accessHandler == null && context != null) {
                    accessHandler = (AccessHandler) context.getSupportFragmentManager().findFragmentByTag("access_handler");
                }
                if (accessHandler != null) {
                    // The login redirect is requested before the toggle, and the toggle runs
                    // whether or not a handler was found.
                    accessHandler.redirectToLoginPage(true, "loginToSyncBookmarks", null, null);
                }

                //toggle the bookmark
                handleBookmarkSelection(view);

                //update ui right away
                try {
                    // Flips the cached item in place so the list redraws at once: JSONObject.NULL
                    // means not bookmarked, true stands for bookmarked.
                    if (item.opt("favoriteOid") == JSONObject.NULL) {
                        item.remove("favoriteOid");
                        item.put("favoriteOid", true);
                    } else {
                        item.remove("favoriteOid");
                        item.put("favoriteOid", JSONObject.NULL);
                    }
                } catch (JSONException e) {
                }

                adapter.notifyDataSetChanged();
            }
        }

        protected void handleBookmarkSelection(View view) {
            boolean isBookmarked;
            String elementId;

            // Set the button to "clicked" state
            ImageButton bookmark = (ImageButton) view;

            BookmarkHelper.BookmarkMetadata metadata = (BookmarkHelper.BookmarkMetadata) view.getTag();
            // Buttons without metadata, meaning initButton was never called, are ignored.
            if (metadata == null) {
                if (DEBUG) CCLogger.log(TAG, "onClick: nothing to do");
                return;
            }

            elementId = metadata.oid;

            // Toggle bookmark, and return its new state
            isBookmarked = toggleBookmark(elementId);
            logMetric(isBookmarked, TrackedParameterContext.ACTION_CONTEXT_LIST, tableName, elementId);

            bookmark.setSelected(isBookmarked);
        }
    }

    public BookmarkHelper() {
    }

    //Set these after using empty constructor
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getButtonResource() {
        return buttonResource;
    }

    public void setButtonResource(int buttonResource) {
        this.buttonResource = buttonResource;
    }

    public AccessHandler accessHandler;

    public FragmentActivity context;


    /**
     * @param context
     * @param tableName
     * @param background Icon
     */
    public BookmarkHelper(FragmentActivity context, String tableName, int background) {
        this.context = context;

        //Set these
        setTableName(tableName);
        setButtonResource(background);
    }



    /**
     * Check whether or not the favoriteOid key is set in a given JSONObject
     *
     * @return      True if it *is* a bookmark, false if it is *NOT* a bookmark
     */
    private boolean isBookmark(JSONObject item) {
        boolean checked = false;

        if (item != null) {
            try {
                // A missing key throws and is treated as not bookmarked, as is an explicit
                // JSONObject.NULL.
                if (item.get("favoriteOid") != JSONObject.NULL) {
                    checked = true;
                }
            } catch (JSONException e) {
                //Fail silently
            }
        }

        return checked;
    }


    public boolean toggleBookmark(String oid) {
        if (oid != null) {
            return Bookmark.toggleBookmark(tableName, oid);
        }
        return false;
    }

    /**
     * Attaches empty bookmark metadata to a bookmark button as its tag.
     *
     * @param bookmark     New Bookmark button.
     */
    public void initButton(ImageButton bookmark) {

        // The metadata is filled in when the item is loaded
        BookmarkHelper.BookmarkMetadata metadata = new BookmarkHelper.BookmarkMetadata();
        bookmark.setTag(metadata);
    }

    /**
     * @param bookmark
     * @param item           JSONObject of the item in the list
     * @param position       Position of the item
     * @param adapter        Adapter for listeners
     * @return
     */
    public boolean loadBookmark(ImageButton bookmark, JSONObject item, int position, ADataSourceAdapter adapter) {
        if (bookmark != null && item != null) {

            // Items without a favoriteOid key get no listener and return false, leaving any
            // earlier listener and selection on a recycled button.
            if (item.has("favoriteOid")) {
                BookmarkHelper.BookmarkMetadata metadata = (BookmarkHelper.BookmarkMetadata) bookmark.getTag();
                if (metadata != null) {
                    // A missing oid becomes an empty string.
                    metadata.oid = item.optString("oid");
                    metadata.position = position;
                    boolean checked = isBookmark(item);
                    if (checked) {
                        bookmark.setSelected(true);
                    } else {
                        bookmark.setSelected(false);
                    }
                    // Callbacks for click
                    BookmarkListener listener = new BookmarkListener(adapter, item);
                    bookmark.setOnClickListener(listener);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only bookmark creation is logged; for removal nothing is sent and null is returned.
     */
    public static TrackedActionType logMetric(boolean isBookmarked, TrackedParameterContext context, String tableName, String elementId) {
        TrackedActionType actionType = null;
        if (isBookmarked) {
            actionType = TrackedActionType.EVENT_BOOKMARK_CREATED;
        }
        if (isBookmarked) {
            AnalyticsEngine.logBookmarkMetrics(actionType, context, tableName, elementId);
        }
        return actionType;
    }


    public boolean bookmarkSingle(String mainTable, String oid) {
        return Bookmark.createBookmarkAndSync(mainTable, oid);
    }

    public boolean unBookmarkSingle(String mainTable, String oid) {
        return Bookmark.deleteBookmarkAndSync(mainTable, oid);
    }

    /**
     * Simply needs to be told if you intend to bookmark a single entity or to delete the bookmark.
     *
     * @param elementTable         name of the element queried
     * @param elementOid           The oid of the bookmark
     * @param isBookmarking        true if we're bookmarking, false if we're un-bookmarking
     */
    public void toggleBookmarkSingleAsync(String elementTable, String elementOid, final boolean isBookmarking) {
        // The work runs on the thread pool executor so it can run in parallel with other
        // AsyncTasks; params are table then oid, and the Boolean result is not used.
        AsyncTask<String, Void, Boolean> mBookmarkTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                if (isBookmarking) {
                    return bookmarkSingle(params[0], params[1]);
                }
                return unBookmarkSingle(params[0], params[1]);
            }
        };
        mBookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, elementTable, elementOid);
    }


}
