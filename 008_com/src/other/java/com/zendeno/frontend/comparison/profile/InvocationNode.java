/*
 * Tree node for one compared call-tree entry, labelled with the fixed text "inv.".
 */
package com.zendeno.frontend.comparison.profile;

import com.zendeno.frontend.comparison.ui.common.ComparisonEntry;
import com.zendeno.frontend.comparison.tree.ComparisonTree;
import com.zendeno.frontend.comparison.tree.TreeNode2;

public class InvocationNode extends TreeNode2 {

	public InvocationNode(ComparisonEntry ce, ComparisonTree table) {
		super(ce, table);
	}

	@Override
	protected String getLabel() {
		return "inv."; //$NON-NLS-1$
	}
}
