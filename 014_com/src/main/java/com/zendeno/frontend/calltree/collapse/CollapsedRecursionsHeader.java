/*
 * Header for the collapsed-recursions view. It reports how many recursions a
 * TreeMerger.MergeResult collapsed, gives an explanation text, and puts a recursion icon ahead of
 * the base header layout.
 */
package com.zendeno.frontend.calltree.collapse;

import com.zendeno.core.filter.TreeMerger;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.calltree2.CallTreeContext;

import javax.swing.JLabel;

public class CollapsedRecursionsHeader extends HeaderBase<TreeMerger.MergeResult>
{
	public CollapsedRecursionsHeader(SessionFrame frame, CallTreeContext treeDataModel, CollapsedRecursionsView callTree)
	{
		super(frame, treeDataModel, callTree);
	}
	
	/**
	 * Picks singular or plural by count: 1 gives "1 recursion was collapsed", while 3 gives "3
	 * recursions were collapsed", and 0 also takes the plural form.
	 */
	@Override
	protected String formatTitle(TreeMerger.MergeResult result)
	{
		int matchCount = result.getMatchCount();
		if (matchCount == 1) {
			
			return "<html><b>1</b> recursion was collapsed in the selected call tree fragment";
			
		} else {
			
			return "<html><b>" + matchCount + "</b> recursions were collapsed in the selected call tree fragment";
		}
	}
	
	@Override
	protected String getDescription()
	{
		return "<html>If a node is found that has already been called in the same call stack, the descendant nodes of the call tree<br>" +
			   "are merged into that parent node. Nodes with recursive calls and merged nodes are indicated separately.<p>" +
			   "It is not necessary that the intermediate nodes form a repeating sequence.";
	}
	
	@Override
	protected void buildLayout() 
	{
		// The icon is added before the base components so it comes first in the row.
		add(new JLabel(NodeIcons.recursionIcon), "spanx, split");
		super.buildLayout();
	}
}
