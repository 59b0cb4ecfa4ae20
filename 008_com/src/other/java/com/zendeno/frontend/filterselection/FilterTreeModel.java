/*
 * Builds a package tree from fully qualified class names. Each name is split on dots; every
 * segment but the last becomes a node under its parent, and the last segment counts as one class
 * for the node it lands on. Children of a node are kept sorted by name. classCount is fixed once
 * construction ends, while getTotalClassCount and getLeafNodes work from the nodes' current
 * checked state.
 */
package com.zendeno.frontend.filterselection;

import com.zendeno.core.comm.response.LoadInfo;
import com.sylanex.ui.selection.SelectionPanel;
import com.sylanex.ui.widgets.model.BaseTreeModel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class FilterTreeModel extends BaseTreeModel
{
	private int classCount;
	
	public FilterTreeModel(SelectionPanel panel, Iterator<String> classNames, boolean skipSystemClasses)
	{
		super(null, panel);

		FilterTreeNode rootNode = new FilterTreeNode(this);
		setRoot(rootNode);

		// Build tree
		for (FilterTreeNode node; classNames.hasNext();)
		{
			String className = classNames.next();
			// Null names and names that LoadInfo.isSystemClass flags are left out and not counted.
			if (className != null && !LoadInfo.isSystemClass(className, skipSystemClasses))
			{
				StringTokenizer tokenizer = new StringTokenizer(className, ".");
				node = rootNode;
				while (tokenizer.hasMoreTokens())
				{
					String token = tokenizer.nextToken();
					// For "a.b.C", nodes a and a.b are found or created, then C is counted on b
					// and, through incrementClassCount, on a and the root. A name without dots,
					// such as "C", is counted on the root.
					if (tokenizer.hasMoreTokens() == true)
					{
						node = getOrCreateChild(node, token);
					} 
					else 
					{
						// Last token is the class name: count it for its package
						node.incrementClassCount();
						classCount++;
					}
				}
			}
		}
	}
	
	public int getCount()
    {
	    return classCount;
    }

	/**
	 * Looks for an existing child by exact name. On a miss, the new node goes in before the first
	 * child that sorts after it by String.compareTo or is not a FilterTreeNode, otherwise at the
	 * end. For children "a" and "c", a new "b" lands at index 1.
	 */
	private FilterTreeNode getOrCreateChild(FilterTreeNode parent, String name)
	{
		int count = parent.getChildCount();

		for (int i = 0; i < count; i++)
		{
			TreeNode child = parent.getChildAt(i);
			if(child instanceof FilterTreeNode) {
				FilterTreeNode appNode = (FilterTreeNode) child;
				if (appNode.getName().equals(name)) {
					return appNode;
				}
			} 
		}

		// Not found -> introduce new one in the correct order
		FilterTreeNode child = new FilterTreeNode(name, this);
		boolean added = false;
		for (int i = 0; i < count; i++)
		{
			TreeNode addedNode = parent.getChildAt(i);
			if (!(addedNode instanceof FilterTreeNode) || ((FilterTreeNode) addedNode).getName().compareTo(name) > 0) {
				parent.insert(child, i);
				added = true;
				break;
			}
		}
			
		if(!added) {
			parent.add(child);
		}
		
		return child;
	}
    
	/**
	 * A node's count already includes its sub-packages, so only top-most checked nodes are summed.
	 * This keeps a checked package and its checked sub-package from being counted twice.
	 */
	public int getTotalClassCount()
	{
		int methodCount = 0;
		for (FilterTreeNode node: getLeafNodes()) {
			methodCount += node.getClassCount();
		}
		return methodCount;
	}

    public java.util.List<FilterTreeNode> getLeafNodes()
    {
	    java.util.List<FilterTreeNode> result = new ArrayList<FilterTreeNode>();
	    // The enumeration also visits the root, and the cast expects every node in the tree to be
	    // a FilterTreeNode.
	    for (Enumeration<?> e = ((DefaultMutableTreeNode) root).depthFirstEnumeration(); e.hasMoreElements();)
	    {
	    	FilterTreeNode node = (FilterTreeNode) e.nextElement();
	    	if (node.isChecked() && ! node.isAncestorChecked()) {
	    		result.add(node);
	    	}
	    }
	    return result;
    }
}
