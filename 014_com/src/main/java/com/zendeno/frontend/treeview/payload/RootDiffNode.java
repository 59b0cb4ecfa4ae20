/*
 * Root of a diff tree with null data: empty text, null deltas.
 */
package com.zendeno.frontend.treeview.payload;

public class RootDiffNode extends DiffNode {
	public RootDiffNode(DiffTreeModel treeModel) {
		super(null, treeModel);
	}
}
