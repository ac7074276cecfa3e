/*
 * Stand-in for New Relic's agent instrumentation class (not served): each call hands on to the
 * plain call it wraps.
 */
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        // The connection is returned unwrapped, while the agent wraps HTTP connections.
        return connection;
    }
}
