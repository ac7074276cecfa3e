/*
 * Base for background tasks started by a screen: the constructor takes the activity but stores
 * nothing, so a subclass that needs the screen must reach it some other way.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask started by a screen for its own work. It keeps no hold on the screen, so a task
 * that outlives it does not keep it in memory.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * @param activity the screen the task works for
     */
    public CustomAsyncTask(Activity activity) {
        super();
    }
}
