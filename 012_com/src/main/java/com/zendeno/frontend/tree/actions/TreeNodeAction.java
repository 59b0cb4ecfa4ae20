/*
 * Base for toolbar actions that work on the selection of a JTree. actionPerformed reads the
 * current selection path and hands it to the subclass's perform. performRecursively offers a walk
 * that calls performOnNode on the selected node and its descendants. setTree must be called first;
 * until then actionPerformed returns at once.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeNodeAction extends ToolbarAction {

    private JTree tree;
    // true while the action is being performed on the selected path
    private boolean inProgress = false;

    public TreeNodeAction() {
        setEnabled(false);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setTree(JTree tree) {
        this.tree = tree;
    }

    public void actionPerformed(ActionEvent e) {
        if (tree == null) {
            return;
        }
        // inProgress is true only while the selection is read and perform runs; with an empty
        // selection perform is skipped.
        inProgress = true;
        TreePath selPath = tree.getSelectionPath();
        if (selPath != null) {
            perform(selPath);
        }
        inProgress = false;
    }

    public abstract void perform(TreePath path);

    protected JTree getTree() {
        return tree;
    }

    protected void performRecursively(TreePath selPath) {
        // The walk needs the tree to be built from DefaultMutableTreeNode objects, or this cast
        // fails.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        performOnNode(selectedNode);
        // depthFirstEnumeration is a postorder walk, so each child is visited before its parent.
        Enumeration nodes = selectedNode.depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            performOnNode((DefaultMutableTreeNode) nodes.nextElement());
        }
    }

    /**
     * Does nothing by default; subclasses that call performRecursively override it with their
     * per-node work.
     */
    protected void performOnNode(DefaultMutableTreeNode node) {
    }

}
