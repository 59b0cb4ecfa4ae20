/*
 * Collapses the selected node and every visible or expanded node below it by running the base
 * class's subtree walk and collapsing each node's path.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Action;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CollapseAllAction extends AbstractTreeAction {

    public CollapseAllAction() {
        setActionName(FrontendMessages.getMessage("collapse.all.action"));
        putValue(Action.SMALL_ICON, CommonIcons.collapseIcon);
        putValue(Action.SHORT_DESCRIPTION, com.zendeno.frontend.FrontendMessages.getMessage(
                "collapse.all.description"));
    }

    @Override
    public void performOnPath(TreePath treePath) {
        performOnSubtree(treePath);
    }

    @Override
    protected void performOnNode(DefaultMutableTreeNode node) {
        // Because the walk is postorder, descendants are collapsed before their ancestors, so
        // their expanded state is cleared rather than kept under a collapsed parent.
        getTree().collapsePath(new TreePath(node.getPath()));
    }
}
