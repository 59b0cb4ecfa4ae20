package com.welneria.framework.gui.tree2;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base class for containers/items that can be sorted and placed
 * inside a TreeBrowserPanel.
 */
public abstract class SortableNode extends DefaultMutableTreeNode implements Comparable {

    public SortableNode() {}
    public SortableNode(Object name) { super(name); }
    
    /**
     * default compare routine. Attempts to do String comparisons 
     * on the toString() values. Override <code>compareNodes()</code> for 
     * more constrained relationships.
     */
    public int compareNodes(SortableNode other) {
        // This is a case-sensitive String order, so "B" sorts before "a". Both names must be
        // non-null.
        return toString().compareTo(other.toString());
    }
    
    @Override
    public int compareTo(Object other) {
        // The argument must be a SortableNode, or the cast throws a ClassCastException.
        return compareNodes((SortableNode) other);
    }
    
    
}
