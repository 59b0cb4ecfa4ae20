/*
 * Reads a message that carries a call-tree descriptor. It makes a fresh root node, reads its
 * children when a 1 flag byte follows, and, when isCacheable() holds, passes a trailing block of
 * descriptors to ProbeHandler.readDescriptors together with the client. The message is a request
 * and expects a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.core.client.ClientBase;

import java.io.IOException;

public abstract class AbstractDescriptorData extends ProfilingData {
    private com.zendeno.core.model.CallTreeNode2 descriptor;
    private ClientBase source;

    protected AbstractDescriptorData(ClientBase source) {
        this.source = source;
    }

    protected AbstractDescriptorData(ClientBase source, com.zendeno.core.model.CallTreeNode2 descriptor) {
        this.source = source;
        this.descriptor = descriptor;
    }

    public com.zendeno.core.model.CallTreeNode2 getDescriptor() {
        return this.descriptor;
    }

    @Override
    public void readFrom(AgentEvent input, int version) throws IOException {
        if (this.isCacheable()) {
            // the payload-carrying node class (model.CallTreeNode) is not built
            this.descriptor = new com.zendeno.core.model.CallTreeNode2(0L, (short)0);
        } else {
            this.descriptor = new com.zendeno.core.model.CallTreeNode2(0L, (short) 0);
        }

        // Any flag byte other than 1 leaves the new node without children.
        if (input.readByte() == 1) {
            this.descriptor.readChildren(input, null);
        }

        // The descriptor block comes after the children on the wire, so this read has to stay
        // second.
        if (this.isCacheable()) {
            ProbeHandler.readDescriptors(input, this.source);
        }

    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }
}
