/*
 * Converts the filter panel settings into a ViewFilterBuilder and builds a description-filtered
 * copy of a payload call tree. filterDescriptions walks the tree with a visitor that holds a queue
 * of pending copies. On entry to each node, the visitor appends a copy that keeps only the entries
 * whose descriptions pass the filter, with their samples added. On exit, it removes the top copy,
 * folds its children's totals into it, and attaches it to the new top copy unless the copy is
 * empty.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.util.MatchOptions;
import com.zendeno.agent.probe.filter.ViewFilterBuilder;
import com.zendeno.agent.probe.filter.ViewFilterTypes;
import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.NodeEntry;
import com.zendeno.core.calltree.PayloadCallNode;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.frontend.widgets.ViewFilterPanel;

import java.util.ArrayList;
import java.util.List;

public class TreeFilters
{
	public static ViewFilterBuilder toProbeFilter(ViewFilterPanel filterTextField)
	{
		// A null panel means no filtering, so ViewFilterBuilder.NONE is returned.
		if (filterTextField == null)
			return ViewFilterBuilder.NONE;
		
		MatchOptions selection = filterTextField.getSelection();
		return new ViewFilterBuilder(filterTextField.getFilterText(), selection.isNegated(), toMatchMode(selection.getMatchType()), selection.isIgnoreCase());
	}

	private static ViewFilterTypes toMatchMode(MatchOptions.MatchType matchType)
	{
		switch (matchType)
		{
			case CONTAINS: return ViewFilterTypes.CONTAINS;
			case STARTS_WITH: return ViewFilterTypes.STARTS_WITH;
			case ENDS_WITH: return ViewFilterTypes.ENDS_WITH;
			case WILDCARD: return ViewFilterTypes.WILDCARD;
			case REGEX: return ViewFilterTypes.REGEXP;
		}
		// Match types that the switch does not handle fall back to EQUALS.
		return ViewFilterTypes.EQUALS;
	}

	public static interface DescriptionFilter
	{
		boolean accepts(String description);
	}

	public static CallTreeNode filterDescriptions(CallTreeNode callTree, final DescriptionFilter filter, final ThreadStatus2 status)
	{
		// Trees that are not payload nodes are returned as the same object, unfiltered.
		if (!(callTree instanceof PayloadCallNode))
			return callTree;
		
		final CallTreeNode root = callTree.createChild(0, (short) 0);
		
		callTree.accept(new TreeVisitor(){
			private FifoQueue<CallTreeNode> pending = new FifoQueue<CallTreeNode>();
			
			@Override
			public void postVisit(Object obj)
			{
				finishNode((CallTreeNode) obj);
			}

			public void finishNode(CallTreeNode current)
			{
				// Removes the top pending copy and adds the value and count of each Tree it
				// yields, so a copy's totals include the children kept under it.
				CallTreeNode stored = pending.removeTop();
				for (Tree tree : stored)
				{
					stored.addSample(tree.getValue(), tree.getCount());
				}
				if (!pending.isEmpty())
				{
					// Copies with both count and value at zero are dropped. The root is the last
					// copy removed, when nothing is left pending, so it is never attached
					// anywhere.
					if (stored.getCount() != 0 || stored.getValue() != 0)
						pending.top().addChild(stored);
				}
			}

			@Override
			public boolean preVisit(Object obj)
			{
				CallTreeNode node = (CallTreeNode) obj;
				return filterNode(node);
			}

			public boolean filterNode(CallTreeNode node)
			{
				CallTreeNode target;
				// The first visited node writes into root. Every later node gets a fresh copy with
				// the original's id and line number, which has copyTotals and then reset applied
				// before any accepted samples are added.
				if (pending.isEmpty())
				{
					target = root;
				}
				else
				{
					target = node.createChild(node.getNodeId(), node.getLineNumber());
					target.copyTotals(node);
					target.reset();
				}
				
				if (node != null && node.getEntries() != null)
				{
					List<NodeEntry> accepted = null;
					for (NodeEntry entry : node.getEntries())
					{
						if (filter.accepts(entry.getDescription()))
						{
							if (accepted == null)
								accepted = new ArrayList<NodeEntry>();
							accepted.add(entry);
							// Each accepted entry adds its time for the status's current time
							// mode, plus its count.
							target.addSample(entry.getTime(status.getTimeMode()), entry.getCount());
						}
					}
					if (accepted != null)
						target.addEntries(accepted);
				}
				
				pending.append(target);
				// Returning true lets the walk enter every child. Nodes are removed only later,
				// when their copies turn out to be empty.
				return true;
			}
		});
		
		return root;
	}
	
}
