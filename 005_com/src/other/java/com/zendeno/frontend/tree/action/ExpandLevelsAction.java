/*
 * Hands the selected tree node to the owning call tree view's expandTree, which alone decides how
 * deep to expand. With no selection nothing happens, because performWithoutSelection is not
 * overridden. Only the lead selection is used, since isMultiSelect stays false.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.menu.Messages;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;

import javax.swing.Action;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ExpandLevelsAction extends AbstractTreeAction {

    private AbstractCallTreeView treeOwner;

    public ExpandLevelsAction(AbstractCallTreeView treeOwner) {
        this.treeOwner = treeOwner;
        setActionName(Messages.getString("expand.multiple.levels.action"));
        putValue(Action.SMALL_ICON, CommonIcons.expandIcon);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("expand.multiple.levels.description"));
    }

    @Override
    public void performOnPath(TreePath treePath) {
        // The cast requires the tree's nodes to be DefaultMutableTreeNode instances.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        treeOwner.expandTree(treeNode);
    }

}
