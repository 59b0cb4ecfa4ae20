/*
 * Builds reduced call-tree views that keep only the source paths leading to chosen nodes. Each
 * build method first runs a cluster, merge or summary pass whose node mappers record which source
 * nodes ended up in which result nodes. It then filters that result through filterAndCollect and
 * asks the mappers for the matching source nodes. mergeNodes finally rebuilds a fresh tree from
 * the source root down to each chosen node. createFilter stores the path mapper in currentView,
 * which applyViewFilter reads later, so a new filter must be created before its result is
 * filtered.
 */
package com.zendeno.core.tree;

import com.zendeno.agent.util.collections.SampleList;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.tree.ClusterTreeBuilder.TreeResult;
import com.zendeno.core.util.TreeVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

class TreeViewBuilder {
	private final SnapshotView dataSource;
	private final AggregationLevel nodeLookup;
	private final ViewFilter viewFilter;
	private final ProfileFilters payloadFilter;
	/**
	 * Set by each createFilter call when a view filter exists, and read by applyViewFilter.
	 */
	private NodeMapper currentView;

	public TreeViewBuilder(SnapshotView dataSource, ViewFilter viewFilter, ProfileFilters payloadFilter,
			AggregationLevel nodeLookup) {
		this.viewFilter = viewFilter;
		this.payloadFilter = payloadFilter;
		this.dataSource = dataSource;
		this.nodeLookup = nodeLookup;
	}

	/**
	 * With forceRebuild, the path goes into the mapper and the source nodes are taken from it
	 * under a null key. Otherwise the path is walked in the filtered cluster tree and source nodes
	 * are gathered from the nodes beneath it.
	 */
	public CallTreeNode2 buildView(List<ObjectLocation> path, CallTreeNode2 root, long methodId, short lineNumber,
			boolean forceRebuild) {
		ClusterTreeBuilder clusterBuilder = new ClusterTreeBuilder();

		Set<CallTreeNode2> collectNodes = new HashSet<>();

		Collection<CallTreeNode2> nodes;
		if (forceRebuild) {
			NodeMapper viewFilter = createFilter(path);
			clusterBuilder.setNodeMapper(viewFilter);
			TreeResult result = clusterBuilder.buildTree(root, methodId, lineNumber, true, true);
			filterAndCollect(result.getNode(), collectNodes, true, false);

			nodes = viewFilter.childrenOf((CallTreeNode2) null);
		} else {
			NodeMapper viewFilter = createFilter(null);
			clusterBuilder.setNodeMapper(viewFilter);
			TreeResult result = clusterBuilder.buildTree(root, methodId, lineNumber, true, true);
			final CallTreeNode2 filteredTree = filterAndCollect(result.getNode(), collectNodes, false, false);

			nodes = collectPathNodes(filteredTree, path, viewFilter, collectNodes);
		}

		return mergeNodes(root, nodes);
	}

	public CallTreeNode2 buildMergedView(List<ObjectLocation> subPath, CallTreeNode2 root, long methodId,
			boolean forceRebuild, boolean includeTree) {
		TreeMerger clusterBuilder = new TreeMerger().withTree(includeTree).withFlat(!includeTree);

		Set<CallTreeNode2> nodes = new HashSet<>();

		Collection<CallTreeNode2> parentNodes;
		// In tree mode, the merged nodes picked by the filter mapper are translated back to source
		// nodes through the parent-map mapper, skipping those the payload filter collected.
		if (includeTree) {
			NodeMapper parentsMapper = NodeMapper.forParentMap();
			NodeMapper filters = createFilter(forceRebuild ? subPath : null);
			clusterBuilder.withSecondaryMapper(filters).withPrimaryMapper(parentsMapper);

			TreeResult result = clusterBuilder.merge(root, methodId, true, true).getView();
			final CallTreeNode2 filteredTree = filterAndCollect(result.getNode(), nodes, forceRebuild, false);

			parentNodes = new HashSet<>();
			for (CallTreeNode2 node : forceRebuild ? filters.childrenOf((CallTreeNode2) null)
					: collectPathNodes(filteredTree, subPath, filters, nodes)) {
				if (!nodes.contains(node)) {
					parentNodes.addAll(parentsMapper.childrenOf(node));
				}
			}
		} else {
			// Without forceRebuild and with a payload filter, the path is resolved in the filtered
			// merged tree; otherwise the path is given to the mapper directly.
			if (!forceRebuild && payloadFilter != null) {
				NodeMapper viewFilter = createFilter(null);
				clusterBuilder.withPrimaryMapper(viewFilter);

				TreeMerger.MergeResult result = clusterBuilder.merge(root, methodId, true, true);
				final CallTreeNode2 mergedFilteredTree = filterAndCollect(result.getNode(), nodes, false, false);

				parentNodes = collectPathNodes(mergedFilteredTree, subPath, viewFilter, nodes);
			} else {
				NodeMapper viewFilter = createFilter(subPath);
				clusterBuilder.withPrimaryMapper(viewFilter);
				TreeMerger.MergeResult result = clusterBuilder.merge(root, methodId, true, true);
				filterAndCollect(result.getNode(), nodes, forceRebuild, false);

				parentNodes = viewFilter.childrenOf((CallTreeNode2) null);
			}
		}

		return mergeNodes(root, parentNodes);
	}

	public CallTreeNode2 buildSetView(List<ObjectLocation> subPath, CallTreeNode2 root, long methodId,
			boolean hitCounts, boolean separateAsync) {
		TreeSummarizer summarizer = new TreeSummarizer().withIncludeTree(hitCounts).withIncludeFlat(!hitCounts)
				.withCollapseAsync(separateAsync).withSplitAsync(!separateAsync);

		Set<CallTreeNode2> result = new HashSet<>();

		// With separated async calls, root nodes come from the four mappers chained in the order
		// path filter, split, primary, collapse.
		if (separateAsync) {
			Collection<CallTreeNode2> rootNodes;
			Set<CallTreeNode2> filteredRootNodes = new HashSet<>();

			NodeMapper collapseMapper = NodeMapper.forParentMap();
			NodeMapper splitMapper = NodeMapper.forParentMap();

			NodeMapper primaryMapper = NodeMapper.forParentMap();
			NodeMapper secondaryMapper = createFilter(subPath);

			summarizer.withSplitMapper(splitMapper).withCollapseMapper(collapseMapper)
					.withPrimaryMapper(primaryMapper).withSecondaryMapper(secondaryMapper);

			TreeResult newResult = summarizer.summarizeByValue(root, methodId, true).getView();
			filterAndCollect(newResult.getNode(), filteredRootNodes, false, true);

			rootNodes = NodeMapper.chain(secondaryMapper, splitMapper, primaryMapper, collapseMapper)
					.childrenOf((CallTreeNode2) null);
			collectNodes(result, rootNodes, methodId, hitCounts);

		} else {
			Set<CallTreeNode2> filteredNodes = new HashSet<>();
			NodeMapper viewFilter = createFilter(subPath);
			summarizer.withCollapseMapper(viewFilter);
			CallTreeNode2 newResult = summarizer.summarizeByValue(root, methodId, true).getNode();
			filterAndCollect(newResult, filteredNodes, false, true);

			Collection<CallTreeNode2> rootNodes = viewFilter.childrenOf((CallTreeNode2) null);
			collectNodes(result, rootNodes, methodId, hitCounts);
		}

		return mergeNodes(root, result);
	}

	// without hit counts, whole subtrees are collected down to the next invocation of the method
	protected static void collectNodes(Set<CallTreeNode2> result, Collection<CallTreeNode2> rootNodes, long methodId,
			boolean hitCounts) {
		// With hit counts, every root node is taken alone.
		if (hitCounts) {
			result.addAll(rootNodes);
		} else {
			for (final CallTreeNode2 node : rootNodes) {
				node.accept(new TreeVisitor() {
					@Override
					public boolean preVisit(Object o) {
						return collectMatch((CallTreeNode2) o);
					}

					public boolean collectMatch(CallTreeNode2 current) {
						// A node is kept and descended into when it is the starting root or a
						// different method. A nested call of methodId is skipped with its subtree:
						// for root M with path M -> X -> M -> Y, M and X are collected but not the
						// inner M or Y.
						if (current == node || methodId != current.getMethodId()) {
							result.add(current);
							return true;
						} else
							return false;
					}
				});
			}
		}
	}

	/**
	 * The result is a new tree, separate from sourceRoot.
	 */
	private static CallTreeNode2 mergeNodes(CallTreeNode2 sourceRoot, Collection<CallTreeNode2> nodes) {
		MergeCollector c = new MergeCollector(nodes);
		sourceRoot.accept(c);

		CallTreeNode2 treeRoot = c.getMergedRoot();
		return treeRoot;
	}

	private static Set<CallTreeNode2> collectPathNodes(CallTreeNode2 node, List<ObjectLocation> path,
			NodeMapper viewFilter, Set<CallTreeNode2> filteredNodes) {
		Set<CallTreeNode2> nodes = new HashSet<>();

		// The path may start with the node's own key, in which case that element is skipped; the
		// path must not be empty. If any step is missing, an empty set is returned.
		int start = node.getKey().equals(path.get(0)) ? 1 : 0;

		for (int i = start; i < path.size(); i++) {
			node = node.findChildByKey(path.get(i));
			if (node == null) {
				return nodes;
			}
		}

		collectSiblings(nodes, node, viewFilter, filteredNodes);
		return nodes;
	}

	/**
	 * Post-order visit of the whole subtree under node, including node itself, adding the mapped
	 * children of every node the payload filter did not collect.
	 */
	private static void collectSiblings(final Set<CallTreeNode2> nodes, CallTreeNode2 node,
			final NodeMapper viewFilter, final Set<CallTreeNode2> filteredNodes) {
		node.accept(new TreeVisitor() {
			public void collectSibling(CallTreeNode2 current) {
				if (!filteredNodes.contains(current)) {
					nodes.addAll(viewFilter.childrenOf(current));
				}
			}

			@Override
			public void postVisit(Object o) {
				collectSibling((CallTreeNode2) o);
			}
		});
	}

	private CallTreeNode2 filterAndCollect(CallTreeNode2 node, Set<CallTreeNode2> result, boolean filterMap,
			boolean leavesOnly) {
		node = applyViewFilter(node, filterMap, leavesOnly);
		addRelatedNodes(node, result);
		return node;
	}

	private CallTreeNode2 applyViewFilter(CallTreeNode2 node, boolean filterMap, boolean leavesOnly) {
		if (viewFilter == null)
			return node;
		else
			return viewFilter.applyViewFilter(node, currentView, filterMap, leavesOnly);
	}

	/**
	 * Only acts for a non-empty payload filter. The second selection is added as it is, while each
	 * node of the first selection is added with all its descendants.
	 */
	private void addRelatedNodes(CallTreeNode2 node, Set<CallTreeNode2> result) {
		if (payloadFilter != null && !payloadFilter.isEmpty()) {
			CallTreeFilter tvBuilder = new CallTreeFilter(dataSource, nodeLookup, false);
			CallTreeFilter.Selection sel = tvBuilder.filterCollect(node, payloadFilter);
			result.addAll(sel.getSecond());

			for (CallTreeNode2 n : sel.getFirst()) {
				n.accept(new TreeVisitor() {
					@Override
					public boolean preVisit(Object o) {
						return collect((CallTreeNode2) o);
					}

					public boolean collect(CallTreeNode2 descendant) {
						result.add(descendant);
						return true;
					}
				});
			}
		}
	}

	private NodeMapper createFilter(List<ObjectLocation> subPath) {
		// Without a view filter the bare mapper is returned; otherwise it is remembered for
		// applyViewFilter and chained with a fresh parent-map mapper.
		NodeMapper result = subPath == null ? NodeMapper.forParentMap() : NodeMapper.forPath(subPath);
		if (viewFilter == null)
			return result;
		else {
			currentView = result;
			return NodeMapper.chain(currentView, NodeMapper.forParentMap());
		}
	}

	private static class MergeCollector extends TreeVisitor {
		private Set<CallTreeNode2> nodeSet;
		private SampleList<CallTreeNode2> pathStack = new SampleList<>();
		private CallTreeNode2 mergedRoot = new CallTreeNode2(0, (short) 0);

		public MergeCollector(Collection<CallTreeNode2> nodes) {
			// A given Set is reused with its own equality; any other collection is copied into an
			// identity-based set.
			if (nodes instanceof Set)
				nodeSet = (Set<CallTreeNode2>) nodes;
			else {
				nodeSet = Collections.newSetFromMap(new IdentityHashMap<CallTreeNode2, Boolean>());

				nodeSet.addAll(nodes);
			}
		}

		@Override
		public boolean preVisit(Object o) {
			return visit((CallTreeNode2) o);
		}

		public boolean visit(CallTreeNode2 node) {
			pathStack.push(node);

			// For a matched node, the stacked path below the source root is replayed into
			// mergedRoot, reusing children by method id and line number, and its end is marked
			// with value 1. For example, matched B on R -> A -> B yields mergedRoot -> A -> B. A
			// matched source root marks nothing, and descent continues, so matches below a match
			// are added too.
			if (nodeSet.contains(node)) {
				// node matches
				CallTreeNode2 target = mergedRoot;

				// (start at 1 to avoid the root node)
				for (int i = 1; i < pathStack.size(); i++) {
					CallTreeNode2 n2 = pathStack.get(i);
					if (n2 != null) {
						target = target.getOrAddChild(new ObjectLocation(n2.getMethodId(), n2.getLineNumber()),
								CallTreeNode2.FACTORY);
					}
				}

				if (target != mergedRoot) {
					target.setValue(1);
				}
			}

			return true;
		}

		public void leave(CallTreeNode2 node) {
			pathStack.pop();
		}

		@Override
		public void postVisit(Object o) {
			leave((CallTreeNode2) o);
		}

		public CallTreeNode2 getMergedRoot() {
			return mergedRoot;
		}
	}
}
