/*
 * Toolbar action base that routes a click to the JTree selection. actionPerformed picks one path:
 * with no tree or no selection it calls performWithoutSelection; a multi-select action passes
 * every selected path to performOnPaths; otherwise the lead path goes to performOnPath. Subclasses
 * must implement performOnPath and may override the other hooks. performOnSubtree and
 * performOnNode give a depth-first walk for actions that touch every shown node below a selection.
 * setTree must be called before any selection can be used.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeAction extends ToolbarAction implements TreeActionContext {

    private JTree tree;
    // true while actionPerformed is executing
    private boolean running;

    public AbstractTreeAction() {
        running = false;
        // Starts disabled, and nothing in this class enables it, so the caller must turn it on.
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
        running = true;

        if (tree == null) {
            performWithoutSelection();
        } else if (isMultiSelect()) {
            TreePath[] treePaths = tree.getSelectionPaths();
            // getSelectionPaths returns null when nothing is selected, so both null and an empty
            // array fall back to performWithoutSelection.
            if (treePaths == null || treePaths.length <= 0) {
                performWithoutSelection();
            } else {
                performOnPaths(treePaths);
            }
        } else {
            TreePath treePath = tree.getSelectionPath();
            if (treePath == null) {
                performWithoutSelection();
            } else {
                performOnPath(treePath);
            }
        }

        running = false;
    }

    protected void performWithoutSelection() {
    }

    /**
     * By default each selected path is handled on its own, in the order the tree returns them.
     */
    protected void performOnPaths(TreePath[] treePaths) {
        for (TreePath treePath : treePaths) {
            performOnPath(treePath);
        }
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    public abstract void performOnPath(TreePath treePath);

    protected JTree getTree() {
        return tree;
    }

    /**
     * Applies performOnNode to the node of the path and then, depth first, to all nodes below it
     * that are visible or expanded call tree nodes.
     */
    protected void performOnSubtree(TreePath treePath) {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();

        performOnNode(treeNode);
        // The enumeration is postorder: children come before their parents and treeNode itself
        // comes last, so a visible treeNode is passed to performOnNode a second time here.
        Enumeration<TreeNode> iter = treeNode.depthFirstEnumeration();
        while (iter.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) iter.nextElement();
            if (isNodeVisible(node)) {
                performOnNode(node);
            }
        }
    }

    protected void performOnNode(DefaultMutableTreeNode node) {
    }

    /**
     * A node qualifies if its path is shown in the tree, or if it is a CallTreeNode that reports
     * itself expanded even while hidden under a collapsed ancestor.
     */
    private boolean isNodeVisible(DefaultMutableTreeNode node) {
        return tree.isVisible(new TreePath(node.getPath()))
                || (node instanceof CallTreeNode && ((CallTreeNode) node).isExpanded());
    }

}
