/*
 * Holds call-tree frames in an int-keyed map that a root FrameNode fills on read and walks on
 * write. It finds a probe event's frame by looking up the event's id in that map.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.engine.ReadContext;

import java.io.IOException;

public class ArrayTable extends CallTreeBuilder {
    private FrameNode current = new FrameNode();

    private com.zendeno.core.collections.api.maps.IntObjectHashMap<FrameNode> store = new com.zendeno.core.collections.api.maps.IntObjectHashMap<>();

    public ArrayTable(com.zendeno.core.client.ClientBase client) {
        super(client);
    }

    /**
     * Passing the shared store lets every node read under the root register itself by id, which
     * size() and frameFor depend on.
     */
    public void read(DataReader in, int formatVersion, ReadContext methodIdMap) throws IOException {
        current.readFrom(in, formatVersion, store, methodIdMap);
    }

    public void write(AgentDataOutput out) throws IOException {
        current.writeTree(out, store);
    }

    public int size() {
        return store.size();
    }

    @Override
    public StackFrame frameFor(com.zendeno.agent.probe.event.ProbeEvent listener) {
        // Any ProbeEvent that is not a BaseProbeEvent fails this cast. A negative id is looked up
        // by its magnitude, so -7 and 7 find the same frame.
        int frameId = ((com.zendeno.agent.probe.event.BaseProbeEvent) listener).getAbsCallTreeId();
        if (frameId < 0) {
            frameId = -frameId;
        }
        return store.get(frameId);
    }
}
