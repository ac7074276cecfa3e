/*
 * Stand-in for New Relic's application state monitor (not served): the agent's reporting is an
 * outside service, so the calls the code makes are accepted and do nothing.
 */
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {

    private static final ApplicationStateMonitor INSTANCE = new ApplicationStateMonitor();

    public static ApplicationStateMonitor getInstance() {
        return INSTANCE;
    }

    public void activityStarted() {
    }

    public void activityStopped() {
    }
}
