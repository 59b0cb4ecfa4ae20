package com.zendeno.core.alloc.tree.model;

import com.zendeno.core.util.collections2.IntIterator;

/**
 * An allocation tree as it is sent to the agent: its type and the ids of its nodes.
 */
public interface AllocTree {

    /**
     * The tree type, one of the AllocTreeType ids 1 to 3.
     */
    int getType();

    /**
     * Walks the node ids of the tree.
     */
    IntIterator getCursor();
}
