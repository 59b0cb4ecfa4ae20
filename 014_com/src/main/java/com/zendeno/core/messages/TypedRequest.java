/*
 * Extends the StatsRequest output with a count, an index, the target node's children, and a list
 * of root nodes.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.recording.BaseProfileRequest;

import java.io.IOException;
import java.util.List;

public class TypedRequest extends StatsRequest<TypedRequest> {

    private int count;
    private int index;
    private CallTreeNode target;
    List<CallTreeNode> entries;

    public TypedRequest(int id, int limit, int index, int count, CallTreeNode target, List<CallTreeNode> entries) {
        super(id, limit);
        this.count = count;
        this.index = index;
        this.target = target;
        this.entries = entries;
    }

    @Override
    public void write(AgentDataOutput out, int id) throws IOException {
        super.write(out, id);
        // Count is written before index, the reverse of the constructor's argument order.
        out.writeInt(this.count);
        out.writeInt(this.index);
        // A null target is written as a single 0 byte in place of its children.
        if (target == null) {
            out.writeByte(0);
        } else {
            target.writeChildren(out, false);
        }

        BaseProfileRequest.writeRoots(out, entries, id);
    }

}
