/*
 * Message for one call-tree node. It reads the base fields, a list of object locations through
 * SubtreeData.readNodes, an int exposed as the index, then the context, in that order.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;
import java.util.List;

public class ObjectSizeData extends BaseMessage implements Indexed {
    private List<com.zendeno.core.model.ObjectLocation> entries;
    private int count;

    public ObjectSizeData() {
    }

    public ObjectSizeData(com.zendeno.core.model.CallTreeNode2 node) {
        super(node);
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public int getIndex() {
        return this.count;
    }

    @Override
    public void readFrom(AgentEvent input, int version) throws IOException {
        super.readFrom(input, version);
        // entries stays null until readFrom runs, so getEntries returns null for a message that
        // has not been read.
        this.entries = SubtreeData.readNodes(input, version);
        this.count = input.readInt();
        this.context.readFrom(input, version);
    }

    public List<com.zendeno.core.model.ObjectLocation> getEntries() {
        return this.entries;
    }
}
