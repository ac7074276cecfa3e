/*
 * Renames the worker thread to the task's runtime class name for as long as doNamedInBackground
 * runs. The old name is restored in a finally block, so the pooled thread drops the name whether
 * the work returns or throws. doInBackground is final, so subclasses put their work in
 * doNamedInBackground.
 */
package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * An AsyncTask whose worker thread carries the task's class name while it runs, so that a thread
 * dump tells the tasks apart.
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * The background work, run under the task's name.
     */
    protected abstract Result doNamedInBackground(Params... params);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(getClass().getName());
        try {
            return doNamedInBackground(params);
        } finally {
            thread.setName(oldName);
        }
    }
}
