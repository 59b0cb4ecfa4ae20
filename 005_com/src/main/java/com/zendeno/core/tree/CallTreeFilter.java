/*
 * Builds a filtered copy of a call tree. Nodes matched by excluded ids or ignored thread states
 * are dropped, and their sample counts and values are subtracted from the copied ancestors. Start
 * paths are then cut out, and end paths are reduced to their children's share, again subtracting
 * from the ancestors. Subtraction stops at async execution nodes unless async handling is ignored.
 * Execution-site nodes whose totals changed are collected in pendingNodes and afterwards get their
 * suspended time reset from their suspended-time child. In collect mode the same walk records the
 * dropped and path-matched source nodes in a Selection, and the copy is neither path-edited nor
 * pruned.
 */
package com.zendeno.core.tree;

import com.zendeno.agent.util.collections.SampleList;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.SecondaryValueNode;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.execution.CallTreeBase;
import com.zendeno.core.execution.ExecutionSiteNode;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collections.primitive.LongHashSet;
import com.zendeno.core.util.collections.primitive.LongSeries;
import com.zendeno.core.util.collections.primitive.ResultSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class CallTreeFilter extends CallTreeBase<CallTreeFilter>
{
    private final AggregationLevel mode;
    private final boolean ignoreAsync;
    /**
     * Id shared by all synthetic nodes; hasKind tells them apart by the type code stored in their
     * line number.
     */
    private long rootId = getSyntheticDescriptor().getId();
    /**
     * Identity set of execution-site nodes whose suspended time must be recomputed once all
     * subtractions are done; it exists only while filterTree runs and is null otherwise.
     */
    private Set<ExecutionSiteNode> pendingNodes;
    /**
     * Optional; told of each source node and the copy created for it, including the root.
     */
    private NodeMapper listener;

    /**
     * lineNumberMode selects the aggregation level used to turn filter entries into node ids. With
     * ignoreAsync true, async execution nodes are treated like ordinary nodes, so subtractions
     * pass through them.
     */
    public CallTreeFilter(SnapshotView snapshotView, AggregationLevel lineNumberMode, boolean ignoreAsync)
    {
        super(snapshotView, node -> false);
        this.mode = lineNumberMode;
        this.ignoreAsync = ignoreAsync;
    }

    /**
     * Filters a call tree and may update sample and time values but returns a new call tree root node
     *
     * @param rootNode          source root node
     * @param profileFilters    filters to apply
     * @param adjustSamples     true if samples should be adjusted
     * @param adjustTime        true if time should be adjusted
     *
     * @return new call tree root node
     */
    public CallTreeNode2 filter(CallTreeNode2 rootNode, ProfileFilters profileFilters, boolean adjustSamples, boolean adjustTime)
    {
        // Without a Selection, start and end paths edit the copy and empty nodes are pruned.
        return filterTree(rootNode, profileFilters, adjustSamples, adjustTime, null);
    }

    /**
     * Filters a call tree and collects the nodes that are removed or matched by the filters
     *
     * @param rootNode  source root node
     * @param filters   filters and values
     *
     * @return the removed and matched nodes
     */
    public Selection filterCollect(CallTreeNode2 rootNode, ProfileFilters filters)
    {
        Selection selection = new Selection();
        // Both adjustment flags are forced on so dropped nodes feed the accumulators; the copy
        // built along the way is discarded and only the collected source nodes are returned.
        filterTree(rootNode, filters, true, true, selection);
        return selection;
    }

    public void setListener(NodeMapper listener)
    {
        this.listener = listener;
    }

    private synchronized CallTreeNode2 filterTree(CallTreeNode2 rootNode, ProfileFilters profileFilters, boolean adjustSamples, boolean adjustTime, Selection selection)
    {
        // With nothing to filter, the source root itself is returned, not a copy.
        if (rootNode == null || profileFilters == null || profileFilters.isEmpty() ) return rootNode;

        pendingNodes = Collections.newSetFromMap(new IdentityHashMap<>());

        // Exclusions come first; the paths below are then resolved against the already filtered
        // copy, so a path through a dropped node finds nothing.
        CallTreeNode2 filteredTree = copyTree(rootNode, profileFilters, adjustSamples, adjustTime, selection);
        // Start paths are cut out with their subtree; in collect mode their end nodes, found in
        // the source tree, join the dropped set instead.
        applyPaths(false, profileFilters.getStartPaths(), rootNode, filteredTree, adjustSamples, adjustTime, selection == null ? null : selection.getFirst());
        // End paths keep the node but strip its own share; in collect mode their source nodes go
        // to the second set.
        applyPaths(true, profileFilters.getEndPaths(), rootNode, filteredTree, adjustSamples, adjustTime, selection == null ? null : selection.getSecond());
        if (selection == null)
        {
            pruneEmpty(filteredTree);
        }
        // Runs after every subtraction so each pending node reads its suspended-time child's final
        // value.
        for ( ExecutionSiteNode pendingNode : pendingNodes )
        {
            long waitTime = suspendedTimeOf(pendingNode);
            pendingNode.setSuspendedTime(waitTime);
        }

        // clamp negative totals
        if (filteredTree.getHitCount() < 0)
        {
            filteredTree.setCount(0);
        }
        if (filteredTree.getValue() < 0)
        {
            filteredTree.setValue(0L);
        }

        pendingNodes = null;

        return filteredTree;
    }

    private void applyPaths(boolean isTerminalPath, Set<List<ObjectLocation>> paths, CallTreeNode2 rootNode, CallTreeNode2 filteredTree, boolean adjustSamples, boolean adjustTime, Set<CallTreeNode2> terminalNodes)
    {
        // Paths are walked from an array taken from the set before any node is changed.
        for ( List<ObjectLocation> path : paths.toArray(new List[0]))
        {
            // A non-null target set means collect mode: the path is resolved in the source tree
            // and nothing is modified.
            if (terminalNodes != null)
            {
                SampleList<CallTreeNode2> matchedPath = new SampleList<>();
                CallTreeNode2 node = walkPath(rootNode, path, matchedPath);
                if (!matchedPath.isEmpty() && node != null)
                {
                    terminalNodes.add(node);
                }
            }
            else
            {
                applyPath(isTerminalPath, filteredTree, path, adjustSamples, adjustTime);
            }
        }
    }

    /**
     * Value of the first suspended-time child, or 0 if the node has none.
     */
    private long suspendedTimeOf(ExecutionSiteNode pendingNode)
    {
        for (Iterator<?> it = pendingNode.childIterator(); it.hasNext(); )
        {
            ExecutionSiteNode child = (ExecutionSiteNode) it.next();
            if (hasKind(child, SyntheticNodeType.SUSPENDED_TIME))
            {
                return child.getValue();
            }
        }
        return 0;
    }

    /**
     * For a path [a, b] the loop pushes root, moves to a, pushes a, moves to b and returns b,
     * leaving matchedPath = [root, a], the ancestors of the result. A missing key returns null; an
     * empty path returns root with matchedPath empty, which callers treat as no match.
     */
    private CallTreeNode2 walkPath(CallTreeNode2 root, List<ObjectLocation> path, SampleList<CallTreeNode2> matchedPath)
    {
        CallTreeNode2 node = root;
        for ( ObjectLocation inlineInfo : path )
        {
            matchedPath.push(node);
            node = node.findChildByKey(inlineInfo);
            if (node == null)
            {
                return null;
            }
        }
        return node;
    }

    private void applyPath(boolean isTerminalPath, CallTreeNode2 filteredTree, List<ObjectLocation> path, boolean adjustSamples, boolean adjustTime)
    {
        SampleList<CallTreeNode2> paths = new SampleList<>();
        CallTreeNode2 node = walkPath(filteredTree, path, paths);
        if (node != null && !paths.isEmpty())
        {
            // Only start paths detach the node; end paths leave it in place and Adjustment trims
            // its own share.
            if (!isTerminalPath)
            {
                CallTreeNode2 parent = paths.peek();
                parent.removeChild(node);
            }
            Adjustment adj = new Adjustment(isTerminalPath, node, adjustSamples, adjustTime);
            if (adj.isChanged())
            {
                // Walks the ancestors from the parent towards the root, subtracting the charged
                // share from each.
                int lastIndex = paths.size();
                for (ListIterator<CallTreeNode2> it = paths.listIterator(lastIndex); it.hasPrevious(); )
                {
                    CallTreeNode2 pathNode = it.previous();
                    adjust(pathNode, adj.value, adj.weight, adj.suspended);
                    // The async node itself is still adjusted, but nodes above it keep their
                    // totals; with ignoreAsync this never stops early.
                    if (isAsyncNode(pathNode)) break;
                }
            }
        }
    }

    /**
     * Subtraction works by adding negated amounts; a share that came from a suspended-time node
     * does not queue the ancestor for recomputation.
     */
    private void adjust(CallTreeNode2 pathNode, long adjValue, int adjweight, boolean sleeping)
    {
        pathNode.addCount(-adjweight);
        pathNode.addValue(-adjValue);
        if (!sleeping && pathNode instanceof ExecutionSiteNode)
        {
            addPending((ExecutionSiteNode) pathNode);
        }
    }

    private void notifyListener(CallTreeNode2 oldNode, CallTreeNode2 newNode)
    {
        if (listener != null)
        {
            listener.nodeMapped(oldNode, newNode);
        }
    }

    private CallTreeNode2 copyTree(CallTreeNode2 oldRoot, ProfileFilters profileFilters, boolean adjustSamples, boolean adjustTime, Selection selection)
    {
        // Ids of nodes to drop while copying, expanded from the filter entries to the current
        // aggregation level.
        LongSeries exclusions = collectExclusions(profileFilters);
        // Thread states to drop, as type codes; they match synthetic nodes by their line number.
        ResultSet ignoredThreadStates = new ResultSet(Arrays.stream(profileFilters.getThreadStates().toArray(new SyntheticNodeType[0]))
                .mapToInt(SyntheticNodeType::getCode).toArray());

        // The copy's root gets id 0 and line number 0 whatever the source root carries.
        CallTreeNode2 newRoot = oldRoot.createNode(0L, (short) 0);
        notifyListener(oldRoot, newRoot);
        oldRoot.accept(new TreeVisitor()
        {
            // Stack along the current copy path: each entry holds a copied node and the totals
            // removed beneath it.
            SampleList<Accumulator> accumulators = new SampleList<>();

            @Override
            public boolean preVisit(Object visitor)
            {
                return visit((CallTreeNode2) visitor);
            }

            @Override
            public void postVisit(Object visitor)
            {
                leave((CallTreeNode2) visitor);
            }

            // Returns true, and pushes an accumulator, only when the node was copied; leave pops
            // one per call, so the stack stays balanced only if postVisit runs just for nodes
            // whose preVisit returned true.
            public boolean visit(CallTreeNode2 node)
            {
                CallTreeNode2 addedChild = null;
                if (accumulators.isEmpty())
                {
                    addedChild = newRoot;
                }
                else
                {
                    long timeOrId = node.getNodeId();
                    // A node is dropped when its id is excluded, or when it is a synthetic node
                    // (id equal to rootId) whose line number carries an ignored thread-state code.
                    boolean ignored = exclusions.contains(timeOrId)
                            || timeOrId == rootId && ignoredThreadStates.contains(node.getLineNumber()); // filter a thread state
                    if (!ignored)
                    {
                        addedChild = node.createNode(timeOrId, node.getLineNumber());
                        // The top accumulator holds the copy of the nearest copied ancestor, which
                        // becomes the parent.
                        accumulators.peek().node.appendChild(addedChild);
                        notifyListener(node, addedChild);
                    }
                }

                if (addedChild != null)
                {
                    addedChild.merge(node);
                    accumulators.push(new Accumulator(addedChild));
                }
                else
                {
                    // Children of a dropped node are not visited, so only the dropped subtree's
                    // root is recorded here.
                    if (selection != null)
                    {
                        selection.getFirst().add(node);
                    }
                    if (!accumulators.isEmpty())
                    {
                        // The dropped node's whole value and hit count, or raw values for an async
                        // node, are charged to the nearest copied ancestor. Example with
                        // adjustTime: a parent of 100 with a dropped child of 30 ends at 70.
                        accumulators.peek().accumulate(node, adjustSamples, adjustTime);
                    }
                }

                return addedChild != null;
            }

            public void leave(CallTreeNode2 node)
            {
                Accumulator childAcc = accumulators.pop();
                // Async nodes and the root keep their removed totals to themselves, so subtraction
                // does not cross an async boundary.
                Accumulator parentAcc = isAsyncNode(node) || accumulators.isEmpty() ? null : accumulators.peek();
                childAcc.merge(parentAcc);
            }
        });

        return newRoot;
    }

    /**
     * Entries ranked at or below the mode go straight in as ids. Higher-ranked entries are
     * resolved through the method descriptor under their id; only class and package entries then
     * add anything, expanded over every known class or method.
     */
    private LongSeries collectExclusions(ProfileFilters filters)
    {
        LongSeries exclusions = new LongHashSet();

        // JEE_SPRING views are handled as class-level here.
        AggregationLevel modeRef = mode == AggregationLevel.JEE_SPRING ? AggregationLevel.CLASS : mode;
        Set<ClassInfo> excludedClasses = new HashSet<>();
        LongSeries excludedPackages = new LongHashSet();
        for (ProfileFilters.EntryKey entryKey : filters.getEntries())
        {
            ThreadRef kind = entryKey.getKind();
            if (kind.getLevel().getRank() <= modeRef.getRank())
            {
                exclusions.add(entryKey.getTime());
            }
            else
            {
                MethodDescriptor2 method = getDescriptors().findMethodDesc(entryKey.getTime());
                if (method != null)
                {
                    ClassInfo clzz = method.getDeclaringClass();
                    if (clzz != null)
                    {
                        if (kind == ThreadRef.CLASS)
                        {
                            excludedClasses.add(clzz);
                        }
                        else if (kind == ThreadRef.PACKAGE)
                        {
                            if (modeRef == AggregationLevel.METHOD)
                            {
                                // The declaring class's getStaticSize value serves as the package
                                // key; 0 is skipped.
                                long pkgId = clzz.getStaticSize();
                                if (pkgId != 0)
                                {
                                    excludedPackages.add(pkgId);
                                }
                            } else if (modeRef == AggregationLevel.CLASS)
                            {
                                // In class mode the package key comes from the class descriptor
                                // found under the entry's id.
                                ClassInfo info = getDescriptors().findClassDesc(method.getId());
                                if (info != null)
                                {
                                    long pkgId = info.getStaticSize();
                                    if (pkgId != 0)
                                    {
                                        excludedPackages.add(pkgId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Class mode: every class whose package key was collected contributes its getInstanceSize
        // value as a node id, skipping 0.
        if (modeRef == AggregationLevel.CLASS && !excludedPackages.isEmpty())
        {
            getDescriptors().forEachClassDesc(ci ->
            {
                if (ci != null)
                {
                    long pkgId = ci.getInstanceSize();
                    if (pkgId != 0 && excludedPackages.contains(ci.getStaticSize()))
                    {
                        exclusions.add(pkgId);
                    }
                }
            });
        }
        else if (modeRef == AggregationLevel.METHOD)
        {
            // Method mode: every method whose declaring class was excluded, or whose class has an
            // excluded package key, has its id added.
            boolean hasClassExclusions = !excludedClasses.isEmpty();
            boolean hasPkgExclusions = !excludedPackages.isEmpty();
            if (hasClassExclusions || hasPkgExclusions)
            {
                getDescriptors().forEachMethodDesc(method -> {
                    if (method != null) {
                        ClassInfo clzz = method.getDeclaringClass();
                        if (clzz != null)
                        {
                            if (hasClassExclusions && excludedClasses.contains(clzz))
                            {
                                exclusions.add(method.getId());
                            }
                            else if (hasPkgExclusions && excludedPackages.contains(clzz.getStaticSize()))
                            {
                                exclusions.add(method.getId());
                            }
                        }
                    }
                });
            }
        }

        return exclusions;
    }

    private void addPending(ExecutionSiteNode pathNode)
    {
        // Nodes whose raw value and raw hit count are both 0 are not queued.
        if (pathNode.getRawValue() != 0 || pathNode.getRawHitCount() != 0)
        {
            pendingNodes.add(pathNode);
        }
    }

    /**
     * Always false with ignoreAsync, so async nodes then take part in subtraction like any other.
     */
    private boolean isAsyncNode(CallTreeNode2 pathNode)
    {
        return !ignoreAsync && hasKind(pathNode, SyntheticNodeType.ASYNC_EXECUTION);
    }

    private boolean hasKind(CallTreeNode2 node, SyntheticNodeType syntheticNodeType)
    {
        return node != null && node.getNodeId() == rootId && SyntheticNodeType.fromCode(node.getLineNumber()) == syntheticNodeType;
    }

    /**
     * Sum of the children's hit counts, except that async boundary children, unless async is
     * ignored, count their NodeMetrics sample count, or 0 without metrics.
     */
    private int sumWeights(CallTreeNode2 node) {
        int weight = 0;
        for (Iterator<?> it = node.childIterator(); it.hasNext(); )
        {
            CallTreeNode2 child = (CallTreeNode2) it.next();
            int w = child.getHitCount();
            if (isAsyncBoundary(child) && !ignoreAsync)
            {
                w = (child instanceof NodeMetrics) ? ((NodeMetrics) child).getSampleCount() : 0;
            }
            weight += w;
        }
        return weight;
    }

    /**
     * Sum of the children's values; async boundary children count their NodeMetrics root value, or
     * 0 without metrics. When isTerminalOrSync is false, children for which isSkippedForAsync
     * holds add 0.
     */
    protected long sumValues(CallTreeNode2 node, boolean isTerminalOrSync) {
        long time = 0;
        for (Iterator<?> it = node.childIterator(); it.hasNext(); )
        {
            CallTreeNode2 child = (CallTreeNode2) it.next();
            long t = child.getValue();
            if (!ignoreAsync && isAsyncBoundary(child))
            {
                t = (child instanceof NodeMetrics) ? ((NodeMetrics) child).getRootValue() : 0;
            }
            else if (!isTerminalOrSync && isSkippedForAsync(child))
            {
                t = 0;
            }
            time += t;
        }
        return time;
    }

    /**
     * Amount to subtract from ancestors for one node; weight and value stay 0 unless the matching
     * adjust flag is set.
     */
    private class Adjustment
    {
        int weight;
        long value;
        boolean suspended;

        /**
         * With limit false the whole node is charged: hit count and value, or raw values for an
         * async node (0 if it is not an execution site). With limit true only its self share,
         * totals minus children's sums clamped at 0, is charged, and the node itself loses the
         * same kind of share. Example: value 100 with children summing 60 charges 40 to ancestors
         * and leaves the node at 60.
         */
        public Adjustment(boolean limit, CallTreeNode2 node, boolean adjustSamples, boolean adjustTime)
        {
            this.suspended = hasKind(node, SyntheticNodeType.SUSPENDED_TIME);
            int sampleCount = node.getHitCount();
            long time = node.getValue();

            boolean asyncNode = isAsyncNode(node);
            if (asyncNode)
            {
                if (node instanceof ExecutionSiteNode)
                {
                    time = node.getRawValue();
                    sampleCount = ((ExecutionSiteNode) node).getRawHitCount();
                }
                else
                {
                    time = 0;
                    sampleCount = 0;
                }
            }
            // subtract the children's share
            if (limit)
            {
                if (adjustTime)
                {
                    // For an async node, children skipped for async add 0 here, so they are not
                    // taken off its raw value.
                    time -= sumValues(node, !asyncNode);
                    if (time < 0) time = 0;
                }
                if (adjustSamples)
                {
                    sampleCount -= sumWeights(node);
                    if (sampleCount < 0) sampleCount = 0;
                }
            }

            if (adjustSamples) weight = sampleCount;
            if (adjustTime) value = time;

            if (limit)
            {
                long adjValue = 0L;
                int adjweight = 0;
                if (adjustTime)
                {
                    // The node's own reduction uses its full value and the sync child sum, read
                    // before adjust changes the node.
                    adjValue = node.getValue() - sumValues(node, true);
                    if (adjValue < 0) adjValue = 0;
                }
                if (adjustSamples)
                {
                    adjweight = node.getHitCount() - sumWeights(node);
                    if (adjweight < 0) adjweight = 0;
                }
                adjust(node, adjValue, adjweight, suspended);
            }
        }

        /**
         * False when neither flag was set or the node had nothing to remove; no ancestor is then
         * touched.
         */
        boolean isChanged()
        {
            return weight != 0 || value != 0;
        }
    }

    /**
     * Accumulates the property changes of all child nodes. Selected children are deleted.
     */
    private class Accumulator
    {
        private final CallTreeNode2 node;
        private long totalValue; // sum of all removed values recursively
        private int totalWeight; // sum of all removed samples recursively
        /**
         * Stays true only while every removed child with a nonzero change was a suspended-time
         * node.
         */
        private boolean complete = true;

        public Accumulator(CallTreeNode2 node)
        {
            this.node = node;
        }

        public void accumulate(CallTreeNode2 childNode, boolean adjustSamples, boolean adjustTime)
        {
            Adjustment adj = new Adjustment(false, childNode, adjustSamples, adjustTime);
            if (adj.isChanged())
            {
                totalWeight += adj.weight;
                totalValue += adj.value;
                if (!adj.suspended)
                {
                    complete = false;
                }
            }
        }

        /**
         * Passes this subtree's removed totals to the parent accumulator (none across an async
         * node or at the root), queues the copy when its suspended time may be stale, then
         * subtracts the totals from the copy. Because each accumulator forwards its totals, a
         * removal deep down reaches every copied ancestor up to the boundary.
         */
        public void merge(Accumulator parentAccumulator)
        {
            if (parentAccumulator != null)
            {
                parentAccumulator.totalWeight += totalWeight;
                parentAccumulator.totalValue += totalValue;
                if (!complete)
                {
                    parentAccumulator.complete = false;
                }
            }
            if (!complete && node instanceof ExecutionSiteNode)
            {
                if (totalValue != 0 || totalWeight != 0)
                {
                    addPending((ExecutionSiteNode) node);
                }
            }
            node.addValues(-totalValue, -totalWeight);
        }
    }

    /**
     * Removes, bottom-up, every node whose hit count and value are 0 (secondary count and value
     * too, for SecondaryValueNode) and that has no surviving descendant; the root is never
     * removed.
     */
    private static void pruneEmpty(CallTreeNode2 node) {
        node.accept(new TreeVisitor()
        {
            SampleList<Marker> markers = new SampleList<>();

            @Override
            public boolean preVisit(Object visitor) {
                return markNode((CallTreeNode2) visitor);
            }

            @Override
            public boolean postVisitShouldRemove(Object visitor) {
                return finishNode((CallTreeNode2) visitor);
            }

            public boolean markNode(CallTreeNode2 stackNode) {
                boolean markedForDeletion = stackNode.getHitCount() == 0 && stackNode.getValue() == 0;
                if (markedForDeletion && stackNode instanceof SecondaryValueNode) {
                    SecondaryValueNode nm = (SecondaryValueNode) stackNode;
                    markedForDeletion = nm.getSecondaryCount() == 0 && nm.getSecondaryValue() == 0;
                }
                // keep here carries the deletion mark; a surviving child clears it in finishNode.
                markers.push(new Marker(markedForDeletion, stackNode));
                // Always true so every node is visited.
                return true;
            }

            public boolean finishNode(CallTreeNode2 stackNode) {
                boolean markedForDeletion = markers.pop().keep;
                // The root has no parent marker and always returns false.
                if (!markers.isEmpty()) {
                    Marker parent = markers.peek();
                    // A surviving node saves its parent by clearing the parent's mark; a marked
                    // node is removed by returning true. Example: an empty parent with one nonzero
                    // child stays, while its empty siblings go.
                    if (!markedForDeletion) {
                        parent.keep = false;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static class Marker {
        boolean keep;
        final CallTreeNode2 node;

        public Marker(boolean keepNode, CallTreeNode2 node) {
            this.keep = keepNode;
            this.node = node;
        }
    }

    /**
     * First set: source nodes dropped by exclusions or thread states, plus end nodes of start
     * paths. Second: end nodes of end paths. All belong to the source tree, not the copy.
     */
    public static class Selection
    {
        final Set<CallTreeNode2> first = new HashSet<>();
        final Set<CallTreeNode2> second = new HashSet<>();

        public Set<CallTreeNode2> getFirst()
        {
            return first;
        }

        public Set<CallTreeNode2> getSecond()
        {
            return second;
        }
    }
}
