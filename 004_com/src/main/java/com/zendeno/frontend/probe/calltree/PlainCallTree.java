/*
 * Wraps a call tree node and its thread tree with the base node behaviour, but reports itself to
 * the base class as neither collapsible nor mergeable.
 */
package com.zendeno.frontend.probe.calltree;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.calltree.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class PlainCallTree extends CallTreeNode {
	public PlainCallTree(CallTreeNode2 callTree, ThreadTreeModel threadTree) {
		super(callTree, threadTree);
	}
	
	@Override
	protected boolean isCollapsible() {
		return false;
	}

	@Override
	protected boolean isMergeable() {
		return false;
	}
}
