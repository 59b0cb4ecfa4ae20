package com.welneria.framework.gui.treetable;

import java.awt.Container;

import javax.swing.JComponent;

/**
 * Holds the hidden table and reports the tree table as its parent.
 */
class TreeTableContainer extends JComponent {

    final AbstractTreeTable treeTable;

    TreeTableContainer(AbstractTreeTable treeTable) {
        this.treeTable = treeTable;
    }

    /**
     * The tree table is reported as the parent so the hidden table takes its layout and sizes from
     * it.
     */
    public Container getParent() {
        return treeTable;
    }

    /**
     * Being a validate root stops revalidation of the hidden table from spreading upwards.
     */
    public boolean isValidateRoot() {
        return true;
    }

}
