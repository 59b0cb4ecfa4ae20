package com.zendeno.mbeanutil;

/**
 * Resolves the parent of a node in a tree structure.
 * @param <T> The type of the {@link PathNode}
 */
public interface ParentResolver<T extends PathNode> {
    /**
     * Returns the parent of the entry or null if the entry is already at the tree root.
     */
    T parent(T entry);
}
