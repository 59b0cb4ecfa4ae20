/*
 * A TreeResponse over an agent connection whose usesLegacyTree override always reports true.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.comm.internal.AgentCommThread;

public class ConnectionRequest extends TreeResponse {
    public ConnectionRequest(AgentCommThread internalConnection) {
        super(internalConnection);
    }

    protected boolean usesLegacyTree() {
        return true;
    }
}
