package com.zendeno.core.model.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.model.data.frame.ReferenceNode;

import java.io.IOException;

/**
 * Asks for the children of one node of a merged reference tree. It holds the node itself, so it
 * is only passed within the process; read and write both throw.
 */
public class NodeRequest implements ProfileSerializable {
    private final ReferenceNode node;

    public NodeRequest(ReferenceNode node) {
        this.node = node;
    }

    public ReferenceNode getNode() {
        return node;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
