/*
 * Turns one CallSite into a short list for display. It follows the first child of the site's call
 * tree down to a leaf to collect path nodes. The list then shows the thread record, a "... N more
 * nodes ..." line when there are more than TAIL_COUNT nodes, and the last TAIL_COUNT nodes.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.model.CallSite;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.ThreadRecord;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

public class SiteEntryModel
{
	public static final int TAIL_COUNT = 2;
	private CallSite callSite;
	private DefaultListModel listModel;
	private List<CallTreeData.CallTreeEntry> nodes;
	private ThreadRecord siteMeta;
	private boolean tailCollapsed = false;
	private AbstractTreeView context;

	public SiteEntryModel(CallSite callSite, AbstractTreeView context)
	{
		this.callSite = callSite;
		this.context = context;
		// Looks up the thread by the site's thread id; it becomes the first list element, and
		// ExecutionSiteRenderer shows it with the thread icon.
		siteMeta = (ThreadRecord) context.getViewContext().getThreadsById().get(callSite.getThreadId());
		nodes = collectPathNodes();
		listModel = buildListModel();
	}

	private List<CallTreeData.CallTreeEntry> collectPathNodes()
	{
		List<CallTreeData.CallTreeEntry> pathNodes = new ArrayList<CallTreeData.CallTreeEntry>();
		CallTreeData itr = callSite.getTreeData();
		// Only the first child is followed at each level. Nodes with children are always kept; a
		// leaf is kept only if its id is not in the view's hidden ids.
		while (itr.getChildCount() > 0)
		{
			itr = itr.getChild(0);
			CallTreeData.CallTreeEntry entry = itr.getData();
			boolean hasChildren = itr.getChildCount() > 0;
			if (hasChildren || context.getViewContext().getHiddenIds().get(entry.getId()) == null)
				pathNodes.add(entry);
		}
		return pathNodes;
	}

	public CallSite getCallSite()
	{
		return callSite;
	}

	public DefaultListModel getListModel()
	{
		return listModel;
	}

	private DefaultListModel buildListModel()
	{
		DefaultListModel result = new DefaultListModel();
		result.addElement(siteMeta);

		int nodeCount = nodes.size();
		// tailCollapsed is never changed here, so the summary line appears whenever there are more
		// than two nodes. With 5 nodes the list is the thread, "... 3 more nodes ...", then nodes
		// 3 and 4.
		if (!tailCollapsed && nodeCount > TAIL_COUNT)
		{
			result.addElement(buildSummaryText());
		}

		// add the tail
		for (int i = nodeCount - Math.min(TAIL_COUNT, nodeCount); i < nodeCount; i++)
			result.addElement(nodes.get(i));

		return result;
	}

	private String buildSummaryText()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("... ");
		buffer.append(nodes.size() - TAIL_COUNT);
		buffer.append(" more nodes");
		buffer.append(" ...");
		return buffer.toString();
	}
}
