/*
 * Collapses the selected tree node and every node below it. It reuses the recursive walk in
 * TreeNodeAction and supplies the per-node step, which collapses that node's path in the action's
 * tree.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendUtil;


import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CollapseAllAction extends TreeNodeAction {

    private static final Icon collapseIcon = FrontendUtil.loadImage("collapse_16.png");

    public CollapseAllAction() {
        putValue(NAME, "Collapse All");
        putValue(SMALL_ICON, collapseIcon);
        putValue(SHORT_DESCRIPTION, "Collapse the selected node recursively");
    }

    public void perform(TreePath selPath) {
        performRecursively(selPath);
    }

    protected void performOnNode(DefaultMutableTreeNode node) {
        // A new TreePath is built from the node's full root-to-node path so that collapsePath can
        // find the node in the tree.
        getTree().collapsePath(new TreePath(node.getPath()));
    }

}
