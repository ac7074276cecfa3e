/*
 * Stand-in for New Relic's agent interface (not served): a marker; the code calls none of its
 * members.
 */
package com.newrelic.agent.android.api.v2;

public interface TraceFieldInterface {
}
