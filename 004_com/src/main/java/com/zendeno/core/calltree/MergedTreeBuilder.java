/*
 * Builds merged copies of call trees in which a recursive call is folded back into the ancestor
 * node of the same method instead of nesting deeper. mergeTree finalizes the input, zeroes the
 * root's value when it matches the given method and line, then calls buildAggregate.
 * buildAggregate creates a TimedProfileNode root and copies the tree recursively with mergeNodes.
 * mergeNodes keeps a map from method id to the merged node of each ancestor on the current path. A
 * child whose method is already on that path is treated as recursion and counted in the returned
 * MergeResult.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.Counter;
import com.zendeno.agent.util.collections.primitive.IndexMap;
import com.zendeno.agent.util.collections.primitive.IndexMapImpl;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.events.TimedProfileNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class MergedTreeBuilder extends TreeFilterBase<MergedTreeBuilder>
{
    /**
     * Finalizes the given {@code originalNode}, resets its value if it has the given key and builds the merged tree.
     */
    public MergeResult mergeTree(CallTreeNode2 originalNode, long methodId, short lineNumber, boolean mergeLocations, boolean moveChildren) {
        originalNode = CallTreeFinalizer.finalizeTree(originalNode, moveChildren);
        markPath(originalNode, methodId, CallTreeFinalizer.normalizeLine(lineNumber));
        // moveChildren true turns off both value flags; mergeLocations only matters when
        // moveChildren is false.
        return buildAggregate(originalNode, !moveChildren && mergeLocations, !moveChildren, true);
    }

    /**
     * Builds a merged copy of a tree in which recursive calls are folded into the earlier node of the same method.
     * 
     * @param forest the call tree that will be merged.
     * @param withMerges whether nodes for the folded calls should be added below their callers.
     * @return the merged node and the number of folded calls.
     */
    MergeResult buildAggregate(CallTreeNode2 forest, boolean withSubtreeTimes, boolean withMethodCalls, boolean withMerges) {
        TimedProfileNode root = createMergedNode(forest, true);
        // Holds the merged ancestors of the node being copied, keyed by method id.
        IndexMap<TimedProfileNode> lookup = new IndexMapImpl<TimedProfileNode>();
        // Identity set of merge-marker nodes already counted on the current recursion path.
        Set<TimedProfileNode> found = Collections.newSetFromMap(new IdentityHashMap<TimedProfileNode, Boolean>());
        Counter counter = new Counter();
        mergeNodes(root, forest, lookup, found, counter, withSubtreeTimes, withMethodCalls, withMerges);
        return new MergeResult(root, counter.count);
    }

    /**
     * Resets the value of {@code originalNode} if it has the given method and line number.
     */
    static void markPath(CallTreeNode2 originalNode, long methodId, short lineNumber) {
        // A methodId of 0 disables the reset.
        if (methodId == 0 || !originalNode.hasKey(methodId, lineNumber))
            return;
        originalNode.setValue(0);
    }

    private void mergeNodes(TimedProfileNode target, CallTreeNode2 origin, IndexMap<TimedProfileNode> lookup, Set<TimedProfileNode> found,
            Counter count, boolean withSubtreeTimes, boolean withMethodCalls, boolean withMerges) {
        ParentLinker.link(origin, target);
        // Put on entry and removed at the end, so lookup holds only the current ancestor chain.
        lookup.put(target.getMethodId(), target);
        for (Tree m : origin) {
            CallTreeNode2 child = (CallTreeNode2)m;
            // A hit means child's method is already an ancestor, that is, a recursive call.
            TimedProfileNode repeated = lookup.get(child.getMethodId());
            if (repeated == null)
                mergeNodes(findOrCreateMerged(target, child, false), child, lookup, found, count, withSubtreeTimes, withMethodCalls, withMerges);
            else {
                count.count++;
                TimedProfileNode result = target;
                // A separate map is built for the folded recursion, so removing the methods
                // between target and repeated leaves lookup unchanged for the remaining siblings.
                IndexMap<TimedProfileNode> newLookup = new IndexMapImpl<TimedProfileNode>(lookup);
                // Walks up from target to repeated, adding child's value to each node passed
                // (twice when both flags are set) and dropping its method from newLookup. Example:
                // for A → B → A, at B the inner A hits the outer A; B gets the value and is
                // dropped, then the walk stops at A.
                while (result != repeated) {
                    if (withMethodCalls)
                        result.addValue(child.getValue());
                    if (withSubtreeTimes)
                        result.addValue(child.getValue());
                    newLookup.remove(result.getMethodId());
                    result = result.getParent();
                    // repeated came from lookup, so the walk expects to reach it before running
                    // out of parents.
                    if (result == null)
                        throw new RuntimeException("no parent");
                }
                repeated.clear();
                if (!withSubtreeTimes)
                    repeated.setValue(child.getValue());
                if (!withMethodCalls)
                    repeated.replaceValue(child.getValue());
                repeated.attachNode(child);
                TimedProfileNode additions = null;
                boolean firstMethodMerge = false;
                // A line-less child of target marks where the folded call happened. Its value is
                // added once per recursion path, or on every fold when the matching flag is off.
                if (withMerges) {
                    additions = findOrCreateMerged(target, child, true);
                    firstMethodMerge = found.add(additions);
                    if (!withSubtreeTimes || firstMethodMerge)
                        additions.add(child.getValue());
                    if (!withMethodCalls || firstMethodMerge)
                        additions.add(child.getValue());
                }
                // The recursive call's children are merged into repeated, with the methods between
                // target and repeated no longer counted as ancestors.
                mergeNodes(repeated, child, newLookup, found, count, withSubtreeTimes, withMethodCalls, withMerges);
                // Removing the marker afterwards lets a later, separate recursion through it count
                // again.
                if (firstMethodMerge)
                    found.remove(additions);
            }
        }
        lookup.remove(target.getMethodId());
    }

    /**
     * Searches a child of {@code target} matching {@code localRoot}, or creates and adds a new node.
     */
    private static TimedProfileNode findOrCreateMerged(TimedProfileNode target, CallTreeNode2 localRoot, boolean mergeLocations) {
        for (Tree n : target) {
            TimedProfileNode child = (TimedProfileNode)n;
            if (CallTreeFinalizer.matches(localRoot, child, mergeLocations)) {
                if (!mergeLocations)
                    child.setSource(localRoot);
                return child;
            }
        }
        TimedProfileNode mergedNode = createMergedNode(localRoot, mergeLocations);
        target.addChild(mergedNode);
        return mergedNode;
    }

    private static TimedProfileNode createMergedNode(CallTreeNode2 localRoot, boolean mergeLocations) {
        TimedProfileNode mergedNode = new TimedProfileNode(localRoot.getMethodId(),
                mergeLocations ? 0 : localRoot.getLineNumber());
        if (!mergeLocations)
            mergedNode.setSource(localRoot);
        return mergedNode;
    }

    public static class MergeResult extends CallTreeBase
    {
        private int count;

        public MergeResult(TimedProfileNode root, int count) {
            super(root);
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }
}
