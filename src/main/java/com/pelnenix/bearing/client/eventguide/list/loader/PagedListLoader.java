/*
 * Loads a cursor model one page at a time when that model implements the nested PagedModel
 * interface. While started, it listens on the local broadcast manager for the
 * "com.pelnenix.listPageFired" action. When an intent's data equals the paging model's detail URI,
 * it moves to LOAD_REQUESTED and signals a content change. In that state getContentChangedModel
 * supplies the next page from enqueueNext, and shouldCloseOldModel keeps the previous model open.
 * Reset closes the ongoing model's cursor and unregisters the receiver only when no load or page
 * is in flight.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class PagedListLoader extends BaseModelLoader {
    private static final boolean DEBUG = DebugConstants.DEBUG_PAGING;
    private static final String TAG = PagedListLoader.class.getSimpleName();
    private BroadcastReceiver receiver;
    /**
     * Model whose detail URI identifies page broadcasts and whose getNextPage supplies further
     * pages. It is set from a constructor model or a content-changed model that implements
     * PagedModel.
     */
    private PagedModel pagingModel;

    public PagedListLoader(Context context, CursorModel<?> newModelRef) {
        super(context, newModelRef);
        if (newModelRef instanceof PagedModel) {
            setPagingModel((PagedModel)newModelRef);
        }
    }

    public PagedModel getPagingModel() {
        return pagingModel;
    }

    public void setPagingModel(PagedModel pagingModel) {
        this.pagingModel = pagingModel;
    }

    @Override
    public boolean isUsingModel(CursorModel<?> model) {
        // The identity check is needed because equals can be false even for the same object; the
        // list model's equals needs a non-null title.
        boolean isUsing = (model != null && pagingModel != null && (model.equals(pagingModel) || model == pagingModel));
        if (DEBUG) {
            CCLogger.log(TAG, "isUsingModel: " + isUsing);
        }
        return isUsing;
    }

    @Override
    protected boolean shouldCloseOldModel(CursorModel<?> model, CursorModel<?> oldModel) {
        // While a next page is requested the previous model is never closed; in other states the
        // base class decides.
        return (getState() != LoaderState.LOAD_REQUESTED) && super.shouldCloseOldModel(model, oldModel);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Listen for page load broadcasts
        registerBroadcastActions();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Stopping also cancels any load still in progress.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        if (DEBUG) {
            CCLogger.log(TAG, "onReset: pagingModel=" + getPagingModel());
        }
        super.onReset();
        // onStopLoading runs here as well, cancelling a pending load before deciding whether to
        // close.
        onStopLoading();
        // Teardown happens only when nothing is loading or paging and the model actually holds
        // rows; otherwise the cursor, receiver and state are left as they are.
        if (!isLoadingOrPaging() && getOngoingModel() != null && getOngoingModel().hasCursor()) {
            if (DEBUG) {
                CCLogger.log(TAG, "onReset: closing model");
            }
            unregisterBroadcastReceiver();
            CursorModel<?> model = getOngoingModel();
            model.closeCursor();
            setOngoingModel(null);
            setState(LoaderState.NOT_STARTED);
        }
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        if (DEBUG) {
            CCLogger.verbose(TAG, "onAbandon: ", "");
        }
        unregisterBroadcastReceiver();
    }

    @Override
    public void onCanceled(CursorModel<?> model) {
        if (DEBUG) {
        	CCLogger.verbose(TAG, "onCanceled: ", "isLoadingOrPaging=" + isLoadingOrPaging());
        }
        // A cancel is ignored while a load or page fetch is in progress.
        if (!isLoadingOrPaging()) {
            super.onCanceled(model);
        }
    }

    @Override
    protected CursorModel<?> getContentChangedModel() {
        // The next page is null when the ongoing model is not paged, the loader is LOADING, no
        // paging model is set, or getNextPage returns null.
        if (getState() == LoaderState.LOAD_REQUESTED) {
            return (CursorModel<?>) enqueueNext();
        } else {
            CursorModel<?> model = super.getContentChangedModel();
            // Adopting the new model means matchesIntent and enqueueNext work against it from now
            // on.
            if (model instanceof PagedModel) {
                setPagingModel((PagedModel) model);
            }
            return model;
        }
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        mgr.unregisterReceiver(receiver);
    }

    public void registerBroadcastActions() {
        // The receiver is created once and reused by later registrations.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (matchesIntent(intent)) {
                        if (DEBUG) {
                            CCLogger.verbose(TAG, "onReceive:", String.format("paging id=%s intent=%s", getId(), intent));
                        }
                        nextPage();
                    }
                }
            };
        }

        // The filter narrows on the detail URI's scheme, literal path (0 is
        // PatternMatcher.PATTERN_LITERAL) and host with any port. onReceive still compares the
        // full URI through matchesIntent.
        IntentFilter filter = new IntentFilter("com.pelnenix.listPageFired");
        Uri detailListUri = getPagingModel() != null ? getPagingModel().getDetailListUri() : null;
        if (detailListUri != null) {
            if (detailListUri.getScheme() != null) {
                filter.addDataScheme(detailListUri.getScheme());
            }
            if (detailListUri.getPath() != null) {
                filter.addDataPath(detailListUri.getPath(), 0);
            }
            if (detailListUri.getHost() != null) {
                filter.addDataAuthority(detailListUri.getHost(), null);
            }
        }

        if (DEBUG) {
            CCLogger.verbose(TAG, "registerBroadcastActions:", " uri=" + detailListUri);
        }

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    private void nextPage() {
        // A page that is already requested or loading absorbs repeated broadcasts, so only one
        // page is fetched at a time.
        if (getState() == LoaderState.LOADING || getState() == LoaderState.LOAD_REQUESTED) {
            return;
        }
        // Got a request to load the next page, but there is no ongoing model.
        else if (getOngoingModel() == null) {
            CCLogger.warn(TAG, "nextPage: ", "next page was called but ongoing model does not exist. state=" + getState());
        }
        // Start loading the next page
        else if (getOngoingModel().hasMore() && getOngoingModel() instanceof PagedModel) {
            // Setting LOAD_REQUESTED before onContentChanged makes getContentChangedModel and
            // shouldCloseOldModel take their paging branches.
            setState(LoaderState.LOAD_REQUESTED);
            if (DEBUG) {
                CCLogger.verbose(TAG, "nextPage: ", "state=" + getState());
            }
            onContentChanged();
        }
    }

    public synchronized PagedModel enqueueNext() {
        if (DEBUG) {
        	CCLogger.log(TAG, "enqueueNext: ");
        }
        // The next page comes from the paging model; the ongoing model only has to be a
        // PagedModel.
        return (getOngoingModel() instanceof PagedModel && getState() != LoaderState.LOADING && getPagingModel() != null) ? getPagingModel().getNextPage() : null;
    }

    public boolean matchesIntent(Intent intent) {
        boolean matches = false;
        if (getPagingModel() != null) {
            Uri uri = getPagingModel().getDetailListUri();
            if (intent.getData() != null) {
                // Exact Uri equality is required. An intent without data, or a loader without a
                // paging model, never matches.
                matches = intent.getData().equals(uri);
            }
        }
    return matches;
    }

    /**
     * Contract for pageable models: the broadcast methods announce a page load and the list end,
     * getDetailListUri identifies the list in those broadcasts, and getNextPage returns the
     * following page.
     */
    public interface PagedModel {
        void broadcastPageLoad();
        void broadcastPageEnd();
        Uri getDetailListUri();
        PagedModel getNextPage();
    }
}
