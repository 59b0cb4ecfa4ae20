/*
 * Merges every topmost call of a method found below the root into one tree under a fresh root,
 * matching children by TreeUtils.sameParent and combining their data. Each source node is recorded
 * in the inherited node mapper against the merged node it went into. When includeTree is set, the
 * merged tree is also clustered by the inherited cluster builder.
 */
package com.zendeno.core.tree;

import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClusterNode;
import com.zendeno.core.tree.ClusterTreeBuilder.TreeResult;
import com.zendeno.core.util.TreeVisitor;

import java.util.ArrayList;
import java.util.List;

public class TreeMerger extends MergeBase<TreeMerger> {
	public TreeMerger() {
	}

	public MergeResult merge(CallTreeNode2 source, long methodId, boolean hitCounts, boolean separateAsync) {
		CallTreeNode2 originalSource = source;
		source = TreeUtils.separateAsync(source, separateAsync);

		List<CallTreeNode2> sourceNodes = collectNodes(source, methodId);

		CallTreeNode2 mergedNode = source.createNode(0, (short) 0);

		for (CallTreeNode2 snc : sourceNodes) {
			mergeChild(mergedNode, true, snc);
		}

		// If async separation produced a new tree, sourceCount is recounted in the original tree,
		// while the result's node count stays the count in the separated tree.
		int sourceCount = sourceNodes.size();
		if (originalSource != source)
			sourceCount = collectNodes(originalSource, methodId).size();

		TreeResult view = null;
		if (includeTree) {
			view = clusterBuilder.buildMergedTree(mergedNode, !separateAsync && hitCounts, !separateAsync, true);
		}
		return new MergeResult(mergedNode, sourceNodes.size(), sourceCount, view);
	}

	// collects the topmost nodes of the method below the root, without descending into them
	private static List<CallTreeNode2> collectNodes(CallTreeNode2 root, final long methodId) {
		final List<CallTreeNode2> result = new ArrayList<CallTreeNode2>();

		root.accept(new TreeVisitor() {
			@Override
			public boolean preVisit(Object o) {
				return collectMatch((CallTreeNode2) o);
			}

			public boolean collectMatch(CallTreeNode2 node) {
				// The root is never collected even when it matches, and calls nested inside a
				// match are merged as its ordinary descendants.
				if (node != root && node.getMethodId() == methodId) {
					result.add(node);
					return false;
				} else
					return true;
			}
		});

		return result;
	}

	/**
	 * Only the top-level occurrence merges with nodeMerge set, so a newly created node for it gets
	 * line number 0; descendants keep their line numbers.
	 */
	private void mergeChild(CallTreeNode2 targetParent, boolean nodeMerge, CallTreeNode2 source) {
		CallTreeNode2 mergedNode = findOrAddChild(targetParent, source, nodeMerge);
		for (Tree element : source) {
			CallTreeNode2 child = (CallTreeNode2) element;
			mergeChild(mergedNode, false, child);
		}
	}

	private CallTreeNode2 findOrAddChild(CallTreeNode2 targetParent, CallTreeNode2 source, boolean nodeMerge) {
		for (Tree element : targetParent) {
			CallTreeNode2 target = (CallTreeNode2) element;
			if (TreeUtils.sameParent(source, target, nodeMerge)) {
				target.merge(source);
				nodeMapper.recordChild(source, target);
				return target;
			}
		}

		CallTreeNode2 target = newChild(source, nodeMerge);
		targetParent.appendChild(target);
		nodeMapper.recordChild(source, target);
		return target;
	}

	private static CallTreeNode2 newChild(CallTreeNode2 source, boolean nodeMerge) {
		CallTreeNode2 result = source.createNode(source.getMethodId(), nodeMerge ? 0 : source.getLineNumber());
		result.merge(source);
		return result;
	}

	public static class MergeResult extends ViewedNode {
		private int nodeCount;
		private int sourceNodeCount;

		public MergeResult(CallTreeNode2 node, int nodeCount, int sourceNodeCount,
				ClusterTreeBuilder.TreeResult view) {
			super(node, view);
			this.nodeCount = nodeCount;
			this.sourceNodeCount = sourceNodeCount;
		}

		public int getNodeCount() {
			return nodeCount;
		}

		/**
		 * With more than one source occurrence the result is never trivial. With one or none, it
		 * is trivial unless the view root has exactly one child with nonzero hits; a single child
		 * with 5 hits gives false.
		 */
		public boolean isTrivial() {
			if (sourceNodeCount <= 1) {
				TreeResult view = getView();
				return view == null || view.getNode() == null || view.getNode().getChildCount() != 1
						|| ((ClusterNode) view.getNode().children().next()).getHits() == 0;
			} else
				return false;
		}
	}
}
