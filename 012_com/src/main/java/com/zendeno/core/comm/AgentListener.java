package com.zendeno.core.comm;

import java.util.EventListener;

/**
 * Receives events from an agent connection.
 */
public interface AgentListener extends EventListener {
    /**
     * Called for each event of the connection.
     *
     * @param event the input event to handle
     */
    void onAgentEvent(Event event);
}
