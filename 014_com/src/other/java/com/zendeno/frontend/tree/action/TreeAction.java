/*
 * Base for tree toolbar actions. setTree binds a JTree, and actionPerformed reads its selection
 * and dispatches it. Multi-select actions go to actOnPaths, others to actOnPath, and getButtonSize
 * handles the case with no tree or no selection. The running flag is true while that dispatch
 * runs. actOnSubtree walks a node's subtree for actions that work node by node through actOnNode.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeAction extends ToolbarAction implements TreeBoundAction {

    private JTree tree;

    private boolean running = false;

    public TreeAction() {
        // Every action starts disabled until a caller enables it.
        setEnabled(false);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setTree(JTree tree) {
        this.tree = tree;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Raised for the duration of the dispatch so that isRunning reports true meanwhile.
        running = true;

        if (tree == null) {
            getButtonSize();
        } else if (isMultiSelect()) {
            // JTree returns null when nothing is selected; null and an empty array are handled the
            // same way.
            TreePath[] paths = tree.getSelectionPaths();
            if ((paths == null) || (paths.length == 0)) {
                getButtonSize();
            } else {
                actOnPaths(paths);
            }
        } else {
            // Single-select actions use only the first selected path.
            TreePath path = tree.getSelectionPath();
            if (path == null) {
                getButtonSize();
            } else {
                actOnPath(path);
            }
        }
        running = false;
    }

    /**
     * Hook for the no-tree and no-selection cases; it does nothing by default.
     */
    protected void getButtonSize() {
    }

    protected void actOnPaths(TreePath[] paths) {
        // By default each selected path is handled on its own, in array order.
        for (TreePath path : paths) {
            actOnPath(path);
        }
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    public abstract void actOnPath(TreePath path);

    protected JTree getTree() {
        return tree;
    }

    //Call actOnNode on the node at path and on each visible or flagged node below it.
    protected void actOnSubtree(TreePath path) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        // The start node is acted on whether or not it is visible.
        actOnNode(node);
        // depthFirstEnumeration is postorder, so descendants come before their ancestors.
        for (Enumeration e = node.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
            // A hidden descendant is still acted on when it is a CallTreeNode that isFlagged.
            if (tree.isVisible(new TreePath(child.getPath())) ||
                (child instanceof CallTreeNode && ((CallTreeNode) child).isFlagged())) {
                actOnNode(child);
            }
        }
    }

    // sub-classes may override this
    protected void actOnNode(DefaultMutableTreeNode node) {
    }
}
