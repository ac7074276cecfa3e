package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Compares JSON theme blobs with each other in order to make informed updates.
 *
 **/
public class ThemeImageUpdater {

    /* Setup */
    private final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Held weakly so the updater does not keep its callback alive; once collected, diffs still
     * count changes but notify no one.
     */
    private WeakReference<ThemeImageUpdaterCallback> _callback;

    protected void setCallback(ThemeImageUpdaterCallback callback) {
        _callback = new WeakReference<>(callback);
    }

    private ThemeImageUpdaterCallback getCallback() {
        if (_callback != null) {
            return _callback.get();
        }
        return null;
    }

    /* Theme Diff */
    /**
     *
     * Looks at each "root" theme element and calls compare on their JSON nodes.
     * The callback is notified on any of the following changes:
     *      Image has been removed
     *              -> OLD theme requires image removal
     *
     *      Image has changed
     *              -> OLD theme image should be removed AND NEW theme image should be downloaded
     *
     *      Image has been added
     *              -> NEW theme image should be downloaded
     **/
    protected boolean compareAndUpdate(JSONObject oldTheme, JSONObject newTheme) {
        // The union of keys from both themes, so additions, removals and edits are all visited; a
        // null theme contributes no keys.
        Set<String> allkeys = new HashSet<>();
        addKeys(oldTheme, allkeys);
        addKeys(newTheme, allkeys);

        // Declared outside the loop, so when a theme is null the value from the previous key is
        // kept instead of being reset to null.
        JSONObject oldElementJson = null;
        JSONObject newElementJson = null;
        ThemeComparisonResult themeComparisonResult;
        int changes = 0;

        for (String key : allkeys) {
            if (oldTheme != null) {
                oldElementJson = oldTheme.optJSONObject(key);
            }
            if (newTheme != null) {
                newElementJson = newTheme.optJSONObject(key);
            }
            // Keys whose values are not JSON objects read as null, so they count as absent on that
            // side.
            themeComparisonResult = compare(oldElementJson, newElementJson);
            switch (themeComparisonResult) {
                case IMAGE_REMOVED:
                    if (getCallback() != null) {
                        getCallback().removeImage(oldElementJson);
                    }
                    changes++;
                    break;
                // A changed image first removes the old copy, then falls through to enqueue the
                // new one, and both count as a single change.
                case IMAGE_CHANGED:
                    if (getCallback() != null) {
                        getCallback().removeImage(oldElementJson);
                    }
                    //no break
                case NEW_IMAGE:
                    if (getCallback() != null) {
                        getCallback().enqueueImage(newElementJson);
                    }
                    changes++;
                    break;
                default:
                    break;
            }
        }

        if (DEBUG) {
            CCLogger.log(getClass(), "compareAndUpdate", "encountered " + changes + " changes");
        }
        // True when at least one image was added, changed or removed, even if no callback was set.
        return changes > 0;
    }

    private void addKeys(JSONObject object, Set<String> allKeys) {
        if(object != null) {
            for (Iterator<?> jsonIterator = object.keys(); jsonIterator.hasNext();) {
                allKeys.add( (String)jsonIterator.next() );
            }
        }
    }

    enum ThemeComparisonResult {
        NO_CHANGE,
        NEW_IMAGE,
        IMAGE_CHANGED,
        IMAGE_REMOVED
    }

    /**
     * The first argument is the old element and the second the new one; swapping them would turn
     * removals into additions.
     */
    protected ThemeComparisonResult compare(JSONObject valueA, JSONObject valueB) {
        if (valueA == null && valueB == null) {
            return ThemeComparisonResult.NO_CHANGE;
        } else if (valueA != null) {
            if (valueB == null) {
                return ThemeComparisonResult.IMAGE_REMOVED;
            }
            return JSONHelper.jsonEquals(valueA, valueB) ? ThemeComparisonResult.NO_CHANGE
                    : ThemeComparisonResult.IMAGE_CHANGED;
        }

        return ThemeComparisonResult.NEW_IMAGE;
    }
}
