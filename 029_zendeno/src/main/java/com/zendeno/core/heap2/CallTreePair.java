/*
 * Holds a primary call tree and an optional secondary one, reads both from a stream, and picks
 * which one to show. read replaces both with fresh root nodes (id 0, kind 0) and fills in children
 * only when the matching presence byte is 1.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class CallTreePair {
    private CallTreeNode2 primaryTree;
    private CallTreeNode2 secondaryTree;

    public CallTreePair() {
    }

    public CallTreePair(CallTreeNode2 tree) {
        this(tree, null);
    }

    public CallTreePair(CallTreeNode2 primaryTree, CallTreeNode2 secondaryTree) {
        this.primaryTree = primaryTree;
        this.secondaryTree = secondaryTree;
    }

    /**
     * Stream order is an int, then a presence byte followed by the primary tree, then a presence
     * byte followed by the secondary tree. The leading int is returned to the caller unchanged.
     */
    public int read(DataReader dataReader) throws IOException {
        int flags4 = dataReader.readInt();
        primaryTree = new CallTreeNode2(0L, (short) 0);
        if (dataReader.readByte() == 1) {
            primaryTree.readChildren(dataReader, null);
        }
        secondaryTree = new CallTreeNode2(0L, (short) 0);
        if (dataReader.readByte() == 1) {
            secondaryTree.readChildren(dataReader, null);
        }
        return flags4;
    }

    public CallTreeNode2 getPrimaryTree() {
        return primaryTree;
    }

    public CallTreeNode2 getSecondaryTree() {
        return secondaryTree;
    }

    /**
     * The secondary tree wins only when it is non-null and has at least one child. After read both
     * trees exist, so an empty secondary falls back to the primary.
     */
    public CallTreeNode2 getActiveTree() {
        return ((this.secondaryTree != null) && (this.secondaryTree.getChildCount() > 0)) ? this.secondaryTree : this.primaryTree;
    }
}
