package com.welneria.framework.gui.quicksearch;

import javax.swing.JTree;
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
}
