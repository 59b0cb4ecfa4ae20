package com.zendeno.core.comm.descriptors;

import com.zendeno.core.comm.event.AgentEventType;

/**
 * Told by an AgentConnection about changes of the connection state (established, failed, closed).
 */
public interface ConnectionListener {
    void handleConnectionStatus(AgentEventType type);
}
