/*
 * Holds the load state shared by all list models and tells registered delegates about each load
 * transition. A subclass calls didStartLoad, then didFinishLoad, didFailLoadWithError or
 * didCancelLoad, and calls didChange when its rows change. Each of these sets the state at once on
 * the calling thread, then calls the delegates on the main thread: directly when already there, or
 * by posting when called from elsewhere. The state can also be written to a Parcel and read back,
 * and subclasses add their own fields after it.
 */
package com.pelnenix.bearing.client.global.model.list;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the list models: the load state, and the delegates told about loads and changes.
 *
 * @param <T> the kind of data the model holds
 */
public abstract class Model<T> implements IModel {

    /**
     * Load state of a model: a new or closed model needs a reload.
     */
    public enum ModelState { needsReload, loading, loaded, error }

    private ModelState state = ModelState.needsReload;
    /**
     * A copy-on-write list, so a delegate may add or remove delegates while being told without
     * disturbing the loop in progress.
     */
    private final List<IModelDelegate> delegates = new CopyOnWriteArrayList<IModelDelegate>();

    public Model() {
    }

    public ModelState getState() {
        return state;
    }

    public void setState(ModelState state) {
        this.state = state;
    }

    /** Adds a delegate to be told about this model's loads and changes. */
    public void addDelegate(IModelDelegate delegate) {
        // Adding the same delegate twice keeps a single entry, so each delegate is told once per
        // event.
        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    public void removeDelegate(IModelDelegate delegate) {
        delegates.remove(delegate);
    }

    /** Marks the model as loading and tells the delegates. */
    public void didStartLoad() {
        state = ModelState.loading;
        tellDelegates(0, null);
    }

    /** Marks the model as loaded and tells the delegates. */
    public void didFinishLoad() {
        state = ModelState.loaded;
        tellDelegates(1, null);
    }

    /** Marks the model as failed and tells the delegates. */
    public void didFailLoadWithError(String error) {
        state = ModelState.error;
        tellDelegates(2, error);
    }

    /** Marks the model as needing a reload after its load was cancelled, and tells the delegates. */
    public void didCancelLoad() {
        state = ModelState.needsReload;
        tellDelegates(3, null);
    }

    /** Tells the delegates that the model's rows changed. */
    public void didChange() {
        // Leaves the state as it is, since new rows do not end a load.
        tellDelegates(4, null);
    }

    /**
     * The what codes 0 to 3 are start, finish, failure and cancel; any other value, in practice 4,
     * means a change.
     */
    private void tellDelegates(final int what, final String error) {
        // With no delegates nothing is posted; a delegate added while a post is pending is still
        // told, because the list is read when the Runnable runs.
        if (delegates.isEmpty()) {
            return;
        }
        Runnable tell = new Runnable() {
            @Override
            public void run() {
                for (IModelDelegate delegate : delegates) {
                    switch (what) {
                        case 0: delegate.modelDidStartLoad(Model.this); break;
                        case 1: delegate.modelDidFinishLoad(Model.this); break;
                        case 2: delegate.modelDidFailLoadWithError(Model.this, error); break;
                        case 3: delegate.modelDidCancelLoad(Model.this); break;
                        default: delegate.modelDidChange(Model.this); break;
                    }
                }
            }
        };
        // From a background thread the state is already updated when the post is made, so a caller
        // that reads getState sees it before the delegates are told.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tell.run();
        } else {
            new Handler(Looper.getMainLooper()).post(tell);
        }
    }

    /** Reads what {@link #writeToParcel(Parcel, int)} wrote; subclasses read their own fields after. */
    protected void readFromParcel(Parcel in) {
        // Reads the enum name written by writeToParcel; a name that is not a ModelState makes
        // valueOf throw IllegalArgumentException.
        state = ModelState.valueOf(in.readString());
    }

    /** Writes the model's state; subclasses write their own fields after. */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(state.name());
    }

    protected String stateToString() {
        return "state=" + state;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + stateToString() + "]";
    }
}
