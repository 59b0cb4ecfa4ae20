/*
 * Base node that orders tree nodes by their toString text, which for DefaultMutableTreeNode is the
 * user object's text; compareTo casts to SortableNode and delegates to compareNodes.
 */
package com.welneria.framework.gui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

@SuppressWarnings({"unchecked","serial"})
public abstract class SortableNode extends DefaultMutableTreeNode implements Comparable {
    public SortableNode() {
    }

    public SortableNode(Object userObject) {
        super(userObject);
    }

    public int compareNodes(SortableNode other) {
        return toString().compareTo(other.toString());
    }

    @Override
    public int compareTo(Object o) {
        return compareNodes((SortableNode) o);
    }
}
