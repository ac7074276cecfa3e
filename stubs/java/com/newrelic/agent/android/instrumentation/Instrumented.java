/*
 * Stand-in for New Relic's agent annotation (not served): a marker with no effect.
 */
package com.newrelic.agent.android.instrumentation;

public @interface Instrumented {
}
