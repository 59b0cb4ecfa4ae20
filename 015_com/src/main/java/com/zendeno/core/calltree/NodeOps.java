/*
 * Static helpers over CallTree graphs, each driving a TreeVisitor or a child iterator.
 * splitAtLines and rebuildTree build new trees. splitAtLines re-inserts every node under a copy of
 * the root. rebuildTree turns each node that has value or weight of its own into an inverted chain
 * of merged copies, and records in a NodeSet which copies came from which node.
 * removeChildrenWithId collapses children in place. The remaining methods compute self or total
 * weights and values, or sums over a tree.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.memory.ObjectStack;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.calltree.node.CountedNode;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.util.TreeVisitor;

import java.util.Iterator;

public class NodeOps {
    /**
     * Calls finish() on this node and all descendants.
     *
     * @param anchor
     */
    public static void finishAll(CallTree anchor) {

        // The visitor keeps no state and returns true for each node, so finish() is applied in
        // visit order and nothing is carried between nodes.
        anchor.accept(new TreeVisitor() {
            public boolean visitNode(CallTree obj) {
                obj.finish();
                return true;
            }

            public boolean preVisit(Object obj) {
                return visitNode((CallTree)obj);
            }
        });
    }

    /**
     * Returns root itself when no node matches CallTree.isSpecialLine. Otherwise it returns a new
     * tree whose root copies root's fields and whose other nodes are re-inserted through
     * insertNode with DEFAULT_POLICY. With cleanup set, removeAsync runs on root first and changes
     * root in place.
     */
    public static CallTree splitAtLines(CallTree root, boolean cleanup) {
        if (cleanup) {
            removeAsync(root);
        }
        if (!hasSpecialLine(root)) {
            return root;
        }

        final CallTree split = root.createNode(root.getId(),root.getLineNumber());
        split.copyFrom(root);
        root.accept(new TreeVisitor() {
            // stack holds the copy to return to after each node's subtree. visitNode pushes
            // exactly once and popNode pops exactly once, so after a child's subtree current is
            // again its parent's copy.
            private ObjectStack<CallTree> stack = new ObjectStack<>();
            private CallTree current = split;
            private boolean first = true;

            public boolean visitNode(CallTree frame) {
                if (first) {
                    // the root is represented by the copy itself
                    stack.push(current);
                    first = false;
                } else {
                    // The parent copy is saved before descending, and the new copy becomes current
                    // so this node's children attach under it.
                    stack.push(current);
                    current = current.insertNode(frame, false, CallTree.DEFAULT_POLICY);
                }
                return true;
            }

            public void popNode(CallTree obj) {
                current = stack.pop();
            }

            public void postVisit(Object obj) {
                popNode((CallTree)obj);
            }

            public boolean preVisit(Object obj) {
                return visitNode((CallTree)obj);
            }
        });
        return split;
    }

    /**
     * Returns the value of the node minus the values of its children. For children accepted by
     * <code>predicate</code>, their percentage value is subtracted instead.
     */
    static long selfValue(CallTree node, PercentageRootPredicate predicate) {
        // Example: a node of value 100 with children of value 30 and 20 gives 50. If the predicate
        // accepts the 30 child and its percentageValue is 10, the result is 70. A null predicate
        // makes every child count with getValue, and the result is negative when the children sum
        // above the node.
        long res = node.getValue();
        Iterator treeNodes = node.iterator();
        while (treeNodes.hasNext()) {
            CallTree child = (CallTree)treeNodes.next();
            long valueOfChild = predicate != null && predicate.isPercentageRoot(child) ? child.percentageValue() : child.getValue();
            res -= valueOfChild;
        }
        return res;
    }

    public static interface PercentageRootPredicate {
        boolean isPercentageRoot(CallTree acl);
    }

    static boolean sameNode(CallTree left, CallTree right, boolean sort) {
        // With sort, nodes are equal only by id; otherwise the decision is made by
        // right.matches(left), with right as the receiver.
        return sort ? (left.getId() == right.getId()) : right.matches(left);
    }

    public static void removeAsync(CallTree root) {
        // Passing 0 as the id makes the test in removeChildrenWithId true for every child, so each
        // child of each visited node goes to collapseChild.
        removeChildrenWithId(root, 0L);
    }

    /**
     * For a non-zero id, a child is kept only when it has that id and its line number decodes to
     * ASYNC_EXECUTION. Any other child is passed to node.collapseChild while the children are
     * being iterated.
     */
    public static void removeChildrenWithId(CallTree root, final long id) {
        root.accept(new TreeVisitor() {
            public boolean visitNode(CallTree node) {
                Iterator iterator = node.childIterator();
                while (iterator.hasNext()) {
                    CallTree callTree = (CallTree)iterator.next();
                    // with an id of 0, every child is processed
                    if (id == 0L || (callTree.getId() != id || SyntheticNodeType.fromCode(callTree.getLineNumber()) != SyntheticNodeType.ASYNC_EXECUTION)) {
                        node.collapseChild(callTree);
                    }
                }
                return true;
            }

            public boolean preVisit(Object obj) {
                return visitNode((CallTree)obj);
            }
        });
    }

    static short normalizeKind(short original) {
        // Every special line number maps to the single value -5, so all of them compare equal;
        // other values pass through unchanged.
        return CallTree.isSpecialLine(original) ? -5 : original;
    }

    private static boolean hasSpecialLine(CallTree node) {
        // The predicate tests a node's line number with CallTree.isSpecialLine; containsMatching
        // decides which nodes are tested.
        return node.containsMatching(child -> CallTree.isSpecialLine(child.getLineNumber()));
    }

    static int selfWeight(CallTree node) {
        // Example: weight 10 with children of weight 4 and 3 gives 3. Only direct children are
        // subtracted, and the int result can be negative.
        int res = node.getWeight();
        for (Tree o : node) {
            CallTree child = (CallTree)o;
            res = (res - child.getWeight());
        }
        return res;
    }

    /**
     * doSubElementTopN picks the node's own part (selfWeight) instead of its total weight; the int
     * self weight widens to long.
     */
    public static long weightOf(CallTree node, boolean doSubElementTopN) {
        if (doSubElementTopN) {
            return selfWeight(node);
        } else {
            return node.getWeight();
        }
    }

    /**
     * Same choice as weightOf, but for values; predicate is used only on the self-value path and
     * may be null.
     */
    public static long valueOf(CallTree node, boolean doSubElementTopN, PercentageRootPredicate predicate) {
        if (doSubElementTopN) {
            return selfValue(node, predicate);
        } else {
            return node.getValue();
        }
    }

    /**
     * @param root
     * @param idSet
     * @param compact
     *            if true, every copied node is added to the set, otherwise
     *            only the last copy on each path
     * @return
     */
    static CallTree rebuildTree(CallTree root, NodeSet idSet, boolean compact) {
        // The new root has id 0 and line number 0 and stands for no original node; the inverted
        // chains are merged beneath it through mergeChild.
        CallTree arch = root.createNode(0L,(short) 0);
        final CallTree finalArch = arch;
        final NodeSet idSet2 = idSet;
        root.accept(new TreeVisitor() {
            // path mirrors the nodes from the root down to the node being visited; popNode reads
            // it before removing that node.
            ObjectStack<CallTree> path = new ObjectStack<>();

            public boolean visitNode(CallTree node) {
                path.push(node);
                return true;
            }

            public void popNode(CallTree node) {
                // Own part of the node: its total minus what getChildWeight and getChildValue
                // report. Example: weight 10 with child weight 7 gives 3. A node whose children
                // carry all of its weight and value builds no chain.
                int outerWeight = node.getWeight() - node.getChildWeight();
                long outerValue = node.getValue() - node.getChildValue();
                if (outerWeight > 0 || outerValue > 0) {
                    // walks from this node up to the root, building the inverted path
                    CallTree parent = finalArch;

                    // Example: for the path root, A, B, with B owning weight 3, B is merged under
                    // the new root and A under B's copy. Each copy gains 3, root is skipped, and B
                    // is recorded against A's copy.
                    for (int i = path.size() - 1; i >= 0; i--) {
                        CallTree child = path.get(i);
                        // the root itself is not copied
                        if (child != root) {
                            parent = parent.mergeChild(child, CallTree.DEFAULT_POLICY);
                            if (child instanceof CountedNode && parent instanceof CountedNode) {
                                ((CountedNode)parent).mergeCounts((CountedNode)child);
                            }
                            // Every copy on the chain gains the node's own amounts, so a copy's
                            // totals add up the own parts of all nodes whose chains pass through
                            // it.
                            parent.addValues(outerValue, outerWeight);
                            if (compact) {
                                idSet2.add(node, parent);
                            }
                        }
                    }
                    // This runs after the loop, so without compact only the last copy of the chain
                    // is recorded; with compact that copy is added a second time. For the root
                    // node itself, the new root is recorded.
                    idSet2.add(node, parent);
                }
                // Popped for every node, including those that built no chain, so path stays
                // aligned with the traversal.
                path.pop();
            }

            public void postVisit(Object obj) {
                popNode((CallTree)obj);
            }

            public boolean preVisit(Object obj) {
                return visitNode((CallTree)obj);
            }
        });
        return arch;
    }

    public static Totals sumTotals(CallTree node) {
        // Adds each visited node's getWeight and getValue as they are, with no subtraction of
        // children, into long fields.
        final Totals sum = new Totals();
        node.accept(new TreeVisitor() {
            public boolean visitNode(CallTree node) {
                sum.weightSum = (sum.weightSum + node.getWeight());
                sum.valueSum = (sum.valueSum + node.getValue());
                return true;
            }

            public boolean preVisit(Object obj) {
                return visitNode((CallTree)obj);
            }
        });
        return sum;
    }

    /**
     * Holds the sums filled in by sumTotals; the fields have no setters.
     */
    public static class Totals {
        private long weightSum;
        private long valueSum;

        public long getValueSum() {
            return valueSum;
        }

        public long getWeightSum() {
            return weightSum;
        }
    }
}
