/*
 * Builds the allocation call-tree comparison. For each snapshot it sends an allocation request
 * filtered by liveness and by the class selection resolved against that snapshot, then stores the
 * result as that snapshot's diff context. refresh must run before update, because update uses the
 * liveness mode and class selection that refresh reads from the comparison entries. Each tree node
 * becomes an AllocationDiffRow carrying self memory and self count diffs, shown through
 * MemoryCallTreeView.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.command.ThresholdCommand;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.view.diff.DiffContext;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.view.diff.DiffTreeNode;
import com.zendeno.frontend.calltree.DiffCallTreeNode;
import com.zendeno.frontend.calltree.NodeTreeModel;
import com.zendeno.frontend.calltree.TreeBuilder;
import com.zendeno.frontend.export.ExportView;

import java.util.Iterator;
import java.util.Map;

public class MemoryCallTreeComparison extends TreeBuilder
{
	private static final String COMPARISON_KEY = "zendeno.comparisons.memory.calltree";

	private LivenessMode livenessType;
	private ClassFilter firstClassSelection;

	public MemoryCallTreeComparison(ComparisonData comparison, SnapshotComparisonFrame frame)
	{
		super(comparison, frame);
	}

	@Override
	public String getPanelTitle()
	{
		return COMPARISON_KEY;
	}

	@Override
	protected ExportView createView()
	{
		return new MemoryCallTreeView(getParentContainer(), this);
	}

	@Override
	public int count()
	{
		// Sets bits 1, 2 and 8 on top of the inherited value; with an inherited 0 the result is
		// 11.
		return super.count() | 1 | 8 | 2;
	}

	@Override
	public void refresh()
	{
		super.refresh();

		Map context = getData().getEntries();

		firstClassSelection = (ClassFilter) lookupValue("firstClassSelection", context);
		// A missing liveness entry falls back to LIVE; the class selection is kept as found.
		livenessType = (LivenessMode) lookupValueOrDefault("livenessType", context, LivenessMode.LIVE);
	}

	@Override
	public void update(int snapshot, SnapshotLoader loader) throws SnapshotException
	{
		super.update(snapshot, loader);

		ThresholdCommand command;

		command = new ThresholdCommand(true, repaintOwner(), livenessType,
				null, null, false, ClassSelectionResolver.resolveClassSelection(loader, firstClassSelection), true);
		ObjectListResponse response = (ObjectListResponse) loader.request(EvalRequestType.ALLOCATION_UPDATE, command);

		setSelection(snapshot, new DiffContext(response.getDataSet(), loader.getHeapData(),
				loader.getAllocations(), createViewFor(loader)));
	}

	@Override
	protected DiffCallTreeNode createNode(DiffTreeNode node, NodeTreeModel model)
	{
		// A side absent from one snapshot gets zero totals, so its diff is taken against 0; memory
		// goes left and count right, matching AllocationDiffRow's delta and count values.
		AllocationTotals baseTotals = totalsOf(node.getBaseNode()), compareTotals = totalsOf(node.getCompareNode());
		DiffValue memory = createDiffValue(baseTotals.size, compareTotals.size), instances = createDiffValue(baseTotals.count, compareTotals.count);

		return new AllocationDiffRow(node, model, memory, instances);
	}

	// Self values of a node: its totals minus those of its children
	private AllocationTotals totalsOf(CallNodeData2 node)
	{
		// For example size 500 and count 10, with children of 200/4 and 100/3, leave self values
		// of 200 and 3.
		AllocationTotals totals = new AllocationTotals();

		if (node == null) return totals;

		totals.size = node.getValue();
		totals.count = node.getCount();

		for (Iterator iterator = node.getNode().childIterator(); iterator.hasNext();)
		{
			CallNodeData2 child = ((CallNode2) iterator.next()).getData();

			totals.size -= child.getValue();
			totals.count -= child.getCount();
		}
		return totals;
	}
}
