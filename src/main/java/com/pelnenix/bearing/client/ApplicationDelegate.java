package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.util.Environment;

import java.util.Locale;

/**
 * The app's Application: it keeps the application context for the code that has no other.
 */
public class ApplicationDelegate extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * @return the application context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * @return the hub environment that the string resource cc_environment names
     */
    public static Environment getEnvironment() {
        return Environment.valueOf(context.getString(R.string.cc_environment).toUpperCase(Locale.US));
    }
}
