/*
 * Server-side connection on a local port in ConnectionMode.NONE that starts the agent's offline
 * listener on that port and needs no exchange after connecting.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.Agent;
import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.comm.event.ConnectionListener;

public class OfflineListenConnection extends SocketConnection {

    public OfflineListenConnection(ConnectionListener connectionListener) {
        super(connectionListener, ConnectionMode.NONE, null, -1, 10000, true);
        useLocalDefaults();
        Agent.startOfflineListener(getPort());
    }

    @Override
    protected boolean afterConnect() {
        return true;
    }

}
