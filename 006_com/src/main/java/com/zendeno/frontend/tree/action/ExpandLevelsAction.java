/*
 * Passes the first selected node to the owning view's expandNode. How many levels actually open is
 * decided by the view, not by this action, which stays disabled as the base constructor leaves it.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.AbstractTreeView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ExpandLevelsAction extends AbstractTreeAction
{
    private static final Icon EXPAND_ICON = FrontendUtil.loadImage("expand_16.png");

    private AbstractTreeView panel;

    public ExpandLevelsAction(AbstractTreeView panel)
    {
        this.panel = panel;
        putValue(Action.NAME, "Expand Multiple Levels");
        putValue(Action.SMALL_ICON, EXPAND_ICON);
        putValue(Action.SHORT_DESCRIPTION, "Expand multiple recursive sub-levels of the selected node");
    }

    @Override
    public void performOnPath(TreePath path)
    {
        // The last path component must be a DefaultMutableTreeNode, or this cast throws
        // ClassCastException.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) path.getLastPathComponent();
        panel.expandNode(parent);
    }
}
