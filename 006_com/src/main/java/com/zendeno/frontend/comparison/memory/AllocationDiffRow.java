/*
 * Tree row for one call-tree node in an allocation comparison, holding two diff values built by
 * the tree builder: self allocated memory on the left and self allocation count on the right. When
 * the tree settings cumulate allocations, the row uses the inherited values; otherwise it shows
 * these self values. It also marks itself inverted when neither snapshot has self allocations at
 * the node.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.view.diff.DiffTreeNode;
import com.zendeno.frontend.calltree.DiffCallTreeNode;
import com.zendeno.frontend.calltree.NodeTreeModel;

import java.util.Iterator;

public class AllocationDiffRow extends DiffCallTreeNode
{
	/**
	 * Set once in the constructor; MemoryCallTreeComparison passes the memory diff as left and the
	 * instance-count diff as right.
	 */
	private DiffValue leftColumn, rightColumn;

	public AllocationDiffRow(DiffTreeNode node, NodeTreeModel model, DiffValue left, DiffValue right)
	{
		super(node, model);

		leftColumn = left;
		rightColumn = right;
	}

	@Override
	public boolean isInverted()
	{
		return !hasPositiveSelf(getContext2().getBaseNode()) && !hasPositiveSelf(getContext2().getCompareNode())
				|| super.isInverted();
	}

	@Override
	protected DiffValue getDeltaValue()
	{
		if (ensureText()) return super.getDeltaValue();

		return leftColumn;
	}

	@Override
	protected DiffValue getCountValue()
	{
		if (ensureText()) return super.getCountValue();

		return rightColumn;
	}

	private boolean ensureText()
	{
		return ((MemoryCallTreeView) getModel().getView()).rebuildModel().isCumulateAllocations();
	}

	/**
	 * Self count is the node's count minus each child's count; for example 10 with children of 4
	 * and 3 leaves 3, so true. A side missing from a snapshot gives false.
	 */
	private boolean hasPositiveSelf(CallNodeData2 data)
	{
		if (data == null)
		{
			return false;
		}

		int count = data.getCount();

		for (Iterator iterator = data.getNode().childIterator(); iterator.hasNext();)
		{
			CallNode2 child = (CallNode2) iterator.next();

			count -= child.getData().getCount();
		}

		return count > 0;
	}

	@Override
	protected String getLabel()
	{
		return "alloc.";
	}
}
