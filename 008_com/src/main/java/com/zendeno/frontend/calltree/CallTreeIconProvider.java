/*
 * Picks the icon for a call tree row from the inherited icon logic, with two overrides: hidden
 * nodes always get the hidden-node icon, checked before anything else. An execution-site icon
 * becomes the combined call-and-execution-site icon when the entry records an execution site.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.CallTreeData.CallTreeEntry;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.response.ResponseCache;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.frontend.E.A.treeview.HiddenNode;
import com.zendeno.frontend.E.A.treeview.NodeIcons;

import javax.swing.Icon;

public class CallTreeIconProvider extends CallTreeIcons<CallTreeEntry> {
	@Override
	public Icon getIcon(CallNodeData data, ClassInfo methodRef, AggregationLevel aggregationLevel, boolean expanded,
			short stackType, CallTreeEntry treeData, ResponseCache cache)
	{
		if (treeData instanceof HiddenNode)
			return NodeIcons.HIDDEN;

		Icon icon = super.getIcon(data, methodRef, aggregationLevel, expanded, stackType, treeData, cache);
		// The null check on treeData is needed because the inherited call also accepts a null
		// entry.
		if (icon == EXECUTION_SITE && treeData != null && treeData.getExecutionSite() != null)
			return CALL_AND_EXECUTION_SITE;

		return icon;
	}
}
