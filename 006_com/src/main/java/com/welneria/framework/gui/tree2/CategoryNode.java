/*
 * Folder node ordered ahead of non-category nodes and by name among other categories.
 */
package com.welneria.framework.gui.tree2;

/**
 * Represents a group of <code>CategoryNode</code>s and/or
 * <code>ItemNode</code>s.
 */
public class CategoryNode extends SortableNode {

    public CategoryNode(String name) {
        super(name);
    }

    @Override
    public int compareNodes(SortableNode other) {
        // Against an item this returns -1, so insertSortedNode places categories before items.
        if (!(other instanceof CategoryNode)) {
            return -1;
        }
        return super.compareNodes(other);
    }
    
    @Override
    public int compareTo(Object other) {
        return compareNodes((SortableNode) other);
    }
    
    
}
