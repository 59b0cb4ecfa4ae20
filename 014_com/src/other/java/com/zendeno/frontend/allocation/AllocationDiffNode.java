/*
 * Tree node for the allocation comparison tree that carries two extra deltas from its creator.
 * When the owning AllocationSizeView's cumulate option is on, live and dead values come from the
 * inherited node; otherwise the stored deltas are returned.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.frontend.f.b.aggregation.TreeNodeInfo;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadSettings;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadTreeNode;

import java.util.Iterator;

public class AllocationDiffNode extends PayloadTreeNode
{
	private ValueDelta liveNodes;
	private ValueDelta deadNodes;

	public AllocationDiffNode(TreeNodeInfo info, PayloadSettings model,
			ValueDelta liveNodes, ValueDelta deadNodes)
	{
		super(info, model);
		this.liveNodes = liveNodes;
		this.deadNodes = deadNodes;
	}

	@Override
	public boolean hasChanges()
	{
		// && binds tighter than ||. So this is true when neither side has samples of its own, or
		// when the inherited check reports changes.
		return !hasRetained(getNodeInfo().getPrimaryNode()) && !hasRetained(getNodeInfo().getFallbackNode())
					|| super.hasChanges();
	}

	@Override
	public ValueDelta getLiveTree()
	{
		if (isLiveMode())
			return super.getLiveTree();
		else
			return liveNodes;
	}

	@Override
	public ValueDelta getDeadTree()
	{
		if (isLiveMode())
			return super.getDeadTree();
		else
			return deadNodes;
	}

	private boolean isLiveMode()
	{
		// The owner's view must be an AllocationSizeView, or this cast fails.
		AllocationSizeView view = (AllocationSizeView) getOwnerContext().getView();
		return view.getOptions().getCumulate();
	}

	private boolean hasRetained(CallTreeNode node)
	{
		if (node == null)
			return false;

		// Example: 10 samples with children of 4 and 6 leaves 0, so the result is false. A null
		// node is also false.
		int delta = node.getSampleCount();
		for (Iterator it = node.childIterator(); it.hasNext();)
			delta -= ((CallTreeNode) it.next()).getSampleCount();
		return delta > 0;
	}
}
