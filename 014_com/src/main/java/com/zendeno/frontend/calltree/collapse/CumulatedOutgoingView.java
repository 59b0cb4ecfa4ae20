/*
 * Cumulated-outgoing analysis. It merges all top-level call sites of the selected method into one
 * tree and, through its collapsible base, can collapse recursions in it. For allocations, it
 * requests a merged view that honors the collapse choice.
 */
package com.zendeno.frontend.calltree.collapse;

import com.zendeno.core.recording.tree.HotspotRequest;
import com.zendeno.core.recording.tree.TreeRequest;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.analysis.actions.AllocationsView;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.cpu.calltree.CallTreeViewNode;

import java.util.List;

public class CumulatedOutgoingView extends CollapsibleCallTree
{
	public CumulatedOutgoingView(CpuViewBase cpuView, AbstractAnalysis provider, AnalysisAction source)
	{
		super(cpuView, provider, source);
		
		setViewTitle("Cumulated Outgoing");
	}

	/**
	 * Returns the header; createTree calls it during initialize.
	 */
	protected MergedCallSitesHeader createSortActions()
	{
		return new MergedCallSitesHeader(((SessionFrame) getMainFrame()), getTreeDataModel(), this);
	}

	@Override
	public TreeRequest createTreeRequest(AllocationsView sourceView, List treePaths)
	{
		// Unlike the collapsed-recursions view, only the selected node's id is passed, along with
		// the current collapse state.
		HotspotRequest hotspotRequest = createHotspotRequest(sourceView);
		CallTreeNode allocations = resolveAllocations(sourceView, hotspotRequest);
		if (allocations != null) {
			return createViewBuilder().createMergedView(hotspotRequest, treePaths, allocations, getProvider().getSelectedNode().getNodeId(), sourceView.getAllocationScope(), isRecursionCollapsed());
		}
		// Null when the agent returns no allocation data.
		return null;
	}

	@Override
	public boolean isMergeable(CallTreeViewNode node)
	{
		// Delegates mergeability to the node itself.
		return node.canMerge();
	}

	@Override
	protected HeaderBase createTree()
	{
		return createSortActions();
	}
}
