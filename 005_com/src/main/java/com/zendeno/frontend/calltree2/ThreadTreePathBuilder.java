/*
 * Maps a tree path from one model onto the nodes of another. Starting at the target model's root,
 * it walks the old path one level at a time and, under the last matched node, looks for a child
 * standing for the same element. Call tree nodes compare by their CallTreeNode2 entries, with a
 * fallback to the context's tracking set. Group nodes compare by node index and cost items by
 * payload. The walk stops at the first level without a match, or right after a tracked match, and
 * returns the nodes matched so far.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.TreeUtils;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.calltree.legend.CostItem;

import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ThreadTreePathBuilder implements TreeUtils.PathBuilder  {
	private CallTreeContext owner;

	public ThreadTreePathBuilder(CallTreeContext owner) {
		this.owner = owner;
	}

	/**
	 * The result can be shorter than the given path, since it ends wherever matching stops.
	 */
	public TreePath buildPath(TreePath path, TreeModel tree) {
		Object[] pathNodes = path.getPath();
		List<Object> nodes = new LinkedList();
		int length = pathNodes.length;
		ThreadTreePathBuilder.NodeMatch match = null;
		TreeNode lastMatch = null;

		for(int i = 0; i < length; ++i) {
			if(i == 0) {
				// Index 0 maps straight to the target root, so the old path's root is never
				// compared.
				match = new ThreadTreePathBuilder.NodeMatch((CallTreeNode)tree.getRoot(), false);
			} else {
				// The tracking set is read from the context on every level, so the context's
				// tracking action must not be null.
				match = this.findMatchingChild((TreeNode)pathNodes[i], lastMatch, i, this.owner.getTrackingAction().getTrackingSet());
			}

			lastMatch = match.node;

			// No child matched, so the path ends at the previous level.
			if(lastMatch == null) {
				break;
			}

			nodes.add(lastMatch);

			// A done match is kept but ends the walk: for a four-node path matched through
			// tracking at index 2, the result has three nodes.
			if(match.done) {
				break;
			}
		}

		return new TreePath(nodes.toArray());
	}

	/**
	 * Scans the parent's children in order and returns the first that matches thisNodeTree,
	 * skipping children of a different runtime class. If none matches, the result carries a null
	 * node.
	 */
	private ThreadTreePathBuilder.NodeMatch findMatchingChild(TreeNode thisNodeTree, TreeNode parentTree, int index, TrackingSet trackingSet) {
		CallTreeNode2 node2;
		int childCount = parentTree.getChildCount();

		for(int i = 0; i < childCount; ++i) {
			TreeNode childTree = parentTree.getChildAt(i);

			if(childTree.getClass() != thisNodeTree.getClass()) {
				continue;
			}

			if(childTree instanceof CallTreeNode && thisNodeTree instanceof CallTreeNode) {
				CallTreeNode thisNodePayload = (CallTreeNode)thisNodeTree;
				CallTreeNode childTreePayload = (CallTreeNode)childTree;
				node2 = thisNodePayload.getTree();
				CallTreeNode2 childTreeEntry = childTreePayload.getTree();

				// A missing entry on either side stops the scan of this parent, so later children
				// are not tried and the level reports no match.
				if(childTreeEntry == null) {
					System.out.println("child entry null " + i);
					break;
				} else if(node2 == null) {
					System.out.println("old entry null " + i);
					break;
				} else if(childTreeEntry.matchesNode(node2)) {
					return new ThreadTreePathBuilder.NodeMatch(childTree, false);
				} else if(trackingSet != null) {
					// a tracked node ends the path at the matching child
					if(node2.getId() == childTreeEntry.getId() && trackingSet.containsLongKey(childTreeEntry.getId())) {
						return new ThreadTreePathBuilder.NodeMatch(childTree, true);
					}

					// For trackable kinds whose kind and indent are in the tracking set, a child
					// with the same kind and indent counts as a match; both sides must carry node
					// data.
					if(thisNodePayload.getNodeData() != null && childTreePayload.getNodeData() != null && NodeKind.isTrackable(thisNodePayload.getNodeData().getKind())) {
						if(trackingSet.containsEntry(thisNodePayload.getNodeData().getKind(), thisNodePayload.getIndent())) {
							if(childTreePayload.getNodeData().getKind() == thisNodePayload.getNodeData().getKind() && childTreePayload.getIndent() == thisNodePayload.getIndent()) {
								return new ThreadTreePathBuilder.NodeMatch(childTree, true);
							}

							continue;
						}

						continue;
					}

					continue;
				}

				continue;
			}

			if(childTree instanceof com.zendeno.frontend.view.calltree.group.CallTreeNode && thisNodeTree instanceof com.zendeno.frontend.view.calltree.group.CallTreeNode) {
				com.zendeno.frontend.view.calltree.group.CallTreeNode thisNodePayload2 = (com.zendeno.frontend.view.calltree.group.CallTreeNode)thisNodeTree;
				com.zendeno.frontend.view.calltree.group.CallTreeNode childprofilerNode = (com.zendeno.frontend.view.calltree.group.CallTreeNode)childTree;

				// Group nodes match on node index alone.
				if(thisNodePayload2.getNodeIndex() == childprofilerNode.getNodeIndex()) {
					return new ThreadTreePathBuilder.NodeMatch(childTree, false);
				}

				continue;
			}

			if(childTree instanceof CostItem && thisNodeTree instanceof CostItem) {
				// Any CostItem reaching this point must also be a PayloadTreeNode, and its payload
				// must not be null for equals to be called.
				PayloadTreeNode payloadNode = (PayloadTreeNode)thisNodeTree;
				PayloadTreeNode treeNode = (PayloadTreeNode)childTree;

				if(payloadNode.getPayload().equals(treeNode.getPayload())) {
					return new ThreadTreePathBuilder.NodeMatch(childTree, false);
				}
			} else {
				continue;
			}
		}

		// Done is set, though the null node already ends the walk in buildPath.
		return new ThreadTreePathBuilder.NodeMatch((TreeNode)null, true);
	}

	/**
	 * One level's result: the matched child, or null, and whether the walk stops after it.
	 */
	private static class NodeMatch {
		private TreeNode node;
		private boolean done;

		public NodeMatch(TreeNode node, boolean done) {
			this.node = node;
			this.done = done;
		}
	}
}
