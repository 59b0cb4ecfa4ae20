/*
 * Call-tree analysis for collapsed recursions, with CollapsedRecursionsHeader as its header. For
 * allocations, it builds a filtered tree request rooted at the provider's selected node.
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

import java.util.List;

public class CollapsedRecursionsView extends CallTreeAnalysis
{
	public CollapsedRecursionsView(CpuViewBase cpuView, AbstractAnalysis provider, AnalysisAction source)
	{
		super(cpuView, provider, source);
		 
		setViewTitle("Collapsed Recursions");
	}
	
	/**
	 * Returns the header, not sort actions; createTree calls it during initialize, so the main
	 * frame and tree data model must be available then.
	 */
	protected CollapsedRecursionsHeader createSortActions()
	{
		return new CollapsedRecursionsHeader(((SessionFrame) getMainFrame()), getTreeDataModel(), this);
	}
	
	@Override
	public TreeRequest createTreeRequest(AllocationsView sourceView, List treePaths)
	{
		// The selected node's id and line number anchor the filtered view. The node is used only
		// when allocation data was found.
		CallTreeNode root = getProvider().getSelectedNode();
		HotspotRequest hotspotRequest = createHotspotRequest(sourceView);
		CallTreeNode allocations = resolveAllocations(sourceView, hotspotRequest);
		if (allocations != null) {
			return createViewBuilder().createFilteredView(hotspotRequest, treePaths, allocations, root.getNodeId(), root.getLineNumber(), sourceView.getAllocationScope());
		}
		// Null when the agent returns no allocation data.
		return null;
	}
	
	@Override
	protected HeaderBase createTree()
	{
		return createSortActions();
	}
}
