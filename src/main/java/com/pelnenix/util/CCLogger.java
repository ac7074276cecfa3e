/*
 * Writes app messages to the Android log at info, verbose, warning or error level. Every overload
 * either uses a fixed default tag, a given tag or a class's simple name, and format puts the
 * method name, when given, before the message. The Class overloads delegate to the tag overloads,
 * so all paths end in one android.util.Log call.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger: every message goes to the platform log under the caller's tag, with the
 * method name, when one is given, before the message.
 */
public class CCLogger {

    /**
     * Used by the overloads that take no tag.
     */
    private static final String DEFAULT_TAG = "PelneNix";

    private static String format(String method, String message) {
        // For example, ("sync", "done") gives "sync: done"; a null method gives just the message,
        // and a null message becomes "null".
        return method == null ? String.valueOf(message) : method + ": " + message;
    }

    /** Logs a message under the default tag. */
    public static void log(String message) {
        // String.valueOf turns a null message into "null" before it reaches the log.
        Log.i(DEFAULT_TAG, String.valueOf(message));
    }

    /** Logs a message under a tag. */
    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    /** Logs a message of a method under a tag. */
    public static void log(String tag, String method, String message) {
        Log.i(tag, format(method, message));
    }

    /** Logs a message of a method under the class's simple name. */
    public static void log(Class<?> clazz, String method, String message) {
        // An anonymous class has an empty simple name, so its messages go under an empty tag.
        log(clazz.getSimpleName(), method, message);
    }

    /** Logs a verbose message of a method under a tag. */
    public static void verbose(String tag, String method, String message) {
        // The only verbose overload; it always takes a tag and a method.
        Log.v(tag, format(method, message));
    }

    /** Logs a warning under the default tag. */
    public static void warn(String message) {
        Log.w(DEFAULT_TAG, String.valueOf(message));
    }

    /** Logs a warning under a tag. */
    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    /** Logs a warning of a method under a tag. */
    public static void warn(String tag, String method, String message) {
        Log.w(tag, format(method, message));
    }

    /** Logs a warning of a method under the class's simple name. */
    public static void warn(Class<?> clazz, String method, String message) {
        warn(clazz.getSimpleName(), method, message);
    }

    /** Logs an error under the default tag. */
    public static void error(String message) {
        Log.e(DEFAULT_TAG, String.valueOf(message));
    }

    /** Logs an error under a tag. */
    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /** Logs an error of a method under a tag. */
    public static void error(String tag, String method, String message) {
        Log.e(tag, format(method, message));
    }

    /** Logs an error of a method under a tag, with the throwable's stack trace. */
    public static void error(String tag, String method, String message, Throwable throwable) {
        // Log.e appends the throwable's stack trace after the message.
        Log.e(tag, format(method, message), throwable);
    }

    /** Logs an error of a method under the class's simple name. */
    public static void error(Class<?> clazz, String method, String message) {
        error(clazz.getSimpleName(), method, message);
    }
}
