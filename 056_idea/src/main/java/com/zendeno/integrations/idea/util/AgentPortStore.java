package com.zendeno.integrations.idea.util;

import com.zendeno.integrations.protocol.Connector;

/**
 * The port on which the profiling agent of a run listens. A run takes a free port for its agent; the port of the
 * session that was last opened is kept.
 */
public class AgentPortStore {
    private int port;

    /**
     * Returns a free port for the agent of a new run.
     */
    public synchronized int getPort() {
        port = Connector.findUnusedPort();
        return port;
    }

    /**
     * Records the port of the agent whose session is being opened.
     */
    public synchronized void setPort(int port) {
        this.port = port;
    }
}
