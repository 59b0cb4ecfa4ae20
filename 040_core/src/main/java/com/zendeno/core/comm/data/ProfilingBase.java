package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.heap.ReferenceList;

import java.io.IOException;

/**
 * Base of the profiling data that holds one tree: a marker byte 1 and the root node, or a zero
 * byte for no tree. Subclasses read their own fields after super.readFrom.
 */
public abstract class ProfilingBase extends AgentCommand {

    private AgentCommThread comm;
    private ReferenceList rootNode;

    public ProfilingBase(AgentCommThread comm) {
        this.comm = comm;
    }

    public ReferenceList getRootNode() {
        return rootNode;
    }

    public void read(CommandReader in) throws IOException {
        super.read(in);
        readFrom(in);
    }

    public void readFrom(CommandReader in) throws IOException {
        if (in.readByte() == 1) {
            rootNode = new ReferenceList();
            rootNode.read(in, comm);
        }
    }
}
