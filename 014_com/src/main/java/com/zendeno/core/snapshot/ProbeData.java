/*
 * Reads a call tree that the agent sends after the common ProfilingData fields. The root is a
 * PayloadCallNode when isLoadable is true and a plain CallTreeNode otherwise. Its children are
 * read only if a marker byte is 1, and loadable data is followed by probe descriptors that
 * ProbeHandler reads. The AgentCommunication given to the constructor is passed to both child and
 * descriptor reading.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.PayloadCallNode;

import java.io.IOException;

public abstract class ProbeData extends ProfilingData {
    private CallTreeNode data;
    private AgentCommunication type;

    protected ProbeData(AgentCommunication type) {
        this.type = type;
    }

    public CallTreeNode getData() {
        return data;
    }

    @Override
    public void read(AgentEvent in, int modelVersion) throws IOException {
        super.read(in, modelVersion);

        // The root is built anew on every read, so earlier data is replaced rather than merged.
        if (isLoadable()) {
            data = new PayloadCallNode(0, (short) 0);
        } else {
            data = new CallTreeNode(0, (short) 0);
        }
        if (in.readByte() == 1) {
            data.readChildren(in, type);
        }

        // isLoadable is checked again here because the descriptors come after the children in the
        // stream.
        if (isLoadable()) {
            ProbeHandler.readDescriptors(in, type);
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
