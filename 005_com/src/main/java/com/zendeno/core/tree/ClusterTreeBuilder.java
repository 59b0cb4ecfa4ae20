/*
 * Folds recursive calls of a call tree back into the ancestor node of the same method, producing a
 * cluster tree. buildTree prepares the source tree and delegates to buildMergedTree.
 * buildMergedTree walks the source depth-first through mergeNodeRecursive, while a method-id map
 * holds the merged nodes of the current path. Each source node is recorded in the inherited node
 * mapper against the merged node it lands in, and the result carries the number of folded calls.
 */
package com.zendeno.core.tree;

import com.zendeno.agent.util.IntRef;
import com.zendeno.agent.util.collections.primitive.LongHashMap;
import com.zendeno.agent.util.collections.primitive.LongMap;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClusterNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class ClusterTreeBuilder extends ClusterBase<ClusterTreeBuilder> {
	public ClusterTreeBuilder() {
	}

	/**
	 * Hit counts reach the merge only when async calls are not separated, and the merge's own
	 * separateAsync flag is the caller's value negated.
	 */
	public TreeResult buildTree(CallTreeNode2 root, long methodId, short lineNumber, boolean hitCounts,
			boolean separateAsync) {
		CallTreeNode2 originalTree = TreeUtils.separateAsync(root, separateAsync);
		resetMatchingNode(originalTree, methodId, TreeUtils.normalizeLine(lineNumber));

		return buildMergedTree(originalTree, !separateAsync && hitCounts, !separateAsync, true);
	}

	TreeResult buildMergedTree(CallTreeNode2 originalTree, boolean hitCounts, boolean separateAsync,
			boolean coverAsync) {
		// The root is created like an async node, with line number 0 and no source bound;
		// nodeCount counts folds, not created nodes.
		ClusterNode treeRoot = createTreeNode(originalTree, true);

		LongMap<ClusterNode> parentMap = new LongHashMap<ClusterNode>();

		Set<ClusterNode> insertedAsync = Collections.newSetFromMap(new IdentityHashMap<ClusterNode, Boolean>());

		IntRef nodeCount = new IntRef();
		mergeNodeRecursive(treeRoot, originalTree, parentMap, insertedAsync, nodeCount, hitCounts, separateAsync,
				coverAsync);
		return new TreeResult(treeRoot, nodeCount.value);
	}

	/**
	 * With a nonzero method id, the tree's own method id is cleared to 0 when selectChild reports
	 * a match; an id of 0 skips this.
	 */
	static void resetMatchingNode(CallTreeNode2 tree, long matchingMethodId, short matchingLineNumber) {
		if (matchingMethodId != 0)
			if (tree.selectChild(matchingMethodId, matchingLineNumber)) {
				tree.setMethodId(0);
			}
	}

	/**
	 * Each call adds mergedParent to parentMap and removes it on return, so the map only ever
	 * holds the current path.
	 */
	private void mergeNodeRecursive(ClusterNode mergedParent, CallTreeNode2 source, LongMap<ClusterNode> parentMap,
			Set<ClusterNode> insertedAsync, IntRef nodeCount, boolean hitCounts, boolean separateAsync,
			boolean coverAsync) {
		nodeMapper.recordChild(source, mergedParent);

		parentMap.put(mergedParent.getMethodId(), mergedParent);
		for (Tree child : source) {
			CallTreeNode2 treeNode = (CallTreeNode2) child;
			ClusterNode mergedNode = parentMap.get(treeNode.getMethodId());
			if (mergedNode == null)
				mergeNodeRecursive(findOrAddTreeChild(mergedParent, treeNode, false), treeNode, parentMap,
						insertedAsync, nodeCount, hitCounts, separateAsync, coverAsync);
			else {
				// the method already appears on the current path: fold this call back into that ancestor
				nodeCount.value++;

				// Example: for source A -> B -> A, at the inner A mergedParent is merged B and
				// mergedNode is merged A. B loses the inner call's value or count as the flags
				// allow and leaves a copied map, the walk stops at A, and the inner A's children
				// merge under A. Reaching the root first throws.
				ClusterNode recursiveParent = mergedParent;
				LongMap<ClusterNode> modifiedParentMap = new LongHashMap<ClusterNode>(parentMap);

				while (recursiveParent != mergedNode) {
					if (separateAsync)
						recursiveParent.subtractValue(treeNode.getValue());
					if (hitCounts)
						recursiveParent.subtractCount(treeNode.getHitCount());
					modifiedParentMap.remove(recursiveParent.getMethodId());
					recursiveParent = recursiveParent.parentNode();
					if (recursiveParent == null)
						throw new RuntimeException("no parent");
				}

				mergedNode.resetTotals();
				if (!hitCounts)
					mergedNode.setCount(treeNode.getHitCount());
				if (!separateAsync)
					mergedNode.setTotalValue(treeNode.getValue());

				mergedNode.bindNode(treeNode);

				// The async placeholder is a line-0 child of mergedParent. With hit counts or
				// separated values on, only the fold that first inserted it on this path adds to
				// it, so nested folds do not double count.
				boolean insertedAsyncHere = false;
				ClusterNode tempAsyncNode = null;
				if (coverAsync) {
					tempAsyncNode = findOrAddTreeChild(mergedParent, treeNode, true);
					insertedAsyncHere = insertedAsync.add(tempAsyncNode);
					if (!hitCounts || insertedAsyncHere)
						tempAsyncNode.addCount(treeNode.getHitCount());
					if (!separateAsync || insertedAsyncHere)
						tempAsyncNode.addValue(treeNode.getValue());
				}
				mergeNodeRecursive(mergedNode, treeNode, modifiedParentMap, insertedAsync, nodeCount, hitCounts,
						separateAsync, coverAsync);
				if (insertedAsyncHere)
					insertedAsync.remove(tempAsyncNode);
			}
		}
		parentMap.remove(mergedParent.getMethodId());
	}

	/**
	 * Returns the first child that sameParent matches, re-pointing its source unless async, or
	 * else appends a new one.
	 */
	private static ClusterNode findOrAddTreeChild(ClusterNode targetParent, CallTreeNode2 source, boolean asyncCheck) {
		for (Tree c : targetParent) {
			ClusterNode n = (ClusterNode) c;
			if (TreeUtils.sameParent(source, n, asyncCheck)) {
				if (!asyncCheck)
					n.setSource(source);
				return n;
			}
		}

		ClusterNode newChild = createTreeNode(source, asyncCheck);
		targetParent.appendChild(newChild);
		return newChild;
	}

	private static ClusterNode createTreeNode(CallTreeNode2 source, boolean asyncCheck) {
		ClusterNode result = new ClusterNode(source.getMethodId(), asyncCheck ? 0 : source.getLineNumber());
		if (!asyncCheck)
			result.setSource(source);
		return result;
	}

	public static class TreeResult extends NodeHolder {
		private int nodeCount;

		public TreeResult(CallTreeNode2 node, int nodeCount) {
			super(node);

			this.nodeCount = nodeCount;
		}

		public int getNodeCount() {
			return nodeCount;
		}
	}
}
