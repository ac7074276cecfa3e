package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * Takes what a sync task has to tell its owner, such as the list of tables it changed.
 */
public interface ISyncTaskCallback {

    /**
     * Takes a message of the task: an ArrayList of changed table names, or an Integer state.
     */
    void sendMessage(Object message);
}
