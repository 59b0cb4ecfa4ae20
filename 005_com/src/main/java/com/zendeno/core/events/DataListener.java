package com.zendeno.core.events;

/**
 * Receives the data a session delivers (from the agent or a snapshot): the session calls
 * profilingDataAvailable for each data event.
 */
public interface DataListener {

    default void profilingDataAvailable(DataEvent event) {
    }
}
