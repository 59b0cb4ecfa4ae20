/*
 * Builds small call trees that hold only the paths to chosen nodes of a source tree. Each public
 * method first runs a tree builder (MergedTreeBuilder, TreeBuilder or CallTreeTransformer) over
 * the root with CallTreeMapper instances attached. It then applies the optional view filter,
 * collects view-expansion nodes, and picks a set of nodes through the mappers or by walking a key
 * path. collapseToNode then walks the original root with a PathCollector and rebuilds each
 * selected node's path under a fresh dummy root. createFilter must run before applyView in each
 * build, because it sets the currentFilter field that the view filter reads.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.collections.PathBuffer;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.PathFilterMode;
import com.zendeno.core.comm.response.MethodMappingProvider;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.util.NoOpVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Builds reduced call trees that only keep the paths to the selected nodes.
 */
class FilteredTreeBuilder
{
    /**
     * Passed, together with payloads, to the SubtreeExpander in addViewNodes; no other method
     * reads it.
     */
    private final MethodMappingProvider store;
    private final AggregationLevel payloads;
    /**
     * Optional; when null, applyViewFilter returns trees as they are and createFilter returns the
     * plain path mapper.
     */
    private final ViewFilter viewFilter;
    /**
     * Optional view expansion mode. When null or disabled, addViewNodes adds nothing.
     * buildMergedTree also checks it to choose between walking the key path and putting the path
     * into the mapper.
     */
    private final PathFilterMode viewFilterFactory;
    /**
     * Unchained mapper from the latest createFilter call, read by applyViewFilter. It is only set
     * when viewFilter is non-null, so createFilter has to run before applyView in each build.
     */
    private CallTreeMapper currentFilter;

    public FilteredTreeBuilder(MethodMappingProvider store, ViewFilter viewFilter, PathFilterMode viewFilterFactory, AggregationLevel payloads) {
        this.viewFilter = viewFilter;
        this.viewFilterFactory = viewFilterFactory;
        this.store = store;
        this.payloads = payloads;
    }

    /**
     * With beforeMerge, the key path goes into the mapper used during the merge, so that mapper
     * yields the selection. Otherwise the merge runs with an empty mapper, and the selection comes
     * from walking keys through the view-filtered merged tree and mapping the nodes below its end,
     * leaving out view nodes.
     */
    public CallTreeNode2 buildFilteredTree(List<FrameLocation> keys, CallTreeNode2 root, long methodId, short fix, boolean beforeMerge) {
        MergedTreeBuilder builder = new MergedTreeBuilder();
        Set<CallTreeNode2> viewNodes = new HashSet<CallTreeNode2>();
        Collection<CallTreeNode2> filtered;
        if (beforeMerge) {
            CallTreeMapper mapper = createFilter(keys);
            builder.setTreeFilter(mapper);
            CallTreeNode2 merged = builder.mergeTree(root, methodId, fix, true, true).getRoot();
            applyView(merged, viewNodes, true, false);
            // The selection is what the path mapper returns for map(null) after the merge has
            // passed through it.
            filtered = mapper.map(null);
        } else {
            CallTreeMapper mapper = createFilter(null);
            builder.setTreeFilter(mapper);
            CallTreeNode2 merged = builder.mergeTree(root, methodId, fix, true, true).getRoot();
            // Here the view-filtered tree replaces the merged one, because collectByPath walks the
            // keys through it.
            merged = applyView(merged, viewNodes, false, false);
            filtered = collectByPath(merged, keys, mapper, viewNodes);
        }
        // Paths are rebuilt from the unmerged input root, so only selected nodes reached while
        // walking that tree contribute.
        return collapseToNode(root, filtered);
    }

    /**
     * Works like buildFilteredTree but through TreeBuilder, which gathers every call of methodId
     * into one view. merge turns the aggregate merge on and collapsing off, and filtered decides
     * whether the key path is fed to the source mapper or walked afterwards.
     */
    public CallTreeNode2 buildMergedTree(List<FrameLocation> keys, CallTreeNode2 root, long methodId, boolean filtered, boolean merge) {
        TreeBuilder builder = new TreeBuilder().setMergeEnabled(merge).setCollapseEnabled(!merge);
        Set<CallTreeNode2> viewNodes = new HashSet<CallTreeNode2>();
        Collection<CallTreeNode2> mergedSources;
        if (merge) {
            // With merging on, two mappers are used: sourceMapper goes to the internal merger via
            // setFilter and resultMapper to the builder itself. Each selected node is later passed
            // through resultMapper.map.
            CallTreeMapper resultMapper = CallTreeMapper.create();
            CallTreeMapper sourceMapper = createFilter(filtered ? keys : null);
            builder.setFilter(sourceMapper).setTreeFilter(resultMapper);
            // getResult() is non-null here, because setMergeEnabled(true) makes buildView run
            // buildAggregate and store its MergeResult.
            CallTreeNode2 merged = builder.buildView(root, methodId, true, true).getResult().getRoot();
            merged = applyView(merged, viewNodes, filtered, false);
            mergedSources = new HashSet<CallTreeNode2>();
            // Each selected node outside viewNodes is translated through resultMapper, and all
            // nodes it yields are gathered; the HashSet drops duplicates.
            for (CallTreeNode2 node : filtered ? sourceMapper.map(null) : collectByPath(merged, keys, sourceMapper, viewNodes))
                if (!viewNodes.contains(node))
                    mergedSources.addAll(resultMapper.map(node));
        } else if (!filtered && viewFilterFactory != null) {
            // Without a path filter but with a view mode, the selection is found by walking keys
            // through the view-filtered tree, so view nodes can be excluded.
            CallTreeMapper sourceMapper = createFilter(null);
            builder.setTreeFilter(sourceMapper);
            CallTreeNode2 merged = builder.buildView(root, methodId, true, true).getRoot();
            merged = applyView(merged, viewNodes, false, false);
            mergedSources = collectByPath(merged, keys, sourceMapper, viewNodes);
        } else {
            // In the remaining cases (filtered, or no view mode) the key path goes straight into
            // the mapper.
            CallTreeMapper sourceMapper = createFilter(keys);
            builder.setTreeFilter(sourceMapper);
            CallTreeNode2 merged = builder.buildView(root, methodId, true, true).getRoot();
            applyView(merged, viewNodes, filtered, false);
            mergedSources = sourceMapper.map(null);
        }
        return collapseToNode(root, mergedSources);
    }

    /**
     * Runs CallTreeTransformer over the root and selects nodes through mappers built from the key
     * path; flatten decides how selected nodes are added (see addNodesToSet). With merge, four
     * mappers are chained with CallTreeMapper.merge and their combined map(null) forms the
     * selection.
     */
    public CallTreeNode2 buildPayloadTree(List<FrameLocation> keys, CallTreeNode2 root, long methodId, boolean flatten, boolean merge) {
        CallTreeTransformer transformer = new CallTreeTransformer().setFlatten(flatten).setRetain(!flatten).setMergeEnabled(merge)
                .setCollapseEnabled(!merge);
        Set<CallTreeNode2> viewNodes = new HashSet<CallTreeNode2>();
        Set<CallTreeNode2> filteredResult = new HashSet<CallTreeNode2>();
        if (merge) {
            CallTreeMapper filter = CallTreeMapper.create();
            CallTreeMapper merger = CallTreeMapper.create();
            CallTreeMapper sourceFilter = CallTreeMapper.create();
            CallTreeMapper originalFilter = createFilter(keys);
            transformer.setFilter(sourceFilter).setTreeFilter(filter).setOutput(merger).setSources(originalFilter);
            CallTreeNode2 transformed = transformer.transform(root, methodId, true).getResult().getRoot();
            applyView(transformed, viewNodes, false, true);
            Collection<CallTreeNode2> filteredNodes = CallTreeMapper.merge(originalFilter, sourceFilter, merger, filter).map(null);
            addNodesToSet(filteredResult, filteredNodes, methodId, flatten);
        } else {
            CallTreeMapper originalFilter = createFilter(keys);
            transformer.setTreeFilter(originalFilter);
            CallTreeNode2 transformed = transformer.transform(root, methodId, true).getRoot();
            applyView(transformed, viewNodes, false, true);
            addNodesToSet(filteredResult, originalFilter.map(null), methodId, flatten);
        }
        return collapseToNode(root, filteredResult);
    }

    /**
     * With flatten, the nodes are added as they are. Otherwise each node's subtree is walked in
     * pre-order: the node itself and every reached descendant whose method is not methodId are
     * added. A descendant with methodId is skipped and its pre-visit returns false, so its branch
     * is not taken. Example with methodId 7: X(7) → Y(3) → Z(7) → W(4) adds only X and Y.
     */
    protected static void addNodesToSet(final Set<CallTreeNode2> target, Collection<CallTreeNode2> filteredNodes, final long methodId,
            boolean flatten) {
        if (flatten)
            target.addAll(filteredNodes);
        else
            for (final CallTreeNode2 node : filteredNodes)
                node.traverse(new NoOpVisitor() {
                    public boolean visitNode(CallTreeNode2 child) {
                        // child == node keeps the start node even when its own method is methodId.
                        if (child == node || methodId != child.getMethodId()) {
                            target.add(child);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean preVisit(Object o) {
                        return visitNode((CallTreeNode2) o);
                    }
                });
    }

    /**
     * Creates a new dummy root that contains the paths to all nodes of {@code filteredSet}.
     */
    private static CallTreeNode2 collapseToNode(CallTreeNode2 root, Collection<CallTreeNode2> filteredSet) {
        // PathCollector uses filteredSet directly when it is a Set, so that set's own equality
        // decides membership.
        PathCollector collector = new PathCollector(filteredSet);
        root.traverse(collector);
        return collector.getResult();
    }


    /**
     * Follows path from node one key at a time with getChild. The first key is skipped when it
     * equals node's own key, so the path may include the start node or not. Example: from node A,
     * both [A, B, C] and [B, C] reach A/B/C. path must be non-empty, since path.get(0) is read
     * first, and a missing step gives an empty result.
     */
    private static Set<CallTreeNode2> collectByPath(CallTreeNode2 node, List<FrameLocation> path, CallTreeMapper root, Set<CallTreeNode2> excluded) {
        Set<CallTreeNode2> nodes = new HashSet<CallTreeNode2>();
        int offset = node.getKey().equals(path.get(0)) ? 1 : 0;
        for (int i = offset; i < path.size(); i++) {
            node = node.getChild(path.get(i));
            if (node == null)
                return nodes;
        }
        // The end node and everything below it are mapped and collected.
        collectChildren(nodes, node, root, excluded);
        return nodes;
    }

    /**
     * Post-order walk over node's subtree that adds, for each node not in excluded, everything the
     * mapper returns for it; results from different nodes combine in the one set.
     */
    private static void collectChildren(final Set<CallTreeNode2> result, CallTreeNode2 node, final CallTreeMapper root, final Set<CallTreeNode2> excluded) {
        node.traverse(new NoOpVisitor() {
            public void collectNode(CallTreeNode2 node) {
                if (excluded.contains(node))
                    return;
                result.addAll(root.map(node));
            }

            @Override
            public void postVisit(Object o) {
                collectNode((CallTreeNode2) o);
            }
        });
    }

    /**
     * Applies the configured view filter and adds the nodes of the expanded view to {@code original}.
     */
    private CallTreeNode2 applyView(CallTreeNode2 root, Set<CallTreeNode2> original, boolean inclusive, boolean flatten) {
        // The view filter runs first, so the expander sees the filtered tree.
        root = applyViewFilter(root, inclusive, flatten);
        addViewNodes(root, original);
        return root;
    }

    /**
     * Applies the configured view filter to the call tree.
     */
    private CallTreeNode2 applyViewFilter(CallTreeNode2 root, boolean inclusive, boolean flatten) {
        if (viewFilter == null)
            return root;
        return viewFilter.applyViewFilter(root, currentFilter, inclusive, flatten);
    }

    /**
     * Fills set with the nodes SubtreeExpander reports, plus every node in the subtrees of the
     * roots it reports; callers use this set to keep view nodes out of the selection.
     */
    private void addViewNodes(CallTreeNode2 root, final Set<CallTreeNode2> set) {
        if (viewFilterFactory == null || viewFilterFactory.isDisabled())
            return;
        SubtreeExpander expander = new SubtreeExpander(store, payloads, false);
        SubtreeExpander.Result expanderResult = expander.expand(root, viewFilterFactory);
        set.addAll(expanderResult.getNodes());
        for (CallTreeNode2 node : expanderResult.getRoots()) {
            node.traverse(new NoOpVisitor() {
                public boolean visitNode(CallTreeNode2 child) {
                    set.add(child);
                    return true;
                }

                @Override
                public boolean preVisit(Object o) {
                    return visitNode((CallTreeNode2) o);
                }
            });
        }
    }

    /**
     * Creates a mapper for the given path, chained with an empty mapper if a view filter is configured.
     */
    private CallTreeMapper createFilter(List<FrameLocation> correctedPath) {
        // A null path yields an empty mapper, otherwise a mapper built from the path. When a view
        // filter exists, the plain mapper is kept in currentFilter for that filter, and the caller
        // gets it chained with a fresh empty mapper instead.
        CallTreeMapper filter = correctedPath == null ? CallTreeMapper.create() : CallTreeMapper.create(correctedPath);
        if (viewFilter == null)
            return filter;
        currentFilter = filter;
        return CallTreeMapper.merge(currentFilter, CallTreeMapper.create());
    }

    /** 
     * Walks the call tree and rebuilds the paths to all selected nodes in a dummy call tree.
     */
    private static class PathCollector extends NoOpVisitor
    {
        /**
         * Set of selected nodes; when built from a non-Set collection, membership is by identity.
         */
        private Set<CallTreeNode2> visited;
        /**
         * Root-to-current-node path of the walk; index 0 is the traversal root.
         */
        private PathBuffer<CallTreeNode2> pathIndex = new PathBuffer<CallTreeNode2>();
        private CallTreeNode2 currentNode = new CallTreeNode2(0, (short)0);

        public PathCollector(Collection<CallTreeNode2> filtered) {
            if (filtered instanceof Set)
                visited = (Set<CallTreeNode2>)filtered;
            else {
                visited = Collections.newSetFromMap(new IdentityHashMap<CallTreeNode2, Boolean>());
                visited.addAll(filtered);
            }
        }

        /**
         * On reaching a selected node, replays the current path from index 1 under the dummy root
         * with findOrAddChild, so shared prefixes reuse nodes, and adds 1 to the last node.
         * Example: root → A → B with B selected gives dummy → A → B with value 1; another selected
         * node with the same keys raises it to 2. Selecting the traversal root adds nothing, since
         * no child is made. Returns true so the walk goes on into children.
         */
        public boolean pushNode(CallTreeNode2 child) {
            pathIndex.push(child);
            if (visited.contains(child)) {
                CallTreeNode2 node = currentNode;
                for (int i = 1; i < pathIndex.size(); i++) {
                    child = pathIndex.get(i);
                    // Null path entries are skipped rather than turned into nodes.
                    if (child == null)
                        continue;
                    // Keys use only method id and line number, so different nodes with equal keys
                    // along equal paths fold into one rebuilt node.
                    FrameLocation key = new FrameLocation(child.getMethodId(), child.getLineNumber());
                    node = node.findOrAddChild(key, CallTreeNode2.DEFAULT_SOURCE);
                }
                if (node != currentNode)
                    node.addValue(1);
            }
            return true;
        }

        /**
         * Paired with pushNode so that the path buffer always matches the walk depth.
         */
        public void popNode(CallTreeNode2 child) {
            pathIndex.pop();
        }

        public CallTreeNode2 getResult() {
            return currentNode;
        }

        @Override
        public void postVisit(Object o) {
            popNode((CallTreeNode2) o);
        }

        @Override
        public boolean preVisit(Object o) {
            return pushNode((CallTreeNode2) o);
        }
    }
}
