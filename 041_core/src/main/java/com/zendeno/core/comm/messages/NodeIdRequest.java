/*
 * Write-only request that sends only the int id of one node, so the node must be non-null when
 * writeTo runs.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.Request;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class NodeIdRequest implements Request {

    private NodeRef node;

    public NodeIdRequest(NodeRef node) {
        this.node = node;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeInt(node.getId());
    }

}
