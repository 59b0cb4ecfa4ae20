package com.zendeno.core.model.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.requests.heap.DataSetRequest;
import com.zendeno.core.messages.ReferenceMode;
import com.zendeno.core.model.data.frame.ReferenceNode;

import java.io.IOException;
import java.util.List;

/**
 * Builds a set from nodes of one merged reference tree: the objects they reference, their
 * holders, or the objects of the tree's group that none of them references. It holds the nodes
 * themselves, so it is only passed within the process; read and write both throw.
 */
public class MergedReferences extends DataSetRequest {
    private final List<ReferenceNode> references;
    private final ReferenceMode mode;

    public MergedReferences(List<ReferenceNode> references, ReferenceMode mode) {
        this.references = references;
        this.mode = mode;
    }

    public List<ReferenceNode> getReferences() {
        return references;
    }

    public ReferenceMode getMode() {
        return mode;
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
