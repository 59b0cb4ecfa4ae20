/*
 * Shared dispatch for toolbar actions that act on a JTree's selection. setTree supplies the tree,
 * and actionPerformed hands either every selected path or only the first one, as isMultiSelect
 * decides, to performOnPath, which each subclass implements. performRecursive offers a second
 * route that walks a node's subtree through the performOnNode hook. The processing flag reads true
 * only while actionPerformed is dispatching.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Base class for toolbar actions that operate on the selected nodes of a JTree.
 *
 */
public abstract class AbstractTreeAction extends ToolbarAction implements TreeActionTarget {

    private JTree tree;
    private boolean processing = false;

    public AbstractTreeAction() {
        setEnabled(false);
    }

    @Override
    public boolean isProcessing() {
        return processing;
    }

    @Override
    public void setTree(JTree tree) {
        this.tree = tree;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Until setTree has been called the action silently does nothing, so the tree must be
        // attached before the action can fire.
        if (tree == null) return;
        processing = true;
        // A multi-select action receives all selected paths; any other action gets only
        // getSelectionPath, the first selected path. An empty selection skips the call entirely.
        if (isMultiSelect()) {
            final TreePath[] paths = tree.getSelectionPaths();
            if (paths != null && paths.length > 0) performOnPaths(paths);
        }
        else {
            final TreePath path = tree.getSelectionPath();
            if (path != null) performOnPath(path);
        }
        processing = false;
    }

    protected void performOnPaths(TreePath paths []) {
        for (TreePath path : paths) {
           performOnPath(path);
        }
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    public abstract void performOnPath(TreePath path);

    protected JTree getSizeMode() {
        return tree;
    }

    protected void performRecursive(TreePath path) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) path.getLastPathComponent();
        performOnNode(parent);
        // depthFirstEnumeration is post-order: each child comes before its parent, and the
        // starting node itself comes last, so it reaches performOnNode once above and again here.
        Enumeration childIter = parent.depthFirstEnumeration();
        while (childIter.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) childIter.nextElement();
            performOnNode(child);
        }
    }

    /**
     * This hook is empty, so performRecursive has no effect unless a subclass overrides
     * performOnNode.
     */
    protected void performOnNode(DefaultMutableTreeNode parent) {
        // called for each node visited by performRecursive
    }

}
