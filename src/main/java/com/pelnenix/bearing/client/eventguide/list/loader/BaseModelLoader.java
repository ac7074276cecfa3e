package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * {@link android.support.v4.content.AsyncTaskLoader} that requires a {@link CursorModel};
 * uses its {@link CursorModel#loadWithMore(boolean)} to load data
 * into a {@link CursorModel}.
 * 
 * <p>
 * This loader manages a reference to the pre-load and
 * post-load {@link CursorModel} to enable proper callback
 * behavior of its {@link CursorModel#didCancelLoad()} method.
 * This method is called when a load is cancelled.
 */
public class BaseModelLoader extends AsyncTaskLoader<CursorModel<?>> {

    /**
     * Discrete values for the states of this loader.
     */
    public enum LoaderState { NOT_STARTED, LOAD_REQUESTED, CANCELED, LOADING, LOADED }

    /**
     * The current state of this loader; starts as {@link LoaderState#NOT_STARTED}
     * upon loader creation.
     */
    private LoaderState state = LoaderState.NOT_STARTED;

    /**
     * Pre-load {@link CursorModel} reference; this value is initialized on
     * construction and can be modified directly within this class.
     */
    private CursorModel<?> newModelRef;

    /**
     * Post-load {@link CursorModel} reference.
     */
    private CursorModel<?> ongoingModel;

    /**
     * Boolean tracking whether a loader's {@link ContentObserver}
     * has fired any changes; used to determine whether the old model
     * is closed upon delivering a result.
     */
    private boolean observerFired;

    /**
     * Tag used for every log line from this loader.
     */
    private static final String TAG = BaseModelLoader.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    /**
     * Loader content observer; this enables the loader and its
     * model to respond to content changes notifications.
     */
    final Loader.ForceLoadContentObserver observer;

    /**
     * Standard loader constructor seeded with a pre-load
     * {@link CursorModel} instance.
     * @param context
     */
    public BaseModelLoader(Context context, CursorModel<?> model) {
        super(context);
        this.newModelRef = model; 
        observer = new Loader.ForceLoadContentObserver();
    }

    /**
     * Setter method for the {@link #observerFired}.
     * @param observerFired
     */
    public void setObserverFired(boolean observerFired) {
        this.observerFired = observerFired;
    }

    /**
     * Getter method for {@link #state}.
     * @return LoaderState
     */
    public LoaderState getState() {
        return state;
    }

    /**
     * Setter method for {@link #state}.
     * @param state
     */
    public void setState(LoaderState state) {
        this.state = state;
    }

    /**
     * Getter method for {@link #ongoingModel}.
     * @return CursorModel
     */
    public CursorModel<?> getOngoingModel() {
        return ongoingModel;
    }

    /**
     * Setter method for {@link #ongoingModel}.
     * @param model
     */
    protected void setOngoingModel(CursorModel<?> model) {
       this.ongoingModel = model;
    }

    /**
     * Getter method for {@link #newModelRef}.
     * @return CursorModel
     */
    public CursorModel<?> getNewModelRef() {
        return newModelRef;
    }

    /**
     * <p>
     * Called when a notification triggers a loader content observer
     * fire due to data changes upstream; set the reference to a clean
     * duplicate of the current model.
     */
    @Override
    public void onContentChanged() {
        // Swaps in a clean duplicate before the reload, so that the next loadInBackground fills a
        // fresh model instead of the one that is on display; may become null if duplication fails.
        newModelRef = getContentChangedModel();

        if(DEBUG){ CCLogger.verbose(TAG, "onContentChanged", "newModel=" + newModelRef); }

        // Must be set before the reload is delivered so that shouldCloseOldModel closes the old
        // cursor even when the new model equals the old one.
        setObserverFired(true); // used to determine close-old-model logic.
        super.onContentChanged();
    }

    /**
     * Helper method for {@link #onContentChanged()}.
     */
    protected CursorModel<?> getContentChangedModel() {
        // Prefers the ongoing (delivered) model as the template, falling back to the pre-load
        // model; null if neither exists.
        CursorModel<?> newModel = null;

        try {
            if (ongoingModel != null) {
                newModel = (CursorModel<?>)ongoingModel.cleanDuplicate();
            } else if (newModelRef != null) {
                newModel = (CursorModel<?>)newModelRef.cleanDuplicate();
            }
        } catch(CloneNotSupportedException e) {
            CCLogger.error(TAG, "getContentChangedModel", "failed to generate duplicate of model object", e);
            // The base CursorModel.cleanDuplicate always throws, so subclasses that don't override
            // it end up here and loadInBackground will then return null.
            newModel = null;
        }

        return newModel;
    }

    /**
     * <p>
     * Begin loading data for this loader. If the loader needs to refresh
     * the list data for any reason, the {@link #takeContentChanged()} call
     * should be true. 
     * 
     * <p>
     * In addition to calling super, the following logic is
     * invoked (in that order).
     * <ol>
     *     <li>State is set to {@link LoaderState#LOADING}.</li>
     *     <li>If no content changes have fired and {@link #ongoingModel} isn't null,
     *     the ongoing model is delivered again.</li>
     *     <li>Otherwise, the loader is force loaded.</li>
     * </ol>
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if(DEBUG) {
            CCLogger.verbose(TAG, "onStartLoading",
                             "id is " + getId());
        }

        setState(LoaderState.LOADING);

        // Reloads when content changed or nothing has been delivered yet; otherwise it redelivers
        // the cached model without a query.
        if (takeContentChanged() || ongoingModel == null) {
            forceLoad();
        } else {
            if(DEBUG) { CCLogger.log(TAG, "onStartLoading", "restoring ongoingModel"); }
            deliverResult(ongoingModel);
        }
    }

    /**
     * <p>
     * Load the list into our {@link #newModelRef} using
     * {@link CursorModel#loadWithMore(boolean)}.
     *
     * @return CursorModel<?>
     */
    @Override
    public CursorModel<?> loadInBackground() {

        CursorModel<?> model;

        // Happens after a delivery has cleared newModelRef and no content change has supplied a
        // new one.
        if (newModelRef == null) {
            CCLogger.warn(TAG, "loadInBackground",
                          "called to load but modelRef does not exist!");
            model = null;
        } else {
            try {
                // Delays every background load by half a second; an interrupt is ignored and the
                // load proceeds.
                Thread.sleep(500);
            } catch (InterruptedException e) {}

            // Registers before loading; registerContentObserver only logs and skips if the cursor
            // does not exist yet.
            registerContentObserver(newModelRef, observer);
            newModelRef.loadWithMore(true);
            model = newModelRef;
        }

        return model;
    }

    /**
     * <p>
     * Delivers the loaded model; if the loader was reset the model is closed
     * and its load cancelled, otherwise it replaces the ongoing model.
     *
     * @param model
     */
    @Override
    public void deliverResult(CursorModel<?> model) {
        // super is called first, so the result reaches the callbacks even on the reset path, where
        // its cursor is closed right after.
        super.deliverResult(model);
        if (DEBUG) {
            CCLogger.verbose(TAG, "deliverResult",
                           String.format("ongoingModel=%s model=%s", ongoingModel, model));
        }

        if (isReset()) {

            // An async query came in while the loader is stopped.  We don't need the result.
            CCLogger.warn(TAG, "deliverResult", "cursor was reset! ongoingModel=" + ongoingModel);
            if ((model != null) && model.hasCursor()) {
                model.closeCursor();
                model.didCancelLoad();
            }
            setState(LoaderState.CANCELED);

        } else {
            // Swaps in the new model and drops the pre-load reference; the next load therefore
            // needs onContentChanged to supply a new model.
            CursorModel<?> oldModel = ongoingModel;
            ongoingModel = model;
            newModelRef = null;

            // didFinishLoad fires only for a model that differs from the previous one, not when
            // the same model is redelivered from onStartLoading.
            if (ongoingModel != null && !ongoingModel.equals(oldModel)) {
                ongoingModel.didFinishLoad();
            }

            if (shouldCloseOldModel(model, oldModel)) {
                oldModel.closeCursor();
            }

            // Clear only after the close decision, because shouldCloseOldModel reads this flag.
            setObserverFired(false);

            setState(LoaderState.LOADED);
        }
    }

    /**
     * Checks whether the old model's cursor should be closed: it must exist,
     * not be closed yet, and either differ from the new model or the content
     * observer must have fired.
     * @param model The model resulting from a loader operation.
     * @param oldModel The old model.
     * @return True if we should close the old cursor, false otherwise.
     */
    protected boolean shouldCloseOldModel(CursorModel<?> model, CursorModel<?> oldModel) {
        // With the same model and no observer fire, the cursor on display is kept; if the observer
        // fired, even an equal model's old cursor is closed.
        boolean shouldClose = (oldModel != null) && 
                (!oldModel.equals(model) || observerFired) && 
                !oldModel.isClosed();
 
        return shouldClose;
    }
    
    /**
     * <p>
     * Handles a request to stop the Loader by cancelling the current load.
     */
    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // The cancelled result goes to onCanceled, which closes its cursor.
        cancelLoad();
    }

    /**
     * Unregisters the content observer from the ongoing model's cursor.
     */
    @Override
    protected void onAbandon() {
        super.onAbandon();
        CursorModel<?> model = getOngoingModel();
        if ((model != null) && model.hasCursor()) {
            try {
                // Both exceptions are caught, so abandoning never fails on an observer that was
                // never registered.
                model.getMergeCursor().unregisterContentObserver(observer);
            } catch (IllegalStateException e) {
                CCLogger.warn(TAG, "onCanceled", "Unable to unregister content observer - the content observer is not yet registered.");
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "onCanceled", "Unable to unregister content observer - the content observer is null.");
            }
        }    
    }

    /**
     * Closes the cancelled model's cursor and registers its load as cancelled.
     */
    @Override
    public void onCanceled(CursorModel<?> model) {
        super.onCanceled(model);
        if (model != null) {
            if (model.hasCursor() && !model.isClosed()) {
                model.closeCursor();
            }
            model.didCancelLoad();
        }
    }

    /**
     * Whether a load has been requested or is in progress.
     *
     * @return boolean
     */
    protected boolean isLoadingOrPaging() {
        if(DEBUG) {
            CCLogger.verbose(TAG, "isLoadingOrPaging: ", getState().toString());
        }

        // CANCELED, LOADED and NOT_STARTED all count as idle.
        return
                (getState() == LoaderState.LOAD_REQUESTED ||
                 getState() == LoaderState.LOADING);
    }

    /**
     * Registers the observer on the model's cursor and sets the cursor's
     * notification uri to the model's content uri.
     * @param model
     */
    void registerContentObserver(CursorModel<?> model, ContentObserver observer) {
        // Each missing piece (model, observer, uri, cursor) is logged and skipped, never thrown.
        if (model == null) {
            CCLogger.warn(TAG, "registerContentObserver",
                          "Unable to register content observer - model is null.");
            return;
        }

        if (observer == null) {
            CCLogger.warn(TAG, "registerContentObserver",
                          "Unable to register content observer - observer is null.");
            return;
        }

        Uri uri = model.getContentUri();
        if (DEBUG) {
            CCLogger.log(TAG, "registerContentObserver", "uri=" + uri);
        }

        if (uri == null) {
            CCLogger.warn(TAG, "registerContentObserver",
                          "Unable to register content observer - uri is null.");
            return;
        }

        Cursor cursor = model.getMergeCursor();
        if (cursor != null) {
            try {
                cursor.registerContentObserver(observer);
                // The notification uri lets content-resolver changes for the model's uri trigger
                // the observer and force a reload.
                cursor.setNotificationUri(ApplicationDelegate.getContext().getContentResolver(), uri);
            } catch (IllegalStateException e) {
                CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is not yet registered.");
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer or uri is invalid.");
            }
        } else {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - cursor is null.");
        }

    }

    /**
     * Whether the given model is the ongoing model of this loader.
     *
     * @param model
     * @return boolean
     */
    public boolean isUsingModel(CursorModel<?> model) {
        // Compares with equals, so a distinct but equal model also counts as in use.
        boolean result = model != null && ongoingModel != null &&
                model.equals(ongoingModel);

        if (DEBUG) {
            CCLogger.log(TAG, "isUsingModel", "result is " + result);
        }
        return result;
    }

    @Override
    public String toString() {

        return super.toString();
    }
}
