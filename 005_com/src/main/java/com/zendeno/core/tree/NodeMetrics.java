/*
 * Read-only counters and position flags for a tree node.
 */
package com.zendeno.core.tree;

public interface NodeMetrics {
    long getRootValue();

    int getSampleCount();

    int getChildCount();

    boolean isRoot();

    boolean isLeaf();

}
