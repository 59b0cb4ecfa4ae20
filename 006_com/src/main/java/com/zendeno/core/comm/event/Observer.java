package com.zendeno.core.comm.event;

/**
 * Receives the events that carry new data from the agent.
 */
public interface Observer {
    void onMessage(Event event);
}
