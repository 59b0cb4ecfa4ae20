package com.zendeno.core.model;

import java.io.IOException;

/**
 * SSH tunnel to the profiled VM's host: the connection to the agent goes to the local port that the
 * tunnel forwards to the agent's port.
 */
public interface SshSession {

    /**
     * Starts opening the tunnel; getLocalPort waits until it is open.
     */
    void startForwarding();

    /**
     * The local port that is forwarded to the agent, once the tunnel is open.
     */
    int getLocalPort() throws IOException, CancelledException;

    /**
     * Thrown when the user cancels the SSH login.
     */
    class CancelledException extends Exception {
    }
}
