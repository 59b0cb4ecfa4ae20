/*
 * Builds the allocation call tree for each side of a comparison and creates AllocationDiffNode
 * nodes for it. refresh reads the class selection and liveness scope. updateTree sends an
 * allocation call tree request for the resolved selection and stores the returned root in a
 * ViewContext. createNode computes each side's own value and sample count, excluding children, to
 * build the node's two deltas.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.comm.AgentCommand;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.comm.request.allocation.AllocationCallTreeRequest;
import com.zendeno.core.snapshot.EntryListData;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.data.SnapshotException;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.analysis.comparison.ComparisonInfo;
import com.zendeno.frontend.f.b.aggregation.TreeNodeInfo;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.f.b.aggregation.ViewContext;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadModelBase;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadSettings;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadTreeNode;
import com.zendeno.frontend.widgets.ExportableView;

import java.util.Iterator;
import java.util.Map;

public class AllocationTreeModel extends PayloadModelBase
{
	private ObjectScope liveness;
	private ClassFilter firstClassSelection;

	@Override
	protected ExportableView<AnalysisHost> createView()
	{
		return new AllocationSizeView(getPanel(), this);
	}

	@Override
	public int getFlags()
	{
		// Adds bits 1, 2 and 8 to the inherited flags, as AllocationHotspotModel does.
		return super.getFlags() | 1 | 8 | 2;
	}

	public AllocationTreeModel(ComparisonInfo scope, AnalysisHost first)
	{
		super(scope, first);
	}

	@Override
	public void refresh()
	{
		super.refresh();

		Map params = getContext().getParameters();
		firstClassSelection = (ClassFilter) readParameter("firstClassSelection", params);
		// ObjectScope.LIVE is used when the livenessType parameter is absent.
		liveness = (ObjectScope) readParameter("livenessType", params, ObjectScope.LIVE);
	}

	@Override
	public void updateTree(int scopeIndex, SnapshotData context) throws SnapshotException
	{
		super.updateTree(scopeIndex, context);

		prepareAllocations(context);

		// Uses the fields read in refresh, so refresh must run first. The selection may be rebuilt
		// from this snapshot's classes.
		AllocationCallTreeRequest request = new AllocationCallTreeRequest(true, getAggregationLevel(), liveness, null,
				null, false, AllocationSelectionHelper.resolveSelection(context, firstClassSelection), true, null);
		EntryListData data = (EntryListData) context.sendCommand(AgentCommand.ALLOCATION_UPDATE, request);

		setContext(scopeIndex, new ViewContext(data.getRootNode(), context.getClassDataSource(),
				context.getSettings(), context.getFilters(), resolveSessionConfig(context), context.getThreadScope(), context.getTimeUnit()));
	}

	@Override
	protected PayloadTreeNode createNode(TreeNodeInfo info, PayloadSettings settings)
	{
		Totals fTotals = computeTotals(info.getPrimaryNode());
		Totals sTotals = computeTotals(info.getFallbackNode());

		// The value difference goes into the liveNodes slot of AllocationDiffNode, and the sample
		// count difference into its deadNodes slot.
		ValueDelta totalDelta = createDelta(fTotals.total, sTotals.total);
		ValueDelta sampleDelta = createDelta(fTotals.count, sTotals.count);

		return new AllocationDiffNode(info, settings, totalDelta, sampleDelta);
	}

	// subtracts the children's values, leaving the node's own share
	private Totals computeTotals(CallTreeNode node)
	{
		// A null node yields zeros for both figures, so a side missing the node counts as 0.
		Totals result = new Totals();
		if (node == null)
			return result;

		result.total = node.getValue();
		result.count = node.getSampleCount();
		// Example: a value of 100 with children of 30 and 50 gives 20; a sample count of 8 with
		// children of 3 and 5 gives 0.
		for (Iterator it = node.childIterator(); it.hasNext();)
		{
			CallTreeNode next = (CallTreeNode) it.next();
			result.total -= next.getValue();
			result.count -= next.getSampleCount();
		}
		return result;
	}

	/**
	 * Mutable pair of a long value and an int sample count, filled by computeTotals.
	 */
	private static class Totals
	{
		public long total;
		public int count;
	}
}
