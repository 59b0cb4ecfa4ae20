/*
 * Picks exactly one package: the tree allows a single selection, and the primary button follows
 * whether a path is selected. The result is that package's qualified name.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.quicksearch.SearchableTree;

import java.util.Arrays;
import java.util.List;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SinglePackageSelector extends FilterSelector {
	public SinglePackageSelector(AppDialog appDialog, FilterSource source) {
		super(appDialog, source);
		buildDialog();
	}

	@Override
	protected String getDialogTitle2() {
		return "Select A Package";
	}

	@Override
	protected SearchableTree createTree(PackageTreeModel model) {
		SearchableTree tree = new SearchableTree(model);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(new PackageNodeRenderer());
		// Enables the primary button whenever a selection exists and disables it when the
		// selection is cleared.
		tree.addTreeSelectionListener(new TreeSelectionHandler(this));
		return tree;
	}

	@Override
	public List getDialogTitle() {
		TreePath path = getTree().getSelectionPath();
		// Returns null when nothing is selected, instead of an empty list.
		if (path == null) {
			return null;
		}
		PackageNode node = (PackageNode) path.getLastPathComponent();
		return Arrays.asList(node.getQualifiedName());
	}
}
