package com.pelnenix.net;

/**
 *
 * A delegate can be supplied to the callee of a long running process
 * The callee has a reference and can keep the delegate up to date
 * with the progress of the running process
 *
 * Delegates of this type should implement their functionality in a
 * UI thread (look at the activity class available methods)
 */
public interface ILongRunningProcessDelegate {

    /**
     *
     * Method is called when the long running process has an update to
     * report on the progress of the current task
     *
     * @param process
     * @param percent complete
     */
    public void processDidUpdateToPercentComplete(Object PROCESS, int value);

    /**
     *
     * Method is called when the long running process successfully finished
     *
     * @param process
     * @param message
     */
    public void processDidComplete(Object PROCESS, String message);

    /**
     *
     * Method is called when the long running process encounters an
     * error that may impact the outcome of the process
     *
     * @param process
     * @param reason
     * @param exception
     */
    public void processDidError(Object PROCESS, String reason, Exception e);
}
