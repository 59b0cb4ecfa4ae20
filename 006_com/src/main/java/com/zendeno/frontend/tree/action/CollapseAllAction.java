/*
 * Collapses the selected node and every node below it by sending performOnPath through the
 * inherited recursive walk, which calls performOnNode for each visited node.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendUtil;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CollapseAllAction extends AbstractTreeAction {
    private static final Icon COLLAPSE_ICON = FrontendUtil.loadImage("collapse_16.png");

    public CollapseAllAction() {
        putValue(Action.NAME, "Collapse All");
        putValue(Action.SMALL_ICON, COLLAPSE_ICON);
        putValue(Action.SHORT_DESCRIPTION, "Collapse the selected node recursively");
    }

    @Override
    public void performOnPath(TreePath path) {
        performRecursive(path);
    }

    @Override
    protected void performOnNode(DefaultMutableTreeNode parent) {
        // Builds the root-to-node path and collapses it in the tree stored by setTree. Nodes must
        // be DefaultMutableTreeNode, because performRecursive casts them.
        getSizeMode().collapsePath(new TreePath(parent.getPath()));
    }
}
