/*
 * Accepts a call link whose to-id, not its from-id, equals the stored node id, and ignores the
 * expansion info. Filters with equal ids are equal, and ThreadNode builds one from its thread id.
 */
package com.zendeno.frontend.calltree.filter;

import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.model.HeapLink;

public class NodeIdFilter implements NodeFilter {
    private long nodeId;

    public NodeIdFilter(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getNodeId() {
        return nodeId;
    }

    @Override
    public boolean matches(HeapLink callNodeData, ExpansionInfo expansionInfo) {
        return callNodeData.getToId() == nodeId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeIdFilter)) return false;
        return nodeId == ((NodeIdFilter)obj).nodeId;
    }
}
