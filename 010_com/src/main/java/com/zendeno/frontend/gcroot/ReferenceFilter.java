package com.zendeno.frontend.gcroot;

/**
 * Depth-based filter that decides whether a node at a given depth has children or can be selected.
 */
public interface ReferenceFilter {
    public boolean hasChildren(int depth);

    public boolean isSelectable(int depth);

    public boolean isEmpty();
}
