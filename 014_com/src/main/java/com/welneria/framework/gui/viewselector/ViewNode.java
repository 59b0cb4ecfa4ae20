/*
 * Tree node carrying a ViewItem, where children of the root are groups. A top-level group with one
 * child, or with a disabled item, reports itself as a leaf, so it is shown and traversed as one
 * entry. getEffectiveItem then yields that single child, and the previous/next helpers step over
 * expanded group rows.
 */
package com.welneria.framework.gui.viewselector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ViewNode extends DefaultMutableTreeNode {

    private ViewItem item;

    public ViewNode(ViewItem item) {
        this.item = item;
    }

    public ViewItem getItem() {
        return item;
    }

    public ViewNode getParentNode() {
        return (ViewNode) super.getParent();
    }

    public boolean isTopLevel() {
        ViewNode parent = getParentNode();
        return parent != null && parent.getItem() instanceof RootItem;
    }

    @Override
    public boolean isLeaf() {
        if (isTopLevel()) {
            // For example, group A holding only a1 counts as a leaf, while A holding a1 and a2
            // does not.
            if (getChildCount() == 1 || item.isDisabled()) {
                return true;
            }
        }
        return super.isLeaf();
    }

    public ViewNode getOwnerNode() {
        return getParentNode().isLeaf() ? getParentNode() : this;
    }

    public ViewNode getPreviousItemNode() {
        ViewNode previousNode = (ViewNode) getPreviousNode();
        if (previousNode != null && previousNode.isTopLevel()) {
            // Expanded group rows are stepped over: with A(a1,a2) and B(b1,b2), the node before b1
            // is B, so a2 is returned.
            if (!previousNode.isLeaf()) {
                previousNode = (ViewNode) previousNode.getPreviousNode();
            }
        }

        // Don't include the root node
        if (previousNode != null && previousNode.getItem() instanceof RootItem) {
            previousNode = null;
        }

        return previousNode;
    }

    public ViewNode getNextItemNode() {
        ViewNode nextNode;
        // A collapsed group jumps to its next sibling rather than into its hidden children.
        if (isTopLevel() && isLeaf()) {
            nextNode = (ViewNode) getNextSibling();
        } else {
            nextNode = (ViewNode) getNextNode();
        }

        if (nextNode != null && nextNode.isTopLevel()) {
            if (!nextNode.isLeaf()) {
                nextNode = (ViewNode) nextNode.getNextNode();
            }
        }
        return nextNode;
    }

    public ViewItem getEffectiveItem() {
        if (isTopLevel() && isLeaf() && getChildCount() == 1) {
            return ((ViewNode) getChildAt(0)).getItem();
        } else {
            return getItem();
        }
    }

    @Override
    public TreeNode getParent() {
        return getParentNode();
    }
}
