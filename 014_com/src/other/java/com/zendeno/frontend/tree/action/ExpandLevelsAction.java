/*
 * Toolbar action that takes the node from the selected path and hands it to the call-tree view's
 * expandNodeDetails, which does the expansion. It acts only on the single selected path, since it
 * keeps TreeAction's single-select default.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree.CallTreeViewBase;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ExpandLevelsAction extends TreeAction {

    private static final Icon icon = IconLoader.getIcon("expand_16.png");

    private CallTreeViewBase treeView;

    public ExpandLevelsAction(CallTreeViewBase treeView) {
        this.treeView = treeView;

        putValue(NAME, "Expand Multiple Levels");
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, "Expand multiple recursive sub-levels of the selected node");
    }

    @Override
    public void actOnPath(TreePath path) {
        // The path's last component must be a DefaultMutableTreeNode; any other node type throws
        // ClassCastException.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        treeView.expandNodeDetails(node);
    }
}
