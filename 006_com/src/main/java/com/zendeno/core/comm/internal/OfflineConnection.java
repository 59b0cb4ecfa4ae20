/*
 * Connection for offline use. It is built with no host and port -1, writes its filler, then starts
 * the agent's offline listener on the port this connection ended up with. handshake always returns
 * true because there is no remote side to negotiate with.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.Agent;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.event.AgentComListener;

public class OfflineConnection extends RetryingSocketConnection {
    public OfflineConnection(AgentComListener parentListener) {
        super(parentListener, CommConfig.NONE, null, -1, 10000, true);
        this.writeFiller();
        // Called after writeFiller so that getPort returns the port the listener should use.
        Agent.startOfflineListener(this.getPort());
    }

    @Override
    protected boolean handshake() {
        return true;
    }
}
