/*
 * Removes subtrees from a call tree according to ProfileFilters, or collects the nodes that would
 * be removed. buildFilteredTree copies the tree, skips nodes whose ids are in the filters' id set,
 * and subtracts the skipped counts and values from every surviving ancestor. Each filter group is
 * a path of locations: applyToPath walks it from the root of the copy, cuts off the node it
 * reaches, and subtracts that node from every node on the path. pruneEmptyNodes then removes nodes
 * left with no samples. collectMatches runs the same steps but records the skipped nodes and path
 * ends from the original tree and does not prune.
 */
package com.zendeno.core.filter;

import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.core.calltree.CallNode;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.recording.ProfileFilters;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collection.set.LongKeyIndex;
import com.zendeno.core.util.collection.set.LongKeySet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TreeFilter {

    /**
     * With null or empty filters the input node itself is returned, not a copy.
     */
    public CallTreeNode filterTree(CallTreeNode node, ProfileFilters filters, boolean withCount, boolean withValue) {
        return applyFilter(node, filters, withCount, withValue, null);
    }

    public Set<CallTreeNode> collectMatches(CallTreeNode node, ProfileFilters filters) {
        HashSet set = new HashSet<>();
        applyFilter(node, filters, true, true, set);
        return set;
    }

    private CallTreeNode applyFilter(CallTreeNode node, ProfileFilters filters, boolean withCount, boolean withValue, Set<CallTreeNode> set) {
        if (node != null && filters != null && !filters.isEmpty()) {
            CallTreeNode root = buildFilteredTree(node, filters, withCount, withValue, set);
            for (List group : (List[]) filters.getGroups().toArray(new List[filters.getGroups().size()])) {
                // When collecting, groups are walked in the original tree and not in the copy, so
                // the set holds original nodes.
                if (set != null) {
                    FifoQueue<CallTreeNode> path = new FifoQueue<>();
                    CallTreeNode match = walkPath(node, group, path);
                    // An empty group leaves the path empty and returns the start node, so the
                    // start node is never recorded.
                    if (!path.isEmpty() && match != null) {
                        set.add(match);
                    }
                } else {
                    applyToPath(root, group, withCount, withValue);
                }
            }
            // Pruning only happens when a tree is actually being filtered, because pruning would
            // change nothing the set contains.
            if (set == null) {
                pruneEmptyNodes(root);
            }
            return root;
        }
        return node;
    }

    /**
     * Each node is pushed before stepping to its child, so on success the path runs from the start
     * node to the match's direct parent, with the parent pushed last. A missing step returns null
     * with a partly filled path.
     */
    private CallTreeNode walkPath(CallTreeNode node, List<ObjectLocation> group, FifoQueue<CallTreeNode> visited) {
        for (ObjectLocation item : group) {
            visited.push(node);
            node = node.findChildByKey(item);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * The match is cut from its parent, and its count and value are taken off every node from the
     * start node down to that parent.
     */
    private void applyToPath(CallTreeNode node, List<ObjectLocation> group, boolean withCount, boolean withValue) {
        FifoQueue<CallTreeNode> path = new FifoQueue<>();
        CallTreeNode match = walkPath(node, group, path);
        if (match != null && !path.isEmpty()) {
            ((CallTreeNode) path.peek()).removeChild(match);
            // the removed subtree no longer counts towards any node on the path
            for (CallTreeNode entry : (FifoQueue<CallTreeNode>) path) {
                if (withCount) {
                    entry.addCount(-match.getSampleCount());
                }
                if (withValue) {
                    entry.addValue(-match.getValue());
                }
            }
        }
    }

    /**
     * Copies the tree while leaving out nodes whose ids are in the filter set, and records those
     * nodes in removed when it is given. A skipped node is not descended into; its count and value
     * go to the parent's Accumulator. When a node is finished, its Accumulator subtracts the
     * collected totals from the copy and passes them on upward. For example, if B with value 4 is
     * skipped under A, the copy of A and every ancestor above it each lose 4.
     */
    private CallTreeNode buildFilteredTree(CallTreeNode node, ProfileFilters filters, boolean withCount, boolean withValue, Set<CallTreeNode> removed) {
        LongKeyIndex index = new LongKeyIndex(filters.getIds().toArray(new Long[filters.getIds().size()]));
        CallTreeNode root = node.createChild(0L, (short) 0);
        node.accept(new TreeVisitor() {
            FifoQueue<Accumulator> stack = new FifoQueue<>();

            public boolean visitNode(CallTreeNode current) {
                CallTreeNode created = null;
                // The first node visited always becomes the new root, whatever its id, so the root
                // is never skipped.
                if (stack.isEmpty()) {
                    created = root;
                } else if (current != null && !((LongKeySet) index).contains(current.getNodeId())) {
                    created = current.createChild(current.getNodeId(), current.getLineNumber());
                    stack.peek().node.addChild(created);
                }
                if (created != null) {
                    if (current != null) {
                        created.addTotals(current);
                    }
                    stack.push(new Accumulator(created));
                    return true;
                }
                if (current != null) {
                    if (removed != null) {
                        removed.add(current);
                    }
                    if (!stack.isEmpty()) {
                        stack.peek().accumulate(current, withCount, withValue);
                    }
                }
                return false;
            }

            public void finishNode(CallTreeNode current) {
                stack.pop().mergeInto(stack.isEmpty() ? null : stack.peek());
            }

            @Override
            public void postVisit(Object o) {
                finishNode((CallTreeNode) o);
            }

            @Override
            public boolean preVisit(Object o) {
                return visitNode((CallTreeNode) o);
            }
        });
        return root;
    }

    /**
     * Sums the counts and values of skipped nodes anywhere below its node, either directly skipped
     * or passed up from kept children.
     */
    private static class Accumulator {
        private final CallTreeNode node;
        private long valueTotal;
        private int countTotal;

        public Accumulator(CallTreeNode node) {
            this.node = node;
        }

        public void accumulate(CallTreeNode current, boolean withCount, boolean withValue) {
            if (withCount) {
                countTotal += current.getSampleCount();
            }
            if (withValue) {
                valueTotal += current.getValue();
            }
        }

        /**
         * Passes the totals upward before subtracting them from its own node, so each ancestor
         * subtracts every removed amount below it exactly once.
         */
        public void mergeInto(Accumulator other) {
            if (other != null) {
                other.countTotal = other.countTotal + countTotal;
                other.valueTotal = other.valueTotal + valueTotal;
            }
            node.addSample(-valueTotal, -countTotal);
        }
    }

    /**
     * A node is empty when its count and value are zero, and for a CallNode also its recursion
     * count and value. A child that is kept marks its parent as kept, so a zero node with a kept
     * descendant stays. The root frame is the last one popped, and the root always returns false,
     * so it is never removed.
     */
    private static void pruneEmptyNodes(CallTreeNode root) {
        root.accept(new TreeVisitor() {
            FifoQueue<VisitState> stack = new FifoQueue<>();

            public boolean visitNode(CallTreeNode current) {
                boolean empty = current != null && current.getSampleCount() == 0 && current.getValue() == 0L;
                if (empty && current instanceof CallNode) {
                    CallNode callNode = (CallNode) current;
                    empty = callNode.getRecursionCount() == 0 && callNode.getRecursionValue() == 0L;
                }
                stack.push(new VisitState(empty, current == null ? root : current));
                return true;
            }

            public boolean finishNode(CallTreeNode current) {
                boolean removable = stack.pop().removable;
                if (!stack.isEmpty() && current != null) {
                    VisitState state = stack.peek();
                    if (removable) {
                        // Returning true asks the visitor to remove this node; the parent's state
                        // is not touched, so a removable child does not keep its parent.
                        return true;
                    }
                    // a kept child keeps its parent as well
                    state.removable = false;
                }
                return false;
            }

            @Override
            public boolean preVisit(Object o) {
                return visitNode((CallTreeNode) o);
            }

            @Override
            public boolean postVisitShouldRemove(Object o) {
                return finishNode((CallTreeNode) o);
            }
        });
    }

    private static class VisitState {
        boolean removable;
        final CallTreeNode node;

        public VisitState(boolean removable, CallTreeNode node) {
            this.removable = removable;
            this.node = node;
        }
    }
}
