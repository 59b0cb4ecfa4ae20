package com.zendeno.core.comm.events;

import java.util.EventListener;

/**
 * Receives the events of an agent connection: connection state changes and the data the agent
 * sends.
 */
public interface AgentComListener extends EventListener {

    void comEventRaised(AgentComEvent event);
}
