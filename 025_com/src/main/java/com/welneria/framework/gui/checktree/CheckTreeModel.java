package com.welneria.framework.gui.checktree;

import com.welneria.framework.util.ModificationListener;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model of check tree nodes. The listener is told each time a node is checked or unchecked.
 */
public class CheckTreeModel extends DefaultTreeModel {
    private final ModificationListener listener;
    private JTree tree;

    public CheckTreeModel(TreeNode root, ModificationListener listener) {
        super(root);
        this.listener = listener;
    }

    /**
     * The tree showing this model; it is repainted when a check changes, because checking a node
     * changes how its whole subtree is shown.
     */
    public void setTree(JTree tree) {
        this.tree = tree;
    }

    void checkChanged(CheckTreeNode node) {
        nodeChanged(node);
        if (tree != null) {
            tree.repaint();
        }
        if (listener != null) {
            listener.modified();
        }
    }
}
