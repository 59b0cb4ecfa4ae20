/*
 * Reads an optional call tree: a marker byte of 1 means a tree follows, and any other value leaves
 * getTree returning null. Subclasses choose the node type by overriding useBdTree. When it returns
 * true the root is a PayloadTree, otherwise a plain CallNode2, and the root reads itself using the
 * connection given at construction.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.PayloadTree;

import java.io.IOException;

public class TreeResponse extends ProfilingData {
    private AbstractConnection session;
    private CallNode2 tree;

    public TreeResponse(AbstractConnection connection) {
        session = connection;
    }

    public CallNode2 getTree() {
        return tree;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        boolean root = in.readByte() == 1;
        if (root) {
            if (useBdTree()) {
                tree = new PayloadTree();
            } else {
                tree = new CallNode2();
            }
            tree.readFrom(in, session);
        }
    }

    /**
     * Defaults to false; SizedTreeResponse overrides it to return true.
     */
    protected boolean useBdTree() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
