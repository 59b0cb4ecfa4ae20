package com.welneria.framework.gui.tree;

import com.welneria.framework.platform.HelpPanel;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model of checkable {@link BaseTreeItem}s that knows its tree and a listener told about
 * check changes.
 */
public class ConfigTreeModel extends DefaultTreeModel {
    private final HelpPanel changeListener;
    private JTree panel;

    public ConfigTreeModel(TreeNode root, HelpPanel changeListener) {
        super(root);
        this.changeListener = changeListener;
    }

    /**
     * Sets the tree that shows this model; items collapse in it when they are checked.
     */
    public void setPanel(JTree panel) {
        this.panel = panel;
    }

    JTree getPanel() {
        return panel;
    }

    HelpPanel getChangeListener() {
        return changeListener;
    }
}
