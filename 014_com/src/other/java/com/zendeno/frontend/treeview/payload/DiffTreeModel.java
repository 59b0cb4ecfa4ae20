/*
 * Tree model that always starts with a new RootDiffNode bound to itself and keeps the owning view
 * for nodes.
 */
package com.zendeno.frontend.treeview.payload;

import javax.swing.tree.DefaultTreeModel;

public class DiffTreeModel extends DefaultTreeModel {
	private AbstractDiffView view;

	public DiffTreeModel(AbstractDiffView view) {
		super(null);

		this.view = view;
		setRoot(new RootDiffNode(this));
	}

	public AbstractDiffView getView() {
		return view;
	}
}
