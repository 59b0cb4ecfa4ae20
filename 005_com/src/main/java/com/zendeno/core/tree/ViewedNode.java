/*
 * Pairs a result node with an optional cluster-tree view built alongside it.
 */
package com.zendeno.core.tree;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.ClusterTreeBuilder.TreeResult;

public class ViewedNode extends NodeHolder {
	private TreeResult view;

	public ViewedNode(CallTreeNode2 node, TreeResult view) {
		super(node);
		this.view = view;
	}

	public TreeResult getView() {
		return view;
	}
}
