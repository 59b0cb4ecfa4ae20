package com.zendeno.telemetry2;

/**
 * Gives the parent of a node in a tree of named values.
 */
public interface NodeHierarchy<T> {
    /**
     * @return the parent of the node, or null for a root node
     */
    T getParentNode(T node);
}
