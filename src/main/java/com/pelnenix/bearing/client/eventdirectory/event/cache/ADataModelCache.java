/*
 * Loads one persisted value of type T lazily, under a name supplied by the subclass, and writes it
 * back as a string setting. getCache reads from settings on first use and falls back to newCache.
 * setCache and save serialise the value with toString into either the event store or the app
 * store, chosen by getDBContext. Subclasses supply the key, the empty value and the context.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;

public abstract class ADataModelCache<T> {
    private static final String TAG = ADataModelCache.class.getSimpleName();

    /*============================================================
                                PROPERTIES
    ============================================================*/

    private T _cache;

    /*============================================================
                            PUBLIC METHODS
    ============================================================*/

    public T getCache() {
        // Only a null field triggers a restore, so once a value is held, later calls return it
        // without rereading settings; a restored null falls through to newCache.
        if (_cache == null) {
            _cache = restoreCache();
            if (_cache == null) {
                _cache = newCache();
            }
        }

        return _cache;
    }

    /*============================================================
                            PROTECTED METHODS
    ============================================================*/

    protected T restoreCache() {
        // The cast to T is unchecked and erased, so a stored value of the wrong type fails with
        // ClassCastException where the caller uses it, not here.
        return (T) SettingsHelper.settingJSONForName(getCacheKey(), getDBContext());
    }

    /**
     * Writes the in-memory value back through setCache, so changes made in place on the object
     * returned by getCache reach storage.
     */
    protected void save() {
        setCache(_cache);
    }

    protected void setCache(T newCache) {
        // A null argument is replaced by a fresh value. If newCache also returns null, the field
        // becomes null and nothing is written.
        if (newCache == null) {
            newCache = newCache();
        }
        _cache = newCache;
        if (newCache != null) {
            switch (getDBContext()) {
                case EVENT:
                    // The value is stored as its toString form, which restoreCache later reads
                    // back as JSON.
                    SettingsHelper.saveEventSettingValueForName(newCache.toString(),
                            getCacheKey(), true);
                    break;
                case APP:
                    SettingsHelper.saveAppSettingValueForName(newCache.toString(), getCacheKey());
                    break;
            }
        }
    }

    /*============================================================
                                ABSTRACT
    ============================================================*/

    protected ADataModelCache() {
        super();
    }

    // Get the cache key to use when saving/restoring cache.
    abstract protected String getCacheKey();

    // Create a new instance of the cache.
    abstract protected T newCache();

    abstract protected DBContext.DBContextType getDBContext();

}
