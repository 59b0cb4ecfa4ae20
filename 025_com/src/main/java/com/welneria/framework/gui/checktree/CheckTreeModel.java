package com.welneria.framework.gui.checktree;

import com.welneria.framework.util.ModificationListener;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model of check tree nodes. The listener is told each time a node is checked or unchecked.
 */
public class CheckTreeModel extends DefaultTreeModel {
    private final ModificationListener listener;

    public CheckTreeModel(TreeNode root, ModificationListener listener) {
        super(root);
        this.listener = listener;
    }

    void checkChanged(CheckTreeNode node) {
        nodeChanged(node);
        if (listener != null) {
            listener.modified();
        }
    }
}
