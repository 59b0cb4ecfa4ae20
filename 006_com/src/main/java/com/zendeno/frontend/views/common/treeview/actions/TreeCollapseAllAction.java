package com.zendeno.frontend.views.common.treeview.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.treemap.TreeMapNode;
import com.zendeno.frontend.tree.view.TreeViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Collapses the subtree of the single selected node in the tree beside the tree map.
 */
public class TreeCollapseAllAction extends ToolbarAction {
    private final TreeViewPanel treeView;

    public TreeCollapseAllAction(TreeViewPanel treeView) {
        this.treeView = treeView;
        putValue(Action.NAME, "Collapse All");
        putValue(Action.SHORT_DESCRIPTION, "Collapse the selected node recursively");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TreeMapNode node = treeView.getSelectedNode();
        if (node != null) {
            collapse(treeView.getTree(), new TreePath(node.getPath()));
        }
    }

    // children first, so no expanded state remains below the node
    private void collapse(JTree tree, TreePath path) {
        TreeNode node = (TreeNode) path.getLastPathComponent();
        for (int i = 0; i < node.getChildCount(); i++) {
            collapse(tree, path.pathByAddingChild(node.getChildAt(i)));
        }
        tree.collapsePath(path);
    }
}
