/*
 * Builds a filtered copy of a call tree for a view and subtracts the values of left-out nodes from
 * every kept ancestor. Nodes whose ids match the filter entries, or whose marker line numbers
 * match the filter's thread states, are dropped with their subtrees. After the copy, end paths are
 * cut from their parents and start paths lose only their self part, each deduction climbing the
 * ancestors up to a hidden async execution node. Async nodes touched by a deduction are collected
 * in pendingNodes during one synchronized call and finished at its end. With FilterSets requested,
 * path nodes are only recorded and the copy is not pruned.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.memory.ObjectStack;
import com.zendeno.core.a.calltree.AsyncTree;
import com.zendeno.core.a.calltree.CallTreeFilter;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.calltree.node.CountedNode;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.request.NodeKind;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.request.lookup.ClassLookup;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collections.ids.IdArray;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.util.collections.ids.LineNumberMatcher;
import com.zendeno.core.util.collections.ids.SortedAccessNodeSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class ViewFilter extends CallTreeFilter<ViewFilter>
{

    /**
     * Computes what a node passes to its ancestors: with reverse false its whole count and value,
     * with reverse true only its self part, in which case the node itself is also reduced by its
     * self part.
     */
    private class AdjustedValues
    {
        /**
         * True for a suspended-time marker node; deductions coming from such nodes do not make
         * async nodes pending.
         */
        boolean suspended;
        int count;
        long time;

        public AdjustedValues(boolean reverse, CallTree node, boolean count, boolean time)
        {
            this.suspended = isMarked(node, SyntheticNodeType.SUSPENDED_TIME);

            int selfWeight = node.getCount();
            long selfValue = node.getValue();

            // For a hidden async execution node only its AsyncTree self values are used, or zero
            // for any other node type, matching how leave and adjustPath stop propagation at such
            // nodes.
            boolean asyncExecution = isAsyncExecution2(node);
            if (asyncExecution)
            {
                if (node instanceof AsyncTree)
                {
                    AsyncTree asyncTree = (AsyncTree) node;
                    selfValue = asyncTree.percentageValue();
                    selfWeight = asyncTree.selfWeight();
                }
                else
                {
                    selfValue = 0;
                    selfWeight = 0;
                }
            }

            // Reverse keeps the children and removes only the self part. Example: value 50 with
            // children summing 30 gives 20; a child sum above the value clamps the result to 0.
            if (reverse)
            {
                if (time)
                {
                    // For a hidden async execution node the suspended-time children are not
                    // summed, so their time stays in its self value; otherwise every child is
                    // summed.
                    selfValue -= sumChildValues(node, !asyncExecution);
                    if (selfValue < 0)
                    {
                        selfValue = 0;
                    }
                }
                if (count)
                {
                    selfWeight -= sumChildCounts(node);
                    if (selfWeight < 0)
                    {
                        selfWeight = 0;
                    }
                }
            }

            // Only the requested measures are stored; the other stays 0, so hasChanges reflects
            // only what was asked for.
            if (count)
            {
                this.count = selfWeight;
            }
            if (time)
            {
                this.time = selfValue;
            }

            // The node itself loses its raw self part, computed from getValue and getCount against
            // all children with suspended time included, unlike the adjusted amounts passed to
            // ancestors.
            if (reverse)
            {
                long selfDelta = 0;
                int structureDelta = 0;
                if (time)
                {
                    selfDelta = node.getValue() - sumChildValues(node, true);
                    if (selfDelta < 0)
                    {
                        selfDelta = 0;
                    }
                }
                if (count)
                {
                    structureDelta = node.getCount() - sumChildCounts(node);
                    if (structureDelta < 0)
                    {
                        structureDelta = 0;
                    }
                }

                deductNode(node, selfDelta, structureDelta, suspended);
            }
        }

        /**
         * False means there is nothing to deduct, so callers skip propagation and do not mark
         * anything pending.
         */
        boolean hasChanges()
        {
            return count != 0 || time != 0;
        }
    }

    /**
     * Collects, for one kept copy node, the values of its excluded descendants, so they can be
     * subtracted from that node and handed on to its kept ancestors.
     */
    private class Accumulator
    {
        private final CallTree node;
        private long time;
        private int count;
        /**
         * Stays true only while every accumulated non-zero amount came from suspended-time
         * markers, directly or through child accumulators.
         */
        private boolean complete = true;

        public Accumulator(CallTree node)
        {
            this.node = node;
        }

        /**
         * Uses reverse false, so an excluded child contributes its whole count and value, or only
         * its self values if it is a hidden async execution node.
         */
        public void accumulate(CallTree child, boolean count, boolean time)
        {
            AdjustedValues values = new AdjustedValues(false, child, count, time);
            if (values.hasChanges())
            {
                this.count += values.count;
                this.time += values.time;
                if (!values.suspended)
                {
                    complete = false;
                }
            }
        }

        /**
         * Runs when the copy node is left; parent is null for the root and for a hidden async
         * execution node, so deductions stop there. Example: an excluded child worth 20 under a
         * kept node of 60 leaves 40, and the kept parent's accumulator also receives the 20.
         */
        public void flushTo(Accumulator parent)
        {
            if (parent != null)
            {
                parent.count += count;
                parent.time += time;
                if (!complete)
                {
                    parent.complete = false;
                }
            }

            // remember async nodes whose values were only partly deducted
            if (!complete && node instanceof AsyncTree && (time != 0 || count != 0))
            {
                markPending((AsyncTree) node);
            }

            // Subtracting only when the node is left lets all excluded descendants, including
            // amounts flushed up from child accumulators, be removed in one step.
            node.adjustValues(-time, -count);
        }
    }

    /**
     * Result of applyFilterWithSets: primary holds the top node of each excluded subtree and the
     * end-path targets, secondary the start-path targets, all taken from the original tree.
     */
    public static class FilterSets
    {
        final Set<CallTree> primary = new HashSet<>();
        final Set<CallTree> secondary = new HashSet<>();

        public Set<CallTree> getPrimary()
        {
            return primary;
        }

        public Set<CallTree> getSecondary()
        {
            return secondary;
        }
    }

    /**
     * One entry per node on the pruning path; empty is cleared as soon as any child proves
     * non-empty.
     */
    private static class VisitMark
    {
        boolean empty;
        final CallTree node;

        public VisitMark(boolean empty, CallTree node)
        {
            this.empty = empty;
            this.node = node;
        }
    }

    /**
     * Marker nodes share this id and store their SyntheticNodeType id in the line number.
     */
    private long rootId = getRootDesc().getId();

    private final boolean showAsync;
    private final ProfileScope mode;
    /**
     * Identity set of async nodes whose values were changed; created at the start of filter and
     * reset to null at its end.
     */
    private Set<AsyncTree> pendingNodes;
    /**
     * Told of each original node and its copy while the copy is built.
     */
    private NodeMappingListener listener;

    public ViewFilter(ClassLookup classLookup, ProfileScope mode, boolean showAsync)
    {
        super(classLookup, filterContext -> false);

        this.mode = mode;
        this.showAsync = showAsync;
    }

    /**
     * Returns the adjusted, pruned copy, or the input tree itself when tree or filter is null or
     * the filter is empty.
     */
    public CallTree applyFilter(CallTree tree, ProfileFilters filter, boolean count, boolean time)
    {
        return filter(tree, filter, count, time, null);
    }

    /**
     * Always uses both measures; the copy is still built and the listener notified, but only the
     * sets are returned, and they stay empty when the tree or filter is null or the filter is
     * empty.
     */
    public FilterSets applyFilterWithSets(CallTree tree, ProfileFilters filter)
    {
        FilterSets sets = new FilterSets();
        filter(tree, filter, true, true, sets);
        return sets;
    }

    public void setListener(NodeMappingListener listener)
    {
        this.listener = listener;
    }

    /**
     * Synchronized because pendingNodes is instance state that this method creates and clears, so
     * overlapping calls would share it.
     */
    private synchronized CallTree filter(CallTree tree, ProfileFilters filter, boolean count, boolean time, FilterSets sets)
    {
        if (tree == null || filter == null || filter.isEmpty())
        {
            return tree;
        }

        pendingNodes = Collections.newSetFromMap(new IdentityHashMap<>());

        // The copy must exist before paths are applied, since adjustPath walks filteredTree rather
        // than the original.
        CallTree filteredTree = buildFilteredTree(tree, filter, count, time, sets);

        applyToPaths(false, filter.getEndPaths(), tree, filteredTree, count, time, sets == null ? null : sets.primary);
        applyToPaths(true, filter.getStartPaths(), tree, filteredTree, count, time, sets == null ? null : sets.secondary);
        // Pruning follows the path adjustments, so nodes that reached zero through them are
        // removed too.
        if (sets == null)
        {
            pruneZeroNodes(filteredTree);
        }

        // Each pending async node is finished once with the value of its suspended-time child, or
        // 0 if it has none.
        for (AsyncTree asyncNode : pendingNodes)
        {
            long suspendedValue = getSuspendedTime(asyncNode);
            asyncNode.finishAsync(suspendedValue);
        }

        // Deductions can push the root below zero; both measures are clamped to 0.
        if (filteredTree.getCount() < 0)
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

    private void applyToPaths(boolean reverse, Set<List<ObjectLocation>> paths, CallTree tree, CallTree filteredTree, boolean count, boolean time, Set<CallTree> sets)
    {
        for (List<ObjectLocation> path : paths.toArray(new List[0]))
        {
            // With sets, the target is looked up in the original tree and recorded only if the
            // path is non-empty and fully present; otherwise the path is adjusted in the filtered
            // copy.
            if (sets != null)
            {
                ObjectStack<CallTree> parents = new ObjectStack<>();
                CallTree node = walkPath(tree, path, parents);
                if (!parents.isEmpty() && node != null)
                {
                    sets.add(node);
                }
            }
            else
            {
                adjustPath(reverse, filteredTree, path, count, time);
            }
        }
    }

    /**
     * Returns the value of the first suspended-time marker child, or 0 when there is none.
     */
    private long getSuspendedTime(AsyncTree asyncNode)
    {
        for (Iterator<CallTree> it = asyncNode.getChildIterator(); it.hasNext();)
        {
            CallTree child = it.next();
            if (isMarked(child, SyntheticNodeType.SUSPENDED_TIME))
            {
                return child.getValue();
            }
        }
        return 0;
    }

    /**
     * Follows the path one child per segment, pushing each node passed through; returns null as
     * soon as a segment has no child. An empty path returns the tree itself with parents left
     * empty.
     */
    private CallTree walkPath(CallTree tree, List<ObjectLocation> path, ObjectStack<CallTree> parents)
    {
        CallTree node = tree;
        for (ObjectLocation segment : path)
        {
            parents.push(node);
            node = node.getChild(segment);
            if (node == null)
            {
                return null;
            }
        }
        return node;
    }

    private void adjustPath(boolean reverse, CallTree rootNode, List<ObjectLocation> path, boolean count, boolean time)
    {
        ObjectStack<CallTree> parents = new ObjectStack<>();
        CallTree node = walkPath(rootNode, path, parents);
        // A missing path, or an empty one that would point at the root itself, changes nothing.
        if (node == null || parents.isEmpty())
        {
            return;
        }

        if (!reverse)
        {
            // in the normal case, the node is removed from its parent
            CallTree parent = parents.peek();
            parent.removeChild(node);
        }

        // the values of the node are deducted from its ancestors
        AdjustedValues values = new AdjustedValues(reverse, node, count, time);

        if (values.hasChanges())
        {
            // propagate the values up the sequence, stopping at a hidden async execution
            ListIterator<CallTree> it = parents.listIterator(parents.size());
            // Walks from the direct parent towards the root; the async execution node that stops
            // the walk is itself still deducted.
            while (it.hasPrevious())
            {
                node = it.previous();
                deductNode(node, values.time, values.count, values.suspended);
                if (isAsyncExecution2(node))
                {
                    break;
                }
            }
        }
    }

    /**
     * Subtracts from the node's own count and value; a deduction coming from a suspended-time node
     * does not make an async node pending.
     */
    private void deductNode(CallTree node, long time, int count, boolean suspended)
    {
        node.addCount(-count);
        node.addValue(-time);
        if (!suspended && node instanceof AsyncTree)
        {
            // remember the adjusted async node
            markPending((AsyncTree) node);
        }
    }

    private void notifyListener(CallTree orig, CallTree mapped)
    {
        if (listener != null)
        {
            listener.nodeMapped(orig, mapped);
        }
    }

    /**
     * Copies the original tree, leaving out excluded ids and nodes with rootId whose line number
     * is one of the filter's thread-state codes; each left-out subtree's values reach the nearest
     * kept ancestor through the accumulator stack.
     */
    private CallTree buildFilteredTree(CallTree tree, ProfileFilters filter, final boolean count, final boolean time, final FilterSets sets)
    {
        SortedAccessNodeSet _excluded = collectTargets(filter);
        final SortedAccessNodeSet excluded = _excluded;

        int[] types = Arrays.stream(filter.getThreadStates().toArray(new SyntheticNodeType[0])).mapToInt(SyntheticNodeType::getCode).toArray();
        IdArray _markers = new IdArray(types);
        final IdArray markers = _markers;

        final CallTree root = tree.createNode(0L, (short) 0);
        notifyListener(tree, root);

        tree.visit(new TreeVisitor() {
            // One accumulator per kept node on the current path; left-out nodes push nothing, so
            // the top is always the nearest kept ancestor.
            ObjectStack<Accumulator> stack = new ObjectStack<>();

            public boolean enter(CallTree origNode)
            {
                CallTree filteredParent;
                if (stack.isEmpty())
                {
                    filteredParent = root;
                }
                else
                {
                    long id = origNode.getId();
                    boolean isFiltered = excluded.contains(id);
                    if (isFiltered || (id == rootId && ((LineNumberMatcher) markers).contains(origNode.getLineNumber())))
                    {
                        // the node and its subtree are not copied
                        filteredParent = null;
                    }
                    else
                    {
                        filteredParent = origNode.createNode(id, origNode.getLineNumber());
                        // use the top of the stack because it contains the parent that was not filtered out
                        Accumulator parentAccumulator = stack.peek();
                        parentAccumulator.node.addChild(filteredParent);
                        notifyListener(origNode, filteredParent);
                    }
                }

                if (filteredParent != null)
                {
                    // The copy starts with the original totals, which still include excluded
                    // descendants until leave subtracts them.
                    filteredParent.mergeValues(origNode);
                    stack.push(new Accumulator(filteredParent));
                    return true;
                }
                else
                {
                    if (sets != null)
                    {
                        // Only the top node of an excluded subtree is recorded, because enter
                        // returns false and the walk does not continue below it.
                        sets.primary.add(origNode);
                    }

                    if (!stack.isEmpty())
                    {
                        // collect the values of the excluded node for the nearest kept ancestor
                        stack.peek().accumulate(origNode, count, time);
                    }
                    return false;
                }
            }

            public void leave(CallTree origNode)
            {
                // Balanced with the push in enter, so leave must run only for nodes whose enter
                // returned true.
                Accumulator accumulator = stack.pop();

                // only flush 'accumulator' into the parent if this is not a hidden async execution node
                Accumulator flushInto = null;
                if (!isAsyncExecution2(origNode) && !stack.isEmpty())
                {
                    flushInto = stack.peek();
                }
                accumulator.flushTo(flushInto);
            }

            @Override
            public void postVisit(Object object)
            {
                leave((CallTree) object);
            }

            @Override
            public boolean preVisit(Object object)
            {
                return enter((CallTree) object);
            }
        });

        return root;
    }

    /**
     * Turns filter entries into the ids to exclude at the view's level: entries at or below the
     * target scope are used as they are, coarser ones are expanded to the class or method ids they
     * cover.
     */
    private SortedAccessNodeSet collectTargets(ProfileFilters filter)
    {
        SortedAccessNodeSet result = new IdSet();

        // if the view is method-based, then we filter only on method ids
        // if the view is class-based, then we filter only on class ids
        ProfileScope target = mode == ProfileScope.J2EE_COMPONENTS ? ProfileScope.CLASS : mode;

        Set<MethodInfo> classes = new HashSet<>();
        SortedAccessNodeSet _packages = new IdSet();

        for (ProfileFilters.EntryKey key : filter.getEntries())
        {
            NodeKind owner = key.getKind();

            // key.getTime() serves as the id for direct entries and as the method descriptor key
            // for coarser ones.
            if (owner.getScope().getId() <= target.getId())
            {
                result.add(key.getTime());
            }
            else
            {
                MethodDescriptor2 methodDesc = (MethodDescriptor2) getMethodMappings().getMethodDescs().get(key.getTime());
                if (methodDesc != null)
                {
                    MethodInfo info = methodDesc.getInfo();
                    if (info != null)
                    {
                        if (owner == NodeKind.CLASS)
                        {
                            classes.add(info);
                        }
                        else if (owner == NodeKind.PACKAGE)
                        {
                            if (target == ProfileScope.METHOD)
                            {
                                // add the package id to the matching candidates
                                long pkgId = info.getPackageId();
                                // Zero package ids are skipped, so descriptors without a package
                                // expand to nothing.
                                if (pkgId != 0)
                                {
                                    _packages.add(pkgId);
                                }
                            }
                            else if (target == ProfileScope.CLASS)
                            {
                                // In class views the package comes from the class info looked up
                                // by the descriptor's method id.
                                MethodInfo classInfo = (MethodInfo) getMethodMappings().getClassInfos().get(methodDesc.getMethodId());
                                if (classInfo != null)
                                {
                                    long pkgId = classInfo.getPackageId();
                                    if (pkgId != 0)
                                    {
                                        _packages.add(pkgId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Class views add every non-zero class id whose package was collected.
        if (target == ProfileScope.CLASS && !_packages.isEmpty())
        {
            // add the classes of the matching packages
            for (MethodInfo info : getMethodMappings().getAllClassInfos())
            {
                if (info != null && info.getClassId() != 0)
                {
                    if (_packages.contains(info.getPackageId()))
                    {
                        result.add(info.getClassId());
                    }
                }
            }
        }
        else if (target == ProfileScope.METHOD)
        {
            // Method views add each method whose info is one of the collected classes or whose
            // package was collected; nothing is scanned when both are empty.
            boolean classesNonEmpty = !classes.isEmpty();
            boolean packagesNonEmpty = !_packages.isEmpty();
            if (classesNonEmpty || packagesNonEmpty)
            {
                // add the methods of the matching classes and packages
                for (MethodDescriptor2 method : getMethodMappings().getAllMethodDescs())
                {
                    if (method != null)
                    {
                        MethodInfo info = method.getInfo();
                        if (info != null)
                        {
                            if (classesNonEmpty && classes.contains(info))
                            {
                                result.add(method.getMethodId());
                            }
                            else if (packagesNonEmpty && _packages.contains(info.getPackageId()))
                            {
                                result.add(method.getMethodId());
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private void markPending(AsyncTree asyncTree)
    {
        // Nodes with no self value and no self weight are not recorded, so finishAsync is not
        // called for them.
        if (asyncTree.percentageValue() != 0 || asyncTree.selfWeight() != 0)
        {
            pendingNodes.add(asyncTree);
        }
    }

    /**
     * Removes subtrees whose nodes are all zero while keeping the root; children are left before
     * their parent, so a parent's mark is final when it is left. Example: A (0,0) with leaf B
     * (5,0) keeps both, while with B (0,0) both are removed.
     */
    private static void pruneZeroNodes(final CallTree root)
    {
        root.visit(new TreeVisitor()
        {
            ObjectStack<VisitMark> stack = new ObjectStack<>();

            public boolean enter(CallTree node)
            {
                boolean empty = node.getCount() == 0 && node.getValue() == 0;
                // counted nodes also need their secondary values to be zero
                if (empty)
                {
                    if (node instanceof CountedNode)
                    {
                        CountedNode countedNode = (CountedNode) node;
                        empty = countedNode.getSecondaryCount() == 0 && countedNode.getSecondaryValue() == 0;
                    }
                }
                stack.push(new VisitMark(empty, node));
                return true;
            }

            // Returns true to have the node removed; the root, with nothing left on the stack, is
            // never removed.
            public boolean leave(CallTree node)
            {
                VisitMark mark;
                boolean markedEmpty;

                mark = stack.pop();
                markedEmpty = mark.empty;
                if (!stack.isEmpty())
                {
                    mark = stack.peek();

                    if (markedEmpty)
                    {
                        return true;
                    }
                    else
                    {
                        // If the leaf node is 0, we prune it. The parent node should not be pruned if it has children with values.
                        mark.empty = false;
                    }
                }
                return false;
            }

            @Override
            public boolean preVisit(Object object)
            {
                return enter((CallTree) object);
            }

            @Override
            public boolean postVisitShouldRemove(Object object)
            {
                return leave((CallTree) object);
            }
        });
    }

    /**
     * Returns true if this node was the root node of an asynchronous call sequence and showAsync is set to false. Otherwise returns
     * false.
     */
    private boolean isAsyncExecution2(CallTree node)
    {
        return !showAsync && isMarked(node, SyntheticNodeType.ASYNC_EXECUTION);
    }

    /**
     * Marker nodes are recognised by rootId plus the SyntheticNodeType code in the line number;
     * null is never marked.
     */
    private boolean isMarked(CallTree node, SyntheticNodeType marker)
    {
        return node != null && node.getId() == rootId && SyntheticNodeType.fromCode(node.getLineNumber()) == marker;
    }

    /**
     * As in sumChildValues, a hidden async child adds only its NodeStats self weight, or 0 for
     * other node types.
     */
    private int sumChildCounts(CallTree node)
    {
        int sum = 0;
        for (Iterator<CallTree> it = node.getChildIterator(); it.hasNext();)
        {
            CallTree child = it.next();
            int weight = child.getCount();
            if (isAsyncExecution(child) && !showAsync)
            {
                if (child instanceof NodeStats)
                {
                    weight = ((NodeStats) child).selfWeight();
                }
                else
                {
                    weight = 0;
                }
            }
            sum += weight;
        }
        return sum;
    }

    /**
     * Returns a sum of all child values of a node. If showAsync is false and a child is an asynchronous node, only the child's own
     * value is counted. If suspended is false, suspended time children are not counted.
     */
    protected long sumChildValues(CallTree node, boolean suspended)
    {
        long sum = 0;
        for (Iterator<CallTree> it = node.getChildIterator(); it.hasNext();)
        {
            CallTree child = it.next();

            long value = child.getValue();
            if (!showAsync && isAsyncExecution(child))
            {
                if (child instanceof NodeStats)
                {
                    value = ((NodeStats) child).percentageValue();
                }
                else
                {
                    value = 0;
                }
            }
            else if (!suspended && isSuspendedTime(child))
                value = 0;

            sum += value;
        }
        return sum;
    }
}
