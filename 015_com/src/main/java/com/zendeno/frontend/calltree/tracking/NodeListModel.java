/*
 * Turns a single-path call tree into a short list model. It walks from the root through first
 * children, keeps the interior nodes and any leaf whose method is not in the method index, then
 * shows only the last MAX_VISIBLE of them, headed by a count of the hidden ones.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.model.CallTree;
import com.zendeno.core.calltree.CallTreeRoot;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

public class NodeListModel
{
	public static final int MAX_VISIBLE = 4;
	
	private CallTreeRoot tree;
	private ThreadTreeView context;
	private DefaultListModel<Object> model;
	private List<CallTree> nodes;
	
	public NodeListModel(CallTreeRoot tree, ThreadTreeView context)
	{
		this.tree = tree;
		this.context = context;
		nodes = collectNodes();
		model = buildModel();
	}
	
	private List<CallTree> collectNodes()
	{
		List<CallTree> nodes = new ArrayList<CallTree>();
		CallTree node = tree.getRoot();
		// Only child 0 is followed, so any siblings are ignored. The root itself is never added,
		// only its descendants.
		while (node.getChildCount() > 0)
		{
			node = node.getChild(0);
			// leaf nodes that are known to the method index are skipped
			if (node.getChildCount() > 0 || context.getSession().getMethodIndex().get(node.getMethodId()) == null)
				nodes.add(node);
		}
		return nodes;
	}
	
	public CallTreeRoot getTree()
	{
		return tree;
	}

	public DefaultListModel<Object> getModel()
	{
		return model;
	}

	private DefaultListModel<Object> buildModel()
	{
		DefaultListModel<Object> model = new DefaultListModel<Object>();
		int size = nodes.size();
		// No collected nodes means the path ends at the root, shown as a fixed placeholder row.
		if (size == 0)
			model.addElement("top level of the call tree");
		else
		{
			// Keeps the deepest nodes. For 6 nodes, visible is 4, the header reads "... 2 more
			// nodes ...", and indices 2 to 5 are added.
			int visible = Math.min(MAX_VISIBLE, size);
			if (size > visible)
				model.addElement(moreNodesText());
			for (int i = size-visible; i < size; i++)
				model.addElement(nodes.get(i));
		}
		return model;
	}

	private String moreNodesText()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("... ");
		sb.append(nodes.size() - MAX_VISIBLE);
		sb.append(" more nodes");
		sb.append(" ...");
		return sb.toString();
	}
}
