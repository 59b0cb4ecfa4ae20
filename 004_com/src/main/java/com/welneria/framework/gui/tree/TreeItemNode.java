/*
 * Wraps a TreeItem as a Swing tree node, forwarding the item's state and display calls. It keeps
 * the DefaultTreeModel so that a change to the checked state repaints the node through
 * nodeChanged. The item is also the node's user object, which is how the lists and renderer get it
 * back. Nodes compare and print by their item's text.
 */
package com.welneria.framework.gui.tree;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class TreeItemNode extends DefaultMutableTreeNode implements TreeItem,Comparable {

    private DefaultTreeModel model;
    private TreeItem item;
    
    public TreeItemNode(DefaultTreeModel model, TreeItem item) {
        super(item);
        this.model = model;
        this.item = item;
    }

    public DefaultTreeModel getModel() {
        return model;
    }
    
    @Override
    public boolean isChecked() {
        return item.isChecked();
    }

    @Override
    public boolean isCheckable() {
        // A missing item counts as checkable, and likewise as enabled below.
        return item == null ? true : item.isCheckable();
    }

    @Override
    public void setChecked(boolean b, boolean includeChildren) {
        // A disabled node ignores the call, and so does its whole subtree, since the recursion
        // below starts only after this check.
        if (!isEnabled()) {
            return;
        }
        if (item != null) {
            // includeChildren is passed to the item too, and the loop below also sets each child
            // node.
            item.setChecked(b, includeChildren);
        }
        fireNodeChanged();
        
        // yes the cast is necessary
        if (includeChildren && children != null) {
            // Every child must be a TreeItemNode, or the loop throws ClassCastException; each
            // child fires its own nodeChanged.
            for (TreeItemNode node : (Vector<TreeItemNode>)(Vector<?>)children) {
                node.setChecked(b, true);
            }
        }
    }

    @Override
    public Icon getNormalIcon() {
        return item.getNormalIcon();
    }

    @Override
    public Icon getOpenIcon() {
        return item.getOpenIcon();
    }

    @Override
    public Icon getClosedIcon() {
        return item.getClosedIcon();
    }

    @Override
    public String getText() {
        return item.getText();
    }

    @Override
    public boolean isBold() {
        return item.isBold();
    }

    @Override
    public boolean isEnabled() {
        return item == null ? true : item.isEnabled();
    }
    
    @Override
    public Object getDisplayValue() {
        return item == null ? TreeItem.super.getDisplayValue() : item.getDisplayValue();
    }

    @Override
    public int compareTo(Object o) {
        // Orders by text, so sorting puts "Apple" before "Banana"; the argument must be a
        // TreeItemNode.
        return getText().compareTo(((TreeItemNode)o).getText());
    }

    @Override
    public String toString() {
        return getText();
    }

    protected void fireNodeChanged() {
        if (model != null) {
            // Without a model the state still changes, but no view is told.
            model.nodeChanged(this);
        }
    }
    
    /**
     * Returns true if any ancestor node is checked.
     */
    public boolean hasCheckedAncestor() {
        // getPath runs from the root down to this node; the node itself is skipped, and entries
        // that are not TreeItemNodes, such as a plain root, are ignored.
        for (TreeNode node : getPath()) {
            if (node == this) {
                continue;
            }
            if ((node instanceof TreeItemNode) && ((TreeItemNode)node).isChecked()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Override point if specific items should not be toggleable via checkbox.
     * No checkbox is shown for items that are not toggleable.
     */
    public boolean isToggleable() {
        return true;
    }
}
