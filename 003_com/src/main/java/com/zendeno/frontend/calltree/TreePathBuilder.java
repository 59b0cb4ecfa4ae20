/*
 * Finds, inside a given model, the nodes that correspond to the elements of a path taken from
 * another model. The first element always maps to the target model's root; each later element is
 * matched among the children of the previous match by findMatchingChild. The walk ends when no
 * child matches or a match is marked as a stop, so the returned path can be shorter than the
 * input.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.TreeUtil;
import com.zendeno.core.common.settings.NodeFilter;
import com.zendeno.core.model.CallTreeEntry;
import com.zendeno.core.model.NodeIds;
import com.zendeno.frontend.common.ui.nodes.PayloadGroupNode;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.common.ui.tree.PayloadNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreePathBuilder implements TreeUtil.PathBuilder
{
	/**
	 * Supplies the filter action's node filter for matching, and the path builder used by
	 * findNodeInModel.
	 */
	private CallTreeView controller;

	public TreePathBuilder(CallTreeView controller)
	{
		this.controller = controller;
	}

	@Override
	public TreePath buildPath(TreePath path, TreeModel model)
	{
		Object[] pathNodes = path.getPath();
		List result = new LinkedList();
		TreeNode parent = null;
		int length = pathNodes.length;

		// Example: for [root, A, B, C] where B has no match in the target, the result is [root',
		// A'].
		for(int index = 0; index < length; ++index)
		{
			NodeMatch match;
			if(index == 0)
			{
				match = new NodeMatch((CallTreeNode)model.getRoot(), false);
			}
			else
			{
				match = this.findMatchingChild((TreeNode)pathNodes[index], parent, index, this.controller.getFilterAction().getNodeFilter());
			}

			parent = match.node;
			if(parent == null)
			{
				break;
			}

			result.add(parent);
			// A match made through the filter ends the path at that node even if more elements
			// remain.
			if(match.stop)
			{
				break;
			}
		}

		return new TreePath(result.toArray());
	}

	/**
	 * For each child in order: equal core entries give a normal match. With a filter, a child is a
	 * stop match if it has the same id accepted by the filter, or the same valid class id and slot
	 * accepted by the filter. Payload groups match by group key, and payload nodes match by equal
	 * payloads. A null core entry on either side ends the scan with no match.
	 */
	private NodeMatch findMatchingChild(TreeNode oldChild, TreeNode parent, int depth, NodeFilter filter)
	{
		int childCount = parent.getChildCount();

		for(int index = 0; index < childCount; ++index)
		{
			TreeNode child = parent.getChildAt(index);
			if(child instanceof CallTreeNode && oldChild instanceof CallTreeNode)
			{
				CallTreeNode oldNode = (CallTreeNode) oldChild;
				CallTreeNode node = (CallTreeNode) child;
				CallTreeEntry oldCoreNode = oldNode.getCoreNode();
				CallTreeEntry coreNode = node.getCoreNode();
				if(coreNode == null)
				{
					System.out.println("child entry null " + index);
					break;
				}

				if(oldCoreNode == null)
				{
					System.out.println("old entry null " + index);
					break;
				}

				if(coreNode.matches(oldCoreNode))
				{
					return new NodeMatch(child, false);
				}

				// check if there is a filter
				if(filter != null)
				{
					if(oldCoreNode.getId() == coreNode.getId() && filter.accepts(coreNode.getId()))
					{
						return new NodeMatch(child, true);
					}

					if(oldNode.getClassDescriptor() != null && node.getClassDescriptor() != null && NodeIds.isValidClassId(oldNode.getClassDescriptor().getClassId()) && filter.accept(oldNode.getClassDescriptor().getClassId(), oldNode.getSlot()) && node.getClassDescriptor().getClassId() == oldNode.getClassDescriptor().getClassId() && node.getSlot() == oldNode.getSlot())
					{
						return new NodeMatch(child, true);
					}
				}
			}
			else if(child instanceof PayloadGroupNode && oldChild instanceof PayloadGroupNode)
			{
				if(((PayloadGroupNode)oldChild).getGroupKey() == ((PayloadGroupNode)child).getGroupKey())
				{
					return new NodeMatch(child, false);
				}
			}
			else if(child instanceof PayloadNode && oldChild instanceof PayloadNode && ((CallTreePayloadNode)oldChild).getPayload().equals(((CallTreePayloadNode)child).getPayload()))
			{
				return new NodeMatch(child, false);
			}
		}

		// No match: a null node with stop set, which ends buildPath.
		return new NodeMatch(null, true);
	}

	public PayloadBase findNodeInModel(PayloadBase node, MethodTreeModel model)
	{
		// Goes through the controller's path builder, so the node's full path is rebuilt in the
		// given model.
		TreePath path = this.controller.getPathBuilder().buildPath(new TreePath(node.getPath()), model);
		// A path with only the root, meaning nothing below it matched, gives null.
		if(path == null || path.getPathCount() <= 1)
		{
			return null;
		}
		else
		{
			PayloadBase found = (PayloadBase)path.getLastPathComponent();
			return found;
		}
	}

	/**
	 * Result of one matching step: node is null when nothing matched, and stop ends the walk after
	 * the node is added.
	 */
	private static class NodeMatch
	{
		private TreeNode node;
		private boolean stop;

		public NodeMatch(TreeNode node, boolean stop)
		{
			this.node = node;
			this.stop = stop;
		}
	}
}
