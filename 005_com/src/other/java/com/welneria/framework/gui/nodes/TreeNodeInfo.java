/*
 * Tree node carrying a Node2 item and the selector's grouping rules: a node whose parent holds an
 * EmptyNode is a group child, and such a node can render as one leaf standing for its children.
 * The selectable-order helpers skip group header rows when stepping through the tree.
 */
package com.welneria.framework.gui.nodes;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class TreeNodeInfo extends DefaultMutableTreeNode {
    private Node2 item;
    public TreeNodeInfo(Node2 item) {
        this.item = item;
    }

    public Node2 getItem() {
        return item;
    }

    public TreeNodeInfo getParentNode() {
        return (TreeNodeInfo) super.getParent();
    }

    public boolean isGroupChild() {
        TreeNodeInfo parentNode = getParentNode();
        return parentNode != null && parentNode.getItem() instanceof EmptyNode;
    }

    @Override
    public boolean isLeaf() {
        // Reads as (group child and (one child or icon-selectable)) or a true leaf; a group child
        // with two children and a non-selectable icon is an expandable header.
        return isGroupChild() && (getChildCount() == 1 || item.isIconSelectable()) || super.isLeaf();
    }

    /**
     * When the parent renders as a leaf, the parent row stands for this node.
     */
    public TreeNodeInfo getOwnerNode() {
        if (getParentNode().isLeaf()) {
            return getParentNode();
        }
        return this;
    }

    public TreeNodeInfo getPreviousSelectable() {
        TreeNodeInfo node = (TreeNodeInfo) getPreviousNode();

        if (node != null && node.isGroupChild() && !node.isLeaf()) {
            node = (TreeNodeInfo) node.getPreviousNode();
        }

        // Reaching the root's EmptyNode means nothing selectable comes earlier.
        if (node != null && node.getItem() instanceof EmptyNode) {
            node = null;
        }

        return node;
    }

    public TreeNodeInfo getNextSelectable() {
        TreeNodeInfo node;

        // A group child shown as a leaf jumps to its next sibling, passing over its hidden
        // children.
        if (isGroupChild() && isLeaf()) {
            node = (TreeNodeInfo) getNextSibling();
        } else {
            node = (TreeNodeInfo) getNextNode();
        }

        if (node != null && node.isGroupChild() && !node.isLeaf()) {
            node = (TreeNodeInfo) node.getNextNode();
        }

        return node;
    }

    /**
     * A collapsed group with exactly one child displays that child's item.
     */
    public Node2 getDisplayedItem() {
        return isGroupChild() && isLeaf() && getChildCount() == 1 ?
            ((TreeNodeInfo) getChildAt(0)).getItem() : getItem();
    }

    @Override
    public TreeNode getParent() {
        return getParentNode();
    }
}
