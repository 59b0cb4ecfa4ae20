/*
 * Toolbar action that collapses the selected node and the nodes below it that actOnSubtree picks,
 * each by collapsing its own path in the bound tree.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CollapseAction extends TreeAction {

    private static final Icon icon = IconLoader.getIcon("collapse_16.png");

    public CollapseAction() {
        putValue(NAME, "Collapse All");
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, "Collapse the selected node recursively");
    }

    @Override
    public void actOnPath(TreePath path) {
        actOnSubtree(path);
    }

    @Override
    protected void actOnNode(DefaultMutableTreeNode node) {
        // A fresh TreePath is built from the node's ancestor chain, because actOnSubtree passes
        // nodes, not paths.
        getTree().collapsePath(new TreePath(node.getPath()));
    }
}
