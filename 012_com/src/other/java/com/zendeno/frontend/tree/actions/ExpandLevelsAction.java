/*
 * Passes the selected tree node to the owning view's showNode. The action's label and description
 * advertise expanding ten sub-levels below that node; the expansion itself is left to the view.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.detail.tree.ExportableTreeView;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ExpandLevelsAction extends TreeNodeAction {

    private static final Icon expandIcon = FrontendUtil.loadImage("expand_16.png");

    private ExportableTreeView view;

    public ExpandLevelsAction(ExportableTreeView view) {
        this.view = view;
        putValue(NAME, "Expand 10 Levels");
        putValue(SMALL_ICON, expandIcon);
        putValue(SHORT_DESCRIPTION, "Expand 10 recursive sub-levels of the selected node");
    }

    public void perform(TreePath selPath) {
        // The selection must be a DefaultMutableTreeNode, or this cast fails.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        view.showNode(selectedNode);
    }

}
