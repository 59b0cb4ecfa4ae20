/*
 * Tree visitor that subtracts one offset from the VM start time of every payload entry on each
 * node it pre-visits. It casts each node to CallNode, so every visited node must be one. It always
 * returns true.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.util.DefaultVisitor;

import java.util.List;

class SubtractStartTimeVisitor extends DefaultVisitor {

    @Override
    public boolean preVisit(Object o)
    {
        return subtractOffset((CallNodeData2)o);
    }

    public boolean subtractOffset(CallNodeData2 entry)
    {
        List payload = ((CallNode)entry).getPayloadEntries();
        for(PayloadEntry item : (List<PayloadEntry>)payload) {
            item.substractVmStartTime(offset);
        }

        return true;
    }

    final long offset;
    final ResultTreeData owner;

    SubtractStartTimeVisitor(ResultTreeData hr, long timeOffset)
    {
        super();
        owner = hr;
        offset = timeOffset;
    }
}
