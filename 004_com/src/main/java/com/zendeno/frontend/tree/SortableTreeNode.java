/*
 * Swing tree node adapted to TreeItem. The user object serves as the label, and children are read
 * and added through DefaultMutableTreeNode. Sorting reorders the node's own child list in place
 * and then recurses into every child.
 */
package com.zendeno.frontend.tree;

import com.zendeno.mbeanutil.TreeItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class SortableTreeNode extends DefaultMutableTreeNode implements TreeItem<SortableTreeNode> {
    public SortableTreeNode(String label) {
        super(label);
    }

    @Override
    public String getLabel() {
        return (String) getUserObject();
    }

    @Override
    public List<SortableTreeNode> getChildren() {
        // Builds a new list, so changing it does not change the tree. Each child must be a
        // SortableTreeNode or the cast throws.
        List list = new ArrayList(this.getChildCount());
        Enumeration enumeration = this.children();
        while (enumeration.hasMoreElements()) {
            list.add((SortableTreeNode) enumeration.nextElement());
        }
        return list;
    }

    @Override
    public void addChild(SortableTreeNode child) {
        add(child);
    }

    @Override
    public void sortChildren(Comparator<SortableTreeNode> comparator) {
        // DefaultMutableTreeNode leaves children null until the first add, so a node that never
        // had children is skipped.
        if (children != null) {
            // Sorts this level first, then recurses, so every level below is ordered with the same
            // comparator.
            children.sort((o, o1) -> comparator.compare((SortableTreeNode) o, (SortableTreeNode) o1));
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                ((SortableTreeNode) getChildAt(i)).sortChildren(comparator);
            }
        }
    }

}
