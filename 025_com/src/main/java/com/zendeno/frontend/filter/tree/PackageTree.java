package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.quicksearch.ExtendedJTree;
import com.zendeno.app.ApplicationUtil;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree control that is used inside FilterTreeDialog.
 * It is configured for this purpose, and not quite reusable.
 */
public class PackageTree extends ExtendedJTree {
	public PackageTree() {
		super(new DefaultTreeModel(new DefaultMutableTreeNode()));
		// In embedded mode no selection is possible; otherwise at most one node can be selected.
		if (ApplicationUtil.isEmbedded()) {
			setSelectionEnabled(false);
		} else {
			setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
		// The root is an empty holder, so its children appear as top-level nodes with handles.
		setRootVisible(false);
		setCellRenderer(new PackageTreeCellRenderer());
		setShowsRootHandles(true);
	}
}
