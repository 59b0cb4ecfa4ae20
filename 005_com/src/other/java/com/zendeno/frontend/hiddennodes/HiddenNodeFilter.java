/*
 * Matches tree nodes that share their method with a chosen node, optionally limited to nodes near
 * the root.
 */
package com.zendeno.frontend.hiddennodes;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.calltree2.CallTreeNode;

public class HiddenNodeFilter
{
	private CallTreeNode node;
	private boolean leafOnly;

	public HiddenNodeFilter(CallTreeNode node, boolean leafOnly)
	{
		this.node = node;
		this.leafOnly = leafOnly;
	}

	/**
	 * Method info is compared by reference against the info of the filter node's getTree(), not
	 * the node itself; when leafOnly is set, a node2 with no parent also matches.
	 */
	public boolean matches(CallTreeNode2 node2)
	{
		// with leafOnly set, only nodes at most one level below the root match
		return node.getTree().getMethodInfo() == node2.getMethodInfo() &&
			(!leafOnly
				|| node2.getParent() == null || node2.getParent().getParent() == null);
	}
	
	public CallTreeNode getNode()
	{
		return node;
	}

	/**
	 * Equality uses the same by-reference comparison of method info.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass())
			return false;

		HiddenNodeFilter that = (HiddenNodeFilter) object;

		return node.getTree().getMethodInfo() == that.node.getTree().getMethodInfo();
	}

	@Override
	public int hashCode()
	{
		return node.hashCode();
	}
}
