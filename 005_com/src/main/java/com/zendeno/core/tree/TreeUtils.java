/*
 * Static helpers over CallTreeNode2 trees, most of them a single TreeVisitor pass. separateAsync
 * rebuilds a tree by adding each node under the copy of its parent, and can prune all children
 * first. The exclusive helpers subtract direct children's figures from a node. expandPaths builds
 * one path along the visit stack for each node that has hits or value beyond its children, and
 * reports the copies to a NodeMapper. totals sums figures across a whole subtree.
 */
package com.zendeno.core.tree;

import com.zendeno.agent.util.collections.SampleList;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.model.AsyncCallTreeNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.util.TreeVisitor;

import java.util.Iterator;

public class TreeUtils {

    public static void clearFlags(CallTreeNode2 root) {
        // The visitor always returns true, so every node is reached.
        root.accept(new TreeVisitor() {
            @Override
            public boolean preVisit(Object o) {
                return clearNode((CallTreeNode2) o);
            }

            public boolean clearNode(CallTreeNode2 node) {
                node.clearFlag();
                return true;
            }
        });
    }

    public static CallTreeNode2 separateAsync(CallTreeNode2 root, boolean recursive) {
        if (recursive) {
            pruneAll(root);
        }

        // A tree without any async line number is returned as is, not copied.
        if (!hasAsyncLine(root))
            return root;

        // The copy root keeps the source's id, line and counts; every other node is then added
        // with addChild under the copy of its parent.
        CallTreeNode2 result = root.createNode(root.getMethodId(), root.getLineNumber());
        result.copyCounts(root);
        root.accept(new TreeVisitor() {
            SampleList<CallTreeNode2> stack = new SampleList<>();
            CallTreeNode2 current = result;
            boolean first = true;

            @Override
            public boolean preVisit(Object o) {
                return enter((CallTreeNode2) o);
            }

            @Override
            public void postVisit(Object o) {
                exit((CallTreeNode2) o);
            }

            public boolean enter(CallTreeNode2 node) {
                // The source root already has its copy, so it only pushes to keep pushes and pops
                // paired.
                if (first) {
                    stack.push(current);
                    first = false;
                } else {
                    stack.push(current);
                    current = current.addChild(node, false, CallTreeNode2.FACTORY);
                }

                return true;
            }

            public void exit(CallTreeNode2 node) {
                current = stack.pop();
            }
        });

        return result;
    }

    static short normalizeLine(short line) {
        // Every async line becomes -5, so lines that differ only in their async value compare
        // equal after normalizing.
        return CallTreeNode2.isAsyncLine(line) ? -5 : line;
    }

    private static boolean hasAsyncLine(CallTreeNode2 node) {
        return node.containsMatch(matchNode -> CallTreeNode2.isAsyncLine(matchNode.getLineNumber()));
    }

    static boolean sameParent(CallTreeNode2 parent, CallTreeNode2 child, boolean compareById) {
        // By id, any two call sites of the same method match; otherwise matchesNode decides.
        if (compareById)
            return parent.getMethodId() == child.getMethodId();
        else
            return child.matchesNode(parent);
    }

    public static void pruneAll(CallTreeNode2 node) {
        pruneExcept(node, 0);
    }

    /**
     * With nodeId 0 every child is subtracted; otherwise a child is kept only if its method id
     * equals nodeId and its line decodes to ASYNC_EXECUTION.
     */
    public static void pruneExcept(CallTreeNode2 root, long nodeId) {
        root.accept(new TreeVisitor() {
            @Override
            public boolean preVisit(Object o) {
                return prune((CallTreeNode2) o);
            }

            public boolean prune(CallTreeNode2 node) {
                for (Iterator<CallTreeNode2> it = node.childIterator(); it.hasNext(); ) {
                    CallTreeNode2 child = it.next();
                    if (nodeId == 0 || child.getMethodId() != nodeId || SyntheticNodeType.fromCode(child.getLineNumber()) != SyntheticNodeType.ASYNC_EXECUTION)
                        node.subtractNode(child);
                }
                return true;
            }
        });
    }

    /**
     * Hit count minus the hit counts of direct children: 10 hits with children of 3 and 4 gives 3.
     */
    static int exclusiveWeight(CallTreeNode2 node) {
        int weight = node.getHitCount();
        for (Tree child : node)
            weight -= ((CallTreeNode2) child).getHitCount();
        return weight;
    }

    /**
     * For children the filter marks as percentage roots, the raw value is subtracted instead of
     * getValue; a null filter uses getValue for every child.
     */
    static long exclusiveValue(CallTreeNode2 node, PercentageRootFilter filter) {
        long value = node.getValue();
        for (Tree child : node) {
            CallTreeNode2 childNode = (CallTreeNode2) child;
            value -= filter != null && filter.isPercentageRoot(childNode) ?
                    childNode.getRawValue() : childNode.getValue();
        }
        return value;
    }

    /**
     * When exclValue is false, the full hit count including children is returned.
     */
    public static long weight(CallTreeNode2 node, boolean exclValue) {
        return exclValue ? exclusiveWeight(node) : node.getHitCount();
    }

    public static long value(CallTreeNode2 node, boolean exclValue, PercentageRootFilter filter) {
        return exclValue ? exclusiveValue(node, filter) : node.getValue();
    }

    static CallTreeNode2 expandPaths(CallTreeNode2 root, final NodeMapper cloneMap, final boolean indicesOnly) {
        final CallTreeNode2 result = root.createNode(0, (short) 0);

        root.accept(new TreeVisitor() {
            SampleList<CallTreeNode2> stack = new SampleList<>();

            @Override
            public boolean preVisit(Object o) {
                return enter((CallTreeNode2) o);
            }

            @Override
            public void postVisit(Object o) {
                exit((CallTreeNode2) o);
            }

            public boolean enter(CallTreeNode2 node) {
                stack.push(node);
                return true;
            }

            public void exit(CallTreeNode2 node) {
                // Hits and value left after subtracting sumCounts and sumValues; only a positive
                // amount produces a path.
                int totalCount = node.getHitCount() - node.sumCounts();
                long totalValue = node.getValue() - node.sumValues();
                if (totalCount > 0 || totalValue > 0) {
                    CallTreeNode2 current = result;
                    // Walks the stack from its last entry to its first, skips the source root and
                    // adds each entry under the previous copy, giving every copy on the path this
                    // node's leftover amount.
                    for (int i = stack.size() - 1; i >= 0; --i) {
                        CallTreeNode2 path = stack.get(i);
                        if (path != root) {
                            current = current.addChild(path, CallTreeNode2.FACTORY);
                            // add payload
                            if (path instanceof AsyncCallTreeNode && current instanceof AsyncCallTreeNode) {
                                ((AsyncCallTreeNode)current).copyAsyncInfo((AsyncCallTreeNode)path);
                            }
                            current.addValues(totalValue, totalCount);
                            // With indicesOnly every copy on the path is recorded; in both cases
                            // the last copy is recorded again below.
                            if (indicesOnly)
                                cloneMap.recordChild(node, current);
                        }
                    }
                    cloneMap.recordChild(node, current);
                }
                // The pop runs for every node, so the stack stays aligned with the visit.
                stack.pop();
            }
        });

        return result;
    }

    public interface PercentageRootFilter {
        boolean isPercentageRoot(CallTreeNode2 node);
    }

    /**
     * Sums each node's value and hit count over the whole subtree, root included; a root of value
     * 10 with one child of value 6 totals 16.
     */
    public static Totals totals(CallTreeNode2 node) {
        final Totals result = new Totals();

        node.accept(new TreeVisitor() {
            @Override
            public boolean preVisit(Object o) {
                return accumulate((CallTreeNode2) o);
            }

            public boolean accumulate(CallTreeNode2 node) {
                result.weight += node.getHitCount();
                result.value += node.getValue();
                return true;
            }
        });

        return result;
    }

    public static class Totals {
        private long value;
        private long weight;

        public long getValue() {
            return value;
        }

        public long getWeight() {
            return weight;
        }
    }
}
