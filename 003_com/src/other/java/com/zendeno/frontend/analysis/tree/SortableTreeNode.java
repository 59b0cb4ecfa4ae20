/*
 * A model tree node that sorts its children recursively. Siblings of the same class are compared
 * by sort key. Otherwise the left node's first-in-order flag decides their order.
 */
package com.zendeno.frontend.analysis.tree;

import com.welneria.framework.gui.tree.ModelTreeNode;

import java.util.Comparator;

import javax.swing.tree.DefaultTreeModel;

public abstract class SortableTreeNode extends ModelTreeNode
{
    // Nodes of the same class are ordered by their sort key; otherwise a node flagged as first-in-order goes first.
    private static final Comparator<SortableTreeNode> NODE_ORDER = (a, b) -> {
        if (a.getClass() == b.getClass()) {
            return a.getSortKey().compareTo(b.getSortKey());
        }
        // Only a's flag is consulted: when a is not flagged, 1 is returned and a goes after b
        // whatever b's flag is.
        return a.isFirstInOrder() ? -1 : 1;
    };

    public SortableTreeNode(DefaultTreeModel treeModel, boolean loadChildren)
    {
        super(treeModel, loadChildren);
    }

    protected boolean isFirstInOrder()
    {
        return false;
    }

    public void sortChildren()
    {
        // A node whose children list was never created is left as it is, which ends the recursion
        // at leaves.
        if (this.children != null) {
            // Every child must be a SortableTreeNode, or this cast and the recursive cast below
            // throw ClassCastException.
            this.children.sort((a, b) -> NODE_ORDER.compare((SortableTreeNode)a, (SortableTreeNode)b));
            int count = this.getChildCount();
            for (int i = 0; i < count; ++i) {
                ((SortableTreeNode)this.getChildAt(i)).sortChildren();
            }
        }
    }
}
