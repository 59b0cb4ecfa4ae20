/*
 * Header for the cumulated-outgoing view, reporting how many top-level call sites were merged,
 * plus the inherited collapse check box.
 */
package com.zendeno.frontend.calltree.collapse;

import com.zendeno.core.filter.CallSiteMerge;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree2.CallTreeContext;

public class MergedCallSitesHeader extends CollapsibleHeader<CallSiteMerge.Result>
{
	public MergedCallSitesHeader(SessionFrame frame, CallTreeContext treeDataModel, CumulatedOutgoingView callTree)
	{
		super(frame, treeDataModel, callTree);
	}
	
	@Override
	protected String formatTitle(CallSiteMerge.Result result)
	{
		// A count of 1 gives "1 top-level call site ... was merged", while 4 gives "4 top-level
		// call sites ... were merged".
		int matchCount = result.getMatchCount();
		if (matchCount == 1) {
			
			return "<html><b>1</b> top-level call site of the selected method was merged";
			
		} else {
			
			return "<html><b>" + matchCount + "</b> top-level call sites of the selected method were merged";
		}
	}
	
	@Override
	protected String getDescription()
	{
		return "<html>All top-level call sites of the selected method are merged into a single tree,<br>" +
			   "without considering recursion. If recursive calls are detected, a check box for<br>" +
			   "collapsing them is shown in the header.";
	}
}
