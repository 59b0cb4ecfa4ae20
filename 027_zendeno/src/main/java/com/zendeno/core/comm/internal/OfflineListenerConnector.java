package com.zendeno.core.comm.internal;

import com.zendeno.agent.Agent;
import com.zendeno.core.comm.event.AgentComListener;

/**
 * Connects to an offline listener that is started in this process
 * on a free local port.
 */
public class OfflineListenerConnector extends AgentConnector {

    public OfflineListenerConnector(AgentComListener acListener) {
        super(acListener, null, 0, 10000, true);
        // The port is chosen before the in-process listener starts on it, so connect() targets the
        // same loopback port.
        initPort();
        Agent.startOfflineListener(getPort());
    }

    @Override
    protected void initialize() {
    }

}
