package com.zendeno.core.events;

/**
 * Receives the data a session delivers (from the agent or a snapshot). The session calls
 * profilingDataAvailable; the call stands under several names, each leading on to the next, and a listener
 * overrides the one it uses.
 */
public interface DataListener {

    default void profilingDataAvailable(DataEvent event) {
        dataReceived(event);
    }

    default void dataReceived(DataEvent event) {
        onDataEvent(event);
    }

    default void onDataEvent(DataEvent event) {
        onData(event);
    }

    default void onData(DataEvent event) {
        onEvent(event);
    }

    default void onEvent(DataEvent event) {
        onMessage(event);
    }

    default void onMessage(DataEvent event) {
        dataChanged(event);
    }

    default void dataChanged(DataEvent event) {
    }
}
