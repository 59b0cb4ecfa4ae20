/*
 * Shows a text label for the selected tree nodes in the session's message dialog. Among the
 * actions shown here it is the only one that returns true from isMultiSelect, so actionPerformed
 * passes every selected path to performOnPaths. The label comes from the tree when the tree
 * implements NodeLabelProvider, and from the node's toString otherwise. showNodeDetails and
 * getNodeLabel apply the same labelling to a node that does not come from the selection.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.export.DetailPanel;
import com.zendeno.frontend.tree.AbstractTreeView;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ShowNodeDetailsAction extends AbstractTreeAction
{
    public static final String MULTIPLE_NODES_TEXT = "multiple nodes selected";

    private AbstractTreeView panel;

    public ShowNodeDetailsAction(AbstractTreeView panel)
    {
        this.panel = panel;
        putValue(Action.NAME, "Show Node Details");
        putValue(Action.SMALL_ICON, DetailPanel.windowIcon);
        putValue(Action.SHORT_DESCRIPTION, "Show node details in a separate window");
    }

    @Override
    public void performOnPath(TreePath path)
    {
        panel.getSession().getMessageDialog().showDetails(getPathLabel(path));
    }

    @Override
    protected void performOnPaths(TreePath[] paths)
    {
        // A single path is shown by its label; two or more paths show MULTIPLE_NODES_TEXT instead.
        // An empty array never arrives here, because actionPerformed skips it.
        if (paths.length == 1) performOnPath(paths[0]);
        else
            panel.getSession().getMessageDialog().showDetails(MULTIPLE_NODES_TEXT);
    }

    @Override
    public boolean isMultiSelect()
    {
        return true;
    }

    public void showNodeDetails(DefaultMutableTreeNode node)
    {
        performOnPath(new TreePath(node.getPath()));
    }

    public String getNodeLabel(DefaultMutableTreeNode node)
    {
        return getPathLabel(new TreePath(node.getPath()));
    }

    private String getPathLabel(TreePath path)
    {
        // If setTree was never called this is null, which fails the instanceof test and falls
        // through to toString.
        final JTree jTree = getSizeMode();
        final String label;
        if (jTree instanceof NodeLabelProvider)
        {
            label = ((NodeLabelProvider)jTree).getLabel(path);
        }
        else
        {
            label = path.getLastPathComponent().toString();
        }
        return label;
    }
}
