package com.welneria.framework.gui.quicksearch;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;

/**
 * Tree that selects the next node whose text starts with what the user types.
 */
public class ExtendedJTree extends JTree {

    /**
     * Starts empty; the model is set later.
     */
    public ExtendedJTree() {
        super((TreeModel) null);
    }

    public ExtendedJTree(TreeModel model) {
        super(model);
    }

    /**
     * Sets the mode of the tree's selection model (a TreeSelectionModel constant).
     */
    public void setSelectionMode(int mode) {
        getSelectionModel().setSelectionMode(mode);
    }

    /**
     * With selection disabled the tree gets an empty selection model, so no node can be selected.
     */
    public void setSelectionEnabled(boolean enabled) {
        setSelectionModel(enabled ? new DefaultTreeSelectionModel() : null);
    }
}
