/*
 * Connection with no host that starts the in-process offline agent listener on its own port and
 * needs no session setup.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.Agent;

public class OfflineConnection extends AbstractConnection {
    public OfflineConnection(AgentListener domAdapter) {
        super(domAdapter, null, 0, 10000, true);
        initCommunication();

        Agent.startOfflineListener(getPort());
    }

    protected void initSession() {
    }
}
