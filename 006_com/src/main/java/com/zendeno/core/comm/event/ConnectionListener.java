package com.zendeno.core.comm.event;

import com.zendeno.core.model.events.AgentComEvent;

import java.util.EventListener;

/**
 * Receives the events of a connection: connected, retrying, data available, lost.
 */
public interface ConnectionListener extends EventListener {
   public void onEvent(AgentComEvent event);
}
