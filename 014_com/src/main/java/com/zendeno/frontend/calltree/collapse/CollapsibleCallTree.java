/*
 * Base for analyses whose result also carries a recursion-collapsed variant; the header's collapse
 * check box picks which of the two trees is shown.
 */
package com.zendeno.frontend.calltree.collapse;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.filter.MergeResultBase;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.analysis.actions.AnalysisAction;

public abstract class CollapsibleCallTree<R extends MergeResultBase, D extends CollapsibleHeader<R>> extends CallTreeAnalysis<R, D>
{
	public CollapsibleCallTree(CpuViewBase cpuView, AbstractAnalysis provider, AnalysisAction source)
	{
		super(cpuView, provider, source);
	}
	
	@Override
	protected CallTreeNode toCallTreeFilter(R treeResult)
	{
		// Because refresh reads the root through this method, ticking the box and refreshing
		// switches to the collapsed result's tree.
		if (isRecursionCollapsed()) {
			return treeResult.getCollapsedResult().getRoot();
		}
		
		return super.toCallTreeFilter(treeResult);
	}

	protected boolean isRecursionCollapsed()
	{
		return getTree().isCollapsed();
	}
}
