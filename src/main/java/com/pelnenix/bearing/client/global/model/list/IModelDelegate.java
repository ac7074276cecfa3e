/*
 * Listener interface for a Model's load lifecycle (start, finish, failure with a message, cancel)
 * and for changes to its rows.
 */
package com.pelnenix.bearing.client.global.model.list;

/**
 * Told by a {@link Model} when its load starts, finishes, fails or is cancelled, and when it
 * changes. The calls come on the main thread.
 */
public interface IModelDelegate {

    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidFailLoadWithError(IModel model, String error);

    void modelDidCancelLoad(IModel model);

    void modelDidChange(IModel model);
}
