/*
 * A package selection dialog for SINGLE mode: a plain tree without checkboxes that allows one node
 * to be selected. OK is enabled only while a node is selected, and getLayoutConstraints returns
 * that node's qualified name.
 */
package com.zendeno.frontend.selection;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.quicksearch.ExtendedJTree;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A dialog that allows selection of a single package or class for an action.
 */
public class SingleSelectionPanel extends PackageSelectionPanel {
	public SingleSelectionPanel(StackedDialog stackedDialog, SelectionSource source) {
		super(stackedDialog, source);
		initialize2();
	}

	@Override
	protected String getTitle() {
		return "Select A Package";
	}

	@Override
	protected ExtendedJTree createTree(PackageTreeModel model) {
		// no checkboxes
		ExtendedJTree tree = new ExtendedJTree(model);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(new PackageCellRenderer());
		// This is re-checked on every selection change, so clearing the selection disables OK
		// again.
		tree.addTreeSelectionListener(e -> getOkButton().setEnabled(getTree().getSelectionPath() != null));
		return tree;
	}

	@Override
	public List<String> getLayoutConstraints() {
		TreePath path = getTree().getSelectionPath();
		if (path == null) {
			// With nothing selected the result is null, not an empty list.
			return null;
		}
		PackageNode node = (PackageNode) path.getLastPathComponent();
		return Collections.singletonList(node.getQualifiedName());
	}
}
