package com.zendeno.core.tree;

/**
 * A call tree node that also carries what its async calls took: their time, their hits and their
 * depth, and whether the node is collapsed or its figures were adjusted to the node's own.
 */
public interface AsyncTimingNode {

    /**
     * The async time.
     */
    long getValueCopy();

    int getHitCount();

    int getDepthCount();

    boolean isCollapsed();

    boolean isAdjusted();
}
