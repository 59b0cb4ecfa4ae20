/*
 * Single-selection tree with an empty root that is hidden, so the root's children show as the
 * top-level rows. Rows are drawn by MBeanTreeCellRenderer, with a height set to the text height
 * plus four. clear replaces the whole model with a new empty root instead of removing nodes one by
 * one.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.GuiMetrics;
import com.welneria.framework.gui.tree.ExtendedTree;

import javax.swing.BorderFactory;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class MBeanTree extends ExtendedTree {

    public MBeanTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
        setDisplayMode(1);
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new MBeanTreeCellRenderer());
        setBorder(BorderFactory.createEmptyBorder(0, 5, 8, 5));
        setRowHeight(GuiMetrics.textHeight + 4);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    public void clear() {
        setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }
}
