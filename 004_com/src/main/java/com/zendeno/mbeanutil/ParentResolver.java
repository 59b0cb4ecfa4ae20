package com.zendeno.mbeanutil;

import com.zendeno.telemetry2.NamedValue;

/**
 * Resolves the parent of a node in a tree structure.
 * @param <T> The type of the {@link NamedValue}
 */
public interface ParentResolver<T extends NamedValue> {
    /**
     * Returns the parent of the entry or null if the entry is already at the tree root.
     */
    T parent(T entry);
}
