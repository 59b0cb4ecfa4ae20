/*
 * Extends NodeData with two flags that are read after the superclass data. getResult casts the
 * node to PayloadTreeNode without checking its type.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.PayloadTreeNode;

import java.io.IOException;

public class ProbeResult extends NodeData {
    private boolean fromCache;
    private boolean complete;

    public ProbeResult(final BaseConnection store) {
        super(store);
    }

    public ProbeResult(final BaseConnection store, final CallTreeNode2 root) {
        super(store, root);
    }

    public PayloadTreeNode getResult() {
        return (PayloadTreeNode) this.getNode();
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        super.read(reader, proxyVersion);
        // Both flags follow the superclass data in this order, so they must be read after
        // super.read.
        this.fromCache = reader.readBoolean();
        this.complete = reader.readBoolean();
    }

    public boolean isFromCache() {
        return this.fromCache;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    public boolean isComplete() {
        return this.complete;
    }
}
