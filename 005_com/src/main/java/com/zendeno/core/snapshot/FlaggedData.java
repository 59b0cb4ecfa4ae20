/*
 * Reads a descriptor-based reply and then one extra boolean flag that follows it on the stream.
 * The flag is exposed through isFlagged, and the result is marked cacheable.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.CallTreeNode2;

import java.io.IOException;

public class FlaggedData extends AbstractDescriptorData {

    private boolean flagged;

    public FlaggedData(ClientBase client) {
        super(client);
    }

    public FlaggedData(ClientBase client, CallTreeNode2 descriptor) {
        super(client, descriptor);
    }

    public CallTreeNode2 getNodeData() {
        return getDescriptor();
    }

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        super.readFrom(in, protocolVersion);
        // The flag sits after everything the superclass reads, so it can only be read once
        // super.readFrom has consumed those fields.
        flagged = in.readBoolean();
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }


}
