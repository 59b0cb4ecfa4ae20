package com.welneria.framework.gui.checktree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree node with a check box. Checking a node checks its whole subtree for the user, so a node
 * counts as selected when it or one of its ancestors is checked.
 */
public abstract class CheckTreeNode extends DefaultMutableTreeNode {
    private final CheckTreeModel model;
    private boolean checked;

    protected CheckTreeNode(CheckTreeModel model, boolean checked) {
        this.model = model;
        this.checked = checked;
    }

    /**
     * The text shown next to the check box.
     */
    protected abstract String getNodeText();

    /**
     * The object the renderer shows for this node.
     */
    public Object getDisplayValue() {
        return getNodeText();
    }

    public abstract Icon getCollapsedIcon();

    public abstract Icon getExpandedIcon();

    public abstract Icon getIcon();

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            model.checkChanged(this);
        }
    }

    /**
     * True when any ancestor is checked.
     */
    public boolean isParentChecked() {
        for (TreeNode node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof CheckTreeNode && ((CheckTreeNode) node).isChecked()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getNodeText();
    }
}
