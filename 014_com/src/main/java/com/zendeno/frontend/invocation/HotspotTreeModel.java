/*
 * Builds the CPU hot spot tree for each side of a comparison and decides which node pairs fall
 * below a relative cutoff. refresh reads the hot spot options. updateTree sends a hot spot request
 * for the selected threads and stores the root and the snapshot's total time in a
 * HotspotViewContext. isBelowThreshold divides node values by those totals.
 */
package com.zendeno.frontend.invocation;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.request.CpuHotspotRequest;
import com.zendeno.core.snapshot.CpuHotspotData;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.data.SnapshotException;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.analysis.comparison.ComparisonInfo;
import com.zendeno.frontend.f.b.aggregation.ThreadSelection;
import com.zendeno.frontend.treeview.hotspot.HotSpotController;
import com.zendeno.frontend.analysis.comparison.treeview.hotspot.HotSpotModel;
import com.zendeno.frontend.analysis.comparison.treeview.payload.HotspotViewContext;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.ui.options.hotspot.HotspotMode;
import com.zendeno.frontend.ui.options.hotspot.HotspotOptions;
import com.zendeno.settings.SessionConfig;

import java.util.Map;

public class HotspotTreeModel extends HotSpotModel
{
	/**
	 * Fraction of a side's total time below which a node counts as below the cutoff.
	 */
	private static final float THRESHOLD = 0.0005f;

	@Override
	protected HotSpotController createController()
	{
		return new InvocationTreeTableModel(this);
	}

	private HotspotOptions hotspotOptions;

	public HotspotTreeModel(ComparisonInfo scope, AnalysisHost panel)
	{
		super(scope, panel);
	}

	@Override
	public void refresh()
	{
		super.refresh();

		Map params = getContext().getParameters();
		hotspotOptions = (HotspotOptions) readParameter("hotspotOptions", params);
	}

	@Override
	public void updateTree(int scopeIndex, SnapshotData context) throws SnapshotException
	{
		super.updateTree(scopeIndex, context);

		prepareSnapshot(context);

		SessionConfig config = resolveSessionConfig(context);
		
		ThreadSelection selection = getThreadSelection();
		// Threads come from the current thread selection for this scope index, together with its
		// thread status. Whole-tree mode is turned on only for TOTAL.
		CpuHotspotRequest request = new CpuHotspotRequest(getAggregationLevel(),
				selection.findSelectedThreads(scopeIndex, context), null, selection.getThreadStatus(),
				hotspotOptions.getLimit(), false, null)
				.setWholeTree(hotspotOptions.getMode() == HotspotMode.TOTAL);
		CpuHotspotData data = (CpuHotspotData) context.sendCommand(CommandType.HOTSPOT_TREE_UPDATE, request);

		setContext(scopeIndex, new HotspotViewContext(data.getRootNode(), data.getTotalTime(), context.getClassDataSource(),
				context.getSettings(), context.getFilters(),
				config, context.getThreadScope(), context.getTimeUnit()));
	}

	@Override
	protected boolean isBelowThreshold(CallTreeNode firstNode, CallTreeNode secondNode)
	{
		// Both values must be HotspotViewContext instances, as updateTree stores them, or these
		// casts fail.
		long firstTotal = ((HotspotViewContext) getFirstNode()).getTotalTime();
		long secondTotal = ((HotspotViewContext) getSecondNode()).getTotalTime();

		// A zero total on either side treats the pair as below the cutoff and skips the division.
		if (firstTotal == 0 || secondTotal == 0)
			return true;
		else
			return isBelowThreshold(firstNode, firstTotal) && isBelowThreshold(secondNode, secondTotal);
	}

	private boolean isBelowThreshold(CallTreeNode node, long total)
	{
		// A null node counts as below. Example: a value of 4 out of a total of 10000 gives 0.0004,
		// which is below 0.0005; a value of 10 gives 0.001, which is not.
		return node == null || 1.0f * node.getValue() / total < THRESHOLD;
	}

	@Override
	protected ExportableView createView()
	{
		return createController();
	}
}
