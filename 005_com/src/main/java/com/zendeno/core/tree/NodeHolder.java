package com.zendeno.core.tree;

import com.zendeno.core.model.CallTreeNode2;

/**
 * Simple holder object storing a node.
 */
public class NodeHolder {
    /**
     * The stored node is set once in the constructor and never replaced.
     */
    private CallTreeNode2 node;

    public NodeHolder(CallTreeNode2 node) {
        this.node = node;
    }

    public CallTreeNode2 getNode() {
        return node;
    }
}
